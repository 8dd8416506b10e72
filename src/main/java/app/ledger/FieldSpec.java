package app.ledger;

/** One field of a module's record form: key, label, type (text, multiline, amount, number, date, choice, phone), whether it is required, and a choice's options. */
public final class FieldSpec {
    public final String key;
    public final String label;
    public final String type;
    public final boolean required;
    public final String[] options;

    public FieldSpec(String key, String label, String type, boolean required, String[] options) {
        this.key = key;
        this.label = label;
        this.type = type;
        this.required = required;
        this.options = options;
    }
}
