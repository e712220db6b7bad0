/*
 * Stand-in for the parts of the system WebView that Robolectric lacks: a page load finishes (the
 * client hears onPageFinished, the progress is 100) once the load is handed over, each script
 * evaluated on the page is kept so the host can read what the bridge sends to the page, and the
 * renderer's print adapter lays out one page and writes nothing, since no HTML is rendered here.
 */
package study.haru.korean.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** Every script evaluated on any web view, oldest first. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Whether page loads finish; a page that never finishes loading is a test's own case. */
    public static boolean finishLoads = true;

    private int progress;

    // Loads that follow succeed: the client hears onPageStarted, then onPageFinished at 100%.
    private void finishLoads() {
        // Callbacks fire at once, inside the load call; a real WebView reports them later as the
        // page loads.
        if (finishLoads) performSuccessfulPageLoadClientCallbacks();
        progress = finishLoads ? 100 : 0;
    }

    @Implementation
    protected int getProgress() {
        // Only 0 or 100 here, unlike a real WebView's gradual progress.
        return progress;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        finishLoads();
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        finishLoads();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // Nothing is written to destination, yet all pages are reported done; a real
                // WebView renders the page into it.
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            }
        };
    }
}
