/*
 * Takes the id at index which, applies it via AppSettings.applyTemplate, then stores it as
 * defaultInvoiceTemplate.
 */
package app.ledger;

import org.json.JSONObject;

/** Makes the chosen template the default one. */
public final class InvoiceTemplateWriter implements JsonHandler {
    public final String[] templateIds;
    public final int which;

    public InvoiceTemplateWriter(String[] templateIds, int which) {
        this.templateIds = templateIds;
        this.which = which;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        // An out-of-range which throws here, before the document is touched.
        String id = templateIds[which];
        AppSettings.applyTemplate(id, data);
        data.put("defaultInvoiceTemplate", id);
    }
}
