/*
 * Reacts to each text change in an EditText according to mode. Modes 0 and 1 clear the first slot
 * of a String array target, and any other mode reruns a SaleSummaryTask. The other callbacks and
 * the private helpers have empty bodies.
 */
package app.ledger;

public final class ResettingTextWatcher implements android.text.TextWatcher {
    public final int mode;
    public final Object target;

    public ResettingTextWatcher(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void afterTextChanged(final android.text.Editable editable) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // This runs once for every edit, before the Editable is handed to afterTextChanged.
        switch (this.mode) {
            case 0:
                // Editing the text drops the stored value
                ((String[]) this.target)[0] = "";
                break;
            // Mode 1 clears the slot exactly as mode 0 does.
            case 1:
                ((String[]) this.target)[0] = "";
                break;
            // For any mode besides 0 and 1, target must be a SaleSummaryTask, or the cast throws
            // ClassCastException.
            default:
                ((SaleSummaryTask) this.target).run();
                break;
        }
    }

    private void checkEditable(final android.text.Editable editable) {
    }

    private void formatEditable(final android.text.Editable editable) {
    }

    private void trimEditable(final android.text.Editable editable) {
    }

    private void onBeforeChangeCheck(final CharSequence s, final int start, final int count, final int after) {
    }

    private void onChangeCheck(final CharSequence s, final int start, final int before, final int count) {
    }

    private void onChangeFormat(final CharSequence s, final int start, final int before, final int count) {
    }
}
