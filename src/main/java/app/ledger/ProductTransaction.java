package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ledger.MoneyMath.ConverterUnit;
import site.raymand.nativeapp.MainActivity;

/**
 * Records a credit sale or a credit purchase of a product, adjusting stock
 * and posting the matching ledger entries.
 */
public final class ProductTransaction implements JsonHandler {
    public final MainActivity activity;
    public final String productId;
    public final boolean isSale;
    public final long qty;
    public final String productName;
    public final String unit;
    public final long price;
    public final long total;
    public final String customer;

    public ProductTransaction(MainActivity activity, String productId, boolean isSale, long qty, String productName, String unit, long price, long total, String customer) {
        this.activity = activity;
        this.productId = productId;
        this.isSale = isSale;
        this.qty = qty;
        this.productName = productName;
        this.unit = unit;
        this.price = price;
        this.total = total;
        this.customer = customer;
    }

    @Override
    public final void handleJson(JSONObject root) throws Exception {
        // Works on root in place: product stock and prices, the sales or purchases list, and the
        // journal.
        JSONObject p = MainActivity.findById(root.getJSONArray("products"), this.productId);

        if (this.isSale) {
            // A sale needs enough stock both on the product and in the "main" warehouse. Either
            // shortfall throws before anything is changed.
            if (p.getLong("stock") < this.qty || AppSettings.stockAt(root, this.productId, "main") < this.qty) {
                throw new Exception("موجودی انبار کافی نیست.");
            }
            // Falls back to the last buy price when no average cost is stored. It is read before
            // stock is reduced.
            long avgCost = p.optLong("avgCost", p.optLong("buy"));
            long cost = ConverterUnit.multiply(this.qty, avgCost);

            AppSettings.adjustStock(root, this.productId, "main", -this.qty);
            p.put("stock", p.getLong("stock") - this.qty);

            JSONArray items = new JSONArray();
            items.put(new JSONObject()
                    .put("productId", this.productId)
                    .put("name", this.productName)
                    .put("qty", this.qty)
                    .put("saleQty", this.qty)
                    .put("saleUnit", this.unit)
                    .put("baseUnit", this.unit)
                    .put("price", this.price)
                    .put("unitCost", p.optLong("avgCost", p.optLong("buy")))
                    .put("total", this.total));

            // The invoice number uses the value before the increment: sequence 41 gives "RF-41"
            // and stores 42.
            long seq = root.getLong("sequence");
            root.put("sequence", seq + 1);
            String id = MainActivity.newUuid();
            String style = root.optString("defaultInvoiceTemplate", "store-a");

            // Credit sale: nothing is paid, so the whole total is due.
            root.getJSONArray("sales").put(new JSONObject()
                    .put("id", id)
                    .put("no", "RF-" + seq)
                    .put("date", MainActivity.nowString())
                    .put("customer", this.customer)
                    .put("items", items)
                    .put("subtotal", this.total)
                    .put("discount", 0L)
                    .put("tax", 0L)
                    .put("amount", this.total)
                    .put("paid", 0L)
                    .put("due", this.total)
                    .put("status", "بدهکار")
                    .put("warehouseId", "main")
                    .put("printTemplate", style)
                    .put("printTemplateStyle", ExportUtils.templateStyle(style, root))
                    .put("sellerProfile", ExportUtils.sellerProfile(root))
                    .put("currency", root.optString("currency", "تومان")));

            Ledger.postSale(root, id, 0L, this.total, this.total, 0L, cost, "1000");
        } else {
            long oldStock = p.getLong("stock");
            long oldCost = p.optLong("avgCost", p.optLong("buy"));
            // addExact throws ArithmeticException on overflow instead of wrapping.
            long newStock = Math.addExact(oldStock, this.qty);

            // New average cost = (old stock value + purchase total) / new stock
            long oldVal = ConverterUnit.multiply(oldStock, oldCost);
            long newVal = Math.addExact(oldVal, this.total);

            AppSettings.adjustStock(root, this.productId, "main", this.qty);
            // buy becomes the latest unit price. The average truncates: an old value of 1000 plus
            // a total of 600 over 15 units gives 106. A new stock of 0 throws ArithmeticException.
            p.put("stock", newStock)
                    .put("buy", this.price)
                    .put("avgCost", newVal / newStock);

            String pid = MainActivity.newUuid();
            root.getJSONArray("purchases").put(new JSONObject()
                    .put("id", pid)
                    .put("date", MainActivity.nowString())
                    .put("supplier", this.customer)
                    .put("product", this.productName)
                    .put("warehouseId", "main")
                    .put("qty", this.qty)
                    .put("unit", this.price)
                    .put("amount", this.total)
                    .put("paid", 0L)
                    .put("due", this.total)
                    .put("paymentStatus", "پرداخت\u200cنشده"));

            // Debit and credit carry the same total, so the entry balances.
            Ledger.postJournalEntry(root, "PURCHASE", pid, "خرید اعتباری و رسید قطعی کالا",
                    Ledger.debitLine(this.total, "1200"),
                    Ledger.creditLine(this.total, "2100"));
        }
    }
}
