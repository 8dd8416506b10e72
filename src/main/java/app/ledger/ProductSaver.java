/*
 * Adds a product to the document's products array, or updates one there, matching products by sku
 * against code. An edit must find its sku, a new product must not, and a non-empty barcode may not
 * equal another product's normalized barcode. A new product gets an id, its initial stock and an
 * opening-stock journal entry; both kinds then get their name, prices and units written.
 */
package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Saves a new or edited product. */
public final class ProductSaver implements JsonHandler {
    public final MainActivity activity;
    public final String barcode, code, originalBaseUnit, name, baseUnit, saleUnit;
    public final long initialStock, sale, purchase, ratio;

    public ProductSaver(MainActivity activity, String barcode, String code, String originalBaseUnit, long initialStock, String name, long sale, long purchase, String baseUnit, String saleUnit, long ratio) {
        this.activity = activity;
        this.barcode = barcode;
        this.code = code;
        this.originalBaseUnit = originalBaseUnit;
        this.initialStock = initialStock;
        this.name = name;
        this.sale = sale;
        this.purchase = purchase;
        this.baseUnit = baseUnit;
        this.saleUnit = saleUnit;
        this.ratio = ratio;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        // Throws NullPointerException here when activity is null, before the document changes.
        activity.getClass();
        JSONArray products = data.getJSONArray("products");
        // An edit (originalBaseUnit set) finds its product by code; a new product needs a new code.
        JSONObject product = null;
        for (int i = 0; i < products.length(); i++) {
            JSONObject candidate = products.getJSONObject(i);
            // The loop does not stop at a match, so if several products share the sku, the last
            // one is the one used.
            if (code.equals(candidate.optString("sku"))) product = candidate;
        }
        if (originalBaseUnit == null && product != null) throw new Exception("کد کالا تکراری است.");
        if (originalBaseUnit != null && product == null) throw new Exception("کالا برای ویرایش پیدا نشد؛ کد کالا قابل تغییر نیست.");
        // Skipped entirely for an empty barcode; the product itself is excluded by identity, so an
        // edit may keep its own barcode.
        for (int i = 0; i < products.length() && !barcode.isEmpty(); i++) {
            JSONObject other = products.getJSONObject(i);
            if (other != product && barcode.equals(ExportUtils.normalizeCode(other.optString("barcode")))) throw new Exception("بارکد برای کالای دیگری ثبت شده است.");
        }
        if (product == null) {
            String id = MainActivity.newUuid();
            products.put(product = new JSONObject().put("id", id).put("sku", code).put("stock", initialStock).put("avgCost", purchase)
                    .put("warehouseStock", new JSONObject().put("main", initialStock)).put("createdAt", System.currentTimeMillis()));
            // Opening stock is valued at the buy price against opening equity.
            long value = MoneyMath.ConverterUnit.multiply(initialStock, purchase);
            // Nothing is posted when the value is zero or less; for example, 5 units at 2000 debit
            // 1200 and credit 3000 by 10000 each. An overflowing product has already thrown in
            // multiply.
            if (value > 0) Ledger.postJournalEntry(data, "OPENING_STOCK", id, "موجودی اولیه " + name, Ledger.debitLine(value, "1200"), Ledger.creditLine(value, "3000"));
        }
        // Runs for new and edited products alike, so an edit changes these fields but leaves
        // stock, warehouseStock, avgCost and id as they were.
        product.put("name", name).put("barcode", barcode).put("price", sale).put("buy", purchase)
                .put("baseUnit", baseUnit).put("saleUnit", saleUnit).put("unitsPerSale", ratio);
    }
}
