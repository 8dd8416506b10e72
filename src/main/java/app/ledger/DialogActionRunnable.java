/*
 * Runs one of several menu actions, chosen by an integer code fixed at construction. Each branch
 * first dismisses the dialog held in slot zero of the shared array. It then switches the activity
 * to a numbered screen (in some branches also opening a form or dialog), starts the platform
 * speech recognizer, or shows a help dialog. The activity and the array are read only when run
 * executes, so whatever dialog sits in slot zero at that moment is the one that gets closed.
 */
package app.ledger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import site.raymand.nativeapp.MainActivity;

/**
 * One class serves every action; instances differ only by action. As a plain Runnable, it can be
 * handed to any API that accepts one.
 */
public final class DialogActionRunnable implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 6 each have their own case, and any other value,
     * including a negative one, falls through to the help dialog.
     */
    public final int action;
    public final MainActivity activity;
    /**
     * Works as a shared holder: only index 0 is ever read. The slot may be null, but an empty
     * array would throw ArrayIndexOutOfBoundsException in run.
     */
    public final AlertDialog[] dialogs;

    public DialogActionRunnable(MainActivity activity, AlertDialog[] dialogs, int action) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.action = action;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        android.app.AlertDialog[] dialogArray = this.dialogs;
        switch (action) {
            case 0:
                // getClass is called only for its side effect: it throws NullPointerException when
                // the activity is null, before any dialog is dismissed. Every branch repeats this
                // check.
                mainActivity.getClass();
                Dialog dialog = dialogArray[0];
                // A null slot is skipped, so the action still runs when no dialog was ever stored.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The screen is switched before the follow-up call. Cases 1 and 3 keep the same
                // order: showScreen first, then the form or dialog call.
                mainActivity.showScreen(3);
                mainActivity.buildInvoiceScreen();
                return;
            case 1:
                mainActivity.getClass();
                Dialog dialogBeforePurchase = dialogArray[0];
                if (dialogBeforePurchase != null) {
                    dialogBeforePurchase.dismiss();
                }
                mainActivity.showScreen(4);
                mainActivity.showPurchaseForm();
                return;
            case 2:
                mainActivity.getClass();
                Dialog dialogBeforeProducts = dialogArray[0];
                if (dialogBeforeProducts != null) {
                    dialogBeforeProducts.dismiss();
                }
                mainActivity.showScreen(1);
                return;
            case 3:
                mainActivity.getClass();
                Dialog dialogBeforeCustomers = dialogArray[0];
                if (dialogBeforeCustomers != null) {
                    dialogBeforeCustomers.dismiss();
                }
                mainActivity.showScreen(2);
                // Passes null straight through to showCustomerDialog. This branch supplies no
                // customer of its own.
                mainActivity.showCustomerDialog(null);
                return;
            case 4:
                mainActivity.getClass();
                Dialog dialogBeforeAccounting = dialogArray[0];
                if (dialogBeforeAccounting != null) {
                    dialogBeforeAccounting.dismiss();
                }
                mainActivity.showScreen(6);
                return;
            case 5:
                mainActivity.getClass();
                Dialog dialogBeforeSettings = dialogArray[0];
                if (dialogBeforeSettings != null) {
                    dialogBeforeSettings.dismiss();
                }
                mainActivity.showScreen(7);
                return;
            case 6:
                mainActivity.getClass();
                Dialog dialogBeforeVoice = dialogArray[0];
                if (dialogBeforeVoice != null) {
                    dialogBeforeVoice.dismiss();
                }
                // Builds the standard RECOGNIZE_SPEECH intent from its action string. It asks for
                // the free-form language model with the fa-IR locale tag, plus a prompt string for
                // the recognizer to show.
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", "fa-IR");
                intent.putExtra("android.speech.extra.PROMPT", "\u0686\u0647 \u06a9\u0627\u0631\u06cc \u062f\u0631 \u0622\u0648\u0627\u0646\u062f \u0627\u0646\u062c\u0627\u0645 \u0628\u062f\u0647\u0645\u061f");
                try {
                    // The recognizer's result returns through the activity's onActivityResult with
                    // request code 510. That number is the only link between this launch and the
                    // code that handles the result.
                    mainActivity.startActivityForResult(intent, 510);
                    return;
                } catch (ActivityNotFoundException e) {
                    mainActivity.showError(new Exception("\u062a\u0634\u062e\u06cc\u0635 \u06af\u0641\u062a\u0627\u0631 \u0641\u0627\u0631\u0633\u06cc \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a. \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc \u0645\u062a\u0646 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633\u06cc."));
                    return;
                }
            // Also catches any out-of-range code, for example 7 or -1. It dismisses the dialog and
            // opens a modal help dialog whose one button has a null listener, so pressing it just
            // closes the dialog.
            default:
                mainActivity.getClass();
                Dialog dialogBeforeHelp = dialogArray[0];
                if (dialogBeforeHelp != null) {
                    dialogBeforeHelp.dismiss();
                }
                new AlertDialog.Builder(mainActivity).setTitle("\u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u062f\u0633\u062a\u06cc\u0627\u0631 \u0641\u0627\u0631\u0633\u06cc \u0622\u0648\u0627\u0646\u062f").setMessage("\u0641\u0631\u0645\u0627\u0646\u200c\u0647\u0627\u06cc \u0642\u0627\u0628\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647:\n\u2022 \u00ab\u0628\u0631\u0648 \u0627\u0646\u0628\u0627\u0631\u00bb\u060c \u00ab\u06af\u0632\u0627\u0631\u0634\u200c\u0647\u0627\u00bb\u060c \u00ab\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u00bb\n\u2022 \u00ab\u0645\u0648\u062c\u0648\u062f\u06cc \u062f\u0633\u062a\u0645\u0627\u0644 \u0686\u0642\u062f\u0631\u0647\u061f\u00bb\u060c \u00ab\u0642\u06cc\u0645\u062a \u0645\u0627\u0633\u062a \u0686\u0646\u062f\u0647\u061f\u00bb\n\u2022 \u00ab\u0645\u0634\u062a\u0631\u06cc \u062c\u062f\u06cc\u062f \u062b\u0628\u062a \u06a9\u0646\u00bb\u060c \u00ab\u06a9\u0627\u0644\u0627 \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u00bb\u060c \u00ab\u0647\u0632\u06cc\u0646\u0647 \u062c\u062f\u06cc\u062f\u00bb\n\u2022 \u00ab\u0641\u0627\u06a9\u062a\u0648\u0631 \u062c\u062f\u06cc\u062f\u00bb\u060c \u00ab\u062b\u0628\u062a \u062e\u0631\u06cc\u062f\u00bb\n\u2022 \u00ab\u0622\u062e\u0631\u06cc\u0646 \u0641\u0627\u06a9\u062a\u0648\u0631 \u0631\u0627 \u0686\u0627\u067e \u06a9\u0646\u00bb\n\u2022 \u00ab\u0627\u0632 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u067e\u0634\u062a\u06cc\u0628\u0627\u0646 \u0628\u06af\u06cc\u0631\u00bb\u060c \u00ab\u062a\u0631\u0627\u0632 \u0622\u0632\u0645\u0627\u06cc\u0634\u06cc\u00bb\n\u2022 \u00ab\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0686\u0627\u067e\u00bb\u060c \u00ab\u0642\u0627\u0644\u0628 \u0641\u0627\u06a9\u062a\u0648\u0631\u00bb\u060c \u00ab\u0631\u0633\u0645 \u0627\u0645\u0636\u0627\u00bb\u060c \u00ab\u0633\u0627\u062e\u062a \u0645\u0647\u0631\u00bb\n\u2022 \u00ab\u0635\u062f \u0639\u062f\u062f \u062f\u0633\u062a\u0645\u0627\u0644 \u0641\u0631\u0648\u062e\u062a\u0645 \u0628\u0627 \u0642\u06cc\u0645\u062a \u062f\u0648\u0627\u0632\u062f\u0647 \u0647\u0632\u0627\u0631\u00bb\n\u2022 \u00ab\u0633\u06cc \u0639\u062f\u062f \u0645\u0627\u0633\u062a \u0627\u0648\u0645\u062f \u0628\u0627 \u0642\u06cc\u0645\u062a \u0628\u06cc\u0633\u062a \u0647\u0632\u0627\u0631\u00bb\n\n\u0634\u0646\u0627\u062e\u062a \u06af\u0641\u062a\u0627\u0631 \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0646\u06cc\u0627\u0632 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u062f\u061b \u062b\u0628\u062a \u0645\u0627\u0644\u06cc \u0647\u0645\u06cc\u0634\u0647 \u067e\u06cc\u0634 \u0627\u0632 \u0627\u0639\u0645\u0627\u0644 \u0646\u0647\u0627\u06cc\u06cc \u062a\u0623\u06cc\u06cc\u062f \u0645\u06cc\u200c\u0634\u0648\u062f.").setPositiveButton("\u0628\u0633\u062a\u0646", null).show();
                return;
        }
    }
}
