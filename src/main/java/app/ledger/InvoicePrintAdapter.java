/*
 * Renders an invoice held as JSON into a PDF through the Android print framework. onLayout opens a
 * fresh PrintedPdfDocument for the chosen print attributes. onWrite then resolves the template,
 * printing options and seller profile, draws the pages, streams the document to the destination,
 * and finally closes it and recycles the decoded images. Each page comes from startPage, which
 * scales the canvas to a 595-by-825 layout grid and draws the shared header and table head; item
 * rows follow until the space rule forces a new page, and the totals and footer close the last
 * page. The drawing helpers share fontScale and the flags set at the start of onWrite.
 */
package app.ledger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * Per-job state lives in mutable fields, so one instance serves one print job at a time. onLayout
 * must run before each onWrite, because onWrite closes and clears the document when it ends.
 */
public final class InvoicePrintAdapter extends PrintDocumentAdapter {

    /**
     * All drawing coordinates are in this layout grid, and startPage maps it onto the real canvas.
     * LEFT and RIGHT bound every frame and table, giving a usable width of 535.
     */
    private static final float PAGE_W = 595f;
    private static final float PAGE_H = 825f;
    private static final float LEFT = 30f;
    private static final float RIGHT = 565f;
    private static final float INFO_H = 22f;
    private static final float TABLE_HEAD_H = 26f;
    private static final float ITEM_H = 35f;
    private static final float TOTALS_ROW_H = 22f;
    private static final float TOTALS_HEAD_H = 24f;

    /**
     * Colors are ARGB ints with full alpha.
     */
    private static final int COLOR_BORDER = 0xFFB6C1CE;
    public static final int COLOR_TEXT = 0xFF122037;
    public static final int COLOR_ACCENT = 0xFF1266ED;
    public static final int COLOR_PANEL = 0xFFEEF2F7;

    public final MainActivity activity;
    public final JSONObject invoice;
    public final JSONObject store;
    /**
     * onWrite fills these before any page is drawn, and the drawing methods read them instead of
     * the raw invoice and store.
     */
    public JSONObject template;
    public JSONObject printing;
    public JSONObject seller;
    public Bitmap logoBitmap;
    public Bitmap signatureBitmap;
    public Bitmap stampBitmap;
    public String currency;
    public boolean classicTable;
    public boolean isPreview;

    /**
     * Created by onLayout and set back to null by onWrite and onFinish; startPage and finishPage
     * assume it is non-null.
     */
    public PrintedPdfDocument pdfDocument;
    /**
     * One-based number of the page being drawn, passed to startPage and shown in the header.
     */
    public int pageIndex = 0;
    /**
     * Multiplies every text size in drawText; onWrite limits it to 0.9 through 1.3.
     */
    public float fontScale = 1f;

    public InvoicePrintAdapter(MainActivity activity, JSONObject invoice, JSONObject store) {
        this.activity = activity;
        this.invoice = invoice;
        this.store = store;
    }

    /**
     * Replaces any document from an earlier layout with one that matches the new attributes. The
     * layout is always reported as changed with an unknown page count, since rows per page are
     * only known while writing.
     */
    @Override
    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        try {
            if (pdfDocument != null) pdfDocument.close();
            pdfDocument = new PrintedPdfDocument(activity, newAttributes);
            PrintDocumentInfo info = new PrintDocumentInfo
                    .Builder("Daftarineh-" + invoice.optString("no", "Invoice") + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build();
            callback.onLayoutFinished(info, true);
        } catch (Exception e) {
            // The failure message carries the exception text after a fixed prefix.
            callback.onLayoutFailed("آماده‌سازی PDF انجام نشد: " + e.getMessage());
        }
    }

    @Override
    public final void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Null when onLayout has not run, or when a previous onWrite already closed the document.
        if (pdfDocument == null) {
            callback.onWriteFailed("چاپ آماده نیست.");
            return;
        }
        try {
            // Template lookup order is the invoice's own style, then the store template, then the
            // named default. Each choice is re-parsed from its text, so the puts below change only
            // this copy and never the invoice or store JSON.
            template = invoice.optJSONObject("printTemplateStyle");
            if (template == null) template = store.optJSONObject("template");
            if (template == null) template = new JSONObject(AppSettings.templateFor("store-a").toString());
            else template = new JSONObject(template.toString());
            printing = store.optJSONObject("printing");
            if (printing == null) printing = new JSONObject();
            // Seller falls back from invoice to store to an empty object, so optText never
            // receives null here.
            seller = invoice.optJSONObject("sellerProfile");
            if (seller == null) seller = store.optJSONObject("sellerProfile");
            if (seller == null) seller = new JSONObject();

            String layout = template.optString("layout", "store-a");
            classicTable = "classic-table".equals(layout);
            isPreview = "modian-preview".equals(layout);
            currency = invoice.optString("currency", store.optString("currency", "تومان"));
            // fontPct is a percentage: 110 gives 1.1, 80 is raised to 0.9 and 150 is lowered to
            // 1.3.
            fontScale = Math.max(0.9f, Math.min(1.3f, printing.optInt("fontPct", 110) / 100f));
            // A non-empty footer from the printing options overrides the template's footer. The
            // signatures option acts only on the exact strings YES or NO and otherwise leaves the
            // template value alone.
            String footerOverride = printing.optString("footer", "");
            if (!footerOverride.isEmpty()) template.put("footer", footerOverride);
            if ("YES".equals(printing.optString("signatures"))) template.put("showSignatures", true);
            if ("NO".equals(printing.optString("signatures"))) template.put("showSignatures", false);
            // Images are decoded on each write and recycled in the finally block. The logo is
            // shown by default; signature and stamp are hidden by default.
            logoBitmap = printing.optBoolean("showLogo", true) ? AppSettings.decodeLogo(store.optString("businessLogoJpeg", "")) : null;
            signatureBitmap = printing.optBoolean("showSignatureImage", false) ? AppSettings.decodeImage(store.optString("signatureImage", "")) : null;
            stampBitmap = printing.optBoolean("showStamp", false) ? AppSettings.decodeImage(store.optString("stampImage", "")) : null;
            JSONArray items = invoice.optJSONArray("items");
            if (items == null) items = new JSONArray();

            // The flags and bitmaps above must be set before this call, because the header reads
            // them.
            pageIndex = 1;
            PdfPageState state = startPage(pageIndex);
            for (int index = 0; index < items.length(); index++) {
                // On cancel the open page is finished before reporting, the finally block still
                // closes the document, and nothing is written to the destination.
                if (cancellationSignal.isCanceled()) {
                    finishPage(state);
                    callback.onWriteCancelled();
                    return;
                }
                JSONObject item = items.optJSONObject(index);
                // A null entry is skipped but still uses up its index, so row numbers and even/odd
                // shading follow the array position.
                if (item == null) continue;
                float rowTop = state.top;
                // Each row must leave 235 units
                // below it, room for the totals block. With a page height of 825 the limit is min(770,
                // 813) = 770, so a row starting at 500 still fits, since 500 + 35 + 235 = 770.
                if (rowTop + ITEM_H + 235f > Math.min(state.pageHeight - 55f, PAGE_H - 12f)) {
                    // With a page 842 units high the limit is 787. In the default layout without
                    // the extra buyer row the table head ends at 316, so six rows fit (the sixth
                    // starts at 491, and 491 + 270 = 761), while a seventh at 526 reaches 796 and
                    // moves to the next page.
                    finishPage(state);
                    state = startPage(++pageIndex);
                    rowTop = state.top;
                }
                drawItemRow(state.canvas, item, index, rowTop);
                state.top = rowTop + ITEM_H;
            }

            // The totals block (212 units) and the footer above its capped signature block (22 +
            // 125) need 359 units down to the page bottom, 314 against the limit below. If that
            // room is missing, they move to a new page that repeats the header.
            if (state.top + 314f > Math.min(state.pageHeight - 45f, PAGE_H)) {
                finishPage(state);
                state = startPage(++pageIndex);
            }
            // drawTotals returns the y just below its closing rule, which becomes the footer's
            // top.
            float totalsEnd = drawTotals(state.canvas, state.top);
            drawFooter(state.canvas, totalsEnd, state.pageHeight);
            finishPage(state);

            // The stream wraps the destination's descriptor and is closed by try-with-resources
            // after the whole document is written; ALL_PAGES is reported because every page was
            // drawn.
            try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                pdfDocument.writeTo(output);
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (Exception error) {
            callback.onWriteFailed("خطای تولید فاکتور: " + error.getMessage());
        } finally {
            // Runs on success, failure and cancel alike. Clearing pdfDocument makes any later
            // onWrite fail until onLayout builds a new document.
            if (pdfDocument != null) {
                pdfDocument.close();
                pdfDocument = null;
            }
            if (logoBitmap != null) {
                logoBitmap.recycle();
                logoBitmap = null;
            }
            if (signatureBitmap != null) {
                signatureBitmap.recycle();
                signatureBitmap = null;
            }
            if (stampBitmap != null) {
                stampBitmap.recycle();
                stampBitmap = null;
            }
        }
    }

    /**
     * Releases a document left open when the job ends without a completed write.
     */
    @Override
    public final void onFinish() {
        if (pdfDocument != null) {
            pdfDocument.close();
            pdfDocument = null;
        }
    }

    /**
     * Starts a page, applies the layout scale, and draws everything above the first item row:
     * frame, seller heading, invoice and buyer panels, and the table head. It returns the page
     * state with top at the table head's bottom, and the canvas stays scaled until finishPage
     * restores it.
     */
    public final PdfPageState startPage(int number) {
        PdfPageState state = new PdfPageState();
        state.page = pdfDocument.startPage(number);
        state.canvas = state.page.getCanvas();
        // A uniform scale keeps the aspect ratio, so the page height in layout units can exceed
        // 825. A 612 by 792 canvas gives min(1.029, 0.96) = 0.96 and a height of 825; a 595 by 842
        // canvas gives scale 1 and a height of 842.
        float scale = Math.min(
                state.canvas.getWidth() / PAGE_W,
                state.canvas.getHeight() / PAGE_H
        );
        // page height in layout units
        state.pageHeight = state.canvas.getHeight() / scale;
        // This save is paired with the restore in finishPage.
        state.canvas.save();
        state.canvas.scale(scale, scale);
        // The outer border runs from 22 down to 31 units above the page bottom.
        drawFrame(state.canvas, 22f, state.pageHeight - 31f);

        String docTitle = isPreview ? "پیش‌نویس صورتحساب الکترونیکی نوع اول" : "فاکتور فروش" + (classicTable ? "" : " دفترینه");
        // An empty legal name falls back to the default heading.
        drawCenteredText(state.canvas, optText("legalName", seller) != null && !optText("legalName", seller).isEmpty() ? optText("legalName", seller) : "دفترینه", 297.5f, 65f, 19f, COLOR_TEXT, true, 390f);
        drawCenteredText(state.canvas, docTitle, 297.5f, 86f, 12f, (classicTable || isPreview) ? COLOR_TEXT : COLOR_ACCENT, true, 370f);
        String companyAddress = (optText("sellerCity", seller) + " " + optText("sellerAddress", seller)).trim();
        if (!companyAddress.isEmpty()) drawCenteredText(state.canvas, companyAddress, 297.5f, 103f, 9f, COLOR_TEXT, false, 450f);
        String phone = optText("sellerPhone", seller);
        if (!phone.isEmpty()) drawRightText(state.canvas, "تلفن: " + phone, RIGHT - 8f, 117f, 9f, COLOR_TEXT, false, 220f);
        if (logoBitmap != null) drawImageFit(state.canvas, logoBitmap, LEFT + 9f, 33f, LEFT + 83f, 105f);
        if (isPreview) {
            drawRightText(state.canvas, "پیش‌نویس - ارسال و پذیرش مالیاتی انجام نشده", RIGHT - 9f, 128f, 9f, 0xFFA32222, true, 500f);
        }

        // Preview layouts push the panels down 8 units to make room for the draft warning line at
        // 128.
        float infoTop = isPreview ? 143f : 135f;
        float infoBottom = infoTop + INFO_H;
        fillRect(state.canvas, COLOR_PANEL, LEFT, infoTop, RIGHT, infoBottom);
        drawFrame(state.canvas, infoTop, infoBottom);
        drawCenteredText(state.canvas, "مشخصات فاکتور", PAGE_W / 2f, infoTop + 15f, 11f, COLOR_TEXT, true, 220f);

        float infoRows = 55f;
        drawFrame(state.canvas, infoBottom, infoBottom + infoRows);
        drawRightText(state.canvas, "شماره فاکتور: " + invoice.optString("no", "-"), RIGHT - 12f, infoBottom + 20f, 11f, COLOR_TEXT, true, 265f);
        drawRightText(state.canvas, "تاریخ: " + invoice.optString("date", "-"), RIGHT - 12f, infoBottom + 40f, 10f, COLOR_TEXT, false, 265f);
        drawText(state.canvas, "شماره صفحه " + number, LEFT + 12f, infoBottom + 22f, 9f, COLOR_TEXT, false, Paint.Align.LEFT, 180f);
        String sellerName = optText("legalName", this.seller);
        drawRightText(state.canvas, "فروشنده: " + (sellerName.isEmpty() ? "دفترینه" : sellerName), RIGHT - 12f, infoBottom + 53f, 9f, COLOR_TEXT, false, 260f);

        float buyerTop = infoBottom + infoRows;
        float buyerBottom = buyerTop + INFO_H;
        fillRect(state.canvas, COLOR_PANEL, LEFT, buyerTop, RIGHT, buyerBottom);
        drawFrame(state.canvas, buyerTop, buyerBottom);
        drawCenteredText(state.canvas, "مشخصات خریدار", PAGE_W / 2f, buyerTop + 15f, 11f, COLOR_TEXT, true, 220f);
        // The taller 76-unit block is reserved whenever any of these keys exists, even with an
        // empty value, while the lines below draw only non-empty values.
        boolean hasAdditionalBuyerRow = invoice.has("dueDate") || invoice.has("paymentMethod") || invoice.has("note");
        float buyerRows = hasAdditionalBuyerRow ? 76f : 46f;
        drawFrame(state.canvas, buyerBottom, buyerBottom + buyerRows);
        drawRightText(state.canvas, "خریدار: " + invoice.optString("customer", "مشتری متفرقه"), RIGHT - 9f, buyerBottom + 18f, 11f, COLOR_TEXT, true, 510f);
        String customerPhone = invoice.optString("customerPhone", "");
        String customerNationalId = invoice.optString("customerNationalId", "");
        if (!customerPhone.isEmpty()) drawRightText(state.canvas, "تلفن: " + customerPhone, RIGHT - 9f, buyerBottom + 36f, 9f, COLOR_TEXT, false, 275f);
        if (!customerNationalId.isEmpty()) drawText(state.canvas, "شناسه خریدار: " + customerNationalId, LEFT + 10f, buyerBottom + 36f, 9f, COLOR_TEXT, false, Paint.Align.LEFT, 275f);
        String dueDate = invoice.optString("dueDate", "");
        String paymentMethod = invoice.optString("paymentMethod", "");
        if (!dueDate.isEmpty() || !paymentMethod.isEmpty()) {
            String payment = (paymentMethod.isEmpty() ? "" : "روش دریافت: " + paymentMethod)
                    + (dueDate.isEmpty() ? "" : "   ·   سررسید: " + dueDate);
            drawRightText(state.canvas, payment, RIGHT - 9f, buyerBottom + 54f, 9f, COLOR_TEXT, false, 510f);
        }
        String note = invoice.optString("note", "").trim();
        if (!note.isEmpty()) drawRightText(state.canvas, "شرح: " + note, RIGHT - 9f, buyerBottom + 70f, 8f, COLOR_TEXT, false, 510f);

        // Traced for the default layout without the extra buyer row: info panel 135 to 157, its
        // rows to 212, buyer panel to 234, buyer rows to 280, then 1 + 9 gives 290 and the head
        // ends at 316. Preview adds 6 + 16 for the seller identifier line.
        float tableTop = buyerBottom + buyerRows;
        if (isPreview) {
            tableTop += 6f;
            drawRightText(state.canvas, "شماره اقتصادی فروشنده: " + optText("sellerEconomicId", seller) + " | شناسه ملی فروشنده: " + optText("sellerNationalId", seller), RIGHT - 10f, tableTop + 12f, 8f, COLOR_TEXT, false, 505f);
            tableTop += 16f;
        } else {
            tableTop += 1f;
        }
        tableTop += 9f;
        // Classic and preview layouts use a grey head with dark text; other layouts use an accent
        // head with white text.
        int headColor = classicTable || isPreview ? 0xFFD9DFE7 : COLOR_ACCENT;
        float tableHeadBottom = tableTop + TABLE_HEAD_H;
        fillRect(state.canvas, headColor, LEFT, tableTop, RIGHT, tableHeadBottom);
        drawFrame(state.canvas, tableTop, tableHeadBottom);
        // Seven boundaries, right to left, frame six columns with widths 28, 218, 56, 59, 85 and
        // 119. drawItemRow repeats the same array, so both must change together.
        float[] xs = {RIGHT, RIGHT - 28f, RIGHT - 246f, RIGHT - 302f, RIGHT - 361f, RIGHT - 446f, LEFT};
        String[] headers = {"ردیف", "شرح کالا / خدمات", "مقدار", "واحد", "فی", "مبلغ کل"};
        // Each header is centered between its two boundaries and truncated to the column width
        // minus 3.
        for (int index = 0; index < headers.length; index++) {
            drawCenteredText(state.canvas, headers[index], (xs[index] + xs[index + 1]) / 2f, tableTop + 18f, 9f, classicTable || isPreview ? COLOR_TEXT : Color.WHITE, true, xs[index] - xs[index + 1] - 3f);
        }
        state.top = tableHeadBottom;
        return state;
    }

    /**
     * Draws one table row of height ITEM_H at top; index is the item's array position and is shown
     * as index + 1.
     */
    public final void drawItemRow(Canvas canvas, JSONObject item, int index, float top) {
        // Even positions get a light fill before the frame is drawn, which gives alternating
        // shading.
        if (index % 2 == 0) fillRect(canvas, 0xFFF4F7FB, LEFT, top, RIGHT, top + ITEM_H);
        float bottom = top + ITEM_H;
        drawFrame(canvas, top, bottom);
        float[] xs = {RIGHT, RIGHT - 28f, RIGHT - 246f, RIGHT - 302f, RIGHT - 361f, RIGHT - 446f, LEFT};
        drawCenteredText(canvas, formatNumber(index + 1), (xs[0] + xs[1]) / 2f, top + 20f, 9f, COLOR_TEXT, false, 27f);
        drawRightText(canvas, item.optString("name", "کالا"), xs[1] - 7f, top + 20f, 10f, COLOR_TEXT, true, xs[1] - xs[2] - 12f);
        long qty = item.optLong("qty");
        long price = item.optLong("price");
        // A missing total is derived as qty times price, e.g. 3 × 12000 = 36000. A stored total
        // wins even when it differs, and a missing qty or price reads as 0.
        long total = item.optLong("total", qty * price);
        // The shown quantity prefers saleQty, while the derived total uses qty.
        drawCenteredText(canvas, formatNumber(item.optLong("saleQty", qty)), (xs[2] + xs[3]) / 2f, top + 20f, 10f, COLOR_TEXT, false, 52f);
        drawCenteredText(canvas, item.optString("saleUnit", item.optString("baseUnit", "عدد")), (xs[3] + xs[4]) / 2f, top + 20f, 9f, COLOR_TEXT, false, 55f);
        drawCenteredText(canvas, formatNumber(price), (xs[4] + xs[5]) / 2f, top + 20f, 9f, COLOR_TEXT, false, 82f);
        drawCenteredText(canvas, formatNumber(total), (xs[5] + xs[6]) / 2f, top + 20f, 9f, COLOR_TEXT, true, 86f);
        // Separators are drawn only at the five inner boundaries; drawFrame supplies the outer
        // edges.
        for (int x = 1; x < xs.length - 1; x++) {
            Paint paint = new Paint();
            paint.setColor(0xFFD3DAE3);
            paint.setStrokeWidth(0.5f);
            canvas.drawLine(xs[x], top, xs[x], bottom, paint);
        }
    }

    /**
     * Draws a heading panel and seven label and amount rows, starting 13 units below startTop, and
     * returns the next free y, which is 212 units below startTop.
     */
    public final float drawTotals(Canvas canvas, float startTop) {
        float top = startTop + 13f;
        // Subtotal falls back to amount and the payable amount is amount minus returns; paid and
        // due are taken as stored, not computed here.
        long subtotal = invoice.optLong("subtotal", invoice.optLong("amount"));
        long discount = invoice.optLong("discount");
        long tax = invoice.optLong("tax");
        long returns = invoice.optLong("returnsTotal");
        long net = invoice.optLong("amount") - returns;
        long paid = invoice.optLong("paid");
        long due = invoice.optLong("due");

        float headBottom = top + TOTALS_HEAD_H;
        fillRect(canvas, COLOR_PANEL, LEFT, top, RIGHT, headBottom);
        drawFrame(canvas, top, headBottom);
        drawRightText(canvas, "جمع‌بندی و تسویه", RIGHT - 12f, top + 17f, 11f, COLOR_TEXT, true, 420f);

        String[] labels = {"جمع مبلغ کالا / خدمات", "تخفیف", "مالیات و عوارض", "مرجوعی", "مبلغ قابل پرداخت", "دریافت‌شده", "مانده"};
        long[] values = {subtotal, discount, tax, returns, net, paid, due};
        // The first baseline is 20 units below the heading's bottom, and each row adds 22.
        float y = top + 44f;
        for (int index = 0; index < labels.length; index++) {
            // The fifth row, the payable amount, gets a highlight band, bold text and the accent
            // color.
            if (index == 4) fillRect(canvas, 0xFFE5F1FF, LEFT + 2f, y - 14f, RIGHT - 2f, y + 8f);
            drawRightText(canvas, labels[index], RIGHT - 12f, y, 10f, COLOR_TEXT, index == 4, 260f);
            drawText(canvas, formatNumber(values[index]) + " " + currency, LEFT + 10f, y, 10f, index == 4 ? COLOR_ACCENT : COLOR_TEXT, index == 4, Paint.Align.LEFT, 220f);
            y += TOTALS_ROW_H;
        }
        // After the loop, y is one row past the last baseline, so this rule sits 10 units below
        // that baseline.
        drawHorizontalRule(canvas, LEFT + 5f, y - 12f, 560f);
        return y + 1f;
    }

    /**
     * Draws the footer text at top, the signature area below it, and fixed notes measured up from
     * pageBottom, which is the page height in layout units.
     */
    public final void drawFooter(Canvas canvas, float top, float pageBottom) {
        String footer = template.optString("footer", "از خرید شما سپاسگزاریم");
        if (!footer.isEmpty()) drawRightText(canvas, footer, RIGHT - 10f, top + 10f, 9f, COLOR_TEXT, false, 515f);
        float creditTop = top + 22f;
        // The signature area starts no lower than 125 units above the page bottom: with pageBottom
        // 842 and top 720, 742 becomes 717.
        creditTop = Math.min(creditTop, pageBottom - 125f);
        if (template.optBoolean("showSignatures", true)) {
            drawHorizontalRule(canvas, LEFT + 16f, creditTop + 73f, 275f);
            drawHorizontalRule(canvas, 325f, creditTop + 73f, RIGHT - 16f);
            drawCenteredText(canvas, "امضا و مهر فروشنده", 438f, creditTop + 88f, 9f, COLOR_TEXT, true, 230f);
            drawCenteredText(canvas, "امضا خریدار", 162f, creditTop + 88f, 9f, COLOR_TEXT, true, 230f);
            // Signature and stamp images sit over the seller's side and are drawn only when
            // signatures are enabled.
            if (signatureBitmap != null) drawImageFit(canvas, signatureBitmap, 321f, creditTop, 443f, creditTop + 67f);
            if (stampBitmap != null) drawImageFit(canvas, stampBitmap, 439f, creditTop, 541f, creditTop + 72f);
        }
        // These fixed lines sit 42 and 59 units above the page bottom, inside the outer frame that
        // ends at 31.
        drawCenteredText(canvas, "صدور با نرم‌افزار دفترینه | نسخه آزمایشی", PAGE_W / 2f, pageBottom - 42f, 8f, 0xFF667387, false, 510f);
        if (isPreview) drawCenteredText(canvas, "این فایل فقط پیش‌نویس چاپی است و جایگزین ارسال و تأیید سامانه مؤدیان نیست.", PAGE_W / 2f, pageBottom - 59f, 9f, 0xFFA32222, true, 510f);
    }

    /**
     * Must follow every startPage; restoring first undoes the scale before the page is handed back
     * to the document.
     */
    public final void finishPage(PdfPageState state) {
        state.canvas.restore();
        pdfDocument.finishPage(state.page);
    }

    /**
     * Text is drawn on a single line, so line breaks become spaces and null becomes an empty
     * string; text wider than maxWidth is cut from the end.
     */
    public final void drawText(Canvas canvas, String value, float x, float y, float size, int color, boolean bold, Paint.Align align, float maxWidth) {
        String text = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * fontScale);
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Each pass drops two characters and adds one ellipsis, so the text shrinks by one
        // character until it fits or is one character long. maxWidth is in layout units and does
        // not grow with fontScale.
        while (text.length() > 1 && paint.measureText(text) > maxWidth) {
            text = text.substring(0, text.length() - 2) + "…";
        }
        canvas.drawText(text, x, y, paint);
    }

    public final void drawRightText(Canvas canvas, String text, float rightX, float y, float size, int color, boolean bold, float maxWidth) {
        drawText(canvas, text, rightX, y, size, color, bold, Paint.Align.RIGHT, maxWidth);
    }

    public final void drawCenteredText(Canvas canvas, String text, float centerX, float y, float size, int color, boolean bold, float maxWidth) {
        drawText(canvas, text, centerX, y, size, color, bold, Paint.Align.CENTER, maxWidth);
    }

    /**
     * Frames always span LEFT to RIGHT; only top and bottom vary.
     */
    public static void drawFrame(Canvas canvas, float top, float bottom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_BORDER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.9f);
        canvas.drawRect(LEFT, top, RIGHT, bottom, paint);
    }

    public static void fillRect(Canvas canvas, int color, float left, float top, float right, float bottom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public static void drawHorizontalRule(Canvas canvas, float left, float y, float right) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(COLOR_BORDER);
        paint.setStrokeWidth(0.8f);
        canvas.drawLine(left, y, right, y, paint);
    }

    /**
     * Fits the image inside the box without distortion and centers it along the dimension with
     * spare room.
     */
    public static void drawImageFit(Canvas canvas, Bitmap image, float left, float top, float right, float bottom) {
        if (image == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float areaW = right - left;
        float areaH = bottom - top;
        // A 200 by 100 logo in the 74 by 72 header box gets min(0.37, 0.72) = 0.37, so it is drawn
        // 74 by 37 and offset 17.5 down.
        float scale = Math.min(areaW / image.getWidth(), areaH / image.getHeight());
        float drawW = image.getWidth() * scale;
        float drawH = image.getHeight() * scale;
        RectF target = new RectF(left + (areaW - drawW) / 2f, top + (areaH - drawH) / 2f,
                left + (areaW + drawW) / 2f, top + (areaH + drawH) / 2f);
        canvas.drawBitmap(image, null, target, paint);
    }

    /**
     * Formats with the fa-IR locale's conventions, creating a new formatter on each call.
     */
    public static String formatNumber(long value) {
        return NumberFormat.getInstance(new Locale("fa", "IR")).format(value);
    }

    /**
     * Returns an empty string, never null, for a null object or a missing key.
     */
    public static String optText(String name, JSONObject object) {
        return object == null ? "" : object.optString(name, "");
    }
}
