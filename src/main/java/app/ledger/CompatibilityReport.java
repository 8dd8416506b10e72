/*
 * Collects counts of goods, sales, receipts, accounting documents and module records, plus warning
 * strings, and renders them as one Persian summary. Callers set the public counters and call
 * addWarning before buildSummary. The summary reads the fields at the moment it is built.
 */
package app.ledger;

import java.util.ArrayList;

/** Summary of the data compatibility check: record counts and collected warnings. */
public final class CompatibilityReport {
  public int goods;
  public int sales;
  public int receipts;
  public int accountingDocs;
  public int moduleRecords;
  public final ArrayList warnings = new ArrayList();

  /**
   * Warnings past the first 100 are dropped without notice. The count printed in the summary is
   * therefore the number kept, not the number offered.
   */
  public final void addWarning(String warning) {
    // At most 100 warnings are kept.
    if (warnings.size() < 100) {
      warnings.add(warning);
    }
  }

  public final String buildSummary() {
    StringBuilder builder = new StringBuilder();
    builder.append("نتیجه کنترل سازگاری اطلاعات نوآوا\n\n");
    builder.append("کالا: ").append(goods);
    builder.append(" | فروش: ").append(sales);
    builder.append(" | دریافت: ").append(receipts);
    builder.append("\n");
    builder.append("اسناد حسابداری: ").append(accountingDocs);
    builder.append(" | رکوردهای ماژول‌ها: ").append(moduleRecords);
    builder.append("\n\n");
    // With no warnings the text ends with a no-mismatch note and a disclaimer. Otherwise a list
    // follows, numbered from 1: two warnings print as "1. ..." and "2. ...".
    if (warnings.isEmpty()) {
      builder.append("هیچ مغایرتی در کنترل‌های موجود پیدا نشد.\n");
      builder.append("این نتیجه تضمین صحت مالیاتی یا کامل‌بودن اطلاعات نیست.");
      return builder.toString();
    }
    builder.append("مغایرت‌ها و هشدارها (").append(warnings.size()).append("):\n");
    for (int i = 0; i < warnings.size(); i = i + 1) {
      builder.append(i + 1).append(". ").append((String) warnings.get(i)).append("\n");
    }
    return builder.toString();
  }
}
