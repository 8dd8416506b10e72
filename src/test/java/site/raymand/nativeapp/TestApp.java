package site.raymand.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as a user would reach its home screen, and finds, types and clicks what it shows. */
public final class TestApp {
    /** The app started and past its start gate, on the home screen. */
    public static MainActivity start() {
        // A finished SMS registration (VerifyResponseHandler 2) without a PIN yet; the user then sets one.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("sms_verified_phone", "09121234567").putLong("sms_verified_at", System.currentTimeMillis()).putInt("sms_verified_account_id", 1).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View page = a.getWindow().getDecorView();
        type(page, "رمز ورود", "123456");
        type(page, "تکرار رمز ورود", "123456");
        click(page, "ذخیره رمز");
        return a;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown under the view, one per line. */
    public static String texts(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof EditText) s.append(((EditText) v).getHint()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    public static String screen(MainActivity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** All views of a type under root, in order. */
    public static <T extends View> ArrayList<T> all(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Clicks the first button under root whose text is the given text. */
    public static void click(View root, String text) {
        for (Button b : all(root, Button.class)) if (b.getText().toString().equals(text)) { b.performClick(); idle(); return; }
        throw new AssertionError("no button " + text + " in\n" + texts(root));
    }

    /** Types into the field whose hint is the given label. */
    public static EditText type(View root, String hint, String value) {
        for (EditText e : all(root, EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) { e.setText(value); return e; }
        throw new AssertionError("no field " + hint + " in\n" + texts(root));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The latest dialog's content view. */
    public static View dialogView(AlertDialog d) {
        return d.getWindow().getDecorView();
    }

    /** Presses the latest dialog's positive button. */
    public static void confirm(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
