/*
 * Checks that MainActivity opens on its home screen with a journal in its data, and that the
 * bottom bar and home buttons select the expected tabs; the first test also renders the window to
 * target/screen.png.
 */
package site.raymand.nativeapp;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app with the stand-ins, finds its home screen and saves what it shows as target/screen.png. */
    @Test
    public void startsOnTheHomeScreen() throws Exception {
        // The keystore and server helpers are set up before start, and the server is stopped in
        // finally even when start throws.
        AndroidKeyStoreStub.install();
        StubServer.start();
        MainActivity a;
        try {
            a = TestApp.start();
        } finally {
            StubServer.stop();
        }
        assertEquals(0, a.selectedTab);
        String shown = TestApp.screen(a);
        assertTrue(shown, shown.contains("فاکتور فروش") && shown.contains("فاکتور جدید"));
        assertTrue(a.business.has("journal"));
        View root = a.getWindow().getDecorView();
        // Measuring with EXACTLY specs and laying out at 1080×1920 gives draw a size matching the
        // bitmap; PNG is lossless, so the quality of 100 has no effect.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The bottom bar (NavigationClickListener) and the home buttons open their screens. */
    @Test
    public void bottomBarAndHomeOpenTheirScreens() {
        MainActivity a = TestApp.start();
        String[][] taps = {{"فاکتور جدید", "3"}, {"تنظیمات", "7"}, {"فاکتورهای ثبت‌شده", "11"}, {"اشتراک", "10"}, {"تنظیمات و پشتیبانی", "7"}, {"همه ماژول‌ها", "8"}};
        for (String[] tap : taps) {
            // Returns to screen 0 before each tap, since every label is looked up on the home
            // screen.
            a.showScreen(0);
            TestApp.click(a.getWindow().getDecorView(), tap[0]);
            assertEquals(tap[0], Integer.parseInt(tap[1]), a.selectedTab);
        }
    }
}
