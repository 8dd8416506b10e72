// Stand-in for the system print service, which Robolectric lacks (PrintManager.print does nothing
// there): it keeps the adapter and attributes the app hands over, so a test can play the print
// framework's onLayout and onWrite. Register with @Config(shadows = ShadowPrintManager.class).
package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    public static String lastName;
    public static PrintDocumentAdapter lastAdapter;
    public static PrintAttributes lastAttributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        lastName = name;
        lastAdapter = adapter;
        lastAttributes = attributes;
        return null;
    }
}
