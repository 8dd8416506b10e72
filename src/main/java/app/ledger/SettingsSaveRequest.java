package app.ledger;

import android.widget.EditText;

/** The admin's settings text, handed to MainActivity.saveSettings. */
public final class SettingsSaveRequest implements Runnable {
    public final int kind;
    public final EditText input;

    public SettingsSaveRequest(int kind, EditText input) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("SettingsSaveRequest.run");
    }
}
