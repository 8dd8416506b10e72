package app.ledger;

import org.json.JSONObject;

/** Mode 0 stores the printing settings, mode 1 the industry's invoice settings. */
public final class InvoiceSettingsWriter implements JsonHandler {
    public final int mode;
    public final JSONObject settings;

    public InvoiceSettingsWriter(int mode, JSONObject settings) {
        this.mode = mode;
        this.settings = settings;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        if (mode == 0) {
            data.put("printing", settings);
            return;
        }
        // Like an industry's suggested settings in BusinessProfileWriter: stored, and their template
        // becomes the active and default one.
        String template = settings.getString("template");
        AppSettings.applyTemplate(template, data);
        data.put("industryInvoiceSettings", settings).put("defaultInvoiceTemplate", template);
    }
}
