/*
 * Writes one captured String into a settings JSONObject, with the target chosen by kind. Kinds 0,
 * 2 and 3 store the value as is under the stamp, signature or logo key. Kind 1 adds a warehouse
 * after limit and duplicate checks. Any other kind parses the value as an imported invoice
 * template, registers it, and makes it both the applied and the default template.
 */
package app.ledger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * JsonHandler that applies a single captured String value to the settings,
 * with the target selected by {@link #kind}: stamp image, new warehouse,
 * signature image, business logo or an imported invoice template.
 */
public final class SettingsApplier implements JsonHandler {
    private final int kind;
    private final String value;

    public SettingsApplier(int kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void handleJson(JSONObject settings) throws Exception {
        switch (kind) {
            case 0:
                settings.put("stampImage", value);
                break;
            case 1:
                // Called before getJSONArray("warehouses"), which throws if the key is absent.
                AppSettings.ensureWarehouses(settings);
                // The trimmed name must be 1 to 90 chars, and the trimmed form is what gets
                // stored.
                if (value.trim().isEmpty() || value.trim().length() > 90) {
                    throw new Exception("نام انبار معتبر نیست.");
                }
                final String warehouseName = value.trim();
                final JSONArray warehouses = settings.getJSONArray("warehouses");
                // The 30-warehouse cap is checked before the duplicate scan, so a full list
                // reports the cap even for a duplicate name.
                if (warehouses.length() >= 30) {
                    throw new Exception("سقف ۳۰ انبار تکمیل شده است.");
                }
                for (int i = 0; i < warehouses.length(); i++) {
                    // The comparison ignores case, so "Main" is rejected when "main" already
                    // exists.
                    if (warehouseName.equalsIgnoreCase(warehouses.getJSONObject(i).optString("name"))) {
                        throw new Exception("نام انبار تکراری است.");
                    }
                }
                warehouses.put(new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("name", warehouseName)
                        .put("createdAt", System.currentTimeMillis()));
                break;
            case 2:
                settings.put("signatureImage", value);
                break;
            case 3:
                settings.put("businessLogoJpeg", value);
                break;
            default: {
                // Size is checked on the raw text before parsing: empty or over 32000 chars is
                // refused. new JSONObject then throws JSONException on malformed JSON.
                if (value.isEmpty() || value.length() > 32_000) {
                    throw new Exception("فایل قالب خالی یا بیش از ۳۲ کیلوبایت است.");
                }
                final JSONObject imported = new JSONObject(value);
                // The type must match exactly. A missing version reads as 0 through optInt and is
                // rejected.
                if (!"raymand.invoice.template".equals(imported.optString("type"))
                        || imported.optInt("version") != 1) {
                    throw new Exception("فقط فایل JSON قالب تارینو نسخه ۱ پشتیبانی می‌شود.");
                }
                // Missing fields fall back to defaults: an empty name and footer, layout
                // "store-a", accent "blue", and signatures shown.
                final String templateName = imported.optString("name", "");
                final String layout = imported.optString("layout", "store-a");
                final String footer = imported.optString("footer", "");
                final String accent = imported.optString("accent", "blue");
                final JSONObject template = AppSettings.addInvoiceTemplate(
                        settings,
                        templateName,
                        layout,
                        footer,
                        imported.optBoolean("showSignatures", true),
                        accent);
                // When the file names no paper, the value set by addInvoiceTemplate is used.
                // Either way it must be A4, A5 or LETTER.
                final String paper = imported.optString("paper", template.optString("paper"));
                if (!"A4".equals(paper) && !"A5".equals(paper) && !"LETTER".equals(paper)) {
                    throw new Exception("اندازه کاغذ قالب نامعتبر است.");
                }
                template.put("paper", paper);
                final String templateId = template.getString("id");
                // The template is applied and then recorded as the default by its generated id.
                AppSettings.applyTemplate(templateId, settings);
                settings.put("defaultInvoiceTemplate", templateId);
            }
        }
    }
}
