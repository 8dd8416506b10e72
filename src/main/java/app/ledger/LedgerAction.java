/*
 * Applies one ledger operation to an org.json data document in place: a cash receipt against a
 * sale, a purchase return, or (for every other kind) a cash payment to a supplier. Each branch
 * first checks its inputs, makes sure the needed tables and the ledger exist, finds the source
 * record, and checks that amount − returnsTotal equals paid + due. Only then does it change the
 * record, post a balanced journal entry through Ledger, and append a detail record that shares the
 * entry's random UUID. Any broken rule ends in a plain Exception before the record is changed, so
 * callers should treat a thrown exception as meaning no change was made.
 */
package app.ledger;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies one ledger operation to the data document: a cash receipt against a sale,
 * a purchase return, or (for any other kind) a cash payment to a supplier.
 */
public final class LedgerAction implements JsonHandler {
    /**
     * The kind for a cash receipt against a sale; targetId is the sale id and memo is stored as
     * the receipt memo.
     */
    static final int COLLECT_RECEIVABLE = 0;
    /**
     * The kind for a purchase return; amount is a quantity rather than money, and memo is the
     * required reason.
     */
    static final int RECORD_PURCHASE_RETURN = 1;

    /**
     * Any value other than the two constants is handled as a supplier payment.
     */
    public final int kind;
    public final String targetId;
    /**
     * A money amount for receipts and payments, but a count of units for purchase returns.
     */
    public final long amount;
    public final String memo;

    public LedgerAction(int kind, long amount, String targetId, String memo) {
        this.kind = kind;
        this.amount = amount;
        this.targetId = targetId;
        this.memo = memo;
    }

    @Override public final void handleJson(JSONObject json) throws Exception {
        switch (kind) {
            case COLLECT_RECEIVABLE: {
                String saleId = targetId;
                long received = amount;
                String idempotencyKey = memo;
                if (saleId == null || saleId.isEmpty()) throw new Exception("شناسه فاکتور الزامی است.");
                // Amounts must fall between 1 and 10^14; the upper limit keeps the later addExact
                // sums far from long overflow.
                if (received <= 0 || received > 100000000000000L)
                    throw new Exception("مبلغ دریافت باید مثبت و معتبر باشد.");
                AppSettings.ensureSalesTable(json);
                Ledger.ensureLedgerInitialized(json);
                JSONArray sales = json.optJSONArray("sales");
                if (sales == null) throw new Exception("فاکتورهای فروش یافت نشدند.");
                JSONObject sale = null;
                for (int i = 0; i < sales.length(); i++) {
                    JSONObject candidate = sales.optJSONObject(i);
                    if (candidate != null && saleId.equals(candidate.optString("id"))) {
                        sale = candidate;
                        break;
                    }
                }
                if (sale == null) throw new Exception("فاکتور یافت نشد.");
                // getLong throws when amount, paid or due is missing, so a sale without these keys
                // is rejected.
                long originalTotal = sale.getLong("amount");
                long paid = sale.getLong("paid");
                long due = sale.getLong("due");
                // subtractExact and addExact throw ArithmeticException on overflow instead of
                // wrapping. For example, amount 1000, returnsTotal 0, paid 300 and due 700 passes,
                // because 1000 − 0 = 300 + 700.
                if (originalTotal <= 0 || paid < 0 || due < 0
                        || Math.subtractExact(originalTotal,
                                sale.optLong("returnsTotal", 0)) != Math.addExact(paid, due)) {
                    throw new Exception("جمع فاکتور و مانده با هم تطابق ندارند.");
                }
                if (received > due) throw new Exception("مبلغ دریافتی بیش از مانده بدهی است.");
                JSONArray journal = json.getJSONArray("journal");
                // The receipt is taken only if a SALE journal entry exists for this sale. The sale
                // is changed only inside this loop, so a sale with no such entry stays unchanged
                // and the method throws after the loop.
                for (int i = 0; i < journal.length(); i++) {
                    JSONObject entry = journal.getJSONObject(i);
                    if ("SALE".equals(entry.optString("type")) && saleId.equals(entry.optString("sourceId"))) {
                        String receiptId = UUID.randomUUID().toString();
                        // With paid 300, due 700 and received 200, the sale becomes paid 500 and
                        // due 500 and keeps the unsettled status; it is marked settled only when
                        // due reaches exactly 0.
                        sale.put("paid", Math.addExact(paid, received))
                                .put("due", due - received)
                                .put("status", due - received == 0
                                        ? "تسویه‌شده" : "بدهکار");
                        String invoiceNo = sale.optString("no", saleId);
                        // Debits account 1000 and credits account 1100 by the same amount, so the
                        // entry balances; receiptId ties the journal entry to the receipt record
                        // below.
                        Ledger.postJournalEntry(json, "SALE_RECEIPT", receiptId,
                                "دریافت نقدی فاکتور " + invoiceNo,
                                Ledger.debitLine(received, "1000"),
                                Ledger.creditLine(received, "1100"));
                        JSONObject receipt = new JSONObject()
                                .put("id", receiptId)
                                .put("saleId", saleId)
                                .put("invoiceNo", invoiceNo)
                                .put("amount", received)
                                .put("method", "cash")
                                .put("memo", idempotencyKey == null ? "" : idempotencyKey.trim())
                                .put("createdAt", System.currentTimeMillis());
                        json.getJSONArray("receipts").put(receipt);
                        return;
                    }
                }
                throw new Exception("این فاکتور قدیمی سند فروش بدهکار ندارد؛ ابتدا نیازمند تطبیق حسابداری است.");
            }
            case RECORD_PURCHASE_RETURN: {
                String purchaseId = targetId;
                long qtyToReturn = amount;
                String reason = memo;
                // The quantity must be 1 to 1,000,000, and the trimmed reason must not be empty,
                // with its untrimmed length at most 250.
                if (qtyToReturn <= 0 || qtyToReturn > 1_000_000L)
                    throw new Exception("تعداد مرجوعی باید مثبت باشد.");
                if (reason.trim().isEmpty() || reason.length() > 250)
                    throw new Exception("دلیل مرجوعی معتبر وارد کنید.");
                AppSettings.ensurePurchaseReturnsTable(json);
                Ledger.ensureLedgerInitialized(json);
                // A purchase is accepted only if AppSettings.isReturnable says it can be returned
                // and the quantity is within returnableQuantity; both checks run before any
                // change.
                JSONObject purchase = AppSettings.findPurchaseById(purchaseId, json);
                if (!AppSettings.isReturnable(json, purchase)) {
                    throw new Exception("این خرید برای مرجوعی خودکار آماده نیست؛ خرید باید جدید، دارای شماره کالا و سند دوبل باشد.");
                }
                if (qtyToReturn > AppSettings.returnableQuantity(purchaseId, json))
                    throw new Exception("تعداد مرجوعی از مقدار خریداری‌شده بیشتر است.");
                String productId = purchase.getString("productId");
                JSONArray products = json.getJSONArray("products");
                // Finds the product the purchase refers to by id; if no product matches, the loop
                // ends and the method throws.
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.optJSONObject(i);
                    if (product == null || !productId.equals(product.optString("id"))) continue;
                    long stock = product.getLong("stock");
                    if (qtyToReturn > stock)
                        throw new Exception("موجودی فعلی برای خروج مرجوعی کافی نیست.");
                    long unit = purchase.getLong("unit");
                    // refund is the supplier price (qty × unit), and cost is what the stock is
                    // carried at (qty × average cost). The gap between them goes to account 5000
                    // below.
                    long refund = MoneyMath.ConverterUnit.multiply(qtyToReturn, unit);
                    // If the product has no avgCost key, its buy price is used instead.
                    long avgCost = product.optLong("avgCost", product.optLong("buy"));
                    if (refund <= 0 || avgCost <= 0)
                        throw new Exception("مبلغ یا بهای میانگین کالا برای مرجوعی معتبر نیست.");
                    long cost = MoneyMath.ConverterUnit.multiply(qtyToReturn, avgCost);
                    long total = purchase.getLong("amount");
                    long due = purchase.getLong("due");
                    long paid = purchase.getLong("paid");
                    long returned = purchase.optLong("returnsTotal", 0);
                    long netTotal = Math.subtractExact(total, returned);
                    if (due < 0 || paid < 0 || Math.addExact(due, paid) != netTotal)
                        throw new Exception("مانده حساب تأمین‌کننده با جمع خرید و پرداخت همخوانی ندارد.");
                    if (refund > netTotal)
                        throw new Exception("مبلغ مرجوعی از مانده خرید بیشتر است.");
                    // The refund first reduces what is still owed, and only the rest is paid back
                    // as cash. For example, total 1000, paid 400 and due 600 with refund 700 gives
                    // payableReduction 600 and cashRefund 100. cashRefund must not exceed paid.
                    long payableReduction = Math.min(due, refund);
                    long cashRefund = refund - payableReduction;
                    if (cashRefund > paid)
                        throw new Exception("بازپرداخت نقدی از مبالغ پرداخت‌شده بیشتر است.");
                    long newDue = due - payableReduction;
                    long newPaid = paid - cashRefund;
                    long newReturned = Math.addExact(returned, refund);
                    // The same balance rule is checked again on the new values: in the example,
                    // newDue 0 + newPaid 300 = 1000 − 700.
                    if (Math.addExact(newDue, newPaid) != total - newReturned)
                        throw new Exception("مغایرت حساب تأمین‌کننده پس از مرجوعی.");
                    String returnId = UUID.randomUUID().toString();
                    String warehouseId = purchase.optString("warehouseId", "main");
                    // The warehouse stock moves through adjustStock, and the product's total stock
                    // field is lowered separately. When stock reaches zero, avgCost is reset to 0.
                    AppSettings.adjustStock(json, productId, warehouseId, -qtyToReturn);
                    product.put("stock", stock - qtyToReturn);
                    if (stock - qtyToReturn == 0) product.put("avgCost", 0);
                    // paymentStatus is settled when nothing is due, partly paid when some payment
                    // is left, and unpaid otherwise. returnStatus counts as a full return only
                    // when the returned total equals the original amount.
                    purchase.put("due", newDue).put("paid", newPaid)
                            .put("returnsTotal", newReturned)
                            .put("paymentStatus", newDue == 0
                                    ? "تسویه‌شده"
                                    : (newPaid > 0 ? "پرداخت جزئی" : "پرداخت‌نشده"))
                            .put("returnStatus", newReturned == total
                                    ? "مرجوع کامل" : "مرجوع جزئی");
                    // The debits always add up to the credits. In the example with cost 650, the
                    // debits are 2100 for 600 and 1000 for 100, and the credits are 1200 for 650
                    // and 5000 for 50. Lines with a zero amount are left out.
                    ArrayList<JournalLine> outputLines = new ArrayList<>();
                    if (payableReduction > 0) {
                        outputLines.add(Ledger.debitLine(payableReduction, "2100"));
                    }
                    if (cashRefund > 0) {
                        outputLines.add(Ledger.debitLine(cashRefund, "1000"));
                    }
                    if (cost > refund) {
                        outputLines.add(Ledger.debitLine(cost - refund, "5000"));
                    }
                    outputLines.add(Ledger.creditLine(cost, "1200"));
                    if (refund > cost) {
                        outputLines.add(Ledger.creditLine(refund - cost, "5000"));
                    }
                    // The PURCHASE_RETURN entry and the purchaseReturns record share returnId and
                    // are written only after every check has passed.
                    Ledger.postJournalEntry(json, "PURCHASE_RETURN", returnId,
                            "مرجوعی خرید از " + purchase.optString("supplier"),
                            outputLines.toArray(new JournalLine[0]));
                    JSONObject record = new JSONObject()
                            .put("id", returnId)
                            .put("purchaseId", purchaseId)
                            .put("productId", productId)
                            .put("warehouseId", warehouseId)
                            .put("qty", qtyToReturn)
                            .put("refundAmount", refund)
                            .put("bookCost", cost)
                            .put("cashRefund", cashRefund)
                            .put("payableReduction", payableReduction)
                            .put("reason", reason.trim())
                            .put("createdAt", System.currentTimeMillis());
                    json.getJSONArray("purchaseReturns").put(record);
                    return;
                }
                throw new Exception("کالای مربوط به خرید پیدا نشد.");
            }
            // The supplier payment path follows the sale receipt path, but on a purchase: it
            // debits payables 2100 and credits cash 1000.
            default: {
                // supplier payment
                String purchaseId = targetId;
                long paidNow = amount;
                String idempotencyKey = memo;
                if (purchaseId == null || purchaseId.isEmpty()) throw new Exception("شناسه خرید الزامی است.");
                if (paidNow <= 0 || paidNow > 100000000000000L) throw new Exception("مبلغ پرداخت معتبر نیست.");
                AppSettings.ensurePurchasesTable(json);
                Ledger.ensureLedgerInitialized(json);
                JSONArray purchases = json.getJSONArray("purchases");
                JSONObject purchase = null;
                for (int i = 0; i < purchases.length(); i++) {
                    JSONObject candidate = purchases.optJSONObject(i);
                    if (candidate != null && purchaseId.equals(candidate.optString("id"))) {
                        purchase = candidate;
                        break;
                    }
                }
                if (purchase == null) throw new Exception("فاکتور خرید پیدا نشد.");
                // A purchase without paid or due keys is rejected outright, unlike a sale, where
                // getLong would throw on the missing key.
                if (!purchase.has("paid") || !purchase.has("due"))
                    throw new Exception("فاکتور خرید قدیمی نیازمند تطبیق حسابداری است.");
                long total = purchase.getLong("amount");
                long paid = purchase.getLong("paid");
                long due = purchase.getLong("due");
                // paid + due must equal the amount minus what was already returned.
                if (total <= 0 || paid < 0 || due < 0 || Math.addExact(paid, due) != total - purchase.optLong("returnsTotal", 0)) {
                    throw new Exception("مانده و پرداخت‌های فاکتور خرید با مبلغ سند همخوانی ندارند.");
                }
                if (paidNow > due) throw new Exception("مبلغ پرداخت بیش از مانده تأمین‌کننده است.");
                JSONArray journal = json.getJSONArray("journal");
                for (int i = 0; i < journal.length(); i++) {
                    JSONObject entry = journal.optJSONObject(i);
                    // As with receipts, the purchase is changed only when a PURCHASE journal entry
                    // with this sourceId exists; otherwise the final throw leaves it as it was.
                    if (entry != null
                            && "PURCHASE".equals(entry.optString("type"))
                            && purchaseId.equals(entry.optString("sourceId"))) {
                        String paymentId = UUID.randomUUID().toString();
                        Ledger.postJournalEntry(json, "SUPPLIER_PAYMENT", paymentId,
                                "پرداخت نقدی بدهی تأمین‌کننده " + purchase.optString("supplier"),
                                Ledger.debitLine(paidNow, "2100"),
                                Ledger.creditLine(paidNow, "1000"));
                        purchase.put("paid", Math.addExact(paid, paidNow))
                                .put("due", due - paidNow)
                                .put("paymentStatus", paidNow == due ? "تسویه‌شده" : "پرداخت جزئی");
                        JSONObject payment = new JSONObject()
                                .put("id", paymentId)
                                .put("purchaseId", purchaseId)
                                .put("amount", paidNow)
                                .put("method", "cash")
                                .put("memo", idempotencyKey == null ? "" : idempotencyKey.trim())
                                .put("createdAt", System.currentTimeMillis());
                        // The payment record's id is the same as the journal entry's source id, so
                        // the two can be matched.
                        json.getJSONArray("supplierPayments").put(payment);
                        return;
                    }
                }
                throw new Exception("این خرید سند حسابداری بدهکار/بستانکار ندارد.");
            }
        }
    }
}
