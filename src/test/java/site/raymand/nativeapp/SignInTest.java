package site.raymand.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowSystemClock;

import app.ledger.ExportUtils;
import app.ledger.VerifyResponseHandler;
import stubs.AndroidKeyStoreStub;
import stubs.BiometricPromptStub;

@RunWith(RobolectricTestRunner.class)
// app.ledger instrumented so that its System.currentTimeMillis follows the test clock (lock and expiry).
@Config(shadows = BiometricPromptStub.class, instrumentedPackages = "app.ledger")
public class SignInTest {
    @Before
    public void keystore() {
        AndroidKeyStoreStub.install();
    }

    /** The app opened again in the same install (its preferences kept). */
    static MainActivity reopen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        return a;
    }

    static View page(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    static void enterPin(MainActivity a, String pin) {
        TestApp.type(page(a), "رمز ورود", pin);
        TestApp.click(page(a), "ورود");
    }

    /** the PIN set at the start (TestApp.start sets 123456) locks the reopened app; a wrong PIN is refused, the right one unlocks. */
    @Test
    public void pinLocksTheAppAndUnlocksIt() {
        assertTrue(TestApp.start().unlocked);
        MainActivity a = reopen();
        assertFalse(a.unlocked);
        assertFalse(TestApp.screen(a).contains("فاکتور فروش"));
        enterPin(a, "654321");
        assertEquals("رمز اشتباه است.", TestApp.toast());
        assertFalse(a.unlocked);
        enterPin(a, "123456");
        assertTrue(a.unlocked);
        assertEquals(0, a.selectedTab);
        assertTrue(TestApp.screen(a).contains("فاکتور فروش"));
        // ActionRunnable 11 with a PIN set and the app unlocked stays on the settings.
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "رمز ورود");
        assertEquals(7, a.selectedTab);
        assertTrue(TestApp.screen(a).contains("قفل برنامه"));
    }

    /** Five wrong PINs lock entry, even for the right PIN, for two minutes. */
    @Test
    public void fiveWrongPinsLockEntryForTwoMinutes() {
        TestApp.start();
        MainActivity a = reopen();
        for (int i = 0; i < 5; i++) enterPin(a, "000000");
        enterPin(a, "123456");
        assertEquals("پس از پایان محدودیت امنیتی دوباره تلاش کنید.", TestApp.toast());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(115));
        enterPin(a, "123456");
        assertFalse(a.unlocked);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        enterPin(a, "123456");
        assertTrue(a.unlocked);
    }

    /** fingerprint sign-in is enabled from settings, signs in at the PIN gate, and is disabled. */
    @Test
    public void fingerprintSignIn() {
        MainActivity a = TestApp.start();
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "فعال‌سازی ورود با اثر انگشت");
        assertEquals("قفل امن گوشی یا قابلیت بیومتریک قابل استفاده نیست.", TestApp.toast());
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        TestApp.click(page(a), "فعال‌سازی ورود با اثر انگشت");
        // The prompt's "sign in with PIN" button (DialogClickHandler 7) locks the app behind the PIN gate.
        BiometricPromptStub.usePin();
        assertFalse(a.unlocked);
        enterPin(a, "123456");
        TestApp.click(page(a), "تنظیمات");
        TestApp.click(page(a), "فعال‌سازی ورود با اثر انگشت");
        BiometricPromptStub.pass();
        TestApp.idle();
        assertEquals("ورود با اثر انگشت فعال شد.", TestApp.toast());

        MainActivity b = reopen();
        TestApp.click(page(b), "ورود با اثر انگشت");
        BiometricPromptStub.pass();
        TestApp.idle();
        assertTrue(b.unlocked);
        assertEquals(0, b.selectedTab);

        TestApp.click(page(b), "تنظیمات");
        TestApp.click(page(b), "حذف ورود با اثر انگشت");
        TestApp.confirm(TestApp.dialog());
        assertEquals("ورود بیومتریک غیرفعال شد.", TestApp.toast());
        assertFalse(TestApp.screen(reopen()).contains("ورود با اثر انگشت"));
    }

    /** A new install asks for the phone (a bad one is refused), and the verified answer saves a session for "user" that expires, then a PIN is set. */
    @Test
    public void registrationSavesAnExpiringSession() throws Exception {
        MainActivity a = reopen();
        TestApp.type(page(a), "شماره موبایل", "12345");
        TestApp.click(page(a), "دریافت کد پیامکی");
        assertEquals("شماره موبایل ایرانی معتبر وارد کنید.", TestApp.toast());
        new VerifyResponseHandler(a, "09121234567", 2).accept(new JSONObject().put("verified", true).put("session_token", "t0k3n").put("session_expires_in", 3600));
        TestApp.idle();
        assertEquals("t0k3n", ExportUtils.loadSession(a, "user"));
        assertNull(ExportUtils.loadSession(a, "admin"));
        assertFalse(a.getSharedPreferences("raymand_secure_session", 0).getString("encrypted_sessions", "").contains("t0k3n"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3601));
        assertNull(ExportUtils.loadSession(a, "user"));
        // PIN setup follows; a repeat that differs stores nothing.
        TestApp.type(page(a), "رمز ورود", "123456");
        TestApp.type(page(a), "تکرار رمز ورود", "123457");
        TestApp.click(page(a), "ذخیره رمز");
        assertEquals("دو رمز ۶ تا ۱۶ رقمی یکسان وارد کنید", TestApp.toast());
        assertFalse(a.getPreferences(0).contains("pin_salt"));
        TestApp.type(page(a), "تکرار رمز ورود", "123456");
        TestApp.click(page(a), "ذخیره رمز");
        assertTrue(a.unlocked);
    }
}
