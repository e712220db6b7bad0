/*
 * Remembers the splash look chosen by the web layer. remember validates a colour string, stores it
 * in the "haru_splash" preferences and, on Android 13 and later, sets the activity's splash theme
 * from the palette and dark flag. background reads the stored colour back when the app starts, and
 * falls back to the bundled resource when the value is absent or cannot be parsed.
 */
package study.haru.korean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "HaruSplash")
public final class HaruSplashPlugin extends Plugin {
    private static final String PREFS = "haru_splash";
    private static final String BACKGROUND = "background";

    static int background(Context context) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(BACKGROUND, null);
        if (saved != null) {
            try {
                // A stored value that fails to parse falls through to the bundled colour.
                return Color.parseColor(saved);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Fall back to the bundled splash colour.
        return context.getColor(R.color.haru_splash_background);
    }

    @PluginMethod
    public void remember(PluginCall call) {
        String palette = call.getString("palette");
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        String background = call.getString("background");
        try {
            // Parsing here only validates the value; a null or malformed colour is rejected before
            // anything is stored.
            Color.parseColor(background);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            call.reject("Invalid background colour.");
            return;
        }
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(BACKGROUND, background).apply();
        Activity activity = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
            // A null palette, or a pair that HaruSplashThemes does not know, gives theme 0.
            int theme = palette == null ? 0 : HaruSplashThemes.style(palette, dark);
            activity.getSplashScreen().setSplashScreenTheme(theme);
        }
        call.resolve();
    }
}
