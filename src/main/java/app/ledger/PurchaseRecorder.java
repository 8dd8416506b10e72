/*
 * Records a credit purchase of one product. It raises the product's total stock and its stock in
 * the chosen warehouse, recomputes the weighted average cost, appends an unpaid purchase record
 * and posts a balancing journal entry. Totals use ConverterUnit.multiply and Math.addExact, and
 * addExact throws ArithmeticException on long overflow.
 */
package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ledger.MoneyMath.ConverterUnit;
import site.raymand.nativeapp.MainActivity;

public final class PurchaseRecorder implements JsonHandler {
    public final MainActivity activity;
    public final String productId;
    public final long quantity;
    public final long unitPrice;
    public final String warehouseId;
    public final String supplierName;
    public final String[] supplierIds;

    public PurchaseRecorder(MainActivity activity, String productId, long quantity, long unitPrice, String warehouseId, String supplierName, String[] supplierIds) {
        this.activity = activity;
        this.productId = productId;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.warehouseId = warehouseId;
        this.supplierName = supplierName;
        this.supplierIds = supplierIds;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        activity.getClass();
        JSONArray products = data.getJSONArray("products");
        JSONObject product = MainActivity.findById(products, this.productId);
        long amount = ConverterUnit.multiply(this.quantity, this.unitPrice);
        // A product without avgCost falls back to its last buy price, and to 0 when neither key is
        // present.
        long oldQuantity = product.getLong("stock"); long oldCost = product.optLong("avgCost", product.optLong("buy"));
        long newQuantity = Math.addExact(oldQuantity, this.quantity); long newValue = Math.addExact(ConverterUnit.multiply(oldQuantity, oldCost), amount);
        AppSettings.adjustStock(data, this.productId, this.warehouseId, this.quantity);
        // Example: 10 units at an average cost of 100, plus 5 bought at 130, give (1000 + 650) /
        // 15 = 110. Integer division drops any remainder.
        product.put("stock", newQuantity); product.put("buy", this.unitPrice); product.put("avgCost", newValue / newQuantity);
        String invoiceId = MainActivity.newUuid();
        // Only the first supplier id is stored. The whole amount starts as due with 0 paid.
        data.getJSONArray("purchases").put(new JSONObject().put("id", invoiceId).put("date", MainActivity.nowString()).put("supplier", this.supplierName).put("supplierId", this.supplierIds[0])
                .put("product", product.getString("name")).put("productId", this.productId).put("warehouseId", this.warehouseId).put("qty", this.quantity).put("unit", this.unitPrice)
                .put("amount", amount).put("paid", 0L).put("due", amount).put("paymentStatus", "پرداخت‌نشده"));
        // Debits account 1200 and credits 2100 with the same amount, so the two lines balance.
        Ledger.postJournalEntry(data, "PURCHASE", invoiceId, "خرید اعتباری و رسید قطعی کالا", new JournalLine[] { Ledger.debitLine(amount, "1200"), Ledger.creditLine(amount, "2100") });
    }
}
