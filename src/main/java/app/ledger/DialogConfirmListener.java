package app.ledger;

import android.app.AlertDialog;
import android.view.View;

import site.raymand.nativeapp.MainActivity;

/**
 * Click listener that runs a task and dismisses the dialog on success.
 */
public final class DialogConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Task action;
    public final AlertDialog dialog;

    /**
     * @param activity The parent MainActivity.
     * @param action   The task to perform upon confirmation.
     * @param dialog   The dialog to dismiss after the action.
     */
    public DialogConfirmListener(Task action, AlertDialog dialog, MainActivity activity) {
        this.activity = activity;
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {

        // The dialog closes only if execute returns normally. On any exception it stays open and
        // the error is shown, so the user can correct input and retry.
        try {
            action.execute();
            dialog.dismiss();
        } catch (Exception e) {
            activity.showError(e);
        }
    }
}
