/*
 * Validates a business-settings form object and copies the accepted values into a caller-supplied
 * payload, acting as a JsonHandler. The constructor captures four things: the form, a flag and a
 * checkbox that together decide whether an industry template is also applied, and the name of the
 * template to load. handleJson checks the fields in a fixed order and throws an Exception with a
 * Persian message at the first rejected value. All field checks run before the payload is first
 * written.
 */
package app.ledger;

import android.widget.CheckBox;

import org.json.JSONObject;

public final class BusinessProfileWriter implements JsonHandler {
    public final boolean withTemplate;
    public final JSONObject form;
    public final CheckBox templateCheck;
    public final String templateName;

    public BusinessProfileWriter(JSONObject businessForm, boolean includeTemplate, CheckBox templateCheckbox, String template) {
        this.form = businessForm;
        this.withTemplate = includeTemplate;
        this.templateCheck = templateCheckbox;
        this.templateName = template;
    }

    @Override
    public final void handleJson(JSONObject payload) throws Exception {
        String unit;
        if (this.form == null) {
            throw new Exception("فرم کسب‌وکار ناقص است.");
        }
        JSONObject profile = new JSONObject();
    // Industry is checked first because two later steps depend on the accepted value: the
    // custom-name requirement and the fallback unit.
    String industry = AppSettings.requiredText(24, this.form.optString("industry"), "نوع فعالیت");
        if (!AppSettings.isSupportedIndustry(industry)) {
            throw new Exception("نوع فعالیت در فهرست نمونه موجود نیست.");
        }
    String customIndustry = AppSettings.optionalText(90, this.form.optString("customIndustry"), "نوع فعالیت سفارشی");
        // customIndustry is always stored in the profile. It is re-read as required only when
        // industry is exactly "custom"; for any other industry an empty value passes.
        if ("custom".equals(industry)) {
            customIndustry = AppSettings.requiredText(90, customIndustry, "نام نوع فعالیت سفارشی");
        }
    String legal = AppSettings.requiredText(140, this.form.optString("legalName"), "نام مجموعه");
        profile.put("industry", industry).put("customIndustry", customIndustry).put("legalName", legal);
        String[] profileFields = new String[]{"manager", "sellerPhone", "sellerEmail", "sellerAddress", "sellerCity", "sellerProvince", "sellerWebsite", "sellerPostalCode", "sellerNationalId", "sellerEconomicId", "sellerRegistrationNo", "sellerFooter"};
        for (String key : profileFields) {
            // Each field goes through AppSettings with its own size argument: 300 for
            // sellerAddress, 240 for sellerFooter and 140 for the other ten keys.
            profile.put(key, AppSettings.optionalText(key.equals("sellerAddress") ? 300 : (key.equals("sellerFooter") ? 240 : 140), this.form.optString(key), "فیلد " + key));
        }
            unit = AppSettings.optionalText(35, this.form.optString("mainUnit"), "واحد کالا");
            // An empty unit is replaced by the ExportUtils.INDUSTRY_UNITS entry at the industry's
            // index, so the stored mainUnit depends on the industry chosen above.
            profile.put("mainUnit", unit.isEmpty() ? ExportUtils.INDUSTRY_UNITS[ExportUtils.industryIndex(industry)] : unit);
        String currency = AppSettings.requiredText(25, this.form.optString("currency"), "واحد پول");
        if (!currency.equals("تومان") && !currency.equals("ریال") && !currency.equals("دلار") && !currency.equals("درهم")) {
            throw new Exception("واحد پول در فهرست پشتیبانی‌شده نیست.");
        }
        profile.put("currency", currency);
        // A missing or non-numeric tax falls back to -1, which the range check rejects. Both 0 and
        // 100 are accepted.
        long tax = this.form.optLong("defaultTaxPercent", -1L);
        if (tax < 0L || tax > 100L) {
            throw new Exception("درصد مالیات باید بین صفر و ۱۰۰ باشد.");
        }
        profile.put("defaultTaxPercent", tax);
        // Until this point only the local profile object has changed, so a field rejected above
        // leaves the payload untouched.
        payload.put("businessProfile", profile);
    payload.put("businessName", legal).put("currency", currency);
        // Because && short-circuits, templateCheck is read only when withTemplate is true.
        // getString throws if the loaded settings lack a "template" entry, and by then
        // businessProfile, businessName and currency are already in the payload.
        if (this.withTemplate && this.templateCheck.isChecked()) {
            JSONObject industrySettings = AppSettings.loadIndustrySettings(this.templateName);
            payload.put("industryInvoiceSettings", industrySettings);
            String templateId = industrySettings.getString("template");
            AppSettings.applyTemplate(templateId, payload);
            payload.put("defaultInvoiceTemplate", templateId);
        }
    }
}
