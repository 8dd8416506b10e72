/*
 * Drives the accounting, treasury, warehouse, module, settings, printing and branding forms
 * through MainActivity under Robolectric, then checks the results in the business JSON, the ledger
 * balances and the on-screen text. Each test starts its own activity, picks a screen by index,
 * taps labelled buttons, fills dialog fields by label and confirms, using helpers imported
 * statically from SalesScreensTest and TestApp. File pickers are answered by matching their
 * request code and returning a file Uri. Printing is observed through the shadow print manager and
 * PDF document named in @Config, which expose the last print attributes, the adapter and the
 * rendered pages.
 */
package site.raymand.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static site.raymand.nativeapp.SalesScreensTest.*;
import static site.raymand.nativeapp.TestApp.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ledger.AppSettings;
import app.ledger.ModuleRegistry;
import app.ledger.SignatureView;
import stubs.ShadowPdfDocument;
import stubs.ShadowPrintManager;

/** Accounting, reports, treasury, warehouses, modules, settings, printing, templates and branding, run from the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPrintManager.class})
public class AccountingScreensTest {
    /** Opens a screen, taps one of its buttons and gives the form dialog's view. */
    static View open(MainActivity a, int screen, String button) {
        // The screen is shown first so that its buttons are in the root view when the click looks
        // for the label; callers fill the returned view and then confirm that same dialog.
        a.showScreen(screen);
        click(root(a), button);
        return dialogView(dialog());
    }

    // String.valueOf turns a missing message into the text "null" instead of throwing, so a
    // contains check on it fails as an assertion.
    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    // Reads the ledger balance for an account code from the activity's business data; tests
    // compare it with the amounts they posted, such as 5000 debited to 101001.
    static long balance(MainActivity a, String account) throws Exception {
        return app.ledger.Ledger.sumBalanceByPrefix(account, a.business);
    }

    /** Answers the picker the app started last with the file. */
    static void answerPicker(MainActivity a, int requestCode, File file) {
        // Checking the request code makes the test fail if the activity launched a different
        // picker than the one being answered.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The reply carries RESULT_OK and a file Uri as the intent data, which is how a document
        // picker returns its choice.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    // Builds an 80x40 opaque red PNG in the app's files directory, with a transparent top-left
    // corner, for the logo and stamp pickers. Each call overwrites the previous image.png.
    static File png(MainActivity a) throws Exception {
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // The stride of 10 matches the block width, so the 100 zero entries fill a 10x10 block
        // with fully transparent pixels.
        b.setPixels(new int[100], 0, 10, 0, 0, 10, 10); // a clear corner
        File f = new File(a.getFilesDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    @Test
    public void menuOpensSectionsCommandsAndHelp() {
        // Choosing a section from the menu switches to tab 6 and dismisses the menu dialog.
        MainActivity a = start();
        click(root(a), "منو");
        AlertDialog menu = dialog();
        click(dialogView(menu), "حسابداری و گزارش");
        assertEquals(6, a.selectedTab);
        assertFalse(menu.isShowing());
        click(root(a), "منو");
        // Running a command with no text entered only shows a toast asking for the full text.
        click(dialogView(dialog()), "اجرای فرمان");
        assertTrue(toast().startsWith("متن را کامل"));
        click(root(a), "منو");
        click(dialogView(dialog()), "راهنمای فرمان‌ها");
        assertTrue(message(dialog()).contains("گزارش‌ها"));
        click(root(a), "منو");
        click(dialogView(dialog()), "بیشتر");
        click(dialogView(dialog()), "بخش‌های دفترا");
        // The item at index 7 in the sections list leads to tab 9 with module 14 open, which the
        // inventory-value text on screen confirms.
        shadowOf(dialog()).clickOnItem(7);
        idle();
        assertEquals(9, a.selectedTab);
        assertEquals(14, a.moduleId);
        assertTrue(screen(a).contains("ارزش موجودی به میانگین"));
    }

    @Test
    public void businessProfileIsSavedWithItsIndustry() throws Exception {
        MainActivity a = start();
        // Every form opened from screen 7 in this class is a settings form.
        View f = open(a, 7, "پروفایل کسب‌وکار");
        fill(f, "نام مجموعه", "کافه نمونه", "تلفن", "02112345678", "درصد مالیات پیش‌فرض", "9");
        // Only the industry spinner is changed, yet the saved profile holds both the industry code
        // and a main unit for that choice. The tax field "9" is stored as a number.
        all(f, Spinner.class).get(0).setSelection(3);
        assertEquals("کافه و رستوران", all(f, Spinner.class).get(0).getSelectedItem());
        confirm(dialog());
        JSONObject profile = a.business.getJSONObject("businessProfile");
        assertEquals("restaurant", profile.getString("industry"));
        assertEquals("پرس", profile.getString("mainUnit"));
        assertEquals(9, profile.getLong("defaultTaxPercent"));
        assertEquals("کافه نمونه", a.business.getString("businessName"));
        assertTrue(screen(a).contains("کافه نمونه"));
    }

    @Test
    public void subAccountManualEntryAndExpenseAreRecorded() throws Exception {
        MainActivity a = start();
        a.showScreen(6);
        click(root(a), "کدینگ حساب‌ها و حساب فرعی");
        // The first confirm on the chart-of-accounts dialog opens the form for adding a
        // sub-account.
        confirm(dialog());
        fill(dialogView(dialog()), "کد حساب مادر", "1010", "کد حساب جدید", "101001", "عنوان حساب جدید", "بانک ملت");
        confirm(dialog());
        View f = open(a, 6, "ثبت سند دستی");
        // Debits the new sub-account 101001 and credits 3000 by 5000, so 101001 ends at 5000.
        fill(f, "کد حساب بدهکار", "101001", "کد حساب بستانکار", "3000", "مبلغ سند", "5000", "شرح سند", "افتتاح حساب");
        confirm(dialog());
        f = open(a, 5, "ثبت هزینه");
        fill(f, "دسته هزینه", "اجاره", "مبلغ", "2000", "شرح هزینه", "آذر");
        confirm(dialog());
        assertEquals(5000, balance(a, "101001"));
        // The rent expense of 2000 is posted to account 5100 and also recorded in the expenses
        // list with its category.
        assertEquals(2000, balance(a, "5100"));
        assertEquals("اجاره", a.business.getJSONArray("expenses").getJSONObject(0).getString("category"));
        assertTrue(screen(a).contains("اجاره · 2,000 تومان"));
        a.showScreen(6);
        click(root(a), "تراز آزمایشی");
        // The trial balance lists the new code with its title, which shows that the sub-account
        // joined the chart.
        assertTrue(message(dialog()), message(dialog()).contains("101001  بانک ملت"));
        click(root(a), "کدینگ حساب‌ها و حساب فرعی");
        assertTrue(message(dialog()).contains("101001 · بانک ملت"));
    }

    @Test
    public void reportsShowTheRecordedEntries() throws Exception {
        MainActivity a = start();
        View f = open(a, 5, "آورده سرمایه");
        fill(f, "مبلغ", "9000");
        confirm(dialog());
        f = open(a, 5, "ثبت هزینه");
        // Capital 9000 minus expense 1500 leaves 7500, which the balance sheet must show.
        fill(f, "دسته هزینه", "حمل", "مبلغ", "1500");
        confirm(dialog());
        a.showScreen(6);
        click(root(a), "تراز آزمایشی");
        assertTrue(message(dialog()), message(dialog()).contains("1500"));
        click(root(a), "دفتر روزنامه");
        assertTrue(message(dialog()).contains("هزینه پرداخت"));
        click(root(a), "صورت سود و زیان");
        // Commas are removed because amounts are shown with thousands separators, as in "2,000".
        assertTrue(message(dialog()), message(dialog()).replace(",", "").contains("1500"));
        click(root(a), "ترازنامه");
        assertTrue(message(dialog()), message(dialog()).replace(",", "").contains("7500"));
        click(root(a), "گزارش عملکرد");
        assertTrue(message(dialog()).contains("تعداد فاکتور فروش: 0"));
        // Screen 0 reaches the same balance sheet through a shortcut dialog.
        a.showScreen(0);
        click(root(a), "حسابداری و گزارش");
        click(dialogView(dialog()), "ترازنامه");
        assertTrue(message(dialog()).replace(",", "").contains("7500"));
    }

    @Test
    public void capitalTransferAndDrawingMoveTreasuryBalances() throws Exception {
        MainActivity a = start();
        // Worked numbers: capital of 10000, then a transfer of 4000 to the bank, then an owner
        // drawing of 1000, leaves 10000 − 4000 − 1000 = 5000 in 1000 and 4000 in 1010.
        View f = open(a, 5, "آورده سرمایه");
        fill(f, "مبلغ", "10000", "شرح", "آورده اول");
        confirm(dialog());
        f = open(a, 5, "انتقال بین صندوق و بانک");
        fill(f, "مبلغ", "4000");
        confirm(dialog());
        f = open(a, 5, "برداشت مالک");
        fill(f, "مبلغ", "1000");
        confirm(dialog());
        assertEquals(5000, balance(a, "1000"));
        assertEquals(4000, balance(a, "1010"));
        // Each of the three operations adds one treasury transaction.
        assertEquals(3, a.business.getJSONArray("treasuryTransactions").length());
        assertTrue(screen(a).contains("انتقال · 4,000 تومان"));
        a.showScreen(6);
        click(root(a), "صندوق و بانک");
        assertTrue(screen(a).contains("حساب بانکی: 4,000 تومان"));
    }

    @Test
    public void warehousesAreDefinedAndStockTransferred() throws Exception {
        MainActivity a = start();
        // The last argument, 10, is the starting stock, and it is all held in the main warehouse.
        newProduct(a, "چای", "T1", "", "1000", "600", "10");
        a.showScreen(6);
        click(root(a), "مدیریت انبارها");
        for (String name : new String[]{"شعبه دو", "شعبه سه"}) {
            click(root(a), "تعریف انبار");
            fill(dialogView(dialog()), "عنوان انبار / شعبه", name);
            confirm(dialog());
        }
        // The transfer form is confirmed with its default warehouses, which move the goods from
        // the main warehouse to the first new one, the warehouse at index 1.
        click(root(a), "انتقال بین انبارها");
        fill(dialogView(dialog()), "تعداد انتقال", "4", "شرح رسید انتقال", "ارسال");
        confirm(dialog());
        JSONObject stock = product(a, 0).getJSONObject("warehouseStock");
        String second = a.business.getJSONArray("warehouses").getJSONObject(1).getString("id");
        assertEquals(6, stock.getLong("main"));
        assertEquals(4, stock.getLong(second));
        // Per-warehouse stock splits 6 and 4, while the product's total stays at 10, so a transfer
        // never changes overall stock.
        assertEquals(10, product(a, 0).getLong("stock"));
        assertTrue(screen(a).contains("چای · 4 · انبار اصلی ← شعبه دو ارسال"));
    }

    @Test
    public void moduleRecordIsCreatedEditedAndArchived() throws Exception {
        MainActivity a = start();
        a.showScreen(8);
        type(root(a), "جستجوی ماژول (نام یا شماره)", "قرارداد");
        // Counts only the visible buttons whose text has a ". ", that is the numbered module
        // buttons, so exactly one module matches the search.
        long shown = all(root(a), android.widget.Button.class).stream().filter(b -> b.getVisibility() == View.VISIBLE && b.getText().toString().contains(". ")).count();
        assertEquals(1, shown);
        click(root(a), "34. قراردادها · دفتر ثبت");
        assertEquals(34, a.moduleId);
        click(root(a), "رکورد جدید");
        fill(dialogView(dialog()), "موضوع قرارداد", "نگهداری", "طرف قرارداد", "شرکت آلفا", "مبلغ", "1500");
        confirm(dialog());
        assertTrue(screen(a).contains("موضوع قرارداد: نگهداری"));
        click(root(a), "ویرایش");
        // Only the amount is changed. The stage checked below keeps a value that was never typed
        // into the form.
        fill(dialogView(dialog()), "مبلغ", "2500");
        confirm(dialog());
        JSONObject record = ModuleRegistry.getRecords(a.business, 34).getJSONObject(0);
        assertEquals(2500, record.getJSONObject("values").getLong("amount"));
        assertEquals("پیش‌نویس", record.getJSONObject("values").getString("stage"));
        // Archiving asks for confirmation and then flags the record instead of deleting it.
        click(root(a), "بایگانی");
        confirm(dialog());
        assertTrue(ModuleRegistry.getRecords(a.business, 34).getJSONObject(0).getBoolean("archived"));
        assertTrue(screen(a).contains("رکوردهای بایگانی‌شده: 1"));
        a.showScreen(8);
        // Searching by number finds module 70, whose summary counts the one contract record.
        type(root(a), "جستجوی ماژول (نام یا شماره)", "70");
        click(root(a), "70. ممیزی و سلامت اطلاعات · فعال در هسته");
        assertTrue(screen(a), screen(a).contains("رکوردهای ماژول‌ها: 1"));
    }

    @Test
    public void printSettingsAndTemplateShapeThePrintedSale() throws Exception {
        MainActivity a = start();
        View f = open(a, 7, "تنظیمات چاپ");
        // Spinner index 1 selects A5 paper; the font field of 120 lies inside the accepted 80 to
        // 140 range.
        all(f, Spinner.class).get(0).setSelection(1);
        fill(f, "اندازه متن (درصد)", "120", "متن زیر فاکتور", "با سپاس");
        confirm(dialog());
        JSONObject printing = a.business.getJSONObject("printing");
        assertEquals("A5", printing.getString("paper"));
        assertEquals(120, printing.getInt("fontPct"));
        newProduct(a, "چای", "T1", "", "1000", "600", "10");
        a.showScreen(3);
        fill(root(a), "نام مشتری", "مشتری گذری");
        pickProduct(a, 0, "چای");
        quantity(a, 0).setText("2");
        // Adds three more rows, each with quantity 1, so the invoice has four item rows.
        for (int row = 1; row < 4; row++) { click(root(a), "افزودن ردیف"); pickProduct(a, row, "چای"); quantity(a, row).setText("1"); }
        click(root(a), "ثبت فاکتور فروش");
        a.showScreen(11);
        click(root(a), "قالب چاپ");
        // List item 1 of the print template dialog sets this sale's template to classic-table.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("classic-table", a.business.getJSONArray("sales").getJSONObject(0).getString("printTemplate"));
        a.showScreen(11);
        click(root(a), "چاپ فاکتور");
        // The shadow print manager keeps the last attributes and adapter, so the test can run
        // layout and write by hand.
        assertEquals(PrintAttributes.MediaSize.ISO_A5, ShadowPrintManager.lastAttributes.getMediaSize());
        PrintDocumentAdapter adapter = ShadowPrintManager.lastAdapter;
        // A one-element array lets the anonymous callbacks record a failure message that the test
        // reads afterwards.
        String[] failure = {null};
        adapter.onLayout(null, ShadowPrintManager.lastAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFailed(CharSequence error) { failure[0] = String.valueOf(error); }
        }, null);
        File out = new File(a.getFilesDir(), "invoice.pdf");
        // The adapter closes the descriptor through its output stream.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE), new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFailed(CharSequence error) { failure[0] = String.valueOf(error); }
        });
        assertNull(failure[0]);
        // Below four rows the totals and the signature block no longer fit, so they take a second page.
        assertEquals(2, ShadowPdfDocument.pages.size());
        // A4 is 595 points wide, so a narrower first page shows that the A5 setting reached the
        // PDF.
        assertTrue(ShadowPdfDocument.pages.get(0).getWidth() < 595);
        java.util.Set<Integer> colors = new java.util.HashSet<>();
        // Collects every pixel colour from every rendered page, so each expected fill can appear
        // on either page.
        for (Bitmap page : ShadowPdfDocument.pages) for (int y = 0; y < page.getHeight(); y++) for (int x = 0; x < page.getWidth(); x++) colors.add(page.getPixel(x, y));
        // The item row's stripe, the payable amount's band and the classic table's grey head.
        assertTrue(colors.contains(0xFFF4F7FB) && colors.contains(0xFFE5F1FF) && colors.contains(0xFFD9DFE7));
        assertTrue(out.length() > 0);
    }

    @Test
    public void customTemplateBecomesDefaultAndTravelsAsAFile() throws Exception {
        MainActivity a = start();
        View f = open(a, 7, "ساخت قالب اختصاصی");
        fill(f, "نام قالب اختصاصی", "قالب من", "متن اختصاصی پای فاکتور", "خوش آمدید");
        confirm(dialog());
        // Saving a custom template also makes it the default invoice template.
        assertTrue(screen(a).contains("قالب پیش‌فرض فاکتور: قالب من"));
        click(root(a), "خروجی فایل قالب");
        File file = new File(a.getFilesDir(), "template.json");
        // Request code 507 answers the export picker, and the file then holds the template JSON,
        // including its footer text.
        answerPicker(a, 507, file);
        String exported = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("خوش آمدید"));
        click(root(a), "قالب پیش‌فرض فاکتور");
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // Picking list item 0 changes the default to the built-in store-a template, so the import
        // check below cannot pass just because the custom template is still the default.
        assertEquals("store-a", a.business.getString("defaultInvoiceTemplate"));
        // Renames the exported template so that the imported copy can be told apart from the one
        // that already exists.
        Files.write(file.toPath(), new JSONObject(exported).put("name", "قالب وارداتی").toString().getBytes(StandardCharsets.UTF_8));
        click(root(a), "ورود فایل قالب");
        answerPicker(a, 506, file);
        String imported = a.business.getString("defaultInvoiceTemplate");
        // After an import through request code 506, the imported template becomes the default; its
        // id is mapped to an index and then to a display name.
        assertEquals("قالب وارداتی", AppSettings.getTemplateNames(a.business)[AppSettings.indexOfTemplate(imported, a.business)]);
        f = open(a, 7, "شخصی‌سازی فاکتور صنف");
        fill(f, "عنوان بخش صدور فاکتور", "صورتحساب کافه");
        confirm(dialog());
        assertTrue(a.business.toString().contains("صورتحساب کافه"));
    }

    @Test
    public void logoSignatureAndStampAreStored() throws Exception {
        MainActivity a = start();
        a.showScreen(7);
        click(root(a), "انتخاب لوگو");
        answerPicker(a, 505, png(a));
        // Request code 505 answers the logo picker. The stored logo is decoded again to inspect
        // the corner that was transparent.
        int corner = AppSettings.decodeLogo(a.business.getString("businessLogoJpeg")).getPixel(1, 1);
        // High green and blue rule out both the red body and black, so the transparent corner
        // became white in the stored JPEG.
        assertTrue(Integer.toHexString(corner), Color.green(corner) > 200 && Color.blue(corner) > 200); // the clear corner is white
        click(root(a), "حذف لوگو");
        confirm(dialog());
        // After removal, optString gives an empty string, because the key is either gone or blank.
        assertTrue(a.business.optString("businessLogoJpeg").isEmpty());
        click(root(a), "رسم امضا");
        SignatureView pad = all(dialogView(dialog()), SignatureView.class).get(0);
        // A press at (5,5) followed by a move to (60,30) draws one stroke; with no stroke the form
        // refuses to save, as the last test shows.
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 60, 30, 0));
        confirm(dialog());
        assertNotNull(AppSettings.decodeImage(a.business.getString("signatureImage")));
        click(root(a), "ساخت مهر");
        fill(dialogView(dialog()), "نام مهر", "کافه نمونه");
        confirm(dialog());
        String drawnStamp = a.business.getString("stampImage");
        assertNotNull(AppSettings.decodeImage(drawnStamp));
        // Request code 509 replaces the drawn stamp with the picked image, so the stored value
        // changes.
        click(root(a), "تصویر مهر");
        answerPicker(a, 509, png(a));
        assertNotEquals(drawnStamp, a.business.getString("stampImage"));
        assertTrue(screen(a).contains("امضا: ثبت شده · مهر: ثبت شده"));
    }

    @Test
    public void unitsAndInvoiceSmsAreSaved() throws Exception {
        MainActivity a = start();
        View f = open(a, 7, "واحدهای اندازه‌گیری");
        fill(f, "واحد پیش‌فرض", "کیلوگرم", "واحدهای اختصاصی (با ویرگول)", "گرم، بسته");
        confirm(dialog());
        f = open(a, 7, "پیامک فاکتور");
        fill(f, "متن پیامک", "فاکتور شما ثبت شد");
        // The first checkbox turns invoice SMS on.
        all(f, android.widget.CheckBox.class).get(0).setChecked(true);
        confirm(dialog());
        assertEquals("کیلوگرم", a.business.getJSONObject("measurementSettings").getString("defaultUnit"));
        assertEquals("گرم، بسته", a.business.getJSONObject("measurementSettings").getString("customUnits"));
        // Opening a new product dialog shows that the chosen default unit is offered as the base
        // unit.
        a.showProductDialog(null);
        assertTrue(TestApp.texts(dialogView(dialog())).contains("کیلوگرم\nواحد پایه"));
        assertTrue(a.business.getJSONObject("invoiceSmsSettings").getBoolean("enabled"));
        assertEquals("فاکتور شما ثبت شد", a.business.getJSONObject("invoiceSmsSettings").getString("template"));
    }

    /** Each form keeps its dialog open, shows the field's message and saves nothing. */
    @Test
    public void emptyOrOutOfRangeFieldsShowTheirMessages() throws Exception {
        MainActivity a = start();
        // A snapshot of the whole data store, compared at the end, catches any form that saved
        // partly before it showed its message.
        String before = a.dataStore.data.toString();
        // Each row holds the screen, the button, the label and value pairs to fill, and the
        // expected toast. For example, a transfer with an empty treasury fails on balance, and a
        // font of 200 falls outside 80 to 140.
        Object[][] cases = {
                {5, "ثبت هزینه", new String[]{"مبلغ", "100"}, "دسته هزینه الزامی است."},
                {5, "انتقال بین صندوق و بانک", new String[]{"مبلغ", "100"}, "مانده کافی نیست."},
                {5, "آورده سرمایه", new String[]{"مبلغ", ""}, "مبلغ باید بیشتر از صفر باشد."},
                {7, "تنظیمات چاپ", new String[]{"اندازه متن (درصد)", "200"}, "اندازه متن باید بین ۸۰ تا ۱۴۰ درصد باشد."},
                {7, "رسم امضا", new String[]{}, "ابتدا امضای خود را رسم کن."},
                {7, "ساخت مهر", new String[]{"نام مهر", ""}, "نام مهر الزامی است."},
                {7, "واحدهای اندازه‌گیری", new String[]{"واحد پیش‌فرض", ""}, "واحد پیش‌فرض الزامی است."},
        };
        for (Object[] c : cases) {
            View f = open(a, (Integer) c[0], (String) c[1]);
            fill(f, (String[]) c[2]);
            confirm(dialog());
            assertEquals(c[1].toString(), c[3], toast());
            // The form must stay open so that the user can correct the field.
            assertTrue(dialog().isShowing());
        }
        a.showScreen(6);
        click(root(a), "کدینگ حساب‌ها و حساب فرعی");
        confirm(dialog());
        // Code 2201 does not extend parent 1010, so the sub-account is rejected.
        fill(dialogView(dialog()), "کد حساب مادر", "1010", "کد حساب جدید", "2201", "عنوان حساب جدید", "نادرست");
        confirm(dialog());
        assertTrue(toast().startsWith("کد باید زیرمجموعه حساب مادر باشد"));
        // Goes to module 34, the contracts module used above, without searching for it.
        MainActivity.setScreen(a, 34);
        click(root(a), "رکورد جدید");
        // Only the counterparty is filled, so the required subject field is the one that fails.
        fill(dialogView(dialog()), "طرف قرارداد", "شرکت آلفا");
        confirm(dialog());
        assertEquals("موضوع قرارداد الزامی است.", toast());
        assertEquals(before, a.dataStore.data.toString());
    }
}
