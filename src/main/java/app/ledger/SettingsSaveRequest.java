package app.ledger;

import android.widget.EditText;

/** The admin's settings text, handed to MainActivity.saveSettings; kind 2 is an announcement. run() empties the field once the server has it. */
public final class SettingsSaveRequest implements Runnable {
    public final int kind;
    public final EditText input;

    public SettingsSaveRequest(int kind, EditText input) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public final void run() {
        input.setText("");
    }
}
