/*
 * Reads a money movement from a form and saves it through the activity as one TreasuryTransfer
 * entry. The constructor captures the widgets along with the fixed record type, title and deposit
 * flag. execute reads the widgets only when called, so the saved values are whatever the widgets
 * hold at that moment.
 */
package app.ledger;

import android.widget.EditText;
import android.widget.Spinner;

import site.raymand.nativeapp.MainActivity;

public final class PaymentTask implements Task {
    public final MainActivity activity;
    public final EditText amountInput;
    public final Spinner accountSpinner;
    public final boolean hasTarget;
    public final Spinner targetSpinner;
    public final EditText noteInput;
    public final String title;
    public final String recordType;
    public final boolean isDeposit;

    public PaymentTask(final MainActivity activity, final EditText amountInput, final Spinner accountSpinner, final boolean hasTarget, final Spinner targetSpinner, final EditText noteInput, final String title, final String recordType, final boolean isDeposit) {
        super();
        this.activity = activity;
        this.amountInput = amountInput;
        this.accountSpinner = accountSpinner;
        this.hasTarget = hasTarget;
        this.targetSpinner = targetSpinner;
        this.noteInput = noteInput;
        this.title = title;
        this.recordType = recordType;
        this.isDeposit = isDeposit;
    }

    @Override
    public void execute() throws Exception {
        final long amount = MainActivity.readPositiveLong(this.amountInput, "مبلغ");
        final String sourceAccountId = ExportUtils.accountIds[this.accountSpinner.getSelectedItemPosition()];
        // When hasTarget is false the target spinner is never read and the transfer carries a null
        // target account.
        final String targetAccountId = this.hasTarget ? ExportUtils.accountIds[this.targetSpinner.getSelectedItemPosition()] : null;
        // Zero is rejected here as well, so the smallest amount that can reach the entry is 1.
        if (amount == 0L) {
            throw new java.lang.Exception("مبلغ باید بیشتر از صفر باشد.");
        }
        final String note = this.noteInput.getText().toString();
        final TreasuryTransfer transaction = new TreasuryTransfer(this.recordType, this.isDeposit, sourceAccountId, targetAccountId, amount, note);
        activity.saveEntry(this.title, transaction);
    }
}
