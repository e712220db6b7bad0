/*
 * Drives the HaruPrint plugin through the host's bridge the way the page does. It checks that only
 * one print document may be open at a time, that the job title is trimmed or given a default, and
 * that empty, oversized or slow-loading documents are refused with their Russian messages.
 * HostPrintManager records each job title and keeps its adapter open until finishDialogs runs, and
 * that open adapter is what holds a second print back.
 */
package study.haru.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import study.haru.korean.host.HaruHost;
import study.haru.korean.host.HostPrintManager;
import study.haru.korean.host.HostWebView;

@RunWith(RobolectricTestRunner.class)
public class HaruPrintPluginTest {
    /**
     * The title carries a tab and a newline, yet the job is expected as "Quiz 1", so the plugin
     * strips surrounding whitespace before naming the job.
     */
    private static final String QUIZ = "{html:'<h1>Quiz</h1>',title:'\\tQuiz 1\\n'}";

    @Test
    public void printsOneDocumentAtATime() throws Exception {
        HaruHost host = new HaruHost();
        MainActivity activity = host.start();
        assertTrue(host.call("HaruPrint", "printHtml", QUIZ).getBoolean("success"));
        assertEquals(List.of("Quiz 1"), HostPrintManager.jobs);
        // The first dialog is still open in HostPrintManager, so a second printHtml is refused
        // instead of queued.
        assertEquals("Сначала завершите открытое окно печати.", error(host, QUIZ));
        // The plugin keeps its rendering WebView in the field renderer; it is read by reflection
        // here so its destruction can be checked once the dialog is finished.
        WebView renderer = ReflectionHelpers.getField(activity.getBridge().getPlugin("HaruPrint").getInstance(), "renderer");
        HostPrintManager.finishDialogs();
        // Finishing the dialog only posts the cleanup to the main looper, so the looper must run
        // before destroy is checked.
        HaruHost.idle();
        assertTrue(shadowOf(renderer).wasDestroyCalled());
        assertTrue(host.call("HaruPrint", "printHtml", "{html:'<p>2</p>'}").getBoolean("success"));
        // A document sent without a title is printed under the default title "Haru · Тест".
        assertEquals(List.of("Quiz 1", "Haru · Тест"), HostPrintManager.jobs);
    }

    @Test
    public void rejectsEmptyDocumentAndSlowLoad() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        assertEquals("Документ для печати пуст.", error(host, "{html:'   '}"));
        assertEquals("Документ для печати пуст.", error(host, "{}"));
        // In UTF-8 "ж" is two bytes, so MAX_HTML_BYTES / 2 + 1 letters land just past the byte
        // limit: with a limit of 10, six letters make 12 bytes.
        assertTrue(HaruPrintPlugin.documentError("ж".repeat(HaruPrintPlugin.MAX_HTML_BYTES / 2 + 1)).startsWith("Документ слишком большой"));
        // Page loads never finish from here on, so the plugin can only end by its own timeout.
        HostWebView.finishLoads = false;
        // send is used rather than call, because call would wait for an answer that only comes
        // once the timeout has passed.
        host.send("{\"callbackId\":\"slow\",\"pluginId\":\"HaruPrint\",\"methodName\":\"printHtml\",\"options\":{\"html\":\"<p>1</p>\"}}");
        HaruHost.idle();
        // Thirty seconds of main-looper time is enough to pass the plugin's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(host.page().get(0).contains("Подготовка печати заняла слишком долго. Повторите попытку."));
        // After the timeout the renderer is dropped and no print job was opened.
        assertNull(ReflectionHelpers.getField(host.controller.get().getBridge().getPlugin("HaruPrint").getInstance(), "renderer"));
        assertTrue(HostPrintManager.jobs.isEmpty());
    }

    private static String error(HaruHost host, String options) throws Exception {
        return host.call("HaruPrint", "printHtml", options).getJSONObject("error").getString("message");
    }
}
