package app.ledger;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Warehouses, templates, returns and exports over the business document. */
public abstract class AppSettings {
    /** The base print templates; their labels are ExportUtils.baseTemplates in the same order. */
    public static final String[] templateKeys = {"store-a", "classic-table", "modian-preview"};
    public static final String[] csvExportNames = {"products", "sales", "purchases", "customers", "suppliers", "expenses", "journal"};
    /** The Persian name of each export, shown in its place. */
    public static final String[] csvExportTitles = {"کالاها", "فاکتورهای فروش", "خریدها", "مشتریان", "تأمین‌کنندگان", "هزینه‌ها", "دفتر روزنامه"};

    /**
     * The main warehouse ("main") always exists, and every product keeps its stock per warehouse in
     * "warehouseStock" beside its total; a product without it has all its stock in main.
     */
    public static JSONArray ensureWarehouses(JSONObject data) throws Exception {
        JSONArray warehouses = data.optJSONArray("warehouses");
        if (warehouses == null) data.put("warehouses", warehouses = new JSONArray());
        if (!isWarehouse("main", data)) warehouses.put(new JSONObject().put("id", "main").put("name", "انبار اصلی").put("createdAt", System.currentTimeMillis()));
        JSONArray products = data.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.optJSONObject("warehouseStock") == null) p.put("warehouseStock", new JSONObject().put("main", p.optLong("stock")));
        }
        return warehouses;
    }

    public static boolean isWarehouse(String id, JSONObject data) {
        JSONArray warehouses = data.optJSONArray("warehouses");
        for (int i = 0; warehouses != null && i < warehouses.length(); i++) {
            JSONObject w = warehouses.optJSONObject(i);
            if (w != null && w.optString("id").equals(id)) return true;
        }
        return false;
    }

    public static long stockAt(JSONObject data, String productId, String warehouseId) throws Exception {
        ensureWarehouses(data);
        return MainActivity.findById(data.getJSONArray("products"), productId).getJSONObject("warehouseStock").optLong(warehouseId);
    }

    /** Changes one warehouse's stock of a product; the product's total is the caller's. */
    public static void adjustStock(JSONObject data, String productId, String warehouseId, long delta) throws Exception {
        if (!isWarehouse(warehouseId, data)) throw new Exception("انبار انتخاب‌شده معتبر نیست.");
        long stock = Math.addExact(stockAt(data, productId, warehouseId), delta);
        if (stock < 0) throw new Exception("موجودی این انبار کافی نیست.");
        MainActivity.findById(data.getJSONArray("products"), productId).getJSONObject("warehouseStock").put(warehouseId, stock);
    }

    /** Stores a custom template on a base layout in "invoiceTemplates" and returns the stored object. */
    public static JSONObject addInvoiceTemplate(JSONObject data, String name, String layout, String footer, boolean showSignatures, String color) throws Exception {
        name = requiredText(60, name, "نام قالب");
        footer = optionalText(240, footer, "متن پای فاکتور");
        if (!java.util.Arrays.asList(templateKeys).contains(layout)) throw new Exception("طرح پایه قالب معتبر نیست.");
        JSONArray templates = data.optJSONArray("invoiceTemplates");
        if (templates == null) data.put("invoiceTemplates", templates = new JSONArray());
        JSONObject template = new JSONObject().put("id", MainActivity.newUuid()).put("name", name).put("layout", layout).put("footer", footer)
                .put("showSignatures", showSignatures).put("accent", color).put("paper", "A4").put("createdAt", System.currentTimeMillis());
        templates.put(template);
        return template;
    }

    /** Makes a template the business's active print style ("template"), which invoices without their own style use. */
    public static void applyTemplate(String id, JSONObject data) throws Exception {
        data.put("template", ExportUtils.templateStyle(id, data));
    }

    /** Tax at a whole percent from 0 to 100, rounded down; the invoice preview and the saved sale both use it. */
    public static long calculateTax(long amount, String percent) throws Exception {
        long rate = MoneyMath.ConverterUnit.parseNumber(percent);
        if (rate < 0 || rate > 100 || amount < 0) throw new Exception("درصد مالیات نامعتبر است.");
        return MoneyMath.ConverterUnit.multiply(amount, rate) / 100;
    }

    /** A Base64 image (as ExportUtils.encodeBytes wrote it), or null when it is empty or unreadable. */
    public static Bitmap decodeImage(String base64) {
        try {
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(base64);
            return bytes.length == 0 ? null : android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The stored business logo (JPEG, Base64). */
    public static Bitmap decodeLogo(String base64) {
        return decodeImage(base64);
    }

    /** The purchases and purchase returns lists exist; returns the purchase returns. */
    public static JSONArray ensurePurchaseReturnsTable(JSONObject data) throws Exception {
        ensureTable(data, "purchases");
        return ensureTable(data, "purchaseReturns");
    }

    /** The purchases and supplier payments lists exist; returns the purchases. */
    public static JSONArray ensurePurchasesTable(JSONObject data) throws Exception {
        ensureTable(data, "supplierPayments");
        return ensureTable(data, "purchases");
    }

    /** The sales and receipts lists exist; returns the sales. */
    public static JSONArray ensureSalesTable(JSONObject data) throws Exception {
        ensureTable(data, "receipts");
        return ensureTable(data, "sales");
    }

    static JSONArray ensureTable(JSONObject data, String key) throws Exception {
        JSONArray rows = data.optJSONArray(key);
        if (rows == null) data.put(key, rows = new JSONArray());
        return rows;
    }

    public static JSONObject findPurchaseById(String id, JSONObject data) throws Exception {
        JSONArray purchases = ensureTable(data, "purchases");
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase != null && purchase.optString("id").equals(id)) return purchase;
        }
        throw new Exception("فاکتور خرید پیدا نشد.");
    }

    /** The position of a template in getTemplateIds, or 0 (the first base template) when it is unknown. */
    public static int indexOfTemplate(String key, JSONObject data) {
        int index = java.util.Arrays.asList(getTemplateIds(data)).indexOf(key);
        return Math.max(index, 0);
    }

    /** The base template keys, then the business's own templates ("invoiceTemplates") in the order they were made. */
    public static String[] getTemplateIds(JSONObject data) {
        return templateList(data, "id", templateKeys);
    }

    public static String[] getTemplateNames(JSONObject data) {
        return templateList(data, "name", ExportUtils.baseTemplates);
    }

    static String[] templateList(JSONObject data, String field, String[] base) {
        JSONArray custom = data.optJSONArray("invoiceTemplates");
        int n = custom == null ? 0 : custom.length();
        String[] out = java.util.Arrays.copyOf(base, base.length + n);
        for (int i = 0; i < n; i++) out[base.length + i] = custom.optJSONObject(i).optString(field);
        return out;
    }

    /** A purchase returns automatically when it is new (paid and due kept), names its product and is posted as a PURCHASE entry. */
    public static boolean isReturnable(JSONObject data, JSONObject purchase) {
        return purchase.has("paid") && purchase.has("due") && !purchase.optString("productId").isEmpty() && purchase.optLong("qty") > 0
                && ExportUtils.hasEntry(data, "PURCHASE", purchase.optString("id"));
    }

    public static boolean isSupportedIndustry(String industry) {
        return java.util.Arrays.asList(ExportUtils.INDUSTRIES).contains(industry);
    }

    /**
     * The suggested invoice settings of an industry: title, hint, print template and the eight
     * field switches of the invoice customisation form. Project trades print a classic table.
     */
    public static JSONObject loadIndustrySettings(String industry) throws Exception {
        if (!isSupportedIndustry(industry)) throw new Exception("نوع فعالیت در فهرست نمونه موجود نیست.");
        int i = ExportUtils.industryIndex(industry);
        boolean project = industry.equals("workshop") || industry.equals("construction") || industry.equals("distribution") || industry.equals("services");
        boolean counter = industry.equals("retail") || industry.equals("supermarket") || industry.equals("clothing") || industry.equals("restaurant");
        return new JSONObject().put("industry", industry).put("invoiceTitle", project ? "صورتحساب فروش و خدمات" : "فاکتور فروش")
                .put("hint", "واحد پیش‌فرض: " + ExportUtils.INDUSTRY_UNITS[i]).put("template", project ? "classic-table" : "store-a")
                .put("showBuyerPhone", true).put("showBuyerId", !counter).put("showWarehouse", true).put("enableBarcode", counter)
                .put("showDiscount", true).put("showTax", true).put("showPaid", true).put("requireBuyerName", !counter);
    }

    /** The trimmed text, which may be empty, of at most max characters. */
    public static String optionalText(int max, String value, String label) throws Exception {
        String text = value == null ? "" : value.trim();
        if (text.length() > max) throw new Exception(label + " طولانی‌تر از حد مجاز است.");
        return text;
    }

    public static String requiredText(int max, String value, String label) throws Exception {
        String text = optionalText(max, value, label);
        if (text.isEmpty()) throw new Exception(label + " الزامی است.");
        return text;
    }

    /** The purchased quantity less what earlier returns of this purchase took back. */
    public static long returnableQuantity(String purchaseId, JSONObject data) throws Exception {
        long left = findPurchaseById(purchaseId, data).optLong("qty");
        JSONArray returns = data.optJSONArray("purchaseReturns");
        for (int i = 0; returns != null && i < returns.length(); i++) {
            JSONObject r = returns.optJSONObject(i);
            if (r != null && purchaseId.equals(r.optString("purchaseId"))) left = Math.subtractExact(left, r.optLong("qty"));
        }
        return Math.max(left, 0);
    }

    /** A base template; its layout is its key, which InvoicePrintAdapter draws. */
    public static JSONObject templateFor(String key) throws Exception {
        for (int i = 0; i < templateKeys.length; i++) {
            if (templateKeys[i].equals(key)) return new JSONObject().put("id", key).put("name", ExportUtils.baseTemplates[i]).put("layout", key)
                    .put("footer", "").put("showSignatures", true).put("accent", "blue").put("paper", "A4");
        }
        throw new Exception("قالب چاپ پیدا نشد.");
    }

    /** The list csvExportNames[which] as UTF-8 CSV: a header row of its fields, then one row per record. */
    public static byte[] buildCsvExport(JSONObject data, int which) throws Exception {
        String[][] columns = {
                {"id", "sku", "barcode", "name", "baseUnit", "saleUnit", "unitsPerSale", "stock", "price", "buy", "avgCost"},
                {"id", "no", "date", "customer", "subtotal", "discount", "tax", "amount", "paid", "due", "status", "paymentMethod", "warehouseId", "note"},
                {"id", "date", "supplier", "product", "qty", "unit", "amount", "paid", "due", "paymentStatus", "warehouseId"},
                {"id", "name", "phone", "email", "nationalId", "address", "note"},
                {"id", "name", "phone", "email", "nationalId", "address", "note"},
                {"id", "date", "category", "amount", "description"},
                {"no", "type", "sourceId", "memo", "createdAt", "debitTotal", "creditTotal"}};
        String[] fields = columns[which];
        JSONArray rows = data.optJSONArray(csvExportNames[which]);
        StringBuilder csv = new StringBuilder(String.join(",", fields)).append("\r\n");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            for (int f = 0; f < fields.length; f++) {
                String value = row.optString(fields[f], "");
                if (value.matches("(?s).*[,\"\r\n].*")) value = "\"" + value.replace("\"", "\"\"") + "\"";
                csv.append(f == 0 ? "" : ",").append(value);
            }
            csv.append("\r\n");
        }
        return csv.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Totals over the recorded sales: count, sales, returns, received, outstanding, tax and gross profit at the recorded unit costs. */
    public static String buildPerformanceReport(JSONObject data) throws Exception {
        JSONArray sales = data.optJSONArray("sales");
        long count = 0, amount = 0, returns = 0, paid = 0, due = 0, tax = 0, cost = 0;
        for (int i = 0; sales != null && i < sales.length(); i++) {
            JSONObject s = sales.optJSONObject(i);
            if (s == null) continue;
            count++;
            amount = Math.addExact(amount, s.optLong("amount"));
            returns = Math.addExact(returns, s.optLong("returnsTotal"));
            paid = Math.addExact(paid, s.optLong("paid"));
            due = Math.addExact(due, s.optLong("due"));
            tax = Math.addExact(tax, s.optLong("tax"));
            JSONArray items = s.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item != null) cost = Math.addExact(cost, MoneyMath.ConverterUnit.multiply(item.optLong("qty"), item.optLong("unitCost")));
            }
        }
        JSONArray salesReturns = data.optJSONArray("salesReturns");
        for (int i = 0; salesReturns != null && i < salesReturns.length(); i++) {
            JSONObject r = salesReturns.optJSONObject(i);
            if (r != null) cost = Math.subtractExact(cost, MoneyMath.ConverterUnit.multiply(r.optLong("qty"), r.optLong("unitCost")));
        }
        long net = Math.subtractExact(amount, returns);
        long profit = Math.subtractExact(Math.subtractExact(net, tax), cost);
        return "تعداد فاکتور فروش: " + count + "\nجمع فروش: " + amount + "\nمرجوعی: " + returns + "\nفروش خالص: " + net
                + "\nدریافت‌شده: " + paid + "\nمانده مطالبات: " + due + "\nمالیات فروش: " + tax + "\nبهای کالای فروخته‌شده: " + cost
                + "\nسود ناخالص: " + profit + "\nمیانگین هر فاکتور: " + (count == 0 ? 0 : net / count);
    }
}
