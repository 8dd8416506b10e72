/*
 * Collects the custom print template form fields and hands them to the activity's saveEntry as a
 * FormActionTask in mode 3. The name is required, and reading it throws before anything is saved
 * if it is blank. The footer is taken as typed, empty or not.
 */
package app.ledger;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import site.raymand.nativeapp.MainActivity;

public final class TemplateSaveTask implements Task { public final Spinner templateSpinner, colorSpinner; public final CheckBox defaultCheckBox; public final MainActivity activity; public final EditText footerField, nameField;

    public TemplateSaveTask(MainActivity activity, EditText nameField, Spinner templateSpinner, Spinner colorSpinner, EditText footerField, CheckBox defaultCheckBox) { this.activity = activity; this.nameField = nameField; this.templateSpinner = templateSpinner; this.colorSpinner = colorSpinner; this.footerField = footerField; this.defaultCheckBox = defaultCheckBox; }
    @Override
    public final void execute() throws Exception {
        String name = MainActivity.readRequiredText(nameField, "نام قالب");
        // The spinner position indexes templateKeys directly, so the spinner's items must be in
        // the same order as that array.
        String baseTemplate = AppSettings.templateKeys[templateSpinner.getSelectedItemPosition()];
        // Position 0 maps to "blue" and any other position to "navy".
        String color = colorSpinner.getSelectedItemPosition() == 0 ? "blue" : "navy";
        String footer = footerField.getText().toString();
        activity.saveEntry("ساخت قالب اختصاصی", new FormActionTask(name, baseTemplate, footer, defaultCheckBox, color, 3));
    }
}
