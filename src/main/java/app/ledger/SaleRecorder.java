/*
 * Records a multi-line sale from one warehouse. It first prices each line and sums quantities per
 * product. It then checks the discount, the payment and the stock. Every one of these checks runs
 * before this method's first write to data. After that it deducts stock, takes the next invoice
 * number, appends the sale and posts it to the ledger through Ledger.postSale.
 */
package app.ledger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ledger.MoneyMath.ConverterUnit;
import site.raymand.nativeapp.MainActivity;

public final class SaleRecorder implements JsonHandler {
    public final MainActivity activity;
    /**
     * productIds, quantities and saleQuantities are parallel lists read by the same index.
     * productIds holds String ids and quantities holds Long values used for pricing and stock.
     * Each saleQuantities element is copied into its line as saleQty.
     */
    public final ArrayList productIds;
    public final ArrayList quantities;
    public final ArrayList saleQuantities;
    public final long discount;
    public final long taxRate;
    public final long paidAmount;
    public final String warehouseId;
    public final String customerName;
    public final String printTemplate;
    public final String customerPhone;
    public final String customerNationalId;
    /**
     * Only element 0 is read, as the sale's customerId.
     */
    public final String[] customerIds;
    public final String dueDate;
    public final String note;
    public final String[] paymentMethods;
    /**
     * Must be a valid index into paymentMethods, or building the sale throws.
     */
    public final int paymentMethodIndex;
    public final String reference;

    public SaleRecorder(MainActivity activity, ArrayList productIds, ArrayList quantities, ArrayList saleQuantities, long discount, long taxRate, long paidAmount, String warehouseId, String customerName, String printTemplate, String customerPhone, String customerNationalId, String[] customerIds, String dueDate, String note, String[] paymentMethods, int paymentMethodIndex, String reference) {
        this.activity = activity;
        this.productIds = productIds;
        this.quantities = quantities;
        this.saleQuantities = saleQuantities;
        this.discount = discount;
        this.taxRate = taxRate;
        this.paidAmount = paidAmount;
        this.warehouseId = warehouseId;
        this.customerName = customerName;
        this.printTemplate = printTemplate;
        this.customerPhone = customerPhone;
        this.customerNationalId = customerNationalId;
        this.customerIds = customerIds;
        this.dueDate = dueDate;
        this.note = note;
        this.paymentMethods = paymentMethods;
        this.paymentMethodIndex = paymentMethodIndex;
        this.reference = reference;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        activity.getClass();
        JSONArray products = data.getJSONArray("products");
        JSONArray saleItems = new JSONArray();
        HashMap needed = new HashMap();
        long gross = 0L;
        long cost = 0L;
        for (int i = 0; i < this.productIds.size(); i++) {
            String productId = (String) this.productIds.get(i);
            long quantity = ((Long) this.quantities.get(i)).longValue();
            JSONObject product = MainActivity.findById(products, productId);
            // Each line is priced at the product's current price; for example, quantity 3 at price
            // 2000 gives a total of 6000, which is added to gross.
            long total = ConverterUnit.multiply(quantity, product.getLong("price"));
            gross = Math.addExact(gross, total);
            // Cost of goods uses avgCost, or the buy price when there is no average, multiplied by
            // the same quantity.
            cost = Math.addExact(cost, ConverterUnit.multiply(quantity, product.optLong("avgCost", product.optLong("buy"))));
            saleItems.put(new JSONObject().put("productId", productId).put("name", product.getString("name")).put("qty", quantity)
                    .put("price", product.getLong("price")).put("saleQty", this.saleQuantities.get(i))
                    .put("saleUnit", product.optString("saleUnit", product.optString("baseUnit", "عدد")))
                    .put("baseUnit", product.optString("baseUnit", "عدد"))
                    .put("unitsPerSale", product.optLong("unitsPerSale", 1L))
                    .put("unitCost", product.optLong("avgCost", product.optLong("buy")))
                    .put("total", total));
            // Quantities are summed per product, so two lines of the same product with 2 and 3
            // units are checked and deducted as 5 in a single step.
            needed.put(productId, Math.addExact(needed.containsKey(productId) ? ((Long) needed.get(productId)).longValue() : 0L, quantity));
        }
        long discount = this.discount;
        if (discount > gross) throw new Exception("تخفیف از جمع فروش بیشتر است.");
        // Example: gross 10000 minus discount 1000 gives net 9000. Tax is computed on net with the
        // rate passed as a string, and amount = net + tax must be positive.
        long net = gross - discount;
        long tax = AppSettings.calculateTax(net, String.valueOf(this.taxRate));
        long amount = Math.addExact(net, tax);
        if (amount <= 0L) throw new Exception("فاکتور با مبلغ صفر نیازمند فرآیند خروج امانی/نمونه است که هنوز پیاده‌سازی نشده.");
        long paid = this.paidAmount;
        // A payment equal to the amount marks the sale as settled below; anything less leaves
        // amount minus paid as due.
        if (Long.compare(paid, amount) > 0) throw new Exception("مبلغ دریافتی بیش از مبلغ فاکتور است.");
        // Verify stock for every product before changing anything
        for (Map.Entry entry : (Set<Map.Entry>) needed.entrySet()) {
            JSONObject product = MainActivity.findById(products, (String) entry.getKey());
            // The summed quantity must be covered both by the product's total stock and by its
            // stock in the selected warehouse.
            if (product.getLong("stock") < ((Long) entry.getValue()).longValue() || AppSettings.stockAt(data, (String) entry.getKey(), this.warehouseId) < ((Long) entry.getValue()).longValue()) throw new Exception("موجودی " + product.getString("name") + " در انبار انتخابی کافی نیست.");
        }
        for (Map.Entry entry : (Set<Map.Entry>) needed.entrySet()) {
            JSONObject product = MainActivity.findById(products, (String) entry.getKey());
            // Both the warehouse stock and the product's total stock are lowered by the same
            // summed quantity, which keeps them in step.
            AppSettings.adjustStock(data, (String) entry.getKey(), this.warehouseId, -((Long) entry.getValue()).longValue());
            product.put("stock", product.getLong("stock") - ((Long) entry.getValue()).longValue());
        }
        // The sale takes the current sequence value and the stored counter moves on; sequence 42
        // gives invoice number RF-42 and stores 43.
        long sequence = data.getLong("sequence"); data.put("sequence", sequence + 1);
        JSONObject sale = new JSONObject().put("id", MainActivity.newUuid()).put("no", "RF-" + sequence).put("date", MainActivity.nowString())
                .put("customer", this.customerName).put("items", saleItems).put("subtotal", gross).put("discount", discount)
                .put("tax", tax).put("amount", amount).put("paid", paid).put("due", amount - paid)
                .put("status", Long.compare(paid, amount) == 0 ? "تسویه‌شده" : "بدهکار")
                .put("warehouseId", this.warehouseId).put("printTemplate", this.printTemplate).put("printTemplateStyle", ExportUtils.templateStyle(this.printTemplate, data)).put("sellerProfile", ExportUtils.sellerProfile(data))
                .put("customerPhone", this.customerPhone).put("customerNationalId", this.customerNationalId).put("customerId", this.customerIds[0]).put("dueDate", this.dueDate).put("note", this.note)
                .put("paymentMethod", this.paymentMethods[this.paymentMethodIndex]).put("currency", data.optString("currency", "تومان"));
        data.getJSONArray("sales").put(sale);
        // The ledger receives the paid part and the remaining due separately, together with net,
        // tax, cost of goods and the payment reference.
        Ledger.postSale(data, sale.getString("id"), paid, amount - paid, net, tax, cost, reference);
    }
}
