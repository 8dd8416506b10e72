/*
 * Turns a payment dialog's amount and note fields into a LedgerAction for one record and hands it
 * to MainActivity.saveEntry under a title built from the record. Kind 0 builds a purchase
 * settlement with action code 2 and the supplier name. Any other kind builds an invoice cash
 * receipt with code 0 and the invoice number.
 */
package app.ledger;

import android.widget.EditText;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * Task for payment-dialog buttons: reads the amount and note fields and
 * saves a purchase settlement (kind 0) or an invoice cash receipt (other
 * kinds) for the given record.
 */
public final class PaymentDialogAction implements Task {

    private final int kind;
    private final MainActivity activity;
    private final EditText amountField;
    private final JSONObject record;
    private final EditText noteField;

    public PaymentDialogAction(MainActivity activity, EditText amountField,
                               JSONObject record, EditText noteField, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.amountField = amountField;
        this.record = record;
        this.noteField = noteField;
    }

    @Override
    public void execute() throws Exception {
        switch (kind) {
            case 0: {
                final long amount = MainActivity.readPositiveLong(amountField, "مبلغ پرداخت");
                // A zero or negative amount that gets past readPositiveLong is still rejected
                // here.
                if (amount <= 0) {
                    throw new Exception("مبلغ پرداخت باید مثبت باشد.");
                }
                // getString throws JSONException if the record has no id, which stops the save.
                // optString for supplier falls back to "", so the title is still built.
                final String id = record.getString("id");
                // The note is passed as typed, neither trimmed nor length-checked.
                final String note = noteField.getText().toString();
                activity.saveEntry(
                        "تسویه خرید " + record.optString("supplier"),
                        new LedgerAction(2, amount, id, note));
                break;
            }
            default: {
                final long amount = MainActivity.readPositiveLong(amountField, "مبلغ دریافت");
                if (amount <= 0) {
                    throw new Exception("مبلغ باید مثبت باشد.");
                }
                final String id = record.getString("id");
                final String note = noteField.getText().toString();
                activity.saveEntry(
                        "دریافت نقدی فاکتور " + record.optString("no"),
                        new LedgerAction(0, amount, id, note));
            }
        }
    }
}
