/*
 * Robolectric tests that drive MainActivity through its screens while StubServer answers its
 * network calls, covering SMS registration, announcements, subscription orders, the
 * expired-subscription gate and the admin centre. Each test starts with an empty in-memory
 * keystore and a running server, and the server is stopped afterwards. The app answers on a
 * background thread and then on the UI thread, so every check after a server call goes through
 * await, which drains the main looper while it polls. The helpers chain: signIn registers with the
 * code read from StubServer.log and sets the PIN, openSubscription reaches the plans, and
 * orderWithText fills and sends the receipt form. Tests check both what the app shows and what
 * StubServer.user and StubServer.settings hold.
 */
package site.raymand.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ledger.ExportUtils;
import stubs.AndroidKeyStoreStub;
import stubs.StubServer;

/** Sign-in, announcements, subscription and the admin panel against the stand-in server (run with -Djdk.net.hosts.file=stubs/hosts and its trust store). */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Before
    public void server() throws Exception {
        // The keystore provider is installed before the server starts, so keys from an earlier
        // test never carry over into this one.
        AndroidKeyStoreStub.install();
        StubServer.start();
    }

    @After
    public void stop() {
        // This runs even when the test has already stopped the server itself, as serverStopped and
        // subscriptionGateAndSupport do.
        StubServer.stop();
    }

    /** Waits up to 10 s for an answer that comes on a background thread and then on the UI thread. */
    static void await(BooleanSupplier done) throws Exception {
        // At most 200 rounds of 50 ms, which is 10 s of sleep. Each round first drains the main
        // looper, so UI-thread work posted by the background thread runs before done is checked
        // again.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            TestApp.idle();
            Thread.sleep(50);
        }
        // A last drain before the assertion catches an answer that arrived during the final sleep.
        // The failure message shows the latest toast and dialog text, so a wrong answer is visible
        // in the report.
        TestApp.idle();
        assertTrue("no answer in 10 s; toast " + TestApp.toast() + "; dialog " + (TestApp.dialog() == null ? null : dialogText()), done.getAsBoolean());
    }

    static View page(MainActivity a) {
        // The decor view holds the activity's whole window. Dialogs have windows of their own and
        // are searched through TestApp.dialogView instead.
        return a.getWindow().getDecorView();
    }

    static String dialogText() {
        return TestApp.texts(TestApp.dialogView(TestApp.dialog()));
    }

    static void awaitDialog(String text) throws Exception {
        // The null check comes first, because dialogText reads the window of the latest dialog.
        await(() -> TestApp.dialog() != null && dialogText().contains(text));
    }

    static void awaitScreen(MainActivity a, String text) throws Exception {
        await(() -> TestApp.screen(a).contains(text));
    }

    static String smsCode(String phone) {
        // This relies on the send-code request being the server's most recent log entry. A line
        // that ends in 482913 gives the code 482913.
        String line = StubServer.log.get(StubServer.log.size() - 1);
        assertTrue(line, line.startsWith("SMS " + phone));
        return line.substring(line.length() - 6);
    }

    /** A new install registers the phone with the code from the server's log, sets its PIN and gets its subscription. */
    static MainActivity signIn(String phone) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.type(page(a), "شماره موبایل", phone);
        TestApp.click(page(a), "دریافت کد پیامکی");
        // The code field appears only after the server answers, and typing into it earlier would
        // fail with no field.
        awaitScreen(a, "کد شش‌رقمی پیامک");
        TestApp.type(page(a), "کد شش‌رقمی پیامک", smsCode(phone));
        TestApp.click(page(a), "تأیید کد و ثبت‌نام");
        awaitScreen(a, "تکرار رمز ورود");
        TestApp.type(page(a), "رمز ورود", "123456");
        TestApp.type(page(a), "تکرار رمز ورود", "123456");
        TestApp.click(page(a), "ذخیره رمز");
        // The subscription reaches the app's settings only after the PIN is saved. Waiting here
        // means callers see the server's status, such as the expired gate.
        await(() -> ExportUtils.loadSettings(a).has("subscription"));
        return a;
    }

    static void openSubscription(MainActivity a) {
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "اشتراک");
    }

    /** Plan 0 with a text receipt; returns after the order-code dialog. */
    static void orderWithText(MainActivity a) throws Exception {
        TestApp.click(page(a), "انتخاب ماهانه");
        TestApp.click(TestApp.dialogView(TestApp.dialog()), "پرداخت کردم\u061b ثبت رسید");
        View form = TestApp.dialogView(TestApp.dialog());
        TestApp.type(form, "کد پیگیری بانکی", "778899");
        TestApp.type(form, "متن رسید یا توضیح پرداخت", "واریز از کارت ملت");
        // No wait happens here. Callers wait for the order-code dialog, or for the failure dialog
        // when the server is down.
        TestApp.click(form, "ارسال رسید و دریافت کد سفارش");
    }

    /** a wrong code is refused by the server; the code from its log registers the phone. */
    @Test
    public void smsRegistration() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Persian digits and spaces are typed. The masked number and the log line checked under
        // the plain form 09121112222 show that the app normalises the number before sending it.
        TestApp.type(page(a), "شماره موبایل", "۰۹۱۲ ۱۱۱ ۲۲۲۲");
        TestApp.click(page(a), "دریافت کد پیامکی");
        awaitScreen(a, "کد برای 0912***2222 ارسال شده است.");
        String code = smsCode("09121112222");
        // The wrong code is one that cannot equal the real one: 000000, or 111111 when the real
        // code happens to be 000000.
        TestApp.type(page(a), "کد شش‌رقمی پیامک", code.equals("000000") ? "111111" : "000000");
        TestApp.click(page(a), "تأیید کد و ثبت‌نام");
        await(() -> "کد تأیید درست نیست.".equals(TestApp.toast()));
        // A refused code leaves no session saved.
        assertNull(ExportUtils.loadSession(a, "user"));
        TestApp.type(page(a), "کد شش‌رقمی پیامک", code);
        TestApp.click(page(a), "تأیید کد و ثبت‌نام");
        awaitScreen(a, "تکرار رمز ورود");
        assertNotNull(ExportUtils.loadSession(a, "user"));
        assertNull(ExportUtils.loadSession(a, "admin"));
        // The server gives a newly registered phone the trial status.
        assertEquals("trial", StubServer.user("09121112222").getString("subscription"));
    }

    /** the announcements of the server show in a dialog. */
    @Test
    public void announcements() throws Exception {
        // TestApp.start reaches the home screen from saved preferences, with no registration
        // request to the server.
        MainActivity a = TestApp.start();
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "اطلاعیه‌ها");
        awaitDialog("خوش آمدید");
        assertTrue(dialogText().contains("نسخه آزمایشی مرکز مدیریت فعال است."));
    }

    /** the plans come from the server; an order with a text receipt gets its code and shows under my orders. */
    @Test
    public void subscriptionOrder() throws Exception {
        MainActivity a = signIn("09121112222");
        openSubscription(a);
        String screen = TestApp.screen(a);
        // The plan prices shown come from the server, for example the yearly plan at 18,000,000.
        assertTrue(screen, screen.contains("وضعیت: آزمایشی") && screen.contains("سالانه\nمبلغ: 18,000,000 تومان"));
        orderWithText(a);
        awaitDialog("کد سفارش شما:\nRM-10001");
        // Confirming the order-code dialog opens the order list, which shows the same code with
        // the monthly amount.
        TestApp.confirm(TestApp.dialog());
        awaitDialog("کد سفارش: RM-10001");
        assertTrue(dialogText().contains("مبلغ: 2,000,000 تومان"));
    }

    /** an expired subscription opens the gate once, which leads to renewal; support opens a message to the settings' phone. */
    @Test
    public void subscriptionGateAndSupport() throws Exception {
        // The status is set before signIn, so the subscription loaded at the end of signIn is
        // already expired and the gate dialog follows.
        StubServer.subscription("09121112222", "expired", 0);
        MainActivity a = signIn("09121112222");
        awaitDialog("وضعیت اشتراک");
        TestApp.confirm(TestApp.dialog());
        // Confirming the gate switches to tab 10, the subscription screen.
        assertEquals(10, a.selectedTab);
        assertTrue(TestApp.screen(a).contains("وضعیت: منقضی"));
        TestApp.click(page(a), "ارتباط با پشتیبانی");
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The support SMS goes to 09120000000, the phone that adminUsers and
        // adminOrdersAndSettings sign in with as admin.
        assertEquals("smsto:09120000000", sms.getDataString());
        // The gate stays in force on the kept copy when the server can't answer.
        StubServer.stop();
        // Clearing the dialogs keeps awaitDialog from matching the gate dialog left over from
        // activity a.
        org.robolectric.shadows.ShadowDialog.reset();
        // The same preferences are kept, so the new activity opens at the PIN gate rather than at
        // phone entry.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.type(page(b), "رمز ورود", "123456");
        TestApp.click(page(b), "ورود");
        awaitDialog("وضعیت اشتراک");
    }

    /** the admin sees stats and users, pages through them and changes a user's subscription. */
    @Test
    public void adminUsers() throws Exception {
        // This adds 35 users, 09130000000 through 09130000034. With the admin from signIn that
        // makes 36, so pages of 30 give 30 on page 1 and 6 on page 2.
        for (int i = 0; i < 35; i++) StubServer.user(String.format("091300000%02d", i));
        MainActivity a = signIn("09120000000");
        openSubscription(a);
        TestApp.click(page(a), "مرکز مدیریت");
        awaitScreen(a, "کاربران ثبت‌شده: 36 · شماره مدیر: تأییدشده");
        awaitScreen(a, "نمایش 30 از 36 کاربر · صفحه 1");
        TestApp.click(page(a), "صفحه بعد");
        awaitScreen(a, "نمایش 6 از 36 کاربر · صفحه 2");
        // Only 09130000007 contains this search text, which gives one result.
        TestApp.type(page(a), "جستجوی موبایل یا نام", "09130000007");
        TestApp.click(page(a), "جستجو");
        awaitScreen(a, "نمایش 1 از 1 کاربر · صفحه 1");
        // The assertions below show that index 3 of the first spinner is the suspended status.
        TestApp.all(page(a), Spinner.class).get(0).setSelection(3);
        TestApp.click(page(a), "ذخیره وضعیت و دسترسی");
        awaitScreen(a, "اشتراک: suspended");
        assertEquals("suspended", StubServer.user("09130000007").getString("subscription"));
    }

    /** an image receipt (511) reaches the admin's payment orders and shows; plan settings and an announcement are saved on the server; the saved plan and its card number show to the user. */
    @Test
    public void adminOrdersAndSettings() throws Exception {
        // The admin places the order, so the same session can then open the payment orders in the
        // admin centre.
        MainActivity a = signIn("09120000000");
        openSubscription(a);
        TestApp.click(page(a), "انتخاب سالانه");
        TestApp.click(TestApp.dialogView(TestApp.dialog()), "پرداخت کردم\u061b ثبت رسید");
        View form = TestApp.dialogView(TestApp.dialog());
        TestApp.type(form, "کد پیگیری بانکی", "5566");
        TestApp.click(form, "تصویر رسید");
        TestApp.click(form, "انتخاب تصویر رسید");
        // A 24×16 PNG is registered at a content URI and returned as the result of the image
        // picker, as if the user had chosen it.
        Bitmap image = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://receipts/1.png");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        TestApp.click(form, "ارسال رسید و دریافت کد سفارش");
        awaitDialog("RM-10001");

        TestApp.click(page(a), "مرکز مدیریت");
        TestApp.click(page(a), "درخواست‌های پرداخت");
        awaitDialog("نوع رسید: تصویری");
        assertTrue(dialogText().contains("سالانه  •  18,000,000 تومان"));
        TestApp.click(TestApp.dialogView(TestApp.dialog()), "مشاهده تصویر رسید");
        awaitDialog("تصویر رسید · RM-10001");
        int width = 0;
        for (ImageView v : TestApp.all(TestApp.dialogView(TestApp.dialog()), ImageView.class))
            if (v.getDrawable() instanceof BitmapDrawable) width = ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
        // A width of 24 shows that the image the admin receives decodes to the size of the one
        // uploaded.
        assertEquals(24, width);

        TestApp.type(page(a), "متن اطلاعیه برای کاربران", "تمدید با تخفیف تا پایان ماه");
        TestApp.click(page(a), "انتشار اطلاعیه");
        await(() -> "اطلاعیه در مرکز مدیریت ثبت شد.".equals(TestApp.toast()));
        TestApp.type(page(a), "هزینه ماهانه", "2500000");
        TestApp.type(page(a), "شماره کارت", "6037-9900-0000-1234");
        TestApp.click(page(a), "ذخیره تنظیمات پلن‌ها");
        await(() -> "تنظیمات پلن‌ها در مرکز مدیریت ذخیره شد.".equals(TestApp.toast()));
        // The card number is typed with dashes and stored on the server as digits only.
        assertEquals("6037990000001234", StubServer.settings.getString("card_number"));
        // The app and the server keep the price under different keys, monthlyPrice and
        // monthly_price, and both must reach 2500000.
        await(() -> ExportUtils.loadSettings(a).optLong("monthlyPrice") == 2500000 && StubServer.settings.optLong("monthly_price") == 2500000);
        // The saved plan shows on the subscription screen, and its card number is copied (ActionTask 1).
        openSubscription(a);
        TestApp.click(page(a), "انتخاب ماهانه");
        assertTrue(dialogText().contains("مبلغ پلن: 2,500,000 تومان"));
        TestApp.click(TestApp.dialogView(TestApp.dialog()), "کپی شماره کارت");
        // The clipboard gets the card number without dashes.
        assertEquals("6037990000001234", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "اطلاعیه‌ها");
        awaitDialog("تمدید با تخفیف تا پایان ماه");
    }

    /** With the server stopped, each server job shows its failure message. */
    @Test
    public void serverStopped() throws Exception {
        // The test signs in as the admin so that the admin centre's buttons exist after the server
        // stops.
        MainActivity a = signIn("09120000000");
        StubServer.stop();
        openSubscription(a);
        orderWithText(a);
        awaitDialog("ثبت سفارش انجام نشد");
        TestApp.click(page(a), "سفارش‌های من");
        // Each failure message ends in a colon and a space followed by the error's details, so
        // only the prefix is matched.
        awaitDialog("دریافت سفارش‌ها ناموفق بود: ");
        TestApp.click(page(a), "مرکز مدیریت");
        awaitScreen(a, "سرور در دسترس نیست: ");
        awaitScreen(a, "بارگیری کاربران ناموفق بود: ");
        TestApp.click(page(a), "ذخیره تنظیمات پلن‌ها");
        await(() -> String.valueOf(TestApp.toast()).startsWith("ذخیره در مرکز مدیریت انجام نشد: "));
        TestApp.click(page(a), "درخواست‌های پرداخت");
        awaitDialog("دریافت درخواست‌ها ناموفق بود: ");
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "اطلاعیه‌ها");
        awaitDialog("دریافت اطلاعیه ممکن نشد.");
        // Clearing the activity's preferences makes the next activity a fresh install that asks
        // for the phone.
        a.getPreferences(0).edit().clear().commit();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.type(page(b), "شماره موبایل", "09121112222");
        // The toast is reset so that await waits for a new toast from the failed send-code
        // request, not an earlier one.
        ShadowToast.reset();
        TestApp.click(page(b), "دریافت کد پیامکی");
        await(() -> TestApp.toast() != null);
        // The code field never appears, because the send-code request failed.
        assertFalse(TestApp.screen(b).contains("کد شش‌رقمی پیامک"));
    }
}
