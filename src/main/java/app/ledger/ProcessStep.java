/*
 * Implements two unrelated operations behind JsonHandler and Task. What target and value hold
 * depends on which entry point is called. handleJson edits the business JSON passed to it: mode 0
 * writes invoice SMS settings from a CheckBox and a template string, and any other mode archives
 * one register-module record, with a LevelInfo as target and a record id as value. execute ignores
 * mode, renders a SignatureView drawing to PNG, encodes it and saves it through
 * MainActivity.saveEntry.
 */
package app.ledger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.CheckBox;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class ProcessStep implements JsonHandler, Task {

    public final int mode;  // 0 = save SMS settings, otherwise archive a module record
    /**
     * Cast on use to CheckBox, LevelInfo or MainActivity depending on the path, so a mismatched
     * type throws ClassCastException.
     */
    public final Object target;
    public final Object value;

    public ProcessStep(Object target, Object value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        LevelInfo info;
        LevelInfo module;
        JSONObject moduleData;
        switch (mode) {
            case 0: {
                // Replaces the whole invoiceSmsSettings object, so any other keys stored in it are
                // dropped.
                data.put("invoiceSmsSettings", new JSONObject()
                        .put("enabled", ((CheckBox) target).isChecked())
                        .put("template", (String) value));
                return;
            }
            default: {
                info = ((LevelInfo) target);
                // Only a module whose code is register is accepted. The check throws before data
                // is changed.
                if (!"register".equals(ModuleRegistry.getModule(info.index).code)) {
                    throw new Exception("این دفتر فعال نیست");
                }
                module = ModuleRegistry.getModule(info.index);
                // Runs before getJSONObject, which throws when the moduleData key is absent.
                ModuleRegistry.ensureModuleData(data);
                moduleData = data.getJSONObject("moduleData");
                JSONArray worksheet;
                worksheet = moduleData.optJSONArray(module.keyName());
                // A missing worksheet is created and stored. The loop then finds nothing and the
                // not-found exception is thrown, but the empty array stays in data.
                if (worksheet == null) {
                    worksheet = new JSONArray();
                    moduleData.put(module.keyName(), worksheet);
                }
                for (int i = 0; i < worksheet.length(); i++) {
                    JSONObject record = worksheet.getJSONObject(i);
                    // The first record with a matching id wins, and later duplicates are
                    // untouched. A record without an id gives an empty string from optString.
                    if (((String) value).equals(record.optString("id"))) {
                        if (record.optBoolean("archived")) {
                            throw new Exception("قبلاً بایگانی شده است.");
                        }
                        // Archiving sets a flag and a millisecond timestamp. The record stays in
                        // the worksheet.
                        record.put("archived", true);
                        record.put("updatedAt", System.currentTimeMillis());
                        return;
                    }
                }
                throw new Exception("رکورد یافت نشد.");
            }
        }
    }

    @Override
    public void execute() throws Exception {
        MainActivity activity = (MainActivity) target;
        SignatureView signatureView = (SignatureView) value;
        // hasDrawing gates the export, so an empty pad throws before any bitmap is allocated.
        if (!signatureView.hasDrawing) {
            throw new Exception("ابتدا امضای خود را رسم کن.");
        }
        // Output is always 600x240. Math.max(1, …) avoids division by zero for an unmeasured view,
        // giving factor 600. A 300x120 view gives factor 2 on both axes.
        Bitmap bitmap = Bitmap.createBitmap(600, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // scale the drawn path from the view size to the fixed 600x240 image
        canvas.scale(600.0F / Math.max(1, signatureView.getWidth()), 240.0F / Math.max(1, signatureView.getHeight()));
        canvas.drawPath(signatureView.path, signatureView.paint);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The bitmap is recycled only after compress has written the PNG bytes to the stream.
        bitmap.recycle();
        String encoded = ExportUtils.encodeBytes(stream.toByteArray());
        // The encoded PNG is saved through SettingsApplier mode 2.
        activity.saveEntry("ثبت امضای دیجیتال", new SettingsApplier(2, encoded));
    }
}
