/*
 * Stand-in for the system print service, which Robolectric lacks (PrintManager.print returns no job
 * there). print() opens the "dialog": it keeps the job and its adapter; finishDialogs() is the user
 * pressing Print: the print framework's calls run on each open adapter, up to onFinish.
 */
package study.haru.korean.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class HostPrintManager {
    /** The title of each job opened, oldest first. */
    public static final List<String> jobs = new ArrayList<>();
    private static final List<PrintDocumentAdapter> open = new ArrayList<>();

    @RealObject private PrintManager realManager;

    /**
     * Records the job and keeps its adapter, with no dialog and no printing; the system print
     * service would show a dialog and drive the adapter itself.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setLabel(printJobName);
        info.setState(PrintJobInfo.STATE_CREATED);
        jobs.add(printJobName);
        open.add(documentAdapter);
        return ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, realManager));
    }

    public static void finishDialogs() {
        for (PrintDocumentAdapter adapter : new ArrayList<>(open)) {
            open.remove(adapter);
            adapter.onStart();
            adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override
                        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                            // No printer here: the document goes nowhere.
                            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, null, new CancellationSignal(),
                                    new PrintDocumentAdapter.WriteResultCallback() {});
                        }
                    }, new Bundle());
            // onFinish runs as soon as onWrite returns and the write result is ignored, where the
            // framework waits for the write callback.
            adapter.onFinish();
        }
    }

    public static void reset() {
        jobs.clear();
        open.clear();
    }
}
