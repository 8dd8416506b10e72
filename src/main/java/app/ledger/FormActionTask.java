/*
 * Turns form widgets into a saved ledger operation, or, when used as a JSON handler, into a new
 * default invoice template. The six constructor fields hold different types on each path.
 * execute() reads them as the activity plus EditText and Spinner widgets and a payload, with the
 * branch picked by mode. handleJson() reads them as strings and a CheckBox. In execute() every
 * input is read and validated before activity.saveEntry is called, so a thrown exception leaves
 * nothing saved. A field passed with the wrong type for the chosen path fails with
 * ClassCastException.
 */
package app.ledger;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class FormActionTask implements Task, JsonHandler{

    /**
     * Picks the execute() branch: 0 records a sales return, 1 a manual journal entry, and any
     * other value a stock adjustment. handleJson() ignores it.
     */
    public final int mode;
    public final Object activity;
    public final Object firstInput;
    public final Object secondInput;


    public final View optionView;
    public final Object payload;

    public FormActionTask(Object activity, Object firstInput, Object secondInput, View optionView, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.optionView = optionView;
        this.payload = payload;
    }


    @Override
    public void execute() throws Exception {
        View selectedView = optionView;
        MainActivity activity = (MainActivity) this.activity;
        Object inputObj = secondInput;
        Object userObj = firstInput;
        switch (mode) {
            case 0:
                EditText quantityInput = (EditText) userObj;
                EditText reasonInput = (EditText) inputObj;
                long quantity = MainActivity.readPositiveLong(quantityInput, "تعداد");
                String reason = MainActivity.readRequiredText(reasonInput, "دلیل مرجوعی");
                int warehouseIndex = ((Spinner) selectedView).getSelectedItemPosition();
                // The payload must be the invoice JSON. getString throws if "id" is absent, while
                // a missing "no" only leaves the label suffix empty.
                JSONObject payloadData = (JSONObject) payload;
                String invoiceId = payloadData.getString("id");
                activity.saveEntry("برگشت از فروش " + payloadData.optString("no"), new SalesReturn(warehouseIndex, quantity, invoiceId, reason));
                break;
            case 1:
                EditText debitInput = (EditText) userObj;
                EditText creditInput = (EditText) inputObj;
                String debitAccount = MainActivity.readRequiredText(debitInput, "کد حساب بدهکار");
                String creditAccount = MainActivity.readRequiredText(creditInput, "کد حساب بستانکار");
                // The two codes are compared after readRequiredText, so the same code entered
                // twice is rejected before the amount is even parsed.
                if (debitAccount.equals(creditAccount))
                    throw new Exception("حساب بدهکار و بستانکار باید متفاوت باشند.");
                EditText amountInput = (EditText) selectedView;
                EditText descriptionInput = (EditText) payload;
                long amount = MainActivity.readPositiveLong(amountInput, "مبلغ سند");
                if (amount < 1) {
                    throw new Exception("مبلغ سند باید بیشتر از صفر باشد.");
                }
                String entryDescription = MainActivity.readRequiredText(descriptionInput, "شرح سند");
                // One fresh id serves both as the label suffix and as the TransactionRecorder id,
                // so the saved label and the record refer to the same entry.
                String entryId = MainActivity.newUuid();
                activity.saveEntry("ثبت سند دستی " + entryId, new TransactionRecorder(entryId, entryDescription, debitAccount, amount, creditAccount, 1));
                break;
            default:
                EditText adjustmentInput = (EditText) inputObj;
                EditText reasonEditText = (EditText) userObj;
                String adjustmentReason = MainActivity.readRequiredText(reasonEditText, "دلیل");
                long adjustmentAmount;
                try {
                    // The value is parsed as a signed long so that negative values lower stock.
                    // Blank or non-numeric text is replaced by the generic message below.
                    adjustmentAmount = Long.parseLong(adjustmentInput.getText().toString());
                } catch (Exception e) {
                    throw new Exception("عدد تغییر موجودی معتبر نیست.");
                }
                // Example: "-250" passes, while "0" and "2000000" are rejected. The reason is read
                // earlier, so a missing reason is reported before a bad number.
                if (adjustmentAmount == 0 || Math.abs(adjustmentAmount) > 1000000) {
                    throw new Exception("مقدار اصلاح نامعتبر است.");
                }
                String warehouseId = activity.getSelectedWarehouseId((Spinner) selectedView);
                String productId = (String) payload;
                // Mode 0 of LedgerEntryWriter takes the product id as its label, the signed change
                // as its amount and the warehouse id as its note.
                activity.saveEntry("اصلاح موجودی: " + adjustmentReason, new LedgerEntryWriter(activity, productId, adjustmentAmount, warehouseId, 0));
                break;
        }
    }

    @Override
    public void handleJson(JSONObject data) throws Exception {
        // optionView must be a CheckBox here. Its checked state is passed as the show-signatures
        // option.
        boolean showSignatures = ((CheckBox) optionView).isChecked();
        // Used as a JSON handler, the first field holds a string rather than the activity.
        String templateName = (String) this.activity;
        String color = (String) payload;
        String layout = (String) firstInput;
        String footer = (String) secondInput;
        // The id is read from the object that addInvoiceTemplate returns. It is then applied and
        // stored as defaultInvoiceTemplate on the same settings object.
        JSONObject template = AppSettings.addInvoiceTemplate(data, templateName, layout, footer, showSignatures, color);
        String templateId = template.getString("id");
        AppSettings.applyTemplate(templateId, data);
        data.put("defaultInvoiceTemplate", templateId);
    }
}
