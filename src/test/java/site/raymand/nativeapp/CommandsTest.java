/*
 * Drives MainActivity's typed and spoken commands and its barcode scanning under Robolectric. It
 * then checks what each action leaves behind: the business JSON, toasts, dialog titles and the
 * selected tab. The helpers build each step from the UI. product saves through saveEntry, type and
 * speak open the menu and send a command as text or as a recogniser result, and camera and scan
 * register cameras and feed a drawn barcode frame to the open scan dialog. camera must run before
 * a scan button is tapped so the dialog can open the back camera.
 */
package site.raymand.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import app.ledger.*;
import stubs.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * Saves through the same saveEntry path the screens use and returns the last element of
     * products, which callers keep as the product just saved to read its id later.
     */
    static JSONObject product(MainActivity a, String name, String code, String barcode, long stock, long sale, long buy) throws Exception {
        a.saveEntry("ثبت/ویرایش کالا", new ProductSaver(a, barcode, code, null, stock, name, sale, buy, "عدد", "عدد", 1));
        JSONArray p = a.business.getJSONArray("products");
        return p.getJSONObject(p.length() - 1);
    }

    /** Types a command into the menu's command field and runs it. */
    static void type(MainActivity a, String command) {
        TestApp.click(a.getWindow().getDecorView(), "منو");
        TestApp.type(TestApp.dialogView(TestApp.dialog()), "فرمان متنی", command);
        TestApp.click(TestApp.dialogView(TestApp.dialog()), "اجرای فرمان");
    }

    /** Taps the menu's voice command (request 510) and plays the recogniser's answer. */
    static void speak(MainActivity a, String said) {
        TestApp.click(a.getWindow().getDecorView(), "منو");
        TestApp.click(TestApp.dialogView(TestApp.dialog()), "فرمان صوتی");
        // The voice item must start an activity for result; the request is answered with a RESULTS
        // list holding the one phrase, as a speech recogniser returns its candidates, and idle
        // lets the activity handle it.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(510, request.requestCode);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList(said))));
        TestApp.idle();
    }

    /**
     * Counts journal entries whose sourceId equals the given id; optString yields an empty string
     * for entries without one, so those are not counted for a real id.
     */
    static long journalOf(MainActivity a, String sourceId) throws Exception {
        JSONArray j = a.business.getJSONArray("journal");
        long n = 0;
        for (int i = 0; i < j.length(); i++) if (sourceId.equals(j.getJSONObject(i).optString("sourceId"))) n++;
        return n;
    }

    @Test
    @Config(shadows = ShadowPrintManager.class)
    public void voiceSaleAndPurchaseMoveStockAndPostJournal() throws Exception {
        MainActivity a = TestApp.start();
        // Tissue starts with 500 in stock and yogurt with none, so the sale and the purchase below
        // each leave a stock value that shows their change.
        JSONObject tissue = product(a, "دستمال", "D1", "", 500, 15000, 8000), yogurt = product(a, "ماست", "M1", "", 0, 25000, 18000);
        // A hundred tissues sold at twelve thousand each: after the customer name is confirmed,
        // the amount must be 100 × 12000 = 1,200,000 and stock must fall from 500 to 400.
        speak(a, "صد عدد دستمال فروختم با قیمت دوازده هزار");
        AlertDialog d = TestApp.dialog();
        TestApp.type(TestApp.dialogView(d), "نام مشتری", "رضا");
        TestApp.confirm(d);
        assertEquals("سند ثبت شد؛ موجودی و حسابداری به‌روزرسانی شدند.", TestApp.toast());
        JSONObject sale = a.business.getJSONArray("sales").getJSONObject(0);
        assertEquals(1200000, sale.getLong("amount"));
        assertEquals("رضا", sale.getString("customer"));
        assertEquals(400, MainActivity.findById(a.business.getJSONArray("products"), tissue.getString("id")).getLong("stock"));
        // The sale posts two journal entries carrying its id as sourceId, and the purchase below
        // posts one.
        assertEquals(2, journalOf(a, sale.getString("id")));
        // The typed print command must reach the print manager with a job named after the latest
        // sale's number, which the shadow keeps in lastName.
        type(a, "آخرین فاکتور را چاپ کن");
        assertEquals("فاکتور " + sale.getString("no"), ShadowPrintManager.lastName);

        // Thirty yogurts arriving at twenty thousand: stock goes from 0 to 30, the buy price
        // becomes 20000 and the purchase amount is 30 × 20000 = 600,000.
        speak(a, "سی عدد ماست اومد با قیمت بیست هزار");
        d = TestApp.dialog();
        TestApp.type(TestApp.dialogView(d), "نام تأمین‌کننده", "لبنیات شهر");
        TestApp.confirm(d);
        JSONObject bought = MainActivity.findById(a.business.getJSONArray("products"), yogurt.getString("id"));
        assertEquals(30, bought.getLong("stock"));
        assertEquals(20000, bought.getLong("buy"));
        JSONObject purchase = a.business.getJSONArray("purchases").getJSONObject(0);
        assertEquals(600000, purchase.getLong("amount"));
        assertEquals(1, journalOf(a, purchase.getString("id")));
    }

    /** Every other command of the help text: the two questions, then where each one leads (a screen number or a dialog title). */
    @Test
    public void helpCommandsAnswerFromDataAndOpenTheirScreens() throws Exception {
        MainActivity a = TestApp.start();
        product(a, "دستمال", "D1", "", 500, 15000, 8000);
        speak(a, "موجودی دستمال چقدره؟");
        assertEquals("موجودی دستمال: 500 عدد", TestApp.toast());
        type(a, "قیمت دستمال چنده؟");
        assertTrue(TestApp.toast(), TestApp.toast().startsWith("قیمت فروش دستمال: 15,000"));
        // Each pair is a command phrase and where it should lead: an all-digit target is compared
        // with selectedTab, anything else with the title of the newest dialog.
        String[][] commands = {{"برو انبار", "1"}, {"گزارش‌ها", "گزارش‌ها"}, {"باز کردن تنظیمات", "7"}, {"مشتری جدید ثبت کن", "مشتری جدید"},
                {"کالا اضافه کن", "کالای جدید"}, {"هزینه جدید", "ثبت هزینه"}, {"فاکتور جدید", "3"}, {"ثبت خرید", "4"}, {"از اطلاعات پشتیبان بگیر", "پشتیبان‌گیری رمزدار"},
                {"تراز آزمایشی", "تراز آزمایشی"}, {"تنظیمات چاپ", "تنظیمات چاپ"}, {"قالب فاکتور", "شخصی‌سازی فاکتور صنف"}, {"رسم امضا", "امضای دیجیتال"}, {"ساخت مهر", "ساخت مهر دیجیتال"}};
        for (String[] c : commands) {
            // Resetting to screen 0 before each command keeps one command's screen from affecting
            // the next one.
            a.showScreen(0);
            type(a, c[0]);
            String got = c[1].matches("[0-9]+") ? String.valueOf(a.selectedTab) : String.valueOf(shadowOf(TestApp.dialog()).getTitle());
            assertEquals(c[0], c[1], got);
        }

        // An unrecognised phrase opens a dialog with its own command field; the purchase command
        // retyped there must still select tab 4 after the screen is reset to 0.
        type(a, "هوا امروز چطوره");
        AlertDialog d = TestApp.dialog();
        assertEquals("فرمان شناخته نشد", shadowOf(d).getTitle().toString());
        TestApp.type(TestApp.dialogView(d), "فرمان", "ثبت خرید");
        a.showScreen(0);
        TestApp.click(TestApp.dialogView(d), "اجرای فرمان");
        assertEquals(4, a.selectedTab);
    }

    /** Adds a back camera behind a front one, as a phone has them. */
    static void camera(MainActivity a) {
        // The permission is granted first so opening the scanner does not stop at a permission
        // request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo(), back = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The front camera is id 0 and the back one id 1, so scan's check that camera 1 was opened
        // shows the back camera was chosen.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
    }

    /** The scan dialog's surface appears and the camera delivers one NV21 frame holding a drawn CODE_128 barcode. */
    static void scan(MainActivity a, String code) throws Exception {
        scan(a, code, false);
    }

    /** turned: the code held level on the upright screen, which shows the frame turned by 90°, so it lies across the frame's rows. */
    static void scan(MainActivity a, String code, boolean turned) throws Exception {
        // Takes the dialog's first SurfaceView and calls surfaceCreated on each registered
        // callback, which is what makes the dialog open its camera and set scanCamera.
        SurfaceView view = TestApp.all(TestApp.dialogView(TestApp.dialog()), SurfaceView.class).get(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = a.scanCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Bar sizes follow the preview size: a level code is width − 60 wide and height / 3 tall,
        // a turned one height − 20 long. For a 640×480 preview the level code is 580×160 at rows
        // 160–319 and columns 30–609.
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, turned ? size.height - 20 : size.width - 60, size.height / 3);
        // NV21 holds one luma byte per pixel first, then half as many chroma bytes, so 640×480
        // needs 460,800 bytes; the frame starts at 255 and only luma bytes are set to 0, giving
        // black bars on white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++) if (bars.get(x, y)) frame[turned ? (x + 10) * size.width + y + 30 : (y + size.height / 3) * size.width + x + 30] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        // Allows up to 300 rounds of 10 ms, idling the main looper each round, and stops once
        // scanCallback is cleared; a callback still set afterwards fails the assertion.
        for (int i = 0; i < 300 && a.scanCallback != null; i++) {
            Thread.sleep(10);
            TestApp.idle();
        }
        assertNull("no code decoded", a.scanCallback);
    }

    @Test
    public void scannedCodeOpensItsProductOrANewOne() throws Exception {
        MainActivity a = TestApp.start();
        camera(a);
        product(a, "دستمال", "D1", "6260001234567", 5, 15000, 8000);
        a.showScreen(1);
        TestApp.click(a.contentLayout, "اسکن بارکد");
        // The first scan matches the saved product's barcode and opens its editor; the second
        // scans an unknown code and opens a new-product form holding that code, after which the
        // camera has been released.
        scan(a, "6260001234567");
        assertEquals("ویرایش کالا", String.valueOf(shadowOf(TestApp.dialog()).getTitle()));
        a.showScreen(1);
        TestApp.click(a.contentLayout, "اسکن بارکد");
        scan(a, "NEW-4411");
        assertEquals("کالای جدید", String.valueOf(shadowOf(TestApp.dialog()).getTitle()));
        assertTrue(TestApp.texts(TestApp.dialogView(TestApp.dialog())).contains("NEW-4411"));
        assertNull(a.scanCamera);
    }

    /** The invoice's code field scanner (PurchaseHandler) takes camera codes: the first fills the empty row, the next bumps it. */
    @Test
    public void codeScannedOnTheInvoiceAddsThenBumpsARow() throws Exception {
        MainActivity a = TestApp.start();
        camera(a);
        product(a, "دستمال", "D1", "6260001234567", 5, 15000, 8000);
        a.showScreen(3);
        TestApp.click(a.contentLayout, "اسکن با دوربین");
        scan(a, "6260001234567");
        assertEquals("کالا به اقلام فاکتور اضافه شد.", TestApp.toast());
        TestApp.click(a.contentLayout, "اسکن با دوربین");
        // The same code read from a frame turned by 90° must be decoded too, and it only raises
        // the existing row's count to 2, leaving one quantity field.
        scan(a, "6260001234567", true);
        assertEquals("تعداد این کالا افزایش یافت: 2", TestApp.toast());
        java.util.List<android.widget.EditText> rows = TestApp.all(a.contentLayout, android.widget.EditText.class);
        // Keeps only fields hinted with the quantity label, so the screen's other inputs are not
        // counted.
        rows.removeIf(e -> !"تعداد".equals(String.valueOf(e.getHint())));
        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).getText().toString());
    }

    @Test
    public void refusingTheCameraEndsTheScanWithNoChange() throws Exception {
        MainActivity a = TestApp.start();
        product(a, "دستمال", "D1", "6260001234567", 5, 15000, 8000);
        // Snapshot of the whole business JSON, compared after the refusal.
        String before = a.business.toString();
        // No camera permission is granted in this test, so confirming the dialog that
        // ActionRunnable with 10 shows makes the activity request it with code 511.
        new ActionRunnable(a, 10).run();
        TestApp.confirm(TestApp.dialog());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(511, asked.requestCode);
        // A denial must clear scanCallback and scanCamera, show the refusal toast and leave the
        // data exactly as before.
        a.onRequestPermissionsResult(511, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(a.scanCallback);
        assertNull(a.scanCamera);
        assertEquals("بدون اجازه دوربین اسکن بارکد انجام نمی‌شود.", TestApp.toast());
        assertEquals(before, a.business.toString());
    }
}
