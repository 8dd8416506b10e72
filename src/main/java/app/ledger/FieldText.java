/*
 * Returns an EditText's current text with leading and trailing whitespace trimmed.
 */
package app.ledger;

import android.widget.EditText;

public abstract class FieldText {
    public static String trimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }
}
