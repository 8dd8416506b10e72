/*
 * Records a customer return against one line of a stored sale, working directly on the settings
 * JSON given to handleJson. It validates the quantity, reason, invoice and line. It then totals
 * earlier returns for the same sale and line from salesReturns to cap the new quantity. It splits
 * the refund between the open balance and a cash payback, restocks the product at a reweighted
 * average cost, and updates the sale's balances and status. Finally it posts journal entries under
 * one generated id and appends a return record that later calls read back.
 */
package app.ledger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ledger.MoneyMath.ConverterUnit;

public final class SalesReturn implements JsonHandler {
        public final String saleId;
        public final int lineIndex;
        public final long qty;
        public final String reason;
        public SalesReturn(int lineIndex, long qty, String saleId, String reason) {
            this.saleId = saleId;
            this.lineIndex = lineIndex;
            this.qty = qty;
            this.reason = reason;
        }
        @Override public final void handleJson(JSONObject s) throws Exception {
            // Accepted quantity is 1 to 1,000,000 inclusive; the reason must be non-blank after
            // trimming and at most 250 characters.
            if (qty <= 0 || qty > 1_000_000) throw new Exception("تعداد مرجوعی باید مثبت باشد.");
            if (reason.trim().isEmpty() || reason.length() > 250) throw new Exception("دلیل مرجوعی معتبر وارد کنید.");
            ExportUtils.checkInvoiceFields(s);
            Ledger.ensureLedgerInitialized(s);
            ExportUtils.checkSaleFields(s);
            JSONObject sale = ExportUtils.findSale(saleId, s);
            if (!ExportUtils.isInvoiceReturnable(s, sale)) {
                throw new Exception("این فاکتور برای مرجوعی خودکار آماده نیست. فاکتور باید جدید، دارای بهای ثبت‌شده، بدون تخفیف و مالیات باشد.");
            }
            JSONArray saleItems = ExportUtils.findSale(saleId, s).getJSONArray("items");
            if (lineIndex < 0 || lineIndex >= saleItems.length()) throw new Exception("ردیف انتخاب‌شده معتبر نیست.");
            long soldQty = saleItems.getJSONObject(lineIndex).getLong("qty");
            if (soldQty < 1) throw new Exception("تعداد فاکتور خراب است.");
            // Sums the quantities of earlier returns for this same sale and line; a missing
            // salesReturns array counts as zero, and Math.addExact throws ArithmeticException
            // instead of wrapping on overflow.
            long alreadyReturned = 0; JSONArray prior = s.optJSONArray("salesReturns");
            if (prior != null) for (int i = 0; i < prior.length(); i++) {
                JSONObject x = prior.getJSONObject(i);
                if (saleId.equals(x.optString("saleId")) && lineIndex == x.optInt("lineIndex", -1))
                    alreadyReturned = Math.addExact(alreadyReturned, x.getLong("qty"));
            }
            if (alreadyReturned > soldQty) throw new Exception("مقدار مرجوعی ثبت‌شده از تعداد فروش بیشتر است.");
            // Only the unreturned remainder may come back: with 5 sold and 3 already returned, a
            // request for 3 fails while 2 passes.
            if (qty > soldQty - alreadyReturned) throw new Exception("تعداد مرجوعی بیش از تعداد قابل بازگشت است.");
            JSONObject saleItem = sale.getJSONArray("items").getJSONObject(lineIndex);
            long refundTotal = ConverterUnit.multiply(qty, saleItem.getLong("price"));
            long cogsTotal = ConverterUnit.multiply(qty, saleItem.getLong("unitCost"));
            if (refundTotal <= 0) throw new Exception("مرجوعی کالای رایگان نیازمند گردش امانی جداگانه است.");
            long due = sale.getLong("due"), paid = sale.getLong("paid"), amount = sale.getLong("amount");
            long priorReturns = sale.optLong("returnsTotal", 0); long netBefore = Math.subtractExact(amount, priorReturns);
            // Invariant kept across returns: due and paid are non-negative and add up to the sale
            // amount minus the returns already recorded.
            if (due < 0 || paid < 0 || Math.addExact(due, paid) != netBefore) throw new Exception("مانده فاکتور با جمع قبلی همخوانی ندارد.");
            if (refundTotal > netBefore) throw new Exception("مبلغ مرجوعی بیش از فروش قابل اصلاح است.");
            // The refund first reduces the open balance; the remainder is paid back in cash.
            long arReduction = Math.min(due, refundTotal), cashRefund = refundTotal - arReduction;
            // Example: due 300, paid 700 and refund 500 give arReduction 300 and cashRefund 200,
            // which passes because 200 is within the 700 paid.
            if (cashRefund > paid) throw new Exception("مبلغ قابل استرداد نقدی کافی نیست.");
            String id = UUID.randomUUID().toString(); JSONArray products = s.getJSONArray("products");
            JSONObject p = null; for (int i = 0; i < products.length(); i++) { JSONObject x = products.optJSONObject(i); if (x != null && saleItem.getString("productId").equals(x.optString("id"))) { p = x; break; } }
            if (p == null) throw new Exception("کالای اصلی در فهرست موجود نیست.");
            // The average below falls back to the product's buy field when avgCost is absent; if
            // the old stock value comes to 1000, cogsTotal is 260 and newStock is 12, the average
            // is 1260 / 12 = 105, with integer division dropping any remainder.
            long oldStock = p.getLong("stock"), newStock = Math.addExact(oldStock, qty);
            // Weighted average cost once the returned units are back in stock.
            long oldCost = p.optLong("avgCost", p.optLong("buy")), newAverage = Math.addExact(ConverterUnit.multiply(oldStock, oldCost), cogsTotal) / newStock;
            long newDue = due - arReduction, newPaid = paid - cashRefund, newReturns = Math.addExact(priorReturns, refundTotal);
            // Rechecks the invariant with the new values before anything is written.
            if (Math.addExact(newPaid, newDue) != amount - newReturns) throw new Exception("مغایرت حساب مشتری پس از مرجوعی.");
            // Writes start here, after every check in this method has passed; the warehouse
            // defaults to main when the sale names none.
            AppSettings.adjustStock(s, saleItem.getString("productId"), sale.optString("warehouseId", "main"), qty);
            p.put("stock", newStock).put("avgCost", newAverage);
            // Status has three outcomes: owing while newDue is positive, fully returned when
            // returns equal the whole amount, and settled otherwise.
            sale.put("due", newDue).put("paid", newPaid).put("returnsTotal", newReturns).put("status", newDue > 0 ? "بدهکار" : amount == newReturns ? "مرجوع کامل" : "تسویه‌شده");
            // The stock entry is skipped for zero-cost lines; the sales entry debits the full
            // refund to 4000 and credits 1100 and 1000 by the arReduction and cashRefund shares,
            // using a single credit line when only one share is non-zero.
            if (cogsTotal > 0) Ledger.postJournalEntry(s, "RETURN_STOCK", id, "بازگشت موجودی فاکتور " + sale.optString("no"), Ledger.debitLine(cogsTotal, "1200"), Ledger.creditLine(cogsTotal, "5000"));
            if (arReduction > 0 && cashRefund > 0) Ledger.postJournalEntry(s, "SALES_RETURN", id, "برگشت از فروش " + sale.optString("no"), Ledger.debitLine(refundTotal, "4000"), Ledger.creditLine(arReduction, "1100"), Ledger.creditLine(cashRefund, "1000"));
            else if (arReduction > 0) Ledger.postJournalEntry(s, "SALES_RETURN", id, "برگشت از فروش " + sale.optString("no"), Ledger.debitLine(refundTotal, "4000"), Ledger.creditLine(refundTotal, "1100"));
            else Ledger.postJournalEntry(s, "SALES_RETURN", id, "برگشت از فروش " + sale.optString("no"), Ledger.debitLine(refundTotal, "4000"), Ledger.creditLine(refundTotal, "1000"));
            // saleId, lineIndex and qty stored here are what the prior-returns loop above reads on
            // later returns for this line.
            JSONObject entry = new JSONObject().put("id", id).put("saleId", saleId).put("invoiceNo", sale.optString("no")).put("lineIndex", lineIndex).put("productId", saleItem.getString("productId")).put("name", saleItem.optString("name")).put("qty", qty).put("price", saleItem.getLong("price")).put("unitCost", saleItem.getLong("unitCost")).put("refundAmount", refundTotal).put("cashRefund", cashRefund).put("arReduction", arReduction).put("reason", reason.trim()).put("createdAt", System.currentTimeMillis());
            s.getJSONArray("salesReturns").put(entry);
        }
    }
