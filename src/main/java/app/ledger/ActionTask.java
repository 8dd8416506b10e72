package app.ledger;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import site.raymand.nativeapp.MainActivity;

/**
 * Runs one action on the activity, chosen by kind. Each case uses only activity and text.
 */
public final class ActionTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String text;
    
    public ActionTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    /**
     * The third argument is ignored. This form always builds the receipt-submission dialog (kind
     * 2).
     */
    public ActionTask(MainActivity activity, String text, String extra) {
        kind = 2;
        this.activity = activity;
        this.text = text;
    }

	@Override
	public final void run() {
	    switch (kind) {
	        case 0:
                // Case 0 fetches the receipt for the order code held in text. Both handlers are
                // bound to the same activity.
                VerifyResponseHandler onSuccess = new VerifyResponseHandler(activity, text, 1);
                ServerEventHandler onError = new ServerEventHandler(activity, 5);
                ApiClient.request(activity, "orders/" + text + "/receipt", "admin", onSuccess, onError, null);
	            return;
	        case 1:
	            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Case 1 copies text to the clipboard as plain text under a fixed label.
                clipboard.setPrimaryClip(ClipData.newPlainText("شماره کارت تیسا", text));
                activity.showToast("شماره کارت کپی شد.");
                return;
            case 2:
                MainActivity mainActivity = activity;
                LinearLayout root = mainActivity.createLayout();
                root.setPadding(mainActivity.dp(14), mainActivity.dp(5), mainActivity.dp(14), mainActivity.dp(10));

                root.addView(mainActivity.createLabel("مرحله ۲ از ۲  •  ثبت رسید پرداخت", 13, 0xFF1266ED, true));
                root.addView(mainActivity.createLabel("کد پیگیری را دقیقا\u064b مطابق رسید بانکی وارد کنید.", 12, 0xFF63738E, false));

                EditText input = mainActivity.addEditField(root, "کد پیگیری بانکی", "", false);
                input.setSingleLine(true);

                RadioGroup radioGroup = new RadioGroup(mainActivity);
                radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                RadioButton radioText = new RadioButton(mainActivity);
                radioText.setText("رسید متنی");
                RadioButton radioImg = new RadioButton(mainActivity);
                radioImg.setText("تصویر رسید");

                final int textId = View.generateViewId();
                final int imgId = View.generateViewId();
                radioText.setId(textId);
                radioImg.setId(imgId);
                radioGroup.addView(radioText);
                radioGroup.addView(radioImg);
                radioText.setChecked(true);
                root.addView(radioGroup);

                EditText note = new EditText(mainActivity);
                note.setHint("متن رسید یا توضیح پرداخت");
                note.setTextSize(14f);
                note.setTextColor(0xFF07183C);
                note.setMinLines(3);
                note.setGravity(53); // Gravity.TOP | Gravity.RIGHT
                note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                note.setBackground(mainActivity.roundedBackground(0xFFF3F7FF, 10));
                mainActivity.applyPadding(note, 12);
                root.addView(note, mainActivity.createLayoutParams(-1, 100));

                mainActivity.statusView = mainActivity.createLabel("هنوز تصویری انتخاب نشده است.", 12, 0xFF63738E, false);
                root.addView(mainActivity.statusView);

                mainActivity.receiptImage = "";
                mainActivity.addMenuItem(root, "انتخاب تصویر رسید", false, new ActivityActionRunnable(mainActivity, 13));

                // radioText was checked before this listener was attached, so that initial
                // selection fires no callback.
                radioGroup.setOnCheckedChangeListener(new ReceiptTypeListener(mainActivity, radioText, note, root));

                ScrollView scrollView = new ScrollView(mainActivity);
                scrollView.addView(root);

                // The dialog is built before the submit button exists. root is already inside the
                // scroll view, so the button added later still appears.
                final AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                        .setTitle("ثبت سفارش اشتراک")
                        .setView(scrollView)
                        .setNegativeButton("انصراف", null)
                        .create();

                // A one-element array lets OrderSubmitTask reach the button, because addButton
                // returns it only after the task is constructed.
                final TextView[] submitBtn = new TextView[1];
                submitBtn[0] = mainActivity.addButton(root, "ارسال رسید و دریافت کد سفارش", new OrderSubmitTask(mainActivity, input, radioText, note, text, submitBtn, dialog));

                dialog.show();
                return;
            case 3:
                activity.showProductDialog(text);
                return;
            case 4:
                activity.showStockCorrection(text);
                return;
            case 5:
                activity.showSupplierForm(text);
                return;
            // Any kind outside 0–5 opens the customer dialog.
            default:
                activity.showCustomerDialog(text);
                return;
        }
	}
}
