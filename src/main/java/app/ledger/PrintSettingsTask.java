/*
 * Validates the print options form and saves the options as one settings entry through the
 * activity. The text fields are checked first. Then the spinners and checkboxes are read into a
 * new JSON object, which InvoiceSettingsWriter receives along with the argument 0.
 */
package app.ledger;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class PrintSettingsTask implements Task {
    public final MainActivity activity;
    public final EditText fontSizeInput;
    public final EditText footerInput;
    public final String[] paperSizes;
    public final Spinner paperSpinner;
    public final CheckBox landscapeCheck;
    public final Spinner marginSpinner;
    public final CheckBox blackWhiteCheck;
    public final CheckBox logoCheck;
    public final CheckBox signatureImageCheck;
    public final CheckBox stampCheck;
    public final String[] signatureNames;
    public final Spinner signatureSpinner;

    public PrintSettingsTask(final MainActivity activity, final EditText fontSizeInput, final EditText footerInput, final String[] paperSizes, final Spinner paperSpinner, final CheckBox landscapeCheck, final Spinner marginSpinner, final CheckBox blackWhiteCheck, final CheckBox logoCheck, final CheckBox signatureImageCheck, final CheckBox stampCheck, final String[] signatureNames, final Spinner signatureSpinner) {
        super();
        this.activity = activity;
        this.fontSizeInput = fontSizeInput;
        this.footerInput = footerInput;
        this.paperSizes = paperSizes;
        this.paperSpinner = paperSpinner;
        this.landscapeCheck = landscapeCheck;
        this.marginSpinner = marginSpinner;
        this.blackWhiteCheck = blackWhiteCheck;
        this.logoCheck = logoCheck;
        this.signatureImageCheck = signatureImageCheck;
        this.stampCheck = stampCheck;
        this.signatureNames = signatureNames;
        this.signatureSpinner = signatureSpinner;
    }

    @Override
    public void execute() throws Exception {
        // The font size is a percentage, and the range check that follows allows 80 to 140
        // inclusive.
        final int fontPercent = (int) MainActivity.readPositiveLong(this.fontSizeInput, "اندازه متن");
        if (fontPercent < 80 || fontPercent > 140) {
            throw new java.lang.Exception("اندازه متن باید بین ۸۰ تا ۱۴۰ درصد باشد.");
        }
        final String footer = FieldText.trimmedText(this.footerInput);
        // The 240-character limit applies to the trimmed footer, so surrounding spaces do not
        // count.
        if (footer.length() > 240) {
            throw new java.lang.Exception("متن زیر فاکتور طولانی است.");
        }
        // paperSizes and signatureNames are indexed by spinner position, so each array must list
        // its choices in the same order as its spinner. The margin is five millimetres per spinner
        // step, so position 3 gives 15 mm. The object is built fresh and holds only these ten
        // keys.
        final JSONObject updatedSettings = new JSONObject().put("paper", this.paperSizes[this.paperSpinner.getSelectedItemPosition()]).put("landscape", this.landscapeCheck.isChecked()).put("marginMm", this.marginSpinner.getSelectedItemPosition() * 5).put("fontPct", fontPercent).put("blackWhite", this.blackWhiteCheck.isChecked()).put("showLogo", this.logoCheck.isChecked()).put("showSignatureImage", this.signatureImageCheck.isChecked()).put("showStamp", this.stampCheck.isChecked()).put("signatures", this.signatureNames[this.signatureSpinner.getSelectedItemPosition()]).put("footer", footer);
        // Any exception above leaves the entry unsaved, because saveEntry is reached only after
        // every check passes.
        this.activity.saveEntry("تنظیمات چاپ", new InvoiceSettingsWriter(0, updatedSettings));
    }
}
