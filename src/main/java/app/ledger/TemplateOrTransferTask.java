/*
 * Runs one of two form submissions, chosen by which constructor built the object. The constructor
 * taking String[] options sets mode 0, which saves invoice template settings. The one taking a
 * JSONArray sets mode 1, which records a stock transfer between two warehouses. Fields typed
 * Object hold different types per mode and are cast back in execute, so each must come from the
 * matching constructor.
 */
package app.ledger;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class TemplateOrTransferTask implements Task {
    public final int mode;
    public final MainActivity activity;
    public final EditText primaryInput;
    public final EditText noteInput;
    /**
     * In mode 0 this holds template names; in mode 1 it holds product JSON objects.
     */
    public final Object options;
    public final Spinner selector;
    /**
     * sourceData and targetData hold the key names and their checkboxes in mode 0, and the source
     * and destination warehouse spinners in mode 1.
     */
    public final Object sourceData;
    public final Object targetData;

    public TemplateOrTransferTask(final MainActivity activity, final EditText primaryInput, final EditText noteInput, final String[] options, final Spinner selector, final String[] sourceData, final CheckBox[] targetData) {
        super();
        this.mode = 0;
        this.activity = activity;
        this.primaryInput = primaryInput;
        this.noteInput = noteInput;
        this.options = options;
        this.selector = selector;
        this.sourceData = sourceData;
        this.targetData = targetData;
    }

    public TemplateOrTransferTask(final MainActivity activity, final JSONArray options, final Spinner selector, final Spinner sourceData, final Spinner targetData, final EditText primaryInput, final EditText noteInput) {
        super();
        this.mode = 1;
        this.activity = activity;
        this.options = options;
        this.selector = selector;
        this.sourceData = sourceData;
        this.targetData = targetData;
        this.primaryInput = primaryInput;
        this.noteInput = noteInput;
    }

    @Override
    public void execute() throws Exception {
        switch (this.mode) {
            case 0: {
                final String invoiceTitle = MainActivity.readBoundedText(this.primaryInput, "عنوان فاکتور");
                final JSONObject invoiceSettings = new JSONObject().put("invoiceTitle", invoiceTitle).put("hint", this.noteInput.getText().toString().trim());
                final int selectedTemplatePosition = this.selector.getSelectedItemPosition();
                // JSONObject.put returns the same object, so invoiceSettings and updatedSettings
                // are one object holding the title, the hint and the template.
                final JSONObject updatedSettings = invoiceSettings.put("template", ((String[])this.options)[selectedTemplatePosition]);
                int index = 0;

                // Each of the eight keys gets the state of its checkbox
                while (index < 8) {
                    // Both arrays need at least eight entries, or the loop throws
                    // ArrayIndexOutOfBoundsException.
                    updatedSettings.put((((String[])this.sourceData)[index]), ((CheckBox[])this.targetData)[index].isChecked());
                    ++index;
                }

                this.activity.saveEntry("شخصی\u200cسازی فاکتور صنف", new InvoiceSettingsWriter(1, updatedSettings));
                return;
            }
            // Every mode other than 0 runs the warehouse transfer, and the constructors only ever
            // set mode to 0 or 1.
            default: {
                final JSONArray products = (JSONArray)this.options;
                final int selectedItemPosition = this.selector.getSelectedItemPosition();
                // The spinner position indexes the product array directly, so both must list
                // products in the same order.
                final String productId = products.getJSONObject(selectedItemPosition).getString("id");
                final String fromWarehouseId = this.activity.getSelectedWarehouseId((Spinner)this.sourceData);
                final String toWarehouseId = this.activity.getSelectedWarehouseId((Spinner)this.targetData);
                final long quantity = MainActivity.readPositiveLong(this.primaryInput, "تعداد انتقال");
                // The transfer note is passed untrimmed, unlike the hint saved in mode 0.
                final String transferNote = this.noteInput.getText().toString();
                this.activity.saveEntry("انتقال انبار", new TransactionRecorder(productId, fromWarehouseId, toWarehouseId, quantity, transferNote, 0));
                return;
            }
        }
    }
}
