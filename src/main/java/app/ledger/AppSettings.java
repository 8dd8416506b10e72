package app.ledger;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Warehouses, templates, returns and exports over the business document. */
public abstract class AppSettings {
    public static final String[] templateKeys = {};
    public static final String[] csvExportNames = {};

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

    public static JSONObject addInvoiceTemplate(JSONObject data, String name, String footer, String base, boolean showSignatures, String color) throws Exception { throw new UnsupportedOperationException("addInvoiceTemplate"); }
    public static void applyTemplate(String id, JSONObject data) throws Exception { throw new UnsupportedOperationException("applyTemplate"); }
    public static long calculateTax(long amount, String percent) throws Exception { throw new UnsupportedOperationException("calculateTax"); }
    public static Bitmap decodeImage(String base64) { throw new UnsupportedOperationException("decodeImage"); }
    public static Bitmap decodeLogo(String base64) { throw new UnsupportedOperationException("decodeLogo"); }
    public static JSONArray ensurePurchaseReturnsTable(JSONObject data) throws Exception { throw new UnsupportedOperationException("ensurePurchaseReturnsTable"); }
    public static JSONArray ensurePurchasesTable(JSONObject data) throws Exception { throw new UnsupportedOperationException("ensurePurchasesTable"); }
    public static JSONArray ensureSalesTable(JSONObject data) throws Exception { throw new UnsupportedOperationException("ensureSalesTable"); }
    public static JSONObject findPurchaseById(String id, JSONObject data) throws Exception { throw new UnsupportedOperationException("findPurchaseById"); }
    public static int indexOfTemplate(String key, JSONObject data) { throw new UnsupportedOperationException("indexOfTemplate"); }
    public static String[] getTemplateIds(JSONObject data) { throw new UnsupportedOperationException("getTemplateIds"); }
    public static String[] getTemplateNames(JSONObject data) { throw new UnsupportedOperationException("getTemplateNames"); }
    public static boolean isReturnable(JSONObject data, JSONObject purchase) { throw new UnsupportedOperationException("isReturnable"); }
    public static boolean isSupportedIndustry(String industry) { throw new UnsupportedOperationException("isSupportedIndustry"); }
    public static JSONObject loadIndustrySettings(String industry) throws Exception { throw new UnsupportedOperationException("loadIndustrySettings"); }
    public static String optionalText(int max, String value, String label) throws Exception { throw new UnsupportedOperationException("optionalText"); }
    public static String requiredText(int max, String value, String label) throws Exception { throw new UnsupportedOperationException("requiredText"); }
    public static long returnableQuantity(String purchaseId, JSONObject data) throws Exception { throw new UnsupportedOperationException("returnableQuantity"); }
    public static JSONObject templateFor(String key) throws Exception { throw new UnsupportedOperationException("templateFor"); }
    public static byte[] buildCsvExport(JSONObject data, int which) throws Exception { throw new UnsupportedOperationException("buildCsvExport"); }
    public static String buildPerformanceReport(JSONObject data) throws Exception { throw new UnsupportedOperationException("buildPerformanceReport"); }
}
