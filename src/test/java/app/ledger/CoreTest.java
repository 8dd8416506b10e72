/*
 * Robolectric tests that drive each bookkeeping handler through MainActivity.saveEntry, then check
 * the business JSON document, stock per warehouse, journal entries and account balances. Each
 * accepted change goes through save, which also runs Ledger.formatTrialBalance, so an unbalanced
 * ledger fails the test. Each rejected change goes through refused, which compares the document
 * and the stored file before and after the call. Small helpers create products, sales and
 * purchases with fixed defaults. Other helpers find records by sku, by the tail of a table or by
 * journal type, so assertions can trace the amounts each step posted.
 */
package app.ledger;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.raymand.nativeapp.MainActivity;
import site.raymand.nativeapp.TestApp;

/** The bookkeeping core: each handler through MainActivity.saveEntry and the store. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Activity under test; its business field is the live JSON document, and its dataStore holds
     * the file the store writes.
     */
    MainActivity a;

    /**
     * Runs before every test, so each test starts from the activity TestApp.start returns;
     * assertions such as the first sale being numbered RF-1 depend on that starting state.
     */
    @Before
    public void start() {
        a = TestApp.start();
    }

    /**
     * Saves through the same path the screens use, with a fixed label; any exception from the
     * handler or the store fails the test.
     */
    void save(JsonHandler h) throws Exception {
        a.saveEntry("test", h);
        Ledger.formatTrialBalance(a.business); // throws when unbalanced
    }

    /** The handler is refused with a message containing text, and neither the document nor its file changes. */
    void refused(String text, JsonHandler h) throws Exception {
        // Snapshot as text so any nested change, not only top-level keys, shows up in the
        // comparison after the refusal.
        String before = a.business.toString();
        try {
            a.saveEntry("test", h);
            // Reached only if saveEntry returned normally; fail throws an AssertionError, which is
            // an Error rather than an Exception, so the catch below does not swallow it.
            fail("accepted: " + text);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null so contains does not throw;
            // the message itself is shown when the check fails.
            assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains(text));
        }
        assertEquals(before, a.business.toString());
        // Rereads the stored file to prove the refused change never reached disk, not only that
        // memory was left as it was.
        assertEquals(before, new MoneyMath.ConverterUnit(a.dataStore.file).data.toString());
    }

    /**
     * Creates a product with an empty first argument, the given code as sku, and one base unit per
     * sale unit; note that price comes before buy in the ProductSaver call, and opening stock is
     * valued at stock times buy, as 10 at 500 posting 5000 in the first test shows.
     */
    JSONObject product(String code, long stock, long buy, long price) throws Exception {
        save(new ProductSaver(a, "", code, null, stock, "کالا " + code, price, buy, "عدد", "عدد", 1));
        return bySku(code);
    }

    /**
     * Linear scan of products returning the first whose sku matches, or null when none does.
     */
    JSONObject bySku(String code) {
        JSONArray p = a.business.optJSONArray("products");
        for (int i = 0; i < p.length(); i++) if (p.optJSONObject(i).optString("sku").equals(code)) return p.optJSONObject(i);
        return null;
    }

    /**
     * Newest row of a table; getJSONObject throws on an empty table, so call it only after a save
     * that adds a row there.
     */
    JSONObject last(String table) throws Exception {
        JSONArray t = a.business.getJSONArray(table);
        return t.getJSONObject(t.length() - 1);
    }

    /**
     * Scans the journal from the end, so it returns the most recent entry of that type, or null if
     * none exists.
     */
    JSONObject entry(String type) throws Exception {
        JSONArray j = a.business.getJSONArray("journal");
        for (int i = j.length() - 1; i >= 0; i--) if (j.getJSONObject(i).getString("type").equals(type)) return j.getJSONObject(i);
        return null;
    }

    /**
     * Balance as ExportUtils computes it; one side of the ledger reads positive and the other
     * negative, as 1200 at 5000 and 3000 at -5000 after opening stock show.
     */
    long bal(String account) throws Exception {
        return ExportUtils.balanceOf(account, a.business);
    }

    /**
     * Sells qty of one product from main; the same list q is passed for both quantity arguments,
     * tax is a percent and paid is what the customer pays now. Returns the new sales row.
     */
    JSONObject sell(JSONObject p, long qty, long discount, long tax, long paid, String template) throws Exception {
        ArrayList<Object> ids = new ArrayList<>(Arrays.asList(p.getString("id"))), q = new ArrayList<>(Arrays.asList(qty));
        save(new SaleRecorder(a, ids, q, q, discount, tax, paid, "main", "علی", template, "0912", "", new String[]{""}, "", "", new String[]{"نقد"}, 0, "1000"));
        return last("sales");
    }

    /**
     * Buys qty at unit cost into main from a fixed supplier with nothing paid, so the whole cost
     * stays due; 5 at 800 leaves 4000 owed.
     */
    JSONObject buy(JSONObject p, long qty, long unit) throws Exception {
        save(new PurchaseRecorder(a, p.getString("id"), qty, unit, "main", "پخش تهران", new String[]{"s1"}));
        return last("purchases");
    }

    /**
     * Opening stock of 10 at buy cost 500 posts a 5000 OPENING_STOCK entry. The barcode passes
     * through normalizeCode, and both the Persian-digit scan and the later ASCII 626001 edit find
     * it.
     */
    @Test
    public void productSaverAddsEditsAndKeepsCodesUnique() throws Exception {
        save(new ProductSaver(a, ExportUtils.normalizeCode("۶۲۶ ۰۰۱"), "A1", null, 10, "چای", 900, 500, "عدد", "بسته", 12));
        JSONObject p = bySku("A1");
        assertEquals(10, p.getLong("stock"));
        assertEquals(10, AppSettings.stockAt(a.business, p.getString("id"), "main"));
        assertEquals(12, p.getLong("unitsPerSale"));
        assertEquals(5000, entry("OPENING_STOCK").getLong("debitTotal"));
        assertEquals(5000, bal("1200"));
        assertEquals(-5000, bal("3000"));
        // a scan typed with Persian digits finds the stored barcode (PurchaseHandler, BarcodeHandler)
        assertEquals(p.getString("id"), ExportUtils.findItemByCode(a.getJsonArray("products"), "۶۲۶۰۰۱").getString("id"));
        // An unknown code gives null rather than throwing.
        assertNull(ExportUtils.findItemByCode(a.getJsonArray("products"), "999"));
        // edit: found by its code; stock is not touched
        save(new ProductSaver(a, "626001", "A1", "عدد", 0, "چای سبز", 950, 500, "عدد", "عدد", 1));
        assertEquals("چای سبز", bySku("A1").getString("name"));
        assertEquals(950, bySku("A1").getLong("price"));
        assertEquals(10, bySku("A1").getLong("stock"));
        // Still one product: an edit keyed by an existing code replaces fields in place instead of
        // appending.
        assertEquals(1, a.business.getJSONArray("products").length());
        // Refusals: a new product reusing sku A1, a new sku B1 reusing the barcode, and an
        // edit-shaped call with a non-null fourth argument for sku ZZ that no product has.
        refused("کد کالا تکراری", new ProductSaver(a, "", "A1", null, 0, "x", 1, 1, "عدد", "عدد", 1));
        refused("بارکد", new ProductSaver(a, "626001", "B1", null, 0, "x", 1, 1, "عدد", "عدد", 1));
        refused("پیدا نشد", new ProductSaver(a, "", "ZZ", "عدد", 0, "x", 1, 1, "عدد", "عدد", 1));
    }

    /**
     * 3 units at 1000 give 3000; 9 percent tax is 270, amount 3270, paid 1000, due 2270. Cost 3 x
     * 600 = 1800 lands on 5000, and stock falls from 10 to 7 both in total and in main.
     */
    @Test
    public void saleRecorderDeductsStockAndPostsSaleTaxAndCost() throws Exception {
        JSONObject p = product("P", 10, 600, 1000);
        JSONObject sale = sell(p, 3, 0, 9, 1000, "classic-table");
        assertEquals(270, sale.getLong("tax")); // 9% of 3000, as the invoice preview shows
        assertEquals(AppSettings.calculateTax(3000, "9"), sale.getLong("tax"));
        assertEquals(3270, sale.getLong("amount"));
        assertEquals(2270, sale.getLong("due"));
        // RF-1 is the number the first sale receives.
        assertEquals("RF-1", sale.getString("no"));
        assertEquals(7, bySku("P").getLong("stock"));
        assertEquals(7, AppSettings.stockAt(a.business, p.getString("id"), "main"));
        // The template argument of sell ends up as the layout of the sale's print style.
        assertEquals("classic-table", sale.getJSONObject("printTemplateStyle").getString("layout"));
        // Balances trace the split: 1000 holds the paid part, 1100 the open 2270, and 2200 the 270
        // tax on the other side.
        assertEquals(1000, bal("1000"));
        assertEquals(2270, bal("1100"));
        assertEquals(-270, bal("2200"));
        assertEquals(1800, bal("5000"));
        // Selling 8 when 7 remain is refused; so is a tax percent of 101.
        refused("موجودی", new SaleRecorder(a, new ArrayList<>(Arrays.asList(p.getString("id"))), new ArrayList<>(Arrays.asList(8L)), new ArrayList<>(Arrays.asList(8L)), 0, 0, 0, "main", "", "store-a", "", "", new String[]{""}, "", "", new String[]{"نقد"}, 0, "1000"));
        refused("مالیات", new SaleRecorder(a, new ArrayList<>(Arrays.asList(p.getString("id"))), new ArrayList<>(Arrays.asList(1L)), new ArrayList<>(Arrays.asList(1L)), 0, 101, 0, "main", "", "store-a", "", "", new String[]{""}, "", "", new String[]{"نقد"}, 0, "1000"));
    }

    /**
     * Buying 5 at 800 onto 10 at 500 gives avgCost (5000 + 4000) / 15 = 600 and leaves 4000 owed,
     * seen as -4000 on 2100.
     */
    @Test
    public void purchaseRecorderAndVoiceTransactions() throws Exception {
        JSONObject p = product("P", 10, 500, 1000);
        JSONObject purchase = buy(p, 5, 800);
        assertEquals(15, bySku("P").getLong("stock"));
        assertEquals(600, bySku("P").getLong("avgCost"));
        assertEquals(4000, purchase.getLong("due"));
        assertEquals(-4000, bal("2100"));
        // With true, ProductTransaction sells: 2 units totalling 2000 stay fully due, and cost is
        // taken at the new average, 2 x 600 = 1200.
        save(new ProductTransaction(a, p.getString("id"), true, 2, "کالا P", "عدد", 1000, 2000, "رضا"));
        assertEquals(13, bySku("P").getLong("stock"));
        assertEquals(2000, last("sales").getLong("due"));
        assertEquals(1200, entry("SALE_COST").getLong("debitTotal"));
        // With false it buys: 7 more bring stock from 13 to 20, and the main warehouse count
        // follows.
        save(new ProductTransaction(a, p.getString("id"), false, 7, "کالا P", "عدد", 600, 4200, "پخش"));
        assertEquals(20, bySku("P").getLong("stock"));
        assertEquals(20, AppSettings.stockAt(a.business, p.getString("id"), "main"));
        // 21 exceeds the 20 on hand, so the sale is refused.
        refused("موجودی انبار کافی", new ProductTransaction(a, p.getString("id"), true, 21, "کالا P", "عدد", 1, 21, "رضا"));
    }

    /**
     * Selling 5 of 10 at 1000 with 1000 paid leaves 4000 due; returning 2 refunds 2000, taken off
     * that due while paid stays 1000.
     */
    @Test
    public void salesReturnRestoresStockAndReversesTheSale() throws Exception {
        JSONObject p = product("P", 10, 600, 1000);
        JSONObject sale = sell(p, 5, 0, 0, 1000, "store-a");
        save(new SalesReturn(0, 2, sale.getString("id"), "معیوب"));
        JSONObject s = ExportUtils.findSale(sale.getString("id"), a.business);
        assertEquals(2000, s.getLong("returnsTotal"));
        assertEquals(2000, s.getLong("due")); // the refund first clears the open 4000
        assertEquals(1000, s.getLong("paid"));
        assertEquals(7, bySku("P").getLong("stock"));
        assertEquals(7, AppSettings.stockAt(a.business, p.getString("id"), "main"));
        assertEquals(2000, entry("SALES_RETURN").getLong("debitTotal"));
        // Cost of sales nets to 5 x 600 - 2 x 600 = 1800 once the returned units come back at
        // cost.
        assertEquals(1800, bal("5000"));
        // Only 3 units remain returnable, so 4 is refused; a blank reason is refused too.
        refused("بیش از تعداد قابل بازگشت", new SalesReturn(0, 4, sale.getString("id"), "x"));
        refused("دلیل", new SalesReturn(0, 1, sale.getString("id"), " "));
        // A sale with tax, and below it one with a discount, cannot be returned by this handler;
        // both are refused.
        JSONObject taxed = sell(p, 1, 0, 10, 0, "store-a");
        refused("آماده نیست", new SalesReturn(0, 1, taxed.getString("id"), "x"));
        JSONObject discounted = sell(p, 2, 100, 0, 0, "store-a");
        refused("آماده نیست", new SalesReturn(0, 1, discounted.getString("id"), "x"));
    }

    /**
     * 2 x 1000 with 500 paid leaves 1500 due; a receipt of 1000 raises paid to 1500 and cuts due
     * to 500, so paid + due stays 2000.
     */
    @Test
    public void receiptAgainstSaleKeepsPaidPlusDue() throws Exception {
        JSONObject sale = sell(product("P", 10, 600, 1000), 2, 0, 0, 500, "store-a");
        save(new LedgerAction(0, 1000, sale.getString("id"), "قسط"));
        JSONObject s = ExportUtils.findSale(sale.getString("id"), a.business);
        assertEquals(1500, s.getLong("paid"));
        assertEquals(500, s.getLong("due"));
        assertEquals(500, bal("1100"));
        assertEquals(1000, last("receipts").getLong("amount"));
        // 501 is above the 500 still open; an unknown sale id is refused as well.
        refused("بیش از مانده", new LedgerAction(0, 501, sale.getString("id"), ""));
        refused("یافت نشد", new LedgerAction(0, 1, "nope", ""));
    }

    /**
     * 10 at 500 makes 5000 owed; paying 3000 against the purchase leaves 2000 due and -2000 on
     * 2100.
     */
    @Test
    public void supplierPaymentAndPurchaseReturn() throws Exception {
        JSONObject p = product("P", 0, 500, 1000);
        JSONObject purchase = buy(p, 10, 500);
        save(new LedgerAction(2, 3000, purchase.getString("id"), "نقد"));
        purchase = AppSettings.findPurchaseById(purchase.getString("id"), a.business);
        assertEquals(3000, purchase.getLong("paid"));
        assertEquals(2000, purchase.getLong("due"));
        assertEquals(-2000, bal("2100"));
        // 2001 is refused because only 2000 is still due.
        refused("بیش از مانده", new LedgerAction(2, 2001, purchase.getString("id"), ""));
        // return 6 of 10: 3000 refund, the 2000 still owed is cleared first, 1000 comes back in cash
        assertEquals(10, AppSettings.returnableQuantity(purchase.getString("id"), a.business));
        // After returning 6, paid drops from 3000 to 2000 as 1000 comes back, stock falls to 4 and
        // 4 remain returnable; 1000 ends at -3000 + 1000 = -2000.
        save(new LedgerAction(1, 6, purchase.getString("id"), "خراب"));
        purchase = AppSettings.findPurchaseById(purchase.getString("id"), a.business);
        assertEquals(0, purchase.getLong("due"));
        assertEquals(2000, purchase.getLong("paid"));
        assertEquals(4, bySku("P").getLong("stock"));
        assertEquals(4, AppSettings.returnableQuantity(purchase.getString("id"), a.business));
        assertEquals(0, bal("2100"));
        assertEquals(-2000, bal("1000"));
        // Returning 5 is refused because only 4 remain returnable.
        refused("بیشتر است", new LedgerAction(1, 5, purchase.getString("id"), "x"));
        // a voice purchase names no product id, so it can't be returned automatically
        save(new ProductTransaction(a, p.getString("id"), false, 1, "کالا P", "عدد", 500, 500, "پخش"));
        refused("آماده نیست", new LedgerAction(1, 1, last("purchases").getString("id"), "x"));
    }

    /**
     * A transfer splits the 10 units in main into 6 and 4; the product total stays 10 because the
     * transfer only moves stock between warehouses.
     */
    @Test
    public void warehouseDefinitionAndTransfer() throws Exception {
        JSONObject p = product("P", 10, 500, 1000);
        // The warehouse name is stored trimmed, and a later one with the same trimmed name is
        // refused.
        save(new SettingsApplier(1, " انبار دوم "));
        String second = last("warehouses").getString("id");
        assertEquals("انبار دوم", last("warehouses").getString("name"));
        refused("تکراری", new SettingsApplier(1, "انبار دوم"));
        save(new TransactionRecorder(p.getString("id"), "main", second, 4, "جابجایی", 0));
        assertEquals(6, AppSettings.stockAt(a.business, p.getString("id"), "main"));
        assertEquals(4, AppSettings.stockAt(a.business, p.getString("id"), second));
        assertEquals(10, bySku("P").getLong("stock"));
        // Moving 5 out of the second warehouse, which holds 4, is refused, and so is a transfer
        // whose source and target are both main.
        refused("مبدأ کافی نیست", new TransactionRecorder(p.getString("id"), second, "main", 5, "", 0));
        refused("متفاوت", new TransactionRecorder(p.getString("id"), "main", "main", 1, "", 0));
        // a sale from the second warehouse takes only that warehouse's stock
        ArrayList<Object> ids = new ArrayList<>(Arrays.asList(p.getString("id"))), q = new ArrayList<>(Arrays.asList(5L));
        refused("انبار انتخابی", new SaleRecorder(a, ids, q, q, 0, 0, 0, second, "", "store-a", "", "", new String[]{""}, "", "", new String[]{"نقد"}, 0, "1000"));
        // stock correction: +2 in main at avgCost 500, then -3
        save(new LedgerEntryWriter(a, p.getString("id"), 2, "main", 0));
        assertEquals(1000, entry("INVENTORY_PLUS").getLong("debitTotal"));
        // Removing 3 at avgCost 500 books 1500 on 5200, leaving a total of 10 + 2 - 3 = 9 and 4 -
        // 3 = 1 in the second warehouse, so removing 2 more there is refused.
        save(new LedgerEntryWriter(a, p.getString("id"), -3, second, 0));
        assertEquals(1500, bal("5200"));
        assertEquals(9, bySku("P").getLong("stock"));
        assertEquals(1, AppSettings.stockAt(a.business, p.getString("id"), second));
        refused("کافی نیست", new LedgerEntryWriter(a, p.getString("id"), -2, second, 0));
    }

    /**
     * Capital of 10000 enters 1000, 4000 moves to 1010 and 1000 is drawn from 1010, leaving 6000,
     * 3000, and -10000 + 1000 = -9000 on 3000.
     */
    @Test
    public void treasuryCapitalTransferDrawAndExpense() throws Exception {
        save(new TreasuryTransfer("CAPITAL", true, "1000", null, 10000, "آورده"));
        save(new TreasuryTransfer("TRANSFER", false, "1000", "1010", 4000, ""));
        save(new TreasuryTransfer("DRAW", false, "1010", null, 1000, ""));
        assertEquals(6000, bal("1000"));
        assertEquals(3000, bal("1010"));
        assertEquals(-9000, bal("3000"));
        assertEquals(3, a.business.getJSONArray("treasuryTransactions").length());
        // Drawing 3001 from the 3000 in 1010 is refused, as are a transfer between the same
        // account and capital into 1100.
        refused("مانده کافی نیست", new TreasuryTransfer("DRAW", false, "1010", null, 3001, ""));
        refused("متفاوت نیستند", new TreasuryTransfer("TRANSFER", false, "1000", "1000", 1, ""));
        refused("معتبر نیست", new TreasuryTransfer("CAPITAL", true, "1100", null, 1, ""));
        // An expense of 2500 is paid out of 1000, taking it from 6000 to 3500.
        save(new LedgerEntryWriter(a, "اجاره", 2500, "اسفند", 1));
        assertEquals(3500, bal("1000"));
        assertEquals(2500, last("expenses").getLong("amount"));
    }

    /**
     * Posts 700 to 1010 against 3000 under id e1; reusing e1 is refused, and so is an entry naming
     * account 1, which does not exist.
     */
    @Test
    public void ledgerRulesGuardEveryChange() throws Exception {
        save(new TransactionRecorder("e1", "اصلاح", "1010", 700, "3000", 1));
        assertEquals(700, bal("1010"));
        refused("تکراری", new TransactionRecorder("e1", "اصلاح", "1010", 700, "3000", 1));
        refused("وجود ندارد", new TransactionRecorder("e2", "x", "1", 700, "3000", 1));
        // the store's own checks: a handler that leaves an unbalanced entry or a broken module record is refused
        refused("مغایرت", d -> d.getJSONArray("journal").getJSONObject(0).put("debitTotal", 1));
        refused("رکورد دفتر", d -> d.getJSONObject("moduleData").put("m7", new JSONArray().put(new JSONObject().put("module", 7))));
        refused("شناسه ماژول", d -> d.getJSONObject("moduleData").put("m01", new JSONArray()));
        // sub-account and posting to it
        save(new FormSaver("10101", "بانک ملت", "1010", 2));
        refused("وجود ندارد", new TransactionRecorder("e3", "x", "1010", 1, "1", 1));
        // Once 10101 exists under 1010, an entry of 200 between 10101 and 1010 shows up as 200 on
        // 10101; defining 10101 again is refused.
        save(new TransactionRecorder("e3", "انتقال", "10101", 200, "1010", 1));
        assertEquals(200, bal("10101"));
        refused("تکراری", new FormSaver("10101", "بانک", "1010", 2));
    }

    /**
     * Module 7 stores the amount typed in Persian digits as the number 1200; an unknown stage
     * value is refused, and module 9 is refused outright.
     */
    @Test
    public void moduleRecordsPartiesAndSettings() throws Exception {
        LevelInfo quotes = ModuleRegistry.getModule(7);
        save(new FormSaver(quotes, null, new JSONObject().put("customer", "رضا").put("subject", "میز").put("stage", "پیش‌نویس").put("amount", "۱۲۰۰"), 3));
        JSONObject record = ModuleRegistry.getRecords(a.business, 7).getJSONObject(0);
        assertEquals(1200, record.getJSONObject("values").getLong("amount"));
        refused("وضعیت", new FormSaver(quotes, null, new JSONObject().put("customer", "رضا").put("subject", "میز").put("stage", "نامعلوم"), 3));
        refused("فعلاً فعال نیست", new FormSaver(ModuleRegistry.getModule(9), null, new JSONObject(), 3));
        // ProcessStep archives the record; archiving it again and then editing it are both
        // refused.
        save(new ProcessStep(quotes, record.getString("id"), 1));
        assertTrue(ModuleRegistry.getRecords(a.business, 7).getJSONObject(0).getBoolean("archived"));
        refused("قبلاً بایگانی", new ProcessStep(quotes, record.getString("id"), 1));
        refused("قابل ویرایش نیست", new FormSaver(quotes, record.getString("id"), new JSONObject().put("customer", "ب").put("subject", "ب").put("stage", "رد"), 3));

        // A null id adds a customer, and passing that id back edits the same row, so there is
        // still one customer; with last argument 1 the party goes to suppliers.
        save(new PartySaver(a, null, "رضا", "0912", "", "", "", "", 0));
        String id = last("customers").getString("id");
        save(new PartySaver(a, id, "رضا رضایی", "0912", "", "", "", "", 0));
        assertEquals(1, a.business.getJSONArray("customers").length());
        assertEquals("رضا رضایی", last("customers").getString("name"));
        save(new PartySaver(a, null, "پخش تهران", "021", "", "", "", "", 1));
        assertEquals("پخش تهران", last("suppliers").getString("name"));

        // A checked box turns invoice SMS on with the given message pattern; JsonFieldWriter then
        // sets the default measurement unit.
        CheckBox sms = new CheckBox(a);
        sms.setChecked(true);
        save(new ProcessStep(sms, "فاکتور {no} ثبت شد", 0));
        assertTrue(a.business.getJSONObject("invoiceSmsSettings").getBoolean("enabled"));
        save(new JsonFieldWriter(0, "کیلوگرم", "جعبه"));
        assertEquals("کیلوگرم", a.business.getJSONObject("measurementSettings").getString("defaultUnit"));
    }

    /**
     * Saving the profile trims the legal name, fills mainUnit from the construction template, and
     * makes classic-table the default template, the template layout and the invoice setting.
     */
    @Test
    public void businessProfileAppliesTheIndustryTemplate() throws Exception {
        JSONObject form = new JSONObject().put("industry", "construction").put("legalName", " ساختمانی البرز ").put("currency", "ریال")
                .put("defaultTaxPercent", 9).put("sellerFooter", "با تشکر").put("sellerPhone", "021");
        save(new BusinessProfileWriter(form, true, checked(true), "construction"));
        JSONObject profile = a.business.getJSONObject("businessProfile");
        assertEquals("ساختمانی البرز", profile.getString("legalName"));
        assertEquals("متر مربع", profile.getString("mainUnit"));
        assertEquals("classic-table", a.business.getString("defaultInvoiceTemplate"));
        assertEquals("classic-table", a.business.getJSONObject("template").getString("layout"));
        assertEquals("classic-table", ExportUtils.getInvoiceSettings(a.business).getString("template"));
        // new invoices carry the seller and the footer of the profile
        JSONObject sale = sell(product("P", 5, 100, 200), 1, 0, 0, 0, "store-a");
        assertEquals("ساختمانی البرز", sale.getJSONObject("sellerProfile").getString("legalName"));
        assertEquals("با تشکر", sale.getJSONObject("printTemplateStyle").getString("footer"));
        assertEquals("ریال", sale.getString("currency"));
        // An unknown currency, an unknown industry, a custom industry without its name and a
        // missing tax percent are each refused; copying via toString keeps form itself unchanged.
        refused("واحد پول", new BusinessProfileWriter(new JSONObject(form.toString()).put("currency", "یورو"), false, null, "retail"));
        refused("نوع فعالیت", new BusinessProfileWriter(new JSONObject(form.toString()).put("industry", "mining"), false, null, "retail"));
        refused("نام نوع فعالیت سفارشی الزامی", new BusinessProfileWriter(new JSONObject(form.toString()).put("industry", "custom"), false, null, "custom"));
        JSONObject noTax = new JSONObject(form.toString());
        noTax.remove("defaultTaxPercent");
        refused("درصد مالیات", new BusinessProfileWriter(noTax, false, null, "retail"));
    }

    /**
     * Builds a CheckBox in the given state for handlers that read their options from a view.
     */
    CheckBox checked(boolean on) {
        CheckBox c = new CheckBox(a);
        c.setChecked(on);
        return c;
    }

    /**
     * Adding a custom template makes four template ids, with the new one at index 3 as the
     * default; its style takes the modian-preview layout, and the unchecked box turns signatures
     * off.
     */
    @Test
    public void templatesCustomDefaultPerInvoiceExportAndImport() throws Exception {
        save(new FormActionTask("قالب من", "modian-preview", "پای اختصاصی", checked(false), "navy", 3));
        String[] ids = AppSettings.getTemplateIds(a.business);
        assertEquals(4, ids.length);
        assertEquals("قالب من", AppSettings.getTemplateNames(a.business)[3]);
        assertEquals(ids[3], a.business.getString("defaultInvoiceTemplate"));
        assertEquals(3, AppSettings.indexOfTemplate(ids[3], a.business));
        JSONObject style = a.business.getJSONObject("template");
        assertEquals("modian-preview", style.getString("layout"));
        assertFalse(style.getBoolean("showSignatures"));
        // default back to a base template, then per invoice
        save(new InvoiceTemplateWriter(ids, 1));
        assertEquals("classic-table", a.business.getString("defaultInvoiceTemplate"));
        JSONObject sale = sell(product("P", 5, 100, 200), 1, 0, 0, 0, "store-a");
        // Applying index 3 to a single sale stores that template id on the sale and copies the
        // custom footer into its style.
        save(new PrintTemplateStep(a, sale, ids, 3));
        sale = ExportUtils.findSale(sale.getString("id"), a.business);
        assertEquals(ids[3], sale.getString("printTemplate"));
        assertEquals("پای اختصاصی", sale.getJSONObject("printTemplateStyle").getString("footer"));
        // export the custom one and import it back as a new default
        String file = ExportUtils.exportInvoiceTemplate(ids[3], a.business);
        save(new SettingsApplier(4, file));
        String[] after = AppSettings.getTemplateIds(a.business);
        assertEquals(5, after.length);
        assertEquals(after[4], a.business.getString("defaultInvoiceTemplate"));
        assertEquals("modian-preview", a.business.getJSONObject("template").getString("layout"));
        refused("نسخه ۱", new SettingsApplier(4, new JSONObject(file).put("version", 2).toString()));
        refused("کاغذ", new SettingsApplier(4, new JSONObject(file).put("paper", "B5").toString()));
        refused("طرح پایه", new SettingsApplier(4, new JSONObject(file).put("layout", "poster").toString()));
        // printing and industry invoice settings
        save(new InvoiceSettingsWriter(0, new JSONObject().put("fontPct", 120).put("signatures", "NO")));
        assertEquals(120, a.business.getJSONObject("printing").getInt("fontPct"));
        save(new InvoiceSettingsWriter(1, AppSettings.loadIndustrySettings("retail").put("invoiceTitle", "فاکتور صندوق")));
        assertEquals("فاکتور صندوق", ExportUtils.getInvoiceSettings(a.business).getString("invoiceTitle"));
        assertEquals("store-a", a.business.getString("defaultInvoiceTemplate"));
    }

    /**
     * A 20 x 10 PNG is encoded and saved as stamp and as logo, and each decodes back at that size;
     * empty or non-image text decodes to null, and LogoStripper then deletes the logo key.
     */
    @Test
    public void imagesRoundTripAndLogoIsRemoved() throws Exception {
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        String text = ExportUtils.encodeBytes(png.toByteArray());
        save(new SettingsApplier(0, text));
        save(new SettingsApplier(3, text));
        assertEquals(20, AppSettings.decodeImage(a.business.getString("stampImage")).getWidth());
        assertEquals(10, AppSettings.decodeLogo(a.business.getString("businessLogoJpeg")).getHeight());
        assertNull(AppSettings.decodeImage(""));
        assertNull(AppSettings.decodeImage("not an image"));
        save(new LogoStripper());
        assertFalse(a.business.has("businessLogoJpeg"));
    }

    /**
     * Capital 10000, 10 bought at 400 left owing, 4 sold at 1000 plus 10 percent tax fully paid,
     * and a 500 expense: income 4000, expense 4 x 400 + 500 = 2100, profit 1900.
     */
    @Test
    public void reportsFollowTheLedger() throws Exception {
        save(new TreasuryTransfer("CAPITAL", true, "1000", null, 10000, ""));
        JSONObject p = product("P", 0, 0, 1000);
        buy(p, 10, 400);
        sell(p, 4, 0, 10, 4400, "store-a");
        save(new LedgerEntryWriter(a, "اجاره", 500, "", 1));
        String pl = ExportUtils.formatProfitAndLoss(a.business);
        assertTrue(pl, pl.contains("جمع درآمد: 4000"));
        assertTrue(pl, pl.contains("جمع هزینه: 2100"));
        assertTrue(pl, pl.contains("سود خالص: 1900"));
        String bs = ExportUtils.formatBalanceSheet(a.business);
        // cash 10000 + 4400 - 500, stock 6 x 400; payables 4000, tax 400, capital 10000, profit 1900
        assertTrue(bs, bs.contains("جمع دارایی‌ها: 16300"));
        // Liabilities and capital: 4000 + 400 + 10000 + 1900 = 16300, matching assets of 13900 +
        // 2400.
        assertTrue(bs, bs.contains("جمع بدهی‌ها و سرمایه: 16300"));
        // The performance report counts the one sale, totals it with tax as 4400, and gives gross
        // profit 4000 - 1600 = 2400.
        String perf = AppSettings.buildPerformanceReport(a.business);
        assertTrue(perf, perf.contains("تعداد فاکتور فروش: 1"));
        assertTrue(perf, perf.contains("جمع فروش: 4400"));
        assertTrue(perf, perf.contains("سود ناخالص: 2400"));
    }
}
