package app.ledger;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * Validates the receipt form and submits a purchase order.
 */
public final class OrderSubmitTask implements Runnable {
    public final MainActivity activity;
    public final EditText codeInput;
    public final RadioButton textOption;
    public final EditText receiptInput;
    public final String planKey;
    public final TextView[] buttons;
    public final AlertDialog dialog;

    /**
     * @param codeInput     the tracking-code field
     * @param textOption    checked when the receipt is provided as text
     * @param receiptInput  the receipt-text field (used when {@code textOption} is checked)
     * @param planKey       the plan_key sent with the order
     * @param buttons       {@code {submitButton}} — toggled enabled/disabled
     * @param dialog        the dialog passed to the success callback
     */
    public OrderSubmitTask(MainActivity activity,
                           EditText codeInput,
                           RadioButton textOption,
                           EditText receiptInput,
                           String planKey,
                           TextView[] buttons,
                           AlertDialog dialog) {
        this.activity = activity;
        this.codeInput = codeInput;
        this.textOption = textOption;
        this.receiptInput = receiptInput;
        this.planKey = planKey;
        this.buttons = buttons;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Both fields are trimmed, so whitespace-only input counts as empty.
        String code = FieldText.trimmedText(this.codeInput);
        boolean isText = this.textOption.isChecked();
        String receiptText = FieldText.trimmedText(this.receiptInput);
        // Checks run in order and stop at the first failure. Only the empty-field errors also move
        // focus.
        if (code.isEmpty()) {
            this.codeInput.setError("کد پیگیری را وارد کنید.");
            this.codeInput.requestFocus();
            return;
        }
        if (code.length() > 120) {
            this.codeInput.setError("کد پیگیری بیش از حد طولانی است.");
            return;
        }
        if (isText && receiptText.isEmpty()) {
            this.receiptInput.setError("متن رسید را وارد کنید.");
            this.receiptInput.requestFocus();
            return;
        }
        if (isText && receiptText.length() > 2000) {
            this.receiptInput.setError("متن رسید حداکثر ۲۰۰۰ نویسه است.");
            return;
        }
        // An image receipt requires a non-empty receiptImage. The receipt-text field is ignored in
        // that mode.
        if (!isText && (this.activity.receiptImage == null || this.activity.receiptImage.isEmpty())) {
            this.activity.showToast("ابتدا تصویر رسید را انتخاب کنید.");
            return;
        }
        try {
            // The order JSON carries receipt_text or receipt_image, never both. The choice follows
            // receipt_type.
            JSONObject json = new JSONObject()
                    .put("plan_key", this.planKey)
                    .put("tracking_code", code)
                    .put("receipt_type", isText ? "text" : "image");
            if (isText) {
                json.put("receipt_text", receiptText);
            } else {
                json.put("receipt_image", this.activity.receiptImage);
            }
            // Disabling the button first prevents a second submit while the request is pending.
            this.buttons[0].setEnabled(false);
            this.buttons[0].setText("در حال ارسال…");
            // The dialog goes to one callback and the buttons array to the other.
            ApiClient.request(this.activity, "orders", "user", new OrderResultConsumer(this.activity, this.dialog, 0), new OrderResultConsumer(this.activity, this.buttons, 1), json);
        } catch (Exception failure) {
            // Restores the button only when building or starting the request throws here.
            this.buttons[0].setEnabled(true);
            this.buttons[0].setText("ارسال رسید و دریافت کد سفارش");
            this.activity.showError(failure);
        }
    }
}
