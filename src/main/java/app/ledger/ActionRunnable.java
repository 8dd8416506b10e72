/*
 * Dispatches one UI action code to the host activity. Most codes only switch screens or open
 * dialogs, and some first set activity.moduleId or the busy and tab fields. A few build forms,
 * start background requests or start a biometric unlock. The code is fixed at construction and
 * read on each run, so one instance can be posted more than once for the same action. Dialog forms
 * are built here and passed with their input views to showFormDialog, and network work goes
 * through OtpClient.executor or ApiClient with separate success and failure handlers.
 */
package app.ledger;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class ActionRunnable implements Runnable {
	/**
	 * Selects the branch in run; codes without their own case fall to the default branch.
	 */
	public final int action;
	public final MainActivity activity;
	public ActionRunnable(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	public final void run() {
		switch (action) {
			case 25:
			{
				activity.showScreen(7);
				break;
			}
			case 28:
			{
				activity.showScreen(3);
				break;
			}
			// Codes 8 and 27 do the same thing, as do 16 and 13; moduleId is assigned before
			// showScreen so the value is already set when screen 9 is shown.
			case 8:
			{
				activity.moduleId = 13;
				activity.showScreen(9);
				break;
			}
			case 4:
			{
				activity.showInventory();
				break;
			}
			case 15:
			{
				activity.openSupportChat();
				break;
			}
			case 2:
			{
				// Handler codes 2 and 3 act as the success and failure callbacks of the work item;
				// execute hands it to OtpClient.executor, so run returns without waiting for it.
				ServerEventHandler onSuccess = new ServerEventHandler(activity, 2);
				ServerEventHandler onFailure = new ServerEventHandler(activity, 3);
				ActionRunnable2 r = new ActionRunnable2(activity, onSuccess, onFailure, 5);
				OtpClient.executor.execute(r);
				break;
			}
			case 17:
			{
				activity.buildInvoiceScreen();
				break;
			}
			case 23:
			{
				activity.showSupplierForm(null);
				break;
			}
			case 0:
			{
				try {
					// Any exception while reading settings or building views lands in the catch
					// below and is reported through showError, so no dialog opens.
					JSONObject template = ExportUtils.getInvoiceSettings(activity.business);
					LinearLayout form = activity.createLayout();
					activity.applyPadding(form, 13);
					TextView caption = activity.createLabel("تنظیمات پیشنهادی صنف؛ تمام فیلدهای این قسمت قابل ویرایش‌اند.", 13, MainActivity.GREY, false);
					form.addView(caption);
					// Missing template keys fall back to the defaults given here, so a business
					// with a sparse template still gets a full form.
					EditText titleField = activity.addEditField(form, "عنوان بخش صدور فاکتور", template.optString("invoiceTitle", "فاکتور فروش"), false);
					EditText hintField = activity.addEditField(form, "توضیحات و نیازهای فاکتور", template.optString("hint", ""), false);
					hintField.setSingleLine(false);
					hintField.setMinLines(2);
					// keys and labels are read separately and used by position: the spinner shows
					// labels, while keys goes to the task alongside the spinner, so both arrays
					// must keep the same length and order.
					String[] keys = AppSettings.getTemplateIds(activity.business);
					String[] labels = AppSettings.getTemplateNames(activity.business);
					//chooser
					Spinner printChooser = new Spinner(activity);
					ArrayAdapter<String> aa = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, labels);
					printChooser.setAdapter(aa);
					JSONObject business = activity.business;
					// A template without a template entry is treated as store-a when picking the
					// initial spinner selection.
					String key = template.optString("template", "store-a");
					int selection = AppSettings.indexOfTemplate(key, business);
					printChooser.setSelection(selection);
					caption = activity.createLabel("قالب پیش‌فرض چاپ صنف", 12, MainActivity.NAVY, true);
					form.addView(caption);
					form.addView(printChooser, activity.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48));
					// fieldKeys and fieldLabels are paired by index, and the array size and loop
					// bound are fixed at 8, so adding a field means extending both arrays and the
					// count together. Keys absent from the template show as checked, since
					// optBoolean defaults to true here.
					String[] fieldKeys = {"showBuyerPhone", "showBuyerId", "showWarehouse", "enableBarcode", "showDiscount", "showTax", "showPaid", "requireBuyerName"};
					String[] fieldLabels = {"نمایش تلفن خریدار", "نمایش شناسه ملی خریدار", "نمایش انبار خروج", "فعال‌سازی بارکدخوان صندوق فروش", "نمایش تخفیف فاکتور", "نمایش درصد مالیات (نرخ دستی)", "نمایش مبلغ دریافت‌شده", "الزام به نام خریدار (مشتری متفرقه مجاز است)"};
					CheckBox[] boxs = new CheckBox[8];
					for (int i = 0; i < 8; i++) {
						CheckBox cb = new CheckBox(activity);
						cb.setText(fieldLabels[i]);
						cb.setChecked(template.optBoolean(fieldKeys[i], true));
						boxs[i] = cb;
						form.addView(cb);
					}
					caption = activity.createLabel("توجه: فعال‌کردن فیلد، ماژول تخصصی جدید نمی‌سازد؛ محاسبات اعشاری، سریال دارو و ارسال واقعی مؤدیان هنوز نیازمند تکمیل‌اند.", 12, -4969136, false);
					form.addView(caption);
					// Wrapping the form in a ScrollView keeps the long list of checkboxes
					// reachable inside the dialog.
					ScrollView scrollView = new ScrollView(activity);
					scrollView.addView(form);
					TemplateOrTransferTask f = new TemplateOrTransferTask(activity, titleField, hintField, keys, printChooser, fieldKeys, boxs);
					activity.showFormDialog("شخصی‌سازی فاکتور صنف", scrollView, f);
				}
				catch (Exception e) {
					activity.showError(e);
				}
				break;
			}
			case 26:
			{
				activity.moduleId = 18;
				activity.showScreen(9);
				break;
			}
			case 16:
			{
				activity.showScreen(0);
				break;
			}
			case 1:
			{
				activity.refreshScreen();
				break;
			}
			case 18:
			{
				activity.showSettings();
				break;
			}
			case 20:
			{
				activity.showScreen(13);
				break;
			}
			case 3:
			{
				// pin_lock_until holds a wall-clock time in milliseconds; while the current time
				// is before it, login is refused with a toast and no biometric prompt starts. A
				// missing value reads as 0, which never blocks.
				SharedPreferences prefs = activity.getPreferences(0);
				long until = prefs.getLong("pin_lock_until", 0L);
				if (System.currentTimeMillis() < until) activity.showToast("محدودیت امنیتی ورود فعال است.");
				else {
					// w and q are created once and shared: q receives every failure message,
					// whether biometrics are off, setup fails or the prompt fails, while w is
					// handed to the callback for the success path.
					MenuActionTask w = new MenuActionTask(activity, 5);
					ServerEventHandler q = new ServerEventHandler(activity, 12);
					if (BiometricHelper.isBiometricEnabled(activity)) {
						try {
							prefs = activity.getPreferences(0);
							// Flag 2 is Base64.NO_WRAP, so the stored strings are expected without
							// line breaks.
							byte[] iv = Base64.decode(prefs.getString("bio_iv", ""), 2);
							byte[] ciphertext = Base64.decode(prefs.getString("bio_ciphertext", ""), 2);
							// GCM here needs a 12-byte IV, and the ciphertext must hold the
							// 16-byte tag plus at least one byte of data, at most 128 bytes in
							// total; anything else is rejected before the key is fetched.
							if (iv.length != 12 || ciphertext.length < 16 + 1 || ciphertext.length > 128) throw new Exception("اطلاعات اثر انگشت نامعتبر است.");
							// the biometric prompt unlocks this cipher, which then decrypts the stored ciphertext
							javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
							// Mode 2 is Cipher.DECRYPT_MODE, and the char literal '\200' is 128,
							// the GCM tag length in bits, matching the 16 tag bytes required
							// above.
							cipher.init(2, BiometricHelper.getOrCreateKey(), new GCMParameterSpec('\200', iv));
							javax.crypto.Cipher cipher2 = cipher;
							BiometricHelper.authenticate(activity, "ورود امن به نیلوفام", cipher2, new BiometricCipherCallback(ciphertext, w, q, 1), q);
						}
						catch (Exception e) {
							q.accept("اثر انگشت نیاز به فعال‌سازی دوباره دارد. با رمز وارد شو.");
						}
					}
					else {
						q.accept("ابتدا اثر انگشت را از تنظیمات فعال کن.");
					}
				}
				break;
			}
			case 13:
			{
				activity.showScreen(0);
				break;
			}
			case 21:
			{
				activity.showScreen(10);
				break;
			}
			case 27:
			{
				activity.moduleId = 13;
				activity.showScreen(9);
				break;
			}
			case 10:
			{
				activity.startBarcodeScan(new BarcodeHandler(activity));
				break;
			}
			case 6:
			{
				LinearLayout form = activity.createLayout();
				activity.applyPadding(form, 12);
				// Builds a custom print template form; TemplateSaveTask gets every input view, the
				// footer field starts with a default thank-you text and the signature box starts
				// checked.
				EditText nameField = activity.addEditField(form, "نام قالب اختصاصی", "", false);
				EditText footerField = activity.addEditField(form, "متن اختصاصی پای فاکتور", "سپاس از خرید شما", false);
				Spinner templateSpinner = new Spinner(activity);
				ArrayAdapter<String> templateAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, ExportUtils.baseTemplates);
				templateSpinner.setAdapter(templateAdapter);
				TextView caption = activity.createLabel("طرح پایه", 12, MainActivity.NAVY, true);
				form.addView(caption);
				LinearLayout.LayoutParams params = activity.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
				form.addView(templateSpinner, params);
				Spinner colorSpinner = new Spinner(activity);
				String[] colors = {"آبی نیلوفام", "سرمه‌ای نیلوفام"};
				ArrayAdapter<String> colorAd = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, colors);
				colorSpinner.setAdapter(colorAd);
				caption = activity.createLabel("رنگ سربرگ", 12, MainActivity.NAVY, true);
				form.addView(caption);
				params = activity.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
				form.addView(colorSpinner, params);
				CheckBox signatureBox = new CheckBox(activity);
				signatureBox.setText("نمایش محل امضای خریدار و فروشنده");
				signatureBox.setChecked(true);
				form.addView(signatureBox);
				TemplateSaveTask task = new TemplateSaveTask(activity, nameField, templateSpinner, colorSpinner, footerField, signatureBox);
				activity.showFormDialog("ساخت قالب چاپ اختصاصی", form, task);
				break;
			}
			case 14:
			{
				activity.showReports();
				break;
			}
			case 24:
			{
				activity.showScreen(8);
				break;
			}
			case 11:
			{
				// The presence of pin_salt is taken to mean a PIN has been set: with one, an
				// unlocked session goes to screen 7 and a locked one to the PIN prompt; without
				// one, the user is sent to PIN setup.
				if (activity.getPreferences(0).contains("pin_salt")) {
					if (activity.unlocked)
						activity.showScreen(7);
					else
						activity.showPinLock();
				}
				else activity.showPinSetup();
				break;
			}
			case 9:
			{
				activity.showProductDialog(null);
				break;
			}
			case 7:
			{
				// Lets the user pick any openable document of any MIME type; the result returns to
				// the activity's onActivityResult under request code 506.
				Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
				intent.addCategory("android.intent.category.OPENABLE");
				intent.setType("*/*");
				activity.startActivityForResult(intent, 506);
				break;
			}
			case 19:
			{
				activity.showPurchaseForm();
				break;
			}
			case 5:
			{
				activity.showMoreMenu();
				break;
			}
			case 22:
			{
				// isBusy and selectedTab are set before loadHomeScreen runs; if it throws, they
				// stay as set here and the error is shown.
				activity.isBusy = true;
				activity.selectedTab = 0;
				try {
					activity.loadHomeScreen();
				}
				catch (Exception e) {
					activity.showError(e);
				}
				break;
			}
			case 12:
			{
				LinearLayout layout = activity.createLayout();
				layout.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(8));
				TextView h = activity.createLabel("در حال دریافت درخواست‌های پرداخت…", 13, -15571219, false);
				layout.addView(h);
				ScrollView sc = new ScrollView(activity);
				sc.addView(layout);
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				// The dialog is shown first with a loading caption and the request starts after;
				// both renderers hold the same layout, so whichever runs writes its result into
				// the dialog already open.
				AlertDialog dialog = bld.setTitle("درخواست‌های پرداخت").setView(sc).setPositiveButton("بستن", null).create();
				dialog.show();
				ResponseRenderer onSuccess = new ResponseRenderer(activity, layout, 0);
				ResponseRenderer onFailure = new ResponseRenderer(activity, layout, 1);
				ApiClient.request(activity, "orders", "admin", onSuccess, onFailure, null);
				break;
			}
			default:
			{
				// Unlisted codes open module 18 on screen 9, the same as code 26.
				activity.moduleId = 18;
				activity.showScreen(9);
				break;
			}
		}
	}
}
