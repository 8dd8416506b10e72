/*
 * Dialog click listener whose action depends on kind. Kind 0 saves a print-template change built
 * from the option array and the clicked index, kind 1 prints the given sale, and any other kind
 * opens stock correction for a label.
 */
package app.ledger;

import android.content.DialogInterface;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object value;

    public ChoiceDialogListener(MainActivity activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // value is cast without a check, so it must hold the type its kind expects.
                String[] values = (String[]) value;
                activity.getClass();
                try {
                    activity.saveEntry("تغییر قالب چاپ", new InvoiceTemplateWriter(values, which));
                    // The dialog is dismissed only after saveEntry returns, so a failed save
                    // leaves it open while the error is shown.
                    dialog.dismiss();
                } catch (Exception error) {
                    activity.showError(error);
                }
                break;

            case 1:
                JSONObject sale = (JSONObject) value;
                activity.printInvoice(sale);
                break;

            default:
                String label = (String) value;
                activity.showStockCorrection(label);
                break;
        }
    }
}
