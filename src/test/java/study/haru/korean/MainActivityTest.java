/*
 * Checks what MainActivity sets up at launch: the four Haru plugins on the bridge, the bundled
 * splash colour on the web view, and a pre-draw listener that holds the first frame until the page
 * loads or a timeout passes.
 */
package study.haru.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewTreeObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import study.haru.korean.host.HaruHost;
import study.haru.korean.host.HostWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPluginsAndBundledColour() throws Exception {
        HaruHost host = new HaruHost();
        MainActivity activity = host.start();
        for (String plugin : new String[] {"HaruSpeech", "HaruPrint", "HaruPush", "HaruSplash"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals(activity.getColor(R.color.haru_splash_background), host.background());
        // dispatchOnPreDraw returns false once the page has loaded, so drawing goes ahead.
        assertFalse(preDraw(activity).dispatchOnPreDraw());
    }

    @Test
    public void holdsSplashUntilPageLoadsOrTimeout() throws Exception {
        HaruHost host = new HaruHost();
        // The page never finishes loading, so only the timeout can release the hold.
        HostWebView.finishLoads = false;
        MainActivity activity = host.launch();
        // true means the listener cancelled the draw, so the first frame is still held.
        assertTrue("drawing is held", preDraw(activity).dispatchOnPreDraw());
        // 2.5 seconds of main-looper time is past the hold's timeout, so the next draw proceeds
        // without the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(preDraw(activity).dispatchOnPreDraw());
    }

    private static ViewTreeObserver preDraw(MainActivity activity) {
        return activity.findViewById(android.R.id.content).getViewTreeObserver();
    }
}
