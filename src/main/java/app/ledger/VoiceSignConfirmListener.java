/*
 * Confirms a sale or purchase parsed from a voice command when the dialog button is pressed. It
 * reads the required counterparty name and saves the entry through the activity as a
 * ProductTransaction carrying the item code, unit, amount, price and stock. The entry title
 * depends on isSale. Success shows a toast and any exception is shown as an error.
 */
package app.ledger;

import android.content.DialogInterface;
import android.widget.EditText;

import site.raymand.nativeapp.MainActivity;

public final class VoiceSignConfirmListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final EditText nameField;
  public final boolean isSale;
  public final String partyName;
  public final long amount;
  public final String itemCode;
  public final String unit;
  public final long price;
  public final long stock;

  public VoiceSignConfirmListener(MainActivity activity, EditText nameField, boolean isSale, String partyName, long amount, String itemCode, String unit, long price, long stock) {
    this.activity = activity;
    this.nameField = nameField;
    this.isSale = isSale;
    this.partyName = partyName;
    this.amount = amount;
    this.itemCode = itemCode;
    this.unit = unit;
    this.price = price;
    this.stock = stock;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.getClass();
    try {
      // An empty name throws here, so neither saveEntry nor the success toast runs. Both the
      // earlier partyName and the typed party name are passed to the transaction.
      String party = MainActivity.readRequiredText(nameField, isSale ? "مشتری" : "تأمین‌کننده");
      activity.saveEntry(isSale ? "فروش با فرمان صوتی" : "خرید با فرمان صوتی", new ProductTransaction(activity, partyName, isSale, amount, itemCode, unit, price, stock, party));
      activity.showToast("سند ثبت شد؛ موجودی و حسابداری به‌روزرسانی شدند.");
    } catch (Exception exception) {
      activity.showError(exception);
    }
  }
}
