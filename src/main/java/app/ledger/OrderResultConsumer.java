/*
 * Receives the result of an order submission. Mode 0 treats the result as the server's JSON reply:
 * it closes the pending dialog, clears the stored receipt image and shows the order code and SMS
 * status. Any other mode treats the result as an error message: it re-enables the submit button,
 * restores its label and shows the message. The context field holds the dialog in mode 0 and a
 * TextView array otherwise.
 */
package app.ledger;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class OrderResultConsumer implements Consumer {
  public final int mode;
  public final MainActivity activity;
  public final Object context;

  public OrderResultConsumer(MainActivity activity, Object context, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.context = context;
  }

  @Override
  public final void accept(Object result) {
    switch (mode) { case 0:
      
      JSONObject data = (JSONObject) result;
      activity.getClass();
      ((AlertDialog) context).dismiss();
      activity.receiptImage = "";
      // A dash is shown when the reply has no order code.
      String code = data.optString("order_code", "—");
      // A missing or false sms_sent selects the second status text.
      String smsState = data.optBoolean("sms_sent") ? "پیامک اطلاع‌رسانی به مدیر ارسال شد." : "درخواست ثبت شد؛ وضعیت پیامک اطلاع‌رسانی را در پنل مدیر بررسی کنید.";
      new AlertDialog.Builder(activity).setTitle("درخواست ثبت شد").setMessage("کد سفارش شما:\n" + code + "\n\nوضعیت: در انتظار بررسی رسید\n" + smsState).setPositiveButton("مشاهده سفارش‌های من", new DialogClickHandler(12, activity)).setNegativeButton("بستن", null).show();
      break;
    default:
      String message = (String) result;
      activity.getClass();
      TextView[] views = (TextView[]) context;
      views[0].setEnabled(true);
      views[0].setText("ارسال رسید و دریافت کد سفارش");
      new AlertDialog.Builder(activity).setTitle("ثبت سفارش انجام نشد").setMessage(message).setPositiveButton("باشه", null).show();
      break;
    }
  }
}
