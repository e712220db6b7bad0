/*
 * Turns an HTML string from the web layer into a system print job. printHtml validates the
 * document on the calling thread, then does the rest on the main looper. There it builds a WebView
 * with scripts, storage, file access and network all disabled, loads the HTML, and waits for
 * onPageFinished. It then wraps the WebView's print adapter so the view is destroyed when printing
 * finishes. The fields renderer, job, loadingCall and loadTimeout are shared state that is touched
 * only through the main handler. A non-null renderer means a print is in progress and blocks new
 * requests. A 30-second timeout, load errors, a crashed renderer or activity destruction each
 * reject the pending call and dispose the view.
 */
package study.haru.korean;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "HaruPrint")
public final class HaruPrintPlugin extends Plugin {
  /**
   * 12 MiB, which is 12,582,912 bytes. The size is measured in UTF-8, so each Cyrillic letter
   * counts as two bytes.
   */
  static final int MAX_HTML_BYTES = 12 * 1024 * 1024;

  private final Handler main = new Handler(Looper.getMainLooper());
  private WebView renderer;
  private PrintJob job;
  private PluginCall loadingCall;
  private Runnable loadTimeout;

  /**
   * Returns a message for the user, or null when the document may be printed. Null, empty and
   * whitespace-only HTML are all treated as empty.
   */
  static String documentError(String html) {
    if (html == null || html.trim().isEmpty()) return "Документ для печати пуст.";
    if (html.getBytes(StandardCharsets.UTF_8).length > MAX_HTML_BYTES) {
      return "Документ слишком большой для печати. Уменьшите число вопросов или изображений.";
    }
    return null;
  }

  /**
   * Replaces control characters with spaces, trims, and cuts the result to 120 characters. A null
   * title, or one that is only control characters and spaces, falls back to the default.
   */
  static String printTitle(String title) {
    if (title == null) return "Haru · Тест";
    String safe = title.replaceAll("[\\p{Cntrl}]", " ").trim();
    return safe.isEmpty() ? "Haru · Тест" : safe.substring(0, Math.min(120, safe.length()));
  }

  static WebView createRenderer(Context context) {
    WebView view = new WebView(context);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setDomStorageEnabled(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setBlockNetworkLoads(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    view.setWebViewClient(new OfflineClient());
    return view;
  }

  @PluginMethod
  public void printHtml(PluginCall call) {
    String html = call.getString("html");
    String validation = documentError(html);
    if (validation != null) {
      call.reject(validation);
      return;
    }
    String jobTitle = printTitle(call.getString("title"));
    // Validation above runs before this post, so an empty or oversized document is rejected
    // without touching the UI thread.
    main.post(() -> {
      if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
        call.reject("Откройте приложение, чтобы напечатать тест.");
        return;
      }
      if (renderer != null) {
        call.reject("Сначала завершите открытое окно печати.");
        return;
      }
      PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
      if (printManager == null) {
        call.reject("Системная печать недоступна на этом устройстве.");
        return;
      }
      // Set before the try block so that rejectLoading in either catch can still reject this call.
      loadingCall = call;
      try {
        WebView target = createRenderer(getActivity());
        renderer = target;
        target.setWebViewClient(new OfflineClient() {
          private boolean submitted;

          @Override
          public void onPageFinished(WebView view, String url) {
            // The page can finish more than once. The call may also already be rejected by the
            // timeout or an error, or the view may already be disposed. Any of these cases ends
            // here.
            if (submitted || renderer != view || loadingCall != call) return;
            submitted = true;
            // Prevents the timeout from rejecting the call and destroying the view after the print
            // dialog is already open.
            main.removeCallbacks(loadTimeout);
            try {
              PrintDocumentAdapter delegate = view.createPrintDocumentAdapter(jobTitle);
              PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                @Override public void onStart() {
                  delegate.onStart();
                }
                @Override
                public void onLayout(
                    PrintAttributes oldAttributes,
                    PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal,
                    LayoutResultCallback callback,
                    Bundle metadata) {
                  delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
                }
                @Override
                public void onWrite(
                    PageRange[] pages,
                    ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal,
                    WriteResultCallback callback) {
                  delegate.onWrite(pages, destination, cancellationSignal, callback);
                }
                @Override public void onFinish() {
                  try {
                    delegate.onFinish();
                  } finally {
                    // Disposal is posted to the main thread, so the WebView is destroyed only
                    // after the print framework has finished with the delegate.
                    main.post(() -> dispose(view));
                  }
                }
              };
              job = printManager.print(
                  jobTitle,
                  adapter,
                  new PrintAttributes.Builder().build());
              if (job == null) throw new IllegalStateException("Print job unavailable");
              // Cleared before resolving, so a later rejectLoading cannot also reject a call that
              // was already resolved.
              loadingCall = null;
              call.resolve();
            } catch (Exception ex) {
              rejectLoading("Не удалось открыть системную печать. Попробуйте ещё раз.");
              dispose(view);
            }
          }

          @Override
          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Sub-resource failures are ignored. Only a failure of the document itself aborts the
            // print.
            if (!request.isForMainFrame()) return;
            rejectLoading("Не удалось подготовить документ для печати.");
            dispose(view);
          }

          @Override
          public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            rejectLoading("Рендерер печати завершился. Уменьшите документ и повторите.");
            if (job != null) job.cancel();
            dispose(view);
            // Returning true reports that the app handled the crash, which keeps the process
            // alive. The dead view is then destroyed.
            return true;
          }
        });
        loadTimeout = () -> {
          rejectLoading("Подготовка печати заняла слишком долго. Повторите попытку.");
          dispose(target);
        };
        // Scheduled before loading starts, so a page that never finishes still frees the renderer
        // after 30,000 ms.
        main.postDelayed(loadTimeout, 30_000);
        target.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      } catch (Exception ex) {
        rejectLoading("Не удалось подготовить документ для печати.");
        // renderer may still be null if createRenderer threw, and dispose ignores null.
        dispose(renderer);
      }
    });
  }

  /**
   * Rejects at most once per call, because the field is cleared after the first reject.
   */
  private void rejectLoading(String message) {
    if (loadingCall != null) {
      loadingCall.reject(message);
      loadingCall = null;
    }
  }

  private void dispose(WebView view) {
    // Acts only on the current renderer, so a late callback from a view that was already replaced
    // or disposed changes nothing. The job reference is dropped here, but the job is not
    // cancelled.
    if (view == null || renderer != view) return;
    if (loadTimeout != null) main.removeCallbacks(loadTimeout);
    renderer = null;
    job = null;
    view.stopLoading();
    view.destroy();
  }

  @Override
  protected void handleOnDestroy() {
    // Posted so that the cleanup runs on the same thread as every other change to the shared
    // fields.
    main.post(() -> {
      rejectLoading("Приложение закрыто до подготовки печати.");
      if (job != null) job.cancel();
      dispose(renderer);
    });
  }

  /**
   * Every navigation is refused. Every request routed through shouldInterceptRequest is answered
   * with an empty text/plain body, so the document cannot load anything beyond its own markup.
   * Both overloads of each hook are overridden, so API levels that still call the string-based
   * ones are covered too.
   */
  static class OfflineClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return true;
    }

    private WebResourceResponse blocked() {
      return new WebResourceResponse(
          "text/plain",
          "UTF-8",
          new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      return blocked();
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return blocked();
    }
  }
}
