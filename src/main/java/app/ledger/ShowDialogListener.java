/*
 * Once the dialog is shown, sets its positive button's click handler to a DialogConfirmListener
 * wrapping the action, dialog and activity.
 */
package app.ledger;

import android.app.AlertDialog;
import android.content.DialogInterface;

import site.raymand.nativeapp.MainActivity;

/** Attaches the custom action to the positive button after the dialog has been displayed. */
public final class ShowDialogListener implements DialogInterface.OnShowListener { public final MainActivity activity;
  public final AlertDialog dialog;
  public final Task action;

  public ShowDialogListener(Task action, AlertDialog dialog, MainActivity activity) {
    this.activity = activity;
    this.dialog = dialog;
    this.action = action;
  }

  @Override
  public final void onShow(DialogInterface shownDialog) {
    // A listener set on the button replaces the dialog's auto-dismiss, so the dialog stays open
    // unless the new listener closes it.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(new DialogConfirmListener(action, dialog, activity));
  }
}
