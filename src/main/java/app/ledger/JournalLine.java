/*
 * Holds one validated accounting line. The account code must be 1 to 10 digits 0-9 after
 * normalization, and exactly one of debit or credit must be positive.
 */
package app.ledger;

/** One accounting line validated before write. */
public final class JournalLine {
  public final String accountCode;
  public final long debit;
  public final long credit;

  public JournalLine(String accountCode, long debit, long credit) throws Exception {
    String code = Ledger.normalizeDigits(accountCode);
    if (!code.matches("[0-9]{1,10}")) {
      throw new Exception("کد حساب نامعتبر است.");
    }
    // Debit 500 with credit 0 passes, while both zero, both positive or any negative amount
    // throws.
    if (debit < 0 || credit < 0 || (debit > 0 && credit > 0) || (debit == 0 && credit == 0)) {
      throw new Exception("ماهیت و مبلغ آرتیکل نامعتبر است.");
    }
    this.accountCode = Ledger.normalizeDigits(code);
    this.debit = debit;
    this.credit = credit;
  }
}
