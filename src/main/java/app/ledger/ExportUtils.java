package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Accounts, sales lookups, templates, reports and app settings. */
public abstract class ExportUtils {
    public static final String[] accountIds = {"1000", "1010"};
    public static final String[] INDUSTRIES = {};
    public static final String[] INDUSTRY_UNITS = {};
    public static final String[] baseTemplates = {};

    public static long balanceOf(String account, JSONObject data) throws Exception { throw new UnsupportedOperationException("balanceOf"); }
    public static void checkInvoiceFields(JSONObject data) throws Exception { throw new UnsupportedOperationException("checkInvoiceFields"); }
    public static void checkSaleFields(JSONObject data) throws Exception { throw new UnsupportedOperationException("checkSaleFields"); }
    public static void checkTreasuryState(JSONObject data) throws Exception { throw new UnsupportedOperationException("checkTreasuryState"); }
    public static String encodeBytes(byte[] bytes) { throw new UnsupportedOperationException("encodeBytes"); }
    public static JSONObject findItemByCode(JSONArray items, String code) { throw new UnsupportedOperationException("findItemByCode"); }
    public static JSONObject findSale(String id, JSONObject data) throws Exception { throw new UnsupportedOperationException("findSale"); }
    public static int industryIndex(String industry) { throw new UnsupportedOperationException("industryIndex"); }
    public static boolean isInvoiceReturnable(JSONObject data, JSONObject sale) { throw new UnsupportedOperationException("isInvoiceReturnable"); }
    public static boolean isValidAccount(String account) { throw new UnsupportedOperationException("isValidAccount"); }
    public static JSONObject loadSettings(MainActivity activity) { throw new UnsupportedOperationException("loadSettings"); }
    public static void saveSettings(MainActivity activity, JSONObject settings) throws Exception { throw new UnsupportedOperationException("saveSettings"); }
    public static void saveSession(MainActivity activity, String role, String token, long expiresIn) throws Exception { throw new UnsupportedOperationException("saveSession"); }
    public static String normalizeCode(String code) { throw new UnsupportedOperationException("normalizeCode"); }
    public static void openRecordForm(MainActivity activity, MoneyMath.ConverterUnit store, LevelInfo module, String recordId, BarcodeHandler refresher) { throw new UnsupportedOperationException("openRecordForm"); }
    public static JSONObject sellerProfile(JSONObject data) throws Exception { throw new UnsupportedOperationException("sellerProfile"); }
    public static JSONObject templateStyle(String key, JSONObject data) throws Exception { throw new UnsupportedOperationException("templateStyle"); }
    public static JSONObject getInvoiceSettings(JSONObject data) throws Exception { throw new UnsupportedOperationException("getInvoiceSettings"); }
    public static String exportInvoiceTemplate(String key, JSONObject data) throws Exception { throw new UnsupportedOperationException("exportInvoiceTemplate"); }
    public static String formatProfitAndLoss(JSONObject data) throws Exception { throw new UnsupportedOperationException("formatProfitAndLoss"); }
    public static String formatBalanceSheet(JSONObject data) throws Exception { throw new UnsupportedOperationException("formatBalanceSheet"); }
}
