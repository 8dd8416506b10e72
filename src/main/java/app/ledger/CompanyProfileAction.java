/*
 * Gathers the business-profile form into a JSON object and saves it through saveEntry with a
 * BusinessProfileWriter. Text fields are stored exactly as entered. Industry and currency come
 * from arrays indexed by their spinners' selected positions. The tax percent goes through
 * MainActivity.readPositiveLong, whose exception stops execute before saveEntry is reached. When
 * the industry changes, an untouched main unit can be swapped for the new industry's default.
 */
package app.ledger;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class CompanyProfileAction implements Task {
    public final MainActivity activity;
    public final Spinner industrySpinner;
    public final EditText customIndustryField;
    public final EditText legalNameField;
    public final EditText managerField;
    public final EditText sellerPhoneField;
    public final EditText sellerEmailField;
    public final EditText sellerCityField;
    public final EditText sellerProvinceField;
    public final EditText sellerAddressField;
    public final EditText sellerPostalCodeField;
    public final EditText sellerNationalIdField;
    public final EditText sellerEconomicIdField;
    public final EditText sellerRegistrationNoField;
    public final EditText sellerWebsiteField;
    public final EditText mainUnitField;
    /**
     * Parallel to currencySpinner's items: the selected position indexes this array, so both need
     * the same order and length.
     */
    public final String[] currencyCodes;
    public final Spinner currencySpinner;
    public final EditText defaultTaxField;
    public final EditText footerField;
    /**
     * The profile as it was before editing; only its industry and mainUnit are read, to detect an
     * industry change and an unedited unit.
     */
    public final JSONObject existingProfile;
    /**
     * When checked, the main unit may follow an industry change; it is also passed to
     * BusinessProfileWriter.
     */
    public final CheckBox mainUnitCheckBox;

    public CompanyProfileAction(MainActivity activity, Spinner industrySpinner, EditText customIndustryField, EditText legalNameField, EditText managerField, EditText sellerPhoneField, EditText sellerEmailField, EditText sellerCityField, EditText sellerProvinceField, EditText sellerAddressField, EditText sellerPostalCodeField, EditText sellerNationalIdField, EditText sellerEconomicIdField, EditText sellerRegistrationNoField, EditText sellerWebsiteField, EditText mainUnitField, String[] currencyCodes, Spinner currencySpinner, EditText defaultTaxField, EditText footerField, JSONObject existingProfile, CheckBox mainUnitCheckBox) {
        this.activity = activity;
        this.industrySpinner = industrySpinner;
        this.customIndustryField = customIndustryField;
        this.legalNameField = legalNameField;
        this.managerField = managerField;
        this.sellerPhoneField = sellerPhoneField;
        this.sellerEmailField = sellerEmailField;
        this.sellerCityField = sellerCityField;
        this.sellerProvinceField = sellerProvinceField;
        this.sellerAddressField = sellerAddressField;
        this.sellerPostalCodeField = sellerPostalCodeField;
        this.sellerNationalIdField = sellerNationalIdField;
        this.sellerEconomicIdField = sellerEconomicIdField;
        this.sellerRegistrationNoField = sellerRegistrationNoField;
        this.sellerWebsiteField = sellerWebsiteField;
        this.mainUnitField = mainUnitField;
        this.currencyCodes = currencyCodes;
        this.currencySpinner = currencySpinner;
        this.defaultTaxField = defaultTaxField;
        this.footerField = footerField;
        this.existingProfile = existingProfile;
        this.mainUnitCheckBox = mainUnitCheckBox;
    }

    @Override
    public final void execute() throws Exception {
        activity.getClass();
        // industrySpinner's position must be a valid index into ExportUtils.INDUSTRIES, or the
        // array access throws before anything is saved.
        JSONObject profile = new JSONObject()
                .put("industry", ExportUtils.INDUSTRIES[industrySpinner.getSelectedItemPosition()])
                .put("customIndustry", customIndustryField.getText().toString())
                .put("legalName", legalNameField.getText().toString())
                .put("manager", managerField.getText().toString())
                .put("sellerPhone", sellerPhoneField.getText().toString())
                .put("sellerEmail", sellerEmailField.getText().toString())
                .put("sellerCity", sellerCityField.getText().toString())
                .put("sellerProvince", sellerProvinceField.getText().toString())
                .put("sellerAddress", sellerAddressField.getText().toString())
                .put("sellerPostalCode", sellerPostalCodeField.getText().toString())
                .put("sellerNationalId", sellerNationalIdField.getText().toString())
                .put("sellerEconomicId", sellerEconomicIdField.getText().toString())
                .put("sellerRegistrationNo", sellerRegistrationNoField.getText().toString())
                .put("sellerWebsite", sellerWebsiteField.getText().toString())
                .put("mainUnit", mainUnitField.getText().toString())
                .put("currency", currencyCodes[currencySpinner.getSelectedItemPosition()])
                .put("defaultTaxPercent", MainActivity.readPositiveLong(defaultTaxField, "درصد مالیات"))
                .put("sellerFooter", footerField.getText().toString());
        // A stored profile with no industry counts as retail, so a first save that keeps retail is
        // not a change. For example, with stored unit "kg", the field still reading "kg" after
        // trimming and the box checked, a switch of industry stores INDUSTRY_UNITS at the new
        // industry's index; a unit the user edited is kept as typed.
        boolean industryChanged = !ExportUtils.INDUSTRIES[industrySpinner.getSelectedItemPosition()].equals(existingProfile.optString("industry", "retail"));
        // Replace an unchanged main unit with the new industry's default unit
        if (industryChanged && mainUnitCheckBox.isChecked()
                && FieldText.trimmedText(mainUnitField).equals(existingProfile.optString("mainUnit")))
            profile.put("mainUnit", ExportUtils.INDUSTRY_UNITS[ExportUtils.industryIndex(ExportUtils.INDUSTRIES[industrySpinner.getSelectedItemPosition()])]);
        // The writer receives the built profile together with the change flag, the checkbox and
        // the selected industry string.
        activity.saveEntry("تعریف کسب‌وکار", new BusinessProfileWriter(profile, industryChanged, mainUnitCheckBox, ExportUtils.INDUSTRIES[industrySpinner.getSelectedItemPosition()]));
    }
}
