package app.ledger;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import site.raymand.nativeapp.MainActivity;

/**
 * Submits the field's text when Enter or the keyboard's Done action fires.
 */
public final class EnterKeyListener implements TextView.OnEditorActionListener { public final EditText inputField; public final MainActivity activity; public final PurchaseHandler submitHandler;

    public EnterKeyListener(MainActivity activity, PurchaseHandler submitHandler, EditText inputField) { this.activity = activity; this.submitHandler = submitHandler; this.inputField = inputField; }
    @Override
    public final boolean onEditorAction(TextView ignoredView, int actionId, KeyEvent keyEvent) {
        // A hardware Enter arrives with a key event, down then up; only the down acts, the up is
        // consumed. IME Done may arrive with none. The event is consumed even if the handler
        // throws, and the error is shown, not rethrown.
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) { if (keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN) return true; try { submitHandler.accept(inputField.getText().toString()); } catch (Exception error) {  activity.showError(error); } return true; }
        return false;
    }
}
