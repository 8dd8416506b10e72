/*
 * Validates the subscription plan, fee, card and support settings typed into an admin form, then
 * sends them to the backend. run reads every widget, checks ranges, and builds two JSON objects
 * from the same values. The first is the local settings, with camelCase keys merged over
 * ExportUtils.loadSettings. The second is a snake_case payload for the settings-save request. Any
 * exception raised on the way, including parse errors and failed checks, stops the run before the
 * request and is passed to showError.
 */
package app.ledger;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Locale;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class PlanSettingsSaver implements Runnable {
    public final MainActivity activity;
    public final EditText trialDaysInput;
    public final EditText monthlyPriceInput;
    public final EditText sixMonthPriceInput;
    public final EditText annualPriceInput;
    public final EditText customPriceInput;
    public final EditText feePercentInput;
    public final EditText cardNumberInput;
    public final EditText supportPhoneInput;
    public final EditText monthlyNameInput;
    public final EditText sixMonthNameInput;
    public final EditText annualNameInput;
    public final EditText customNameInput;
    public final EditText bankNameInput;
    public final EditText cardHolderInput;
    public final EditText shebaInput;
    public final EditText paymentInstructionsInput;
    public final CheckBox subscriptionsEnabledCheck;

    public PlanSettingsSaver(final MainActivity activity, final EditText trialDaysInput, final EditText monthlyPriceInput, final EditText sixMonthPriceInput, final EditText annualPriceInput, final EditText customPriceInput, final EditText feePercentInput, final EditText cardNumberInput, final EditText supportPhoneInput, final EditText monthlyNameInput, final EditText sixMonthNameInput, final EditText annualNameInput, final EditText customNameInput, final EditText bankNameInput, final EditText cardHolderInput, final EditText shebaInput, final EditText paymentInstructionsInput, final CheckBox subscriptionsEnabledCheck) {
        super();
        this.activity = activity;
        this.trialDaysInput = trialDaysInput;
        this.monthlyPriceInput = monthlyPriceInput;
        this.sixMonthPriceInput = sixMonthPriceInput;
        this.annualPriceInput = annualPriceInput;
        this.customPriceInput = customPriceInput;
        this.feePercentInput = feePercentInput;
        this.cardNumberInput = cardNumberInput;
        this.supportPhoneInput = supportPhoneInput;
        this.monthlyNameInput = monthlyNameInput;
        this.sixMonthNameInput = sixMonthNameInput;
        this.annualNameInput = annualNameInput;
        this.customNameInput = customNameInput;
        this.bankNameInput = bankNameInput;
        this.cardHolderInput = cardHolderInput;
        this.shebaInput = shebaInput;
        this.paymentInstructionsInput = paymentInstructionsInput;
        this.subscriptionsEnabledCheck = subscriptionsEnabledCheck;
    }

    @Override
    public void run() {
        final MainActivity activity = this.activity;
        try {
            final int trialDays = (int) MainActivity.readPositiveLong(this.trialDaysInput, "مدت آزمایشی");
            final long monthlyPrice = MainActivity.readPositiveLong(this.monthlyPriceInput, "هزینه ماهانه");
            final long sixMonthPrice = MainActivity.readPositiveLong(this.sixMonthPriceInput, "هزینه شش\u200cماهه");
            final long annualPrice = MainActivity.readPositiveLong(this.annualPriceInput, "هزینه سالانه");
            final long customPrice = MainActivity.readPositiveLong(this.customPriceInput, "هزینه سفارشی");
            // Both a comma and the Arabic decimal separator are turned into a dot before parsing,
            // so an entry of 2,5 becomes 2.5. An empty or non-numeric entry makes parseDouble
            // throw.
            final double feePercent = Double.parseDouble(this.feePercentInput.getText().toString().trim().replace(",", ".").replace("٫", "."));
            // After Ledger.normalizeDigits, every character other than ASCII 0 to 9 is removed, so
            // spaces or dashes between digit groups do not count toward the length check.
            final String cardNumber = Ledger.normalizeDigits(this.cardNumberInput.getText().toString()).replaceAll("[^0-9]", "");
            // Trial length must lie in 1 to 30 days inclusive, and every plan price must be at
            // least 1.
            if (trialDays < 1 || trialDays > 30 || monthlyPrice < 1L || sixMonthPrice < 1L || annualPrice < 1L || customPrice < 1L) {
                throw new java.lang.Exception("مدت آزمایشی باید ۱ تا ۳۰ روز و مبلغ پلن\u200cها بیشتر از صفر باشد.");
            }
            // Double.parseDouble accepts the words NaN and Infinity, so these are ruled out
            // explicitly before the inclusive 0 to 20 percent range check.
            if (Double.isNaN(feePercent) || Double.isInfinite(feePercent) || feePercent < 0.0 || feePercent > 20.0) {
                throw new java.lang.Exception("کارمزد باید بین صفر تا ۲۰ درصد باشد.");
            }
            // An empty card number is allowed; any other value must be exactly 16 digits.
            if (!cardNumber.isEmpty() && cardNumber.length() != 16) {
                throw new java.lang.Exception("شماره کارت باید ۱۶ رقم باشد.");
            }
            final String supportPhone = OtpClient.normalizePhone(this.supportPhoneInput.getText().toString());
            // An empty result from normalizePhone is taken as an invalid number.
            if (supportPhone.isEmpty()) {
                throw new java.lang.Exception("شماره پشتیبانی معتبر نیست.");
            }
            final MainActivity mainActivity = this.activity;
            // Starting from the loaded settings keeps the keys this form does not edit, and only
            // the listed keys are overwritten. readBoundedText may throw for a plan name, which
            // aborts the run. The sheba value is upper-cased with Locale.ROOT so the result does
            // not depend on the device language.
            final JSONObject settings = ExportUtils.loadSettings(mainActivity).put("trialDays", trialDays).put("monthlyName", MainActivity.readBoundedText(this.monthlyNameInput, "نام پلن ماهانه")).put("monthlyPrice", monthlyPrice).put("sixMonthName", MainActivity.readBoundedText(this.sixMonthNameInput, "نام پلن شش\u200cماهه")).put("sixMonthPrice", sixMonthPrice).put("annualName", MainActivity.readBoundedText(this.annualNameInput, "نام پلن سالانه")).put("annualPrice", annualPrice).put("customName", MainActivity.readBoundedText(this.customNameInput, "نام پلن سفارشی")).put("customPrice", customPrice).put("bankName", this.bankNameInput.getText().toString().trim()).put("cardNumber", cardNumber).put("cardHolder", this.cardHolderInput.getText().toString().trim()).put("sheba", Ledger.normalizeDigits(this.shebaInput.getText().toString().trim()).toUpperCase(Locale.ROOT)).put("supportPhone", supportPhone).put("transferFeePercent", feePercent).put("paymentInstructions", this.paymentInstructionsInput.getText().toString().trim());
            // Names and text fields are copied back out of settings with optString, so the backend
            // receives the same trimmed and bounded strings that are stored locally.
            // subscriptions_enabled is the only value here that the local settings object does not
            // get.
            final JSONObject backendSettings = new JSONObject().put("trial_days", trialDays).put("monthly_name", settings.optString("monthlyName")).put("monthly_price", monthlyPrice).put("six_month_name", settings.optString("sixMonthName")).put("six_month_price", sixMonthPrice).put("annual_name", settings.optString("annualName")).put("annual_price", annualPrice).put("custom_name", settings.optString("customName")).put("custom_price", customPrice).put("bank_name", settings.optString("bankName")).put("card_number", cardNumber).put("card_holder", settings.optString("cardHolder")).put("sheba", settings.optString("sheba")).put("payment_instructions", settings.optString("paymentInstructions")).put("support_phone", supportPhone).put("fee_percent", feePercent).put("subscriptions_enabled", this.subscriptionsEnabledCheck.isChecked());
            final MainActivity mainActivity2 = this.activity;
            // run itself stores nothing locally. The merged settings object is handed to
            // SettingsSaveCallback, and ServerEventHandler is passed alongside it.
            ApiClient.request(mainActivity2, "settings-save", "admin", new SettingsSaveCallback(mainActivity2, settings, 0), new ServerEventHandler(this.activity, 4), backendSettings);
        } catch (java.lang.Exception e) {
            this.activity.showError(e);
        }
    }
}
