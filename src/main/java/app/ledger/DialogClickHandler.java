/*
 * Handles the positive button of one of several fixed dialogs, choosing the action by the kind
 * number given at construction. For kinds 0 to 12 the owner is cast to MainActivity, and for any
 * other kind to ActivityHolder, so an owner of the wrong type ends in a ClassCastException. Kind 0
 * builds a form and opens a second dialog on it. Kind 2 builds a CSV export, keeps it on the
 * activity and asks the system for a destination document. The other kinds switch screens, clear
 * state or close the activity.
 */
package app.ledger;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import site.raymand.nativeapp.MainActivity;
import ui.ActivityHolder;

/**
 * Handles the positive button of one fixed dialog. The owner is the Activity,
 * or for the default kind an {@link ActivityHolder}.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 12 are handled one by one, and any other value takes the
     * default branch.
     */
    public final int kind;
    /**
     * Its runtime type must match kind: MainActivity for kinds 0 to 12, ActivityHolder otherwise.
     */
    public final Object owner;

    public DialogClickHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * The which argument is read only by kind 2, where it selects the export and indexes
     * csvExportNames.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                // The three fields below are added to this form in order, and it is padded by 12
                // before they are added.
                LinearLayout form = activity.createLayout();
                activity.applyPadding(form, 12);
                EditText parentCode = activity.addEditField(form, "کد حساب مادر", "", true);
                EditText newCode = activity.addEditField(form, "کد حساب جدید", "", true);
                EditText newTitle = activity.addEditField(form, "عنوان حساب جدید", "", false);
                form.addView(activity.createLabel("حساب جدید زیرمجموعه حساب مادر می‌شود؛ ثبت روی حساب‌های گروه مجاز نیست.",
                        12, MainActivity.GREY, false));
                // The entered fields go to ExpenseOrAccountAction with mode 1, so the new dialog's
                // confirm step gets them rather than this handler.
                activity.showFormDialog("تعریف حساب فرعی", form,
                        new ExpenseOrAccountAction(activity, parentCode, newCode, newTitle, 1));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                try {
                    // saveEntry is called inside try, so any failure it throws is passed to
                    // showError instead of leaving the click handler.
                    activity.saveEntry("حذف لوگو", new LogoStripper());
                } catch (Exception e) {
                    activity.showError(e);
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                try {
                    // The same which value picks the export content here and its name on the file,
                    // so both always describe the same export.
                    byte[] csv = AppSettings.buildCsvExport(activity.dataStore.readData(), which);
                    byte[] previous = activity.pendingExport;
                    // Only one pending export is kept on the activity, and the older buffer is
                    // zeroed before the reference is replaced.
                    if (previous != null) {
                        // wipe the previously held export before replacing it
                        Arrays.fill(previous, (byte) 0);
                    }
                    activity.pendingExport = csv;
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("text/csv");
                    // Locale.US keeps the eight date digits in ASCII whatever the device locale,
                    // so the suggested file name stays stable.
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                    intent.putExtra("android.intent.extra.TITLE",
                            "Ledgerly-" + AppSettings.csvExportNames[which] + "-" + date + ".csv");
                    // Request code 504 marks this result when it returns to the activity;
                    // pendingExport has to be set before this call.
                    activity.startActivityForResult(intent, 504);
                } catch (Exception e) {
                    activity.showError(e);
                }
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) owner;
                // Biometric data is cleared before the toast and the switch to screen 7, so that
                // screen opens with the data already gone.
                BiometricHelper.clearBiometricData(activity);
                activity.showToast("ورود بیومتریک غیرفعال شد.");
                activity.showScreen(7);
                break;
            }
            case 4:
                ((MainActivity) owner).showScreen(10);
                break;
            case 5:
                ((MainActivity) owner).scanCallback = null;
                break;
            case 6:
                ((MainActivity) owner).requestPermissions(new String[]{"android.permission.CAMERA"}, 511);
                break;
            case 7:
                ((MainActivity) owner).unlocked = false;
                ((MainActivity) owner).showPinLock();
                break;
            case 8:
                ((MainActivity) owner).showScreen(1);
                ((MainActivity) owner).showProductDialog(null);
                break;
            // Does the same as kind 8: it shows screen 1, then opens the product dialog with no
            // product.
            case 9:
                ((MainActivity) owner).showScreen(1);
                ((MainActivity) owner).showProductDialog(null);
                break;
            case 10:
                ((MainActivity) owner).finish();
                break;
            case 11:
                ((MainActivity) owner).showScreen(1);
                break;
            case 12:
                ((MainActivity) owner).showMyOrders();
                break;
            // Here owner must be an ActivityHolder, and the activity it holds is finished.
            default:
                ((ActivityHolder) owner).activity.finish();
                break;
        }
    }
}
