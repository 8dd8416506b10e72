package app.ledger;

import android.widget.EditText;

import site.raymand.nativeapp.MainActivity;

/**
 * Mode 0 saves a supplier, and any other mode saves a person.
 */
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

    public SaveFormTask(MainActivity activity, EditText nameField, EditText roleField, EditText addressField, EditText phoneField, EditText detailsField, EditText notesField, String kind, int n) {
        this.mode = n;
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
            default: {
                // Local names do not match their source fields. For example, phone is read from
                // detailsField.
                String name = MainActivity.readRequiredText(this.nameField, "نام شخص");
                String role = FieldText.trimmedText(this.roleField);
                String extra = FieldText.trimmedText(this.addressField);
                String contact = FieldText.trimmedText(this.phoneField);
                String phone = FieldText.trimmedText(this.detailsField);
                String notes = FieldText.trimmedText(this.notesField);
                // Limits follow the PartySaver argument slot, not the field. The three slots after
                // role take 140, 60 and 300 characters, which here means phoneField, detailsField
                // and addressField.
                if (role.length() > 60 || contact.length() > 140 || phone.length() > 60 || extra.length() > 300 || notes.length() > 500) {
                    throw new Exception("یکی از مشخصات مشتری بیش از حد طولانی است.");
                }
                // All checks finish before saveEntry is called, so overlong input is never saved.
                this.activity.saveEntry("ثبت/ویرایش شخص", new PartySaver(this.activity, this.kind, name, role, contact, phone, extra, notes, 0));
                return;
            }
            case 0: {
                String name = MainActivity.readRequiredText(this.nameField, "نام تأمین‌کننده");
                String role = FieldText.trimmedText(this.roleField);
                String extra = FieldText.trimmedText(this.addressField);
                String contact = FieldText.trimmedText(this.phoneField);
                String phone = FieldText.trimmedText(this.detailsField);
                String notes = FieldText.trimmedText(this.notesField);
                // Supplier mode passes addressField first, then phoneField and detailsField. The
                // same 140/60/300 limits therefore apply to different fields than in the person
                // branch.
                if (role.length() > 60 || extra.length() > 140 || contact.length() > 60 || phone.length() > 300 || notes.length() > 500) {
                    throw new Exception("یکی از مشخصات تأمین‌کننده بیش از حد طولانی است.");
                }
                this.activity.saveEntry("ثبت/ویرایش تأمین‌کننده", new PartySaver(this.activity, this.kind, name, role, extra, contact, phone, notes, 1));
                return;
            }
        }
    }
}
