/*
 * Starts the Capacitor bridge with the app's plugins and paints the WebView in the remembered
 * splash colour. On Android 12 and later it keeps the first frame from drawing until the page
 * reports loaded or 2.5 seconds pass.
 */
package study.haru.korean;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
	private boolean pageLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate so the bridge created there includes them.
		registerPlugin(HaruSpeechPlugin.class);
		registerPlugin(HaruPrintPlugin.class);
		registerPlugin(HaruPushPlugin.class);
		registerPlugin(HaruSplashPlugin.class);
		super.onCreate(savedInstanceState);
		if (getBridge() != null) {
			// The WebView's background shows the remembered colour instead of the default.
			getBridge().getWebView().setBackgroundColor(HaruSplashPlugin.background(this));
		}
		holdSplashUntilPageLoads();
	}

	private void holdSplashUntilPageLoads() {
		// Below Android 12, or without a bridge, nothing is held back.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getBridge() == null) return;
		getBridge().addWebViewListener(new WebViewListener() {
			@Override
			public void onPageLoaded(WebView webView) {
				pageLoaded = true;
			}
		});
		// Release the splash screen even if no page load is reported.
		new Handler(Looper.getMainLooper()).postDelayed(() -> pageLoaded = true, 2500);
		View content = findViewById(android.R.id.content);
		content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Returning false cancels this draw, so the system splash stays up; once
				// pageLoaded is set, the listener removes itself and drawing goes on.
				if (!pageLoaded) return false;
				content.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}
}
