/*
 * Reads a party form from EditText fields, checks the field lengths and hands the values to
 * MainActivity.saveEntry wrapped in a PartySaver. Mode 0 saves a supplier and every other mode
 * saves a person. The two branches read the same EditTexts in different slots, so the
 * constructor's parameter names do not show which value each field holds. The kind string is
 * passed through unchanged.
 */
package app.ledger;

import android.widget.EditText;

import site.raymand.nativeapp.MainActivity;

public final class SaveFormTask implements Task {
    public final String kind;
    public final EditText phoneField;
    public final int mode;
    public final EditText roleField;
    public final EditText nameField;
    public final EditText notesField;
    public final EditText addressField;
    public final EditText detailsField;
    public final MainActivity activity;

    public SaveFormTask(MainActivity activity, EditText nameField, EditText roleField, EditText addressField, EditText phoneField, EditText detailsField, EditText notesField, String kind, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.nameField = nameField;
        this.roleField = roleField;
        this.addressField = addressField;
        this.phoneField = phoneField;
        this.detailsField = detailsField;
        this.notesField = notesField;
        this.kind = kind;
    }

    @Override
    public final void execute() throws Exception {
        switch (this.mode) {
            // Any mode other than 0 takes this branch, including values besides 1.
            default: {
                // Field names do not match what the caller puts in them. In this mode roleField
                // holds the phone, phoneField the email and detailsField the national id.
                String name = MainActivity.readRequiredText(this.nameField, "نام شخص");
                // Only the name is required, and it is read through MainActivity.readRequiredText
                // before the other fields. The remaining values come trimmed from FieldText.
                String phone = FieldText.trimmedText(this.roleField);
                String address = FieldText.trimmedText(this.addressField);
                String email = FieldText.trimmedText(this.phoneField);
                String nationalId = FieldText.trimmedText(this.detailsField);
                // Notes are capped at 500 characters in both modes, separately from the other four
                // limits.
                String notes = FieldText.trimmedText(this.notesField);
                // Both modes apply the same limits: phone 60, email 140, national id 60 and
                // address 300 characters.
                if (phone.length() > 60 || email.length() > 140 || nationalId.length() > 60 || address.length() > 300 || notes.length() > 500) {
                    // One message covers all five checks, so it does not say which field was too
                    // long. For example, a 61-character phone is rejected here.
                    throw new Exception("یکی از مشخصات مشتری بیش از حد طولانی است.");
                }
                // Length checks run before saveEntry, so an overlong value never reaches
                // PartySaver. PartySaver receives kind, name, phone, email, national id, address
                // and notes in that order, then 0 in this branch.
                this.activity.saveEntry("ثبت/ویرایش شخص", new PartySaver(this.activity, this.kind, name, phone, email, nationalId, address, notes, 0));
                return;
            }
            case 0: {
                String name = MainActivity.readRequiredText(this.nameField, "نام تأمین‌کننده");
                String phone = FieldText.trimmedText(this.roleField);
                String email = FieldText.trimmedText(this.addressField);
                String nationalId = FieldText.trimmedText(this.phoneField);
                String address = FieldText.trimmedText(this.detailsField);
                String notes = FieldText.trimmedText(this.notesField);
                // In supplier mode the caller puts the email in addressField, the national id in
                // phoneField and the address in detailsField.
                if (phone.length() > 60 || email.length() > 140 || nationalId.length() > 60 || address.length() > 300 || notes.length() > 500) {
                    throw new Exception("یکی از مشخصات تأمین‌کننده بیش از حد طولانی است.");
                }
                // This call differs from the person branch only in its label and the trailing 1
                // passed to PartySaver.
                this.activity.saveEntry("ثبت/ویرایش تأمین‌کننده", new PartySaver(this.activity, this.kind, name, phone, email, nationalId, address, notes, 1));
                return;
            }
        }
    }
}
