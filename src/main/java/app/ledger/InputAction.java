/*
 * Runs one of three text-field actions chosen by mode. Mode 0 draws a digital stamp from a name
 * and saves it as encoded PNG data. Mode 1 creates a warehouse with the entered name. Any other
 * mode passes the raw text to dispatchCommand. Modes 0 and 1 save through saveEntry, with a
 * SettingsApplier that carries the mode number and its value.
 */
package app.ledger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import site.raymand.nativeapp.MainActivity;

public final class InputAction implements Task {
    public final int mode;
    public final MainActivity activity;
    public final EditText textField;

    public InputAction(MainActivity activity, EditText textField, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.textField = textField;
    }

    @Override
    public final void execute() throws Exception {
        switch (mode) {
            case 0:
                activity.getClass();
                String rawName = MainActivity.readRequiredText(textField, "نام مهر");
                // The 55 limit applies to the untrimmed input, while emptiness is checked after
                // trimming, so surrounding spaces count toward the length.
                if (rawName.trim().isEmpty() || rawName.length() > 55) throw new Exception("نام مهر باید بین ۱ تا ۵۵ نویسه باشد.");
                // The 460 by 280 canvas sets the coordinates used below; its horizontal centre is
                // x 230.
                Bitmap bitmap = Bitmap.createBitmap(460, 280, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xff153c83); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5f);
                // Two ovals, the inner one inset 10 px on every side, form the double border of
                // the stamp.
                canvas.drawOval(12f, 13f, 448f, 267f, paint);
                canvas.drawOval(22f, 23f, 438f, 257f, paint);
                paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(36f);
                String name = rawName.trim();
                // Shrink the font until the name fits inside the stamp
                while (paint.measureText(name) > 385f && paint.getTextSize() > 18f) paint.setTextSize(paint.getTextSize() - 1f);
                // Text is centre-aligned, so x 230 centres each line on the canvas.
                canvas.drawText(name, 230f, 133f, paint);
                paint.setTextSize(23f); canvas.drawText("\u0645\u0647\u0631 \u062f\u06cc\u062c\u06cc\u062a\u0627\u0644 \u06a9\u0633\u0628\u200c\u0648\u06a9\u0627\u0631", 230f, 183f, paint);
                paint.setTextSize(18f); canvas.drawText("LEDGERLY", 230f, 218f, paint);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The PNG bytes are already in the stream, so the bitmap is recycled here and not
                // used again.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); bitmap.recycle();
                String encodedPng = ExportUtils.encodeBytes(png.toByteArray());
                activity.saveEntry("ایجاد مهر دیجیتال", new SettingsApplier(0, encodedPng));
                break;
            case 1:
                activity.getClass();
                String warehouseName = MainActivity.readRequiredText(textField, "نام انبار");
                activity.saveEntry("ایجاد انبار ".concat(warehouseName), new SettingsApplier(1, warehouseName));
                break;
            default:
                activity.getClass();
                String command = textField.getText().toString();
                activity.dispatchCommand(command);
                break;
        }
    }
}
