package app.ledger;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

/** One printed page being drawn: its page, canvas, the page height in layout units and the current top. */
public final class PdfPageState {
    public PdfDocument.Page page;
    public Canvas canvas;
    public float pageHeight;
    public float top;
}
