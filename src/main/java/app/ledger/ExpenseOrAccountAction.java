/*
 * Reads three text fields and saves an entry through activity.saveEntry with a Persian label. Mode
 * 0 saves an expense from a category, an amount and a note. Other modes save a sub-account from a
 * parent code, a code and a title. Errors thrown by the field readers propagate out of execute.
 */
package app.ledger;

import android.widget.EditText;

import site.raymand.nativeapp.MainActivity;

/** Records an expense or defines a sub-account from three input fields. */
public final class ExpenseOrAccountAction implements Task { public final int mode;
  public final MainActivity activity; public final EditText firstInput, secondInput, thirdInput;
  public ExpenseOrAccountAction(MainActivity activity, EditText first, EditText second, EditText third, int mode) {
    this.mode = mode;
    this.activity = activity;
    firstInput = first;
    secondInput = second;
    thirdInput = third;
  }

  @Override
  public final void execute() throws Exception {
  switch(mode){
    case 0: {
    // An amount below 1 is rejected here with a greater-than-zero message. The note is read
    // without a required check, so it may be empty.
    String cat=MainActivity.readRequiredText(firstInput,"دسته هزینه");long amt=MainActivity.readPositiveLong(secondInput,"مبلغ");if(amt<1) throw new Exception("مبلغ باید بیشتر از صفر باشد.");String note=thirdInput.getText().toString();
    activity.saveEntry("ثبت هزینه",new LedgerEntryWriter(activity,cat,amt,note,1));return; }
   default: {
    String parent=MainActivity.readRequiredText(firstInput,"کد حساب مادر"),code=MainActivity.readRequiredText(secondInput,"کد حساب"),name=MainActivity.readRequiredText(thirdInput,"عنوان حساب");
    // The code is appended to the label; code 1101 gives "تعریف حساب فرعی 1101".
    activity.saveEntry("تعریف حساب فرعی ".concat(code),new FormSaver(code,name,parent,2));return; } } }
}
