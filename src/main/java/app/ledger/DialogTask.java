package app.ledger;

import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONObject;

import app.ledger.MoneyMath.ConverterUnit;
import site.raymand.nativeapp.MainActivity;

/**
 * Runnable for OTP verification, command dialog submission and data export.
 */
public final class DialogTask implements Runnable {
    /**
     * Mode 0 verifies an OTP, 1 handles the command dialog, and anything else exports data. The
     * types of input, value and extra depend on the mode.
     */
    public final int mode;

    public final MainActivity activity;
    public final Object input;
    public final Object value;
    public final Object extra;

    public DialogTask(MainActivity activity, Object input, Object value, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.value = value;
        this.extra = extra;
    }

    /**
     * The dialog comes in a holder array so it can be stored after this task is built. run reads
     * element 0 at click time.
     */
    public DialogTask(MainActivity activity, AlertDialog[] holder, EditText edit, String expected) {
        this.mode = 1;
        this.activity = activity;
        this.extra = holder;
        this.input = edit;
        this.value = expected;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Object input = this.input;
        Object extra = this.extra;
        Object value = this.value;
        switch (mode) {
            case 0:
                MainActivity a = this.activity;
                EditText codeInput = (EditText) input;
                String phone = (String) value;
                String cid = (String) extra;
                String code = FieldText.trimmedText(codeInput);

                VerifyResponseHandler onSuccess = new VerifyResponseHandler(a, phone, 2);
                ServerEventHandler onError = new ServerEventHandler(a, 6);

                String clean = OtpClient.normalizePhone(phone);
                // Checks run before any request: a non-empty normalized phone, a 32-character
                // lowercase hex challenge id, and exactly six digits. A failure goes to onError
                // with no network call.
                if (clean.isEmpty() || cid == null || !cid.matches("[a-f0-9]{32}") || code == null || !code.matches("[0-9]{6}")) {
                    onError.accept("شماره، شناسه درخواست یا کد شش\u200cرقمی معتبر نیست.");
                    return;
                }
                try {
                    // The payload is built before the busy flag is taken, so a JSON error never
                    // leaves the flag set.
                    JSONObject payload = new JSONObject().put("phone", clean).put("challenge_id", cid).put("code", code);
                    // Only one verify request runs at a time. A second one is rejected, not
                    // queued.
                    if (!OtpClient.requestBusy.compareAndSet(false, true)) {
                        onError.accept("درخواست قبلی در حال پردازش است.");
                        return;
                    }
                    OtpClient.executor.execute(new RequestTask("verify", payload, a, onSuccess, onError));
                } catch (Exception e) { onError.accept("خطا در ساخت درخواست."); }
            
                return;
            case 1:
                // The holder may still be empty, hence the null check.
                AlertDialog dialog = ((AlertDialog[]) extra)[0];
                if (dialog != null) dialog.dismiss();
                String cmd = FieldText.trimmedText((EditText) input);
                // Submitting the unchanged prefilled text only shows a hint. Any other text is
                // dispatched as a command.
                if (cmd.equals(((String) value).trim())) {
                    activity.showToast("متن را کامل\u200cتر کن یا یکی از کارهای زیر را انتخاب کن.");
                } else {
                    activity.dispatchCommand(cmd);
                }
                return;
            default:
                ConverterUnit store = (ConverterUnit) input;
                LevelInfo module = (LevelInfo) value;
                BarcodeHandler consumer = (BarcodeHandler) extra;
                ExportUtils.openRecordForm(activity, store, module, null, consumer);

        }
    }
}
