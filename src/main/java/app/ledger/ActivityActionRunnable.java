/*
 * Maps an integer action code to one UI step on MainActivity. The steps include switching screens,
 * building form dialogs, showing report dialogs, launching document pickers and setting up
 * biometric login. Form branches create their input fields here and pass the field objects,
 * together with the activity, to a handler object given to showFormDialog. Report branches format
 * activity.business through Ledger or ExportUtils each time they run. Every branch returns as soon
 * as its dialog, screen or intent is started.
 */
package app.ledger;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.json.JSONArray;

import site.raymand.nativeapp.MainActivity;

// Runs one of several MainActivity actions, selected by the action code
public final class ActivityActionRunnable implements Runnable {

    /**
     * Chooses the branch in run. Codes 0 to 28 each have a case, and any other value falls through
     * to the business setup screen.
     */
    public final int action;
    public final MainActivity activity;

    /**
     * The constructor does no work, so the object can be built now and executed later through run.
     */
    public ActivityActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                activity.showScreen(0);
                return;
            }
            // An ActivityActionRunnable with this same code is built in case 23 and handed to the
            // biometric callback.
            case 1: {
                activity.showToast("ورود با اثر انگشت فعال شد.");
                activity.showScreen(7);
                return;
            }
            case 2: {
                // The handler receives the EditText itself rather than its text, which is still
                // empty at this point, so it can read the field after the user types.
                LinearLayout layout = activity.createLayout();
                activity.applyPadding(layout, 14);
                EditText titleField = activity.addEditField(layout, "عنوان انبار / شعبه", "", false);
                activity.showFormDialog("تعریف انبار", layout, new InputAction(activity, titleField, 1));
                return;
            }
            case 3: {
                JSONArray warehouses = activity.business.optJSONArray("warehouses");
                JSONArray products = activity.getJsonArray("products");
                // Both guards return before any view is built. A missing or one-element warehouse
                // list cannot give distinct source and target choices, and an empty product list
                // would leave the product spinner with nothing to select.
                if (warehouses == null || warehouses.length() < 2) {
                    activity.showToast("ابتدا حداقل دو انبار تعریف کنید.");
                    return;
                } else if (products.length() == 0) {
                    activity.showToast("ابتدا یک کالا ثبت کنید.");
                    return;
                } else {
                    LinearLayout layout = activity.createLayout();
                    activity.applyPadding(layout, 12);
                    // Names are copied in array order, so spinner position i matches products
                    // index i. The same products array goes to the transfer task together with the
                    // spinners.
                    String[] productNames = new String[products.length()];
                    for (int i = 0; i < productNames.length; i++) {
                        productNames[i] = products.optJSONObject(i).optString("name");
                    }
                    layout.addView(activity.createLabel("انتخاب کالا", 12, MainActivity.NAVY, true));
                    Spinner spinner = new Spinner(activity);
                    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, productNames));
                    layout.addView(spinner, activity.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
                    Spinner sourceSpinner = activity.createWarehouseSpinner(layout, "انبار مبدأ");
                    Spinner targetSpinner = activity.createWarehouseSpinner(layout, "انبار مقصد");
                    // The source spinner stays on its first entry and the target starts on the
                    // second. Index 1 exists only because of the two-warehouse check above.
                    targetSpinner.setSelection(1);
                    // Quantity is a numeric field prefilled with 1, while the description is free
                    // text and starts empty.
                    EditText quantityField = activity.addEditField(layout, "تعداد انتقال", "1", true);
                    EditText descriptionField = activity.addEditField(layout, "شرح رسید انتقال", "", false);
                    activity.showFormDialog("رسید انتقال بین انبارها", layout, new TemplateOrTransferTask(activity, products, spinner, sourceSpinner, targetSpinner, quantityField, descriptionField));
                    return;
                }
            }
            case 4: {
                // If formatting throws, the exception goes to showError and no dialog opens. The
                // positive button has a null listener, so it only closes the dialog.
                try {
                    new AlertDialog.Builder(activity)
                        .setTitle("تراز آزمایشی")
                        .setMessage(Ledger.formatTrialBalance(activity.business))
                        .setPositiveButton("بستن", null)
                        .show();
                    return;
                } catch (Exception e) {
                    activity.showError(e);
                    return;
                }
            }
            case 5: {
                // The journal text is built from the current business data on each run and shown
                // with a single close button.
                new AlertDialog.Builder(activity)
                    .setTitle("دفتر روزنامه")
                    .setMessage(Ledger.formatJournal(activity.business))
                    .setPositiveButton("بستن", null)
                    .show();
                return;
            }
            case 6: {
                try {
                    new AlertDialog.Builder(activity)
                        .setTitle("صورت سود و زیان")
                        .setMessage(ExportUtils.formatProfitAndLoss(activity.business))
                        .setPositiveButton("بستن", null)
                        .show();
                    return;
                } catch (Exception e) {
                    activity.showError(e);
                    return;
                }
            }
            case 7: {
                try {
                    new AlertDialog.Builder(activity)
                        .setTitle("ترازنامه")
                        .setMessage(ExportUtils.formatBalanceSheet(activity.business))
                        .setPositiveButton("بستن", null)
                        .show();
                    return;
                } catch (Exception e) {
                    activity.showError(e);
                    return;
                }
            }
            case 8: {
                activity.openSupportChat();
                return;
            }
            case 9: {
                try {
                    // Only the positive button does any work: DialogClickHandler mode 0 handles
                    // sub-account definition. The negative button just dismisses the dialog.
                    new AlertDialog.Builder(activity)
                        .setTitle("کدینگ حساب‌ها")
                        .setMessage(Ledger.formatChartOfAccounts(activity.business))
                        .setPositiveButton("تعریف حساب فرعی", new DialogClickHandler(0, activity))
                        .setNegativeButton("بستن", null)
                        .show();
                    return;
                } catch (Exception e) {
                    activity.showError(e);
                    return;
                }
            }
            // The account codes and the amount use numeric fields. Validating and posting them is
            // left to FormActionTask mode 1.
            case 10: {
                LinearLayout layout = activity.createLayout();
                activity.applyPadding(layout, 12);
                EditText debitField = activity.addEditField(layout, "کد حساب بدهکار", "", true);
                EditText creditField = activity.addEditField(layout, "کد حساب بستانکار", "", true);
                EditText amountField = activity.addEditField(layout, "مبلغ سند", "", true);
                EditText descriptionField = activity.addEditField(layout, "شرح سند", "", false);
                activity.showFormDialog("ثبت سند دوبل دستی", layout, new FormActionTask(activity, debitField, creditField, amountField, descriptionField, 1));
                return;
            }
            case 11: {
                activity.showScreen(10);
                return;
            }
            case 12: {
                try {
                    // Falls back to the template name store-a when the business has no
                    // defaultInvoiceTemplate. The UTF-8 bytes are kept on the activity, because
                    // the intent carries only the suggested title and MIME type.
                    activity.exportedTemplate = ExportUtils.exportInvoiceTemplate(activity.business.optString("defaultInvoiceTemplate", "store-a"), activity.business).getBytes(StandardCharsets.UTF_8);
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("application/json");
                    intent.putExtra("android.intent.extra.TITLE", "Acme-Invoice-Template.json");
                    // The location the user picks comes back to the activity's result handling
                    // under request code 507.
                    activity.startActivityForResult(intent, 507);
                    return;
                } catch (Exception e) {
                    activity.showError(e);
                    return;
                }
            }
            case 13: {
                // Cases 13 and 15 send the same image OPEN_DOCUMENT intent and differ only in
                // request code (511 versus 505), which is how the results are told apart.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.setType("image/*");
                intent.addCategory("android.intent.category.OPENABLE");
                activity.startActivityForResult(intent, 511);
                return;
            }
            case 14: {
                activity.showPrintSettings();
                return;
            }
            case 15: {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                activity.startActivityForResult(intent, 505);
                return;
            }
            case 16: {
                // The logo is removed only through DialogClickHandler mode 1 on the positive
                // button. Cancel has no listener.
                new AlertDialog.Builder(activity)
                    .setTitle("حذف لوگو")
                    .setMessage("لوگوی اختصاصی از تنظیمات این کسب‌وکار حذف شود؟")
                    .setNegativeButton("انصراف", null)
                    .setPositiveButton("حذف", new DialogClickHandler(1, activity))
                    .show();
                return;
            }
            case 17: {
                activity.showSignaturePad();
                return;
            }
            case 18: {
                // Cases 18 and 20 share openImagePicker and differ only in request code, 508
                // versus 509.
                activity.openImagePicker(508);
                return;
            }
            case 19: {
                activity.showStampSettings();
                return;
            }
            case 20: {
                activity.openImagePicker(509);
                return;
            }
            case 21: {
                // Disabling biometric login needs this confirmation. The actual work is in
                // DialogClickHandler mode 3.
                new AlertDialog.Builder(activity)
                    .setTitle("حذف ورود با اثر انگشت")
                    .setMessage("برای ورود بعدی فقط رمز قابل استفاده خواهد بود.")
                    .setNegativeButton("انصراف", null)
                    .setPositiveButton("غیرفعال کن", new DialogClickHandler(3, activity))
                    .show();
                return;
            }
            case 22: {
                MainActivity.showAdminPanel(activity);
                return;
            }
            case 23: {
                // The retry runnable re-enters this class with code 1. onFailure is
                // ServerEventHandler mode 1, and it receives every failure message in this branch.
                ActivityActionRunnable retry = new ActivityActionRunnable(activity, 1);
                ServerEventHandler onFailure = new ServerEventHandler(activity, 1);
                // Returns before any key or cipher work when the device has no usable secure lock
                // or biometrics.
                if (!BiometricHelper.isDeviceSecured(activity)) {
                    onFailure.accept("قفل امن گوشی یا قابلیت بیومتریک قابل استفاده نیست.");
                    return;
                }
                try {
                    // clearBiometricData runs before setup and again in the catch block, so any
                    // failure after this point is followed by a second clear.
                    BiometricHelper.clearBiometricData(activity);
                    // The cipher is set up for encryption now, but it is only usable once
                    // authenticate has the user confirm with biometrics.
                    Cipher encCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    encCipher.init(Cipher.ENCRYPT_MODE, BiometricHelper.getOrCreateKey());
                    // onFailure is passed both inside BiometricCipherCallback mode 0 and directly
                    // to authenticate, alongside the retry runnable.
                    BiometricHelper.authenticate(activity, "فعال‌سازی ورود با اثر انگشت", encCipher, new BiometricCipherCallback(activity, retry, onFailure, 0), onFailure);
                    return;
                } catch (Exception e) {
                    BiometricHelper.clearBiometricData(activity);
                    // Only the exception message is sent, to the same handler used for the
                    // unsecured-device case.
                    onFailure.accept(e.getMessage());
                    return;
                }
            }
            case 24: {
                // Cases 24 and 25 share showPasswordPrompt and differ only in the boolean
                // argument, false here and true in case 25.
                activity.showPasswordPrompt(false);
                return;
            }
            case 25: {
                activity.showPasswordPrompt(true);
                return;
            }
            case 26: {
                activity.showCsvExportDialog();
                return;
            }
            // unlocked is reset before the password setup is shown.
            case 27: {
                activity.unlocked = false;
                activity.showPinLock();
                return;
            }
            case 28: {
                activity.showPhoneEntry();
                return;
            }
            default: {
                // Reached by any code outside 0 to 28, including negative values.
                activity.showBusinessSetup();
                return;
            }
        }
    }
}
