/*
 * Drives the products, parties, purchase, invoice and follow-up screens through their views, then
 * checks the resulting JSON and the account balances read with ExportUtils.balanceOf. Controls are
 * found by hint or label: newProduct fills the product form, fill types hint/value pairs, and
 * pickProduct and quantity reach an invoice row by its position. Several tests trace one amount
 * through stock, average cost, due amounts and balances, so each assertion depends on the steps
 * above it running in order.
 */
package site.raymand.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static site.raymand.nativeapp.TestApp.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ledger.ExportUtils;

/** Products, customers, suppliers, sales, purchases and the invoice follow-ups, run from the screens. */
@RunWith(RobolectricTestRunner.class)
public class SalesScreensTest {
    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    /** Creates a product through the products screen's form. */
    static void newProduct(MainActivity a, String name, String code, String barcode, String price, String buy, String stock) {
        // The inventory screen is shown first so the new-product button can be found; every value
        // is typed as text, so numbers pass through the form's own parsing.
        a.showInventory();
        click(root(a), "کالای جدید");
        View f = dialogView(dialog());
        type(f, "نام کالا", name); type(f, "کد کالا", code); type(f, "بارکد", barcode);
        type(f, "قیمت فروش", price); type(f, "قیمت خرید", buy); type(f, "موجودی اولیه", stock);
        confirm(dialog());
    }

    /**
     * opt methods give null for a missing array or index instead of throwing.
     */
    static JSONObject product(MainActivity a, int i) { return a.business.optJSONArray("products").optJSONObject(i); }

    /**
     * Arguments alternate hint and value; an odd count throws on the missing last value.
     */
    static void fill(View v, String... hintsAndValues) {
        for (int i = 0; i < hintsAndValues.length; i += 2) type(v, hintsAndValues[i], hintsAndValues[i + 1]);
    }

    /** Picks a product for the invoice row through its search dialog. */
    static void pickProduct(MainActivity a, int row, String name) {
        // Row pickers are clickable TextViews that are not Buttons, which are TextViews too; the
        // row-th opens the search dialog, whose first clickable entry starting with the name is
        // chosen.
        all(root(a), TextView.class).stream().filter(t -> t.hasOnClickListeners() && !(t instanceof android.widget.Button)).skip(row).findFirst().get().performClick();
        idle();
        for (LinearLayout l : all(dialogView(dialog()), LinearLayout.class))
            if (l.hasOnClickListeners() && texts(l).startsWith(name)) { l.performClick(); idle(); return; }
        fail("no product " + name);
    }

    static EditText quantity(MainActivity a, int row) {
        // Quantity fields are found by their hint, so row counts only rows that have one.
        return all(root(a), EditText.class).stream().filter(e -> "تعداد".equals(String.valueOf(e.getHint()))).skip(row).findFirst().get();
    }

    static long balance(MainActivity a, String account) throws Exception { return ExportUtils.balanceOf(account, a.business); }

    @Test
    public void productIsCreatedEditedAndItsStockCorrected() throws Exception {
        MainActivity a = start();
        click(root(a), "کالاها و موجودی");
        assertEquals(1, a.selectedTab);
        // The barcode is typed in Persian digits and must be stored as ASCII "123"; the opening
        // stock also lands in the main warehouse.
        newProduct(a, "چای", "T1", "۱۲۳", "1000", "600", "10");
        JSONObject p = product(a, 0);
        assertEquals("T1", p.getString("sku"));
        assertEquals("123", p.getString("barcode"));
        assertEquals(10, p.getLong("stock"));
        assertEquals(10, p.getJSONObject("warehouseStock").getLong("main"));
        assertTrue(screen(a), screen(a).contains("چای"));
        click(root(a), "ویرایش کالا");
        type(dialogView(dialog()), "قیمت فروش", "1200");
        confirm(dialog());
        // Editing keeps a single product and only changes its price.
        assertEquals(1, a.business.getJSONArray("products").length());
        assertEquals(1200, product(a, 0).getLong("price"));
        long cost = balance(a, "1200");
        click(root(a), "اصلاح موجودی");
        fill(dialogView(dialog()), "مقدار تغییر موجودی (کاهش با منفی)", "-3", "دلیل", "ضایعات");
        confirm(dialog());
        assertEquals(7, product(a, 0).getLong("stock"));
        assertEquals(7, product(a, 0).getJSONObject("warehouseStock").getLong("main"));
        // Lowering stock by 3 at buy price 600 lowers account 1200's balance by 3 × 600 = 1800.
        assertEquals(cost - 1800, balance(a, "1200"));
    }

    @Test
    public void customerAndSupplierAreSavedAndPicked() throws Exception {
        MainActivity a = start();
        newProduct(a, "چای", "T1", "", "1000", "600", "10");
        a.showScreen(2);
        click(root(a), "مشتری جدید");
        fill(dialogView(dialog()), "نام شخص", "علی", "تلفن", "0912", "ایمیل", "a@b.ir", "کد ملی یا اقتصادی", "0011", "نشانی", "تهران");
        confirm(dialog());
        JSONObject c = a.business.getJSONArray("customers").getJSONObject(0);
        assertEquals("علی|0912|a@b.ir|0011|تهران", c.getString("name") + "|" + c.getString("phone") + "|" + c.getString("email") + "|" + c.getString("nationalId") + "|" + c.getString("address"));
        click(root(a), "تأمین‌کنندگان");
        click(root(a), "تأمین‌کننده جدید");
        fill(dialogView(dialog()), "نام تأمین‌کننده", "پخش البرز", "تلفن", "021", "ایمیل", "s@b.ir", "کد ملی یا اقتصادی", "99", "نشانی", "کرج");
        confirm(dialog());
        JSONObject s = a.business.getJSONArray("suppliers").getJSONObject(0);
        assertEquals("پخش البرز|021|s@b.ir|99|کرج", s.getString("name") + "|" + s.getString("phone") + "|" + s.getString("email") + "|" + s.getString("nationalId") + "|" + s.getString("address"));
        assertTrue(screen(a).contains("پخش البرز"));

        click(root(a), "خرید کالا");
        click(root(a), "انتخاب تأمین‌کننده");
        // Picks the first supplier in the list; only the buy price is typed, and the purchase must
        // carry that supplier's id.
        shadowOf(dialog()).clickOnItem(0);
        fill(root(a), "قیمت خرید", "600");
        click(root(a), "ثبت خرید");
        assertEquals(s.getString("id"), a.business.getJSONArray("purchases").getJSONObject(0).getString("supplierId"));

        a.buildInvoiceScreen();
        click(root(a), "انتخاب مشتری ثبت‌شده");
        shadowOf(dialog()).clickOnItem(0);
        pickProduct(a, 0, "چای");
        click(root(a), "ثبت فاکتور فروش");
        JSONObject sale = a.business.getJSONArray("sales").getJSONObject(0);
        // The sale copies the chosen customer's name, phone, national id and id.
        assertEquals("علی|0912|0011|" + c.getString("id"), sale.getString("customer") + "|" + sale.getString("customerPhone") + "|" + sale.getString("customerNationalId") + "|" + sale.getString("customerId"));
    }

    @Test
    public void purchaseRaisesStockAndOwesTheSupplier() throws Exception {
        MainActivity a = start();
        newProduct(a, "چای", "T1", "", "1000", "500", "10");
        a.showScreen(0);
        click(root(a), "خرید کالا");
        assertEquals(4, a.selectedTab);
        fill(root(a), "تأمین‌کننده", "پخش البرز", "تعداد", "5", "قیمت خرید", "800");
        click(root(a), "ثبت خرید");
        JSONObject p = product(a, 0);
        assertEquals(15, p.getLong("stock"));
        assertEquals(15, p.getJSONObject("warehouseStock").getLong("main"));
        // Average cost blends both lots: (10 × 500 + 5 × 800) / 15 = 9000 / 15 = 600. Nothing is
        // paid, so due is 5 × 800 = 4000 and account 2100 shows −4000.
        assertEquals(600, p.getLong("avgCost"));
        JSONObject purchase = a.business.getJSONArray("purchases").getJSONObject(0);
        assertEquals(4000, purchase.getLong("due"));
        assertEquals(-4000, balance(a, "2100"));
    }

    @Test
    public void twoRowSalesInvoiceWithDiscountAndTax() throws Exception {
        MainActivity a = start();
        newProduct(a, "چای", "T1", "", "1000", "600", "10");
        newProduct(a, "قند", "S1", "", "500", "300", "5");
        a.showScreen(0);
        click(root(a), "فاکتور فروش");
        assertEquals(3, a.selectedTab);
        fill(root(a), "نام مشتری", "مشتری گذری");
        pickProduct(a, 0, "چای");
        quantity(a, 0).setText("3");
        click(root(a), "افزودن ردیف");
        click(root(a), "افزودن ردیف");
        pickProduct(a, 1, "قند");
        quantity(a, 1).setText("2");
        // Of the three rows, the empty third is removed by its first Button, leaving two quantity
        // fields and a total of 3 × 1000 + 2 × 500 = 4000.
        all((View) quantity(a, 2).getParent(), android.widget.Button.class).get(0).performClick();
        assertEquals(2, all(root(a), EditText.class).stream().filter(e -> "تعداد".equals(String.valueOf(e.getHint()))).count());
        assertTrue(screen(a), screen(a).contains("جمع فاکتور: 4,000 "));
        // Discount first, then 10% tax: 4000 − 500 = 3500, tax 350, total 3850; with 1000
        // received, 2850 remains due, which accounts 1100 and 1000 then show.
        fill(root(a), "تخفیف", "500", "مالیات (درصد)", "10", "مبلغ دریافت‌شده", "1000");
        click(root(a), "انتخاب تاریخ سررسید");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is stored as month 01 in dueDate.
        picker.updateDate(2027, 0, 31);
        confirm(picker);
        assertTrue(screen(a), screen(a).contains("جمع فاکتور: 3,850 تومان"));
        click(root(a), "ثبت فاکتور فروش");
        JSONObject sale = a.business.getJSONArray("sales").getJSONObject(0);
        // The first sale is numbered RF-1, and stocks fall by the quantities sold: 10 − 3 = 7 and
        // 5 − 2 = 3.
        assertEquals("RF-1", sale.getString("no"));
        assertEquals(3850, sale.getLong("amount"));
        assertEquals(350, sale.getLong("tax"));
        assertEquals(2850, sale.getLong("due"));
        assertEquals("2027-01-31", sale.getString("dueDate"));
        assertEquals(7, product(a, 0).getLong("stock"));
        assertEquals(3, product(a, 1).getLong("stock"));
        assertEquals(2850, balance(a, "1100"));
        assertEquals(1000, balance(a, "1000"));
    }

    @Test
    public void keyboardScannerFillsAndCountsInvoiceRows() throws Exception {
        MainActivity a = start();
        a.showMenuDialog();
        click(dialogView(dialog()), "فاکتور فروش");
        // After the menu's invoice item is tapped, exactly one of the dialogs shown so far may
        // still be showing.
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        newProduct(a, "چای", "T1", "111", "1000", "600", "10");
        newProduct(a, "قند", "S1", "222", "500", "300", "5");
        a.buildInvoiceScreen();
        // The code in Persian digits submitted with IME Done adds a row; the same code then sent
        // as Enter down and up raises that row to 2, so the key pair counts as one addition.
        EditText code = type(root(a), "کد یا بارکد کالا", "۱۱۱");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A keyboard scanner's Enter: key down, then key up.
        type(root(a), "کد یا بارکد کالا", "111").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("تعداد این کالا افزایش یافت: 2", toast());
        type(root(a), "کد یا بارکد کالا", "222");
        // 222 added with the button makes a second row with count 1, and the screen shows the
        // product's description.
        click(root(a), "افزودن با کد");
        assertEquals("2", quantity(a, 0).getText().toString());
        assertEquals("1", quantity(a, 1).getText().toString());
        assertTrue(screen(a).contains(a.describeProduct(product(a, 1))));
        // On a narrow screen the row's label takes two lines, and the row shows both.
        root(a).measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root(a).layout(0, 0, 300, 1280);
        LinearLayout row = (LinearLayout) quantity(a, 1).getParent();
        assertTrue(row.getChildAt(0).getBottom() <= row.getHeight());
        // An unknown code only shows a toast.
        type(root(a), "کد یا بارکد کالا", "999");
        click(root(a), "افزودن با کد");
        assertEquals("بارکد به کالایی وصل نیست؛ ابتدا در انبار ثبتش کن.", toast());
    }

    @Test
    public void invoiceFollowUpsChangeBalances() throws Exception {
        MainActivity a = start();
        newProduct(a, "چای", "T1", "", "1000", "600", "10");
        a.buildInvoiceScreen();
        fill(root(a), "نام مشتری", "علی");
        pickProduct(a, 0, "چای");
        quantity(a, 0).setText("4");
        // The first Spinner is set to position 2; the later receipt shows the whole 4 × 1000 =
        // 4000 was left due, since 2500 remains after 1500 is received.
        all(root(a), Spinner.class).get(0).setSelection(2);
        click(root(a), "ثبت فاکتور فروش");
        a.showPurchaseForm();
        fill(root(a), "تأمین‌کننده", "پخش", "تعداد", "5", "قیمت خرید", "600");
        click(root(a), "ثبت خرید");
        a.showScreen(11);
        // Balance of account 1000 after the sale and the purchase; later checks are relative to
        // it.
        long cash = balance(a, "1000");

        click(root(a), "دریافت نقدی");
        type(dialogView(dialog()), "مبلغ دریافت نقدی", "1500");
        confirm(dialog());
        JSONObject sale = a.business.getJSONArray("sales").getJSONObject(0);
        assertEquals(2500, sale.getLong("due"));
        assertEquals(cash + 1500, balance(a, "1000"));
        assertEquals(2500, balance(a, "1100"));

        // The return takes back one unit: due drops by 1000 to 1500 and stock goes from 10 − 4 + 5
        // = 11 to 12.
        click(root(a), "مرجوعی فروش");
        type(dialogView(dialog()), "دلیل مرجوعی", "خراب");
        confirm(dialog());
        sale = a.business.getJSONArray("sales").getJSONObject(0);
        assertEquals(1500, sale.getLong("due"));
        assertEquals(1500, balance(a, "1100"));
        assertEquals(12, product(a, 0).getLong("stock"));

        // Paying 1000 of the 5 × 600 = 3000 purchase leaves 2000 due; account 1000 ends 1500 −
        // 1000 = 500 above the baseline.
        click(root(a), "پرداخت به تأمین‌کننده");
        type(dialogView(dialog()), "مبلغ پرداخت نقدی", "1000");
        confirm(dialog());
        assertEquals(2000, a.business.getJSONArray("purchases").getJSONObject(0).getLong("due"));
        assertEquals(cash + 500, balance(a, "1000"));
        assertEquals(-2000, balance(a, "2100"));

        click(root(a), "مرجوعی خرید");
        // Returning 2 units at 600 cuts the purchase due by 1200, from 2000 to 800, and stock from
        // 12 to 10; paying the 800 then clears it.
        fill(dialogView(dialog()), "تعداد مرجوعی", "2", "دلیل مرجوعی", "تاریخ گذشته");
        confirm(dialog());
        assertEquals(10, product(a, 0).getLong("stock"));
        assertEquals(800, a.business.getJSONArray("purchases").getJSONObject(0).getLong("due"));
        assertEquals(-800, balance(a, "2100"));
        click(root(a), "پرداخت به تأمین‌کننده");
        type(dialogView(dialog()), "مبلغ پرداخت نقدی", "800");
        confirm(dialog());
        assertEquals(0, a.business.getJSONArray("purchases").getJSONObject(0).getLong("due"));
    }

    @Test
    public void emptyRequiredFieldShowsItsMessageAndSavesNothing() throws Exception {
        MainActivity a = start();
        a.showInventory();
        click(root(a), "کالای جدید");
        AlertDialog form = dialog();
        fill(dialogView(form), "کد کالا", "T1", "قیمت فروش", "1000");
        // With no name the form shows the message, stays open and saves nothing; it is dismissed
        // before the real product is made.
        confirm(form);
        assertEquals("نام کالا الزامی است.", toast());
        assertTrue(form.isShowing());
        assertEquals(0, a.business.getJSONArray("products").length());
        form.dismiss();
        newProduct(a, "چای", "T1", "", "1000", "600", "10");

        a.showPurchaseForm();
        // Only a buy price is filled, so the purchase is refused for its missing supplier.
        fill(root(a), "قیمت خرید", "600");
        click(root(a), "ثبت خرید");
        assertEquals("تأمین‌کننده الزامی است.", toast());

        a.buildInvoiceScreen();
        pickProduct(a, 0, "چای");
        // The added second row has no product, so the invoice is refused; no sale or purchase
        // exists and stock is still 10.
        click(root(a), "افزودن ردیف");
        fill(root(a), "نام مشتری", "علی");
        click(root(a), "ثبت فاکتور فروش");
        assertEquals("برای هر ردیف، کالا یا خدمت انتخاب کن.", toast());
        assertEquals(0, a.business.getJSONArray("purchases").length() + a.business.getJSONArray("sales").length());
        assertEquals(10, product(a, 0).getLong("stock"));
        // corrected after the refusal, the invoice keeps the counts entered now
        all((View) quantity(a, 1).getParent(), android.widget.Button.class).get(0).performClick();
        quantity(a, 0).setText("2");
        click(root(a), "ثبت فاکتور فروش");
        assertEquals(2, a.business.getJSONArray("sales").getJSONObject(0).getJSONArray("items").getJSONObject(0).getLong("saleQty"));
    }
}
