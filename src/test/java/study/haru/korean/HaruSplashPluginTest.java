/*
 * Checks HaruSplash.remember. The palette and dark flag set the splash theme on the running
 * activity, and the background colour is stored for the next start, where it colours the web view.
 * A bad or missing colour is refused and leaves the bundled colour in place.
 */
package study.haru.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboSplashScreen;

import study.haru.korean.host.HaruHost;

@RunWith(RobolectricTestRunner.class)
public class HaruSplashPluginTest {
    @Test
    public void remembersColourAndThemeForNextStart() throws Exception {
        HaruHost host = new HaruHost();
        MainActivity activity = host.start();
        JSONObject reply = host.call("HaruSplash", "remember", "{palette:'ocean',dark:true,background:'#102030'}");
        assertTrue(reply.getBoolean("success"));
        assertEquals(R.style.Haru_Splash_Ocean_Dark, theme(activity));
        // With "Ocean" capitalised and dark false, the splash theme goes back to 0.
        host.call("HaruSplash", "remember", "{palette:'Ocean',dark:false,background:'#102030'}");
        assertEquals(0, theme(activity));
        host.close();
        host.start();
        // The stored "#102030" returns after a restart as the opaque colour 0xFF102030.
        assertEquals(0xFF102030, host.background());
    }

    @Test
    public void rejectsBadColourAndStoresNothing() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        JSONObject reply = host.call("HaruSplash", "remember", "{palette:'ocean',dark:true,background:'blue-ish'}");
        assertEquals("Invalid background colour.", reply.getJSONObject("error").getString("message"));
        // A missing background gets the same message as a malformed one.
        assertEquals("Invalid background colour.",
                host.call("HaruSplash", "remember", "{palette:'ocean'}").getJSONObject("error").getString("message"));
        host.close();
        host.start();
        // Neither refused call stored anything, so the next start falls back to the bundled
        // colour.
        assertEquals(host.app.getColor(R.color.haru_splash_background), host.background());
    }

    private static int theme(MainActivity activity) {
        return ((RoboSplashScreen) activity.getSplashScreen()).getSplashScreenTheme();
    }
}
