/*
 * Turns a filled sales invoice form into a SaleRecorder entry saved through the activity. execute
 * validates the header fields in this order: customer, amounts, due date, note, invoice type,
 * buyer details and tax. It then walks the item rows and converts each shown quantity into stock
 * units. The first failed check throws, so nothing is saved unless every field and every row
 * passes.
 */
package app.ledger;

import android.widget.EditText;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class SalesInvoiceTask implements Task {
    public final MainActivity activity;
    public final EditText customerNameInput;
    public final EditText discountInput;
    public final EditText taxInput;
    public final EditText receivedInput;
    public final EditText dueDateInput;
    public final EditText descriptionInput;
    public final Spinner invoiceTypeSpinner;
    public final String[] templateIds;
    public final Spinner templateSpinner;
    public final Spinner warehouseSpinner;
    public final EditText buyerMobileInput;
    public final EditText buyerNationalIdInput;
    public final ArrayList selectedIndexes;
    public final JSONArray items;
    public final ArrayList quantityInputs;
    public final ArrayList quantities;
    public final String[] unitNames;
    public final String[] unitIds;

    public SalesInvoiceTask(final MainActivity activity, final EditText customerNameInput, final EditText discountInput, final EditText taxInput, final EditText receivedInput, final EditText dueDateInput, final EditText descriptionInput, final Spinner invoiceTypeSpinner, final String[] templateIds, final Spinner templateSpinner, final Spinner warehouseSpinner, final EditText buyerMobileInput, final EditText buyerNationalIdInput, final ArrayList selectedIndexes, final JSONArray items, final ArrayList quantityInputs, final ArrayList quantities, final String[] unitNames, final String[] unitIds) {
        super();
        this.activity = activity;
        this.customerNameInput = customerNameInput;
        this.discountInput = discountInput;
        this.taxInput = taxInput;
        this.receivedInput = receivedInput;
        this.dueDateInput = dueDateInput;
        this.descriptionInput = descriptionInput;
        this.invoiceTypeSpinner = invoiceTypeSpinner;
        this.templateIds = templateIds;
        this.templateSpinner = templateSpinner;
        this.warehouseSpinner = warehouseSpinner;
        this.buyerMobileInput = buyerMobileInput;
        this.buyerNationalIdInput = buyerNationalIdInput;
        this.selectedIndexes = selectedIndexes;
        this.items = items;
        this.quantityInputs = quantityInputs;
        this.quantities = quantities;
        this.unitNames = unitNames;
        this.unitIds = unitIds;
    }

    @Override
    public void execute() throws Exception {
        final String customerName = MainActivity.readBoundedText(this.customerNameInput, "نام مشتری");
        final long discount = MainActivity.readPositiveLong(this.discountInput, "تخفیف");
        final long taxPercent = MainActivity.readPositiveLong(this.taxInput, "مالیات");
        final long receivedAmount = MainActivity.readPositiveLong(this.receivedInput, "دریافت");
        final String dueDate = FieldText.trimmedText(this.dueDateInput);
        // The due date is optional, and only a non-empty value has to parse.
        if (!dueDate.isEmpty()) {
            try {
                // LocalDate.parse expects the ISO form YYYY-MM-DD and rejects impossible days, so
                // month 2 day 30 fails. The parse failure is replaced by a format message.
                LocalDate.parse(dueDate);
            } catch (java.lang.Exception exception) {
                throw new java.lang.Exception("سررسید را با فرمت YYYY-MM-DD وارد کن.");
            }
        }
        final String note = FieldText.trimmedText(this.descriptionInput);
        // The 500-character limit is measured after trimming.
        if (note.length() > 500) {
            throw new java.lang.Exception("شرح فاکتور بیش از حد طولانی است.");
        }
        final int invoiceKind = this.invoiceTypeSpinner.getSelectedItemPosition();
        // Position 2 of the invoice type spinner requires the received amount to be zero.
        if (invoiceKind == 2 && receivedAmount > 0L) {
            throw new java.lang.Exception("برای فاکتور نسیه، مبلغ دریافت\u200cشده باید صفر باشد.");
        }
        // Position 1 selects receiving account "1010" and every other position selects "1000".
        final String receivingAccount = invoiceKind == 1 ? "1010" : "1000";
        final int templatePosition = this.templateSpinner.getSelectedItemPosition();
        // The spinner position indexes templateIds directly, so both must list templates in the same
        // order.
        final String printTemplateId = this.templateIds[templatePosition];
        final String warehouseId = this.activity.getSelectedWarehouseId(this.warehouseSpinner);
        final String buyerMobile = FieldText.trimmedText(this.buyerMobileInput);
        final String buyerNationalId = FieldText.trimmedText(this.buyerNationalIdInput);
        // Each buyer field may hold up to 60 characters.
        if (buyerMobile.length() > 60 || buyerNationalId.length() > 60) {
            throw new java.lang.Exception("مشخصات خریدار طولانی است.");
        }
        // Tax is checked as a percentage up to 100 inclusive. This comes after the other header
        // checks, so an earlier header error is reported first.
        if (taxPercent > 100L) {
            throw new java.lang.Exception("مالیات بیش از ۱۰۰٪ مجاز نیست.");
        }
        final ArrayList productIds = new ArrayList();
        final ArrayList saleQuantities = new ArrayList();

        // Collect the product id and the converted quantity of every row
        int index = 0;
        // The loop ends when index reaches the size of selectedIndexes. quantityInputs is read at
        // the same index, so both lists must have one entry per row.
        do {
            if (index >= this.selectedIndexes.size()) break;

            final int itemPosition = ((Integer) this.selectedIndexes.get(index));
            // A negative position marks a row where no product or service was chosen.
            if (itemPosition < 0) {
                throw new java.lang.Exception("برای هر ردیف، کالا یا خدمت انتخاب کن.");
            }
            final JSONObject item = this.items.getJSONObject(((Integer) this.selectedIndexes.get(index)));
            productIds.add(item.getString("id"));
            final long displayQuantity = MainActivity.readPositiveLong((EditText) this.quantityInputs.get(index), "تعداد فروش");
            // The shown quantity must lie in 1 to 1,000,000 inclusive.
            if (displayQuantity < 1L || displayQuantity > 1000000L) {
                throw new java.lang.Exception("تعداد فروش باید عدد صحیح مثبت باشد.");
            }
            // Items without unitsPerSale count as one stock unit per sold unit.
            final long unitsPerSale = item.optLong("unitsPerSale", 1L);
            if (unitsPerSale < 1L || unitsPerSale > 1000000L) {
                throw new java.lang.Exception("ضریب تبدیل این کالا نامعتبر است.");
            }
            // Both factors are at most 1,000,000, so the product fits in a long and multiplyExact
            // does not overflow. The next check caps the result at 1,000,000,000, so selling 5,000
            // at 250,000 units each (1,250,000,000) is rejected.
            final long deductedQuantity = Math.multiplyExact(displayQuantity, unitsPerSale);
            if (deductedQuantity > 1000000000L) {
                throw new java.lang.Exception("تعداد پس از تبدیل از حد مجاز بیشتر است.");
            }
            saleQuantities.add(deductedQuantity);
            // The shown quantity goes into the quantities list passed to the constructor, which is
            // appended to and not cleared here. The converted amount goes to saleQuantities
            // instead.
            this.quantities.add(displayQuantity);
            ++index;
        } while (true);

        // SaleRecorder receives both the converted quantities and the shown ones, along with the
        // receiving account chosen from the invoice type.
        this.activity.saveEntry("صدور فاکتور فروش", new SaleRecorder(this.activity, productIds, saleQuantities, quantities, discount, taxPercent, receivedAmount, warehouseId, customerName, printTemplateId, buyerMobile, buyerNationalId, this.unitNames, dueDate, note, this.unitIds, invoiceKind, receivingAccount));
    }
}
