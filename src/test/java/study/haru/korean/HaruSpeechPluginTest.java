/*
 * Exercises HaruSpeech against Robolectric's TextToSpeech shadow and the Korean voices the host
 * registers. It covers voice choice by speaker, the engine name, the message for a missing
 * language, calls made before the engine reports init, and how stop, pause, resume and destroy
 * settle a speak call that waits for speech to end. A speak answer carries completed, which is
 * true only when the speech ran to its end.
 */
package study.haru.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import study.haru.korean.host.HaruHost;

@RunWith(RobolectricTestRunner.class)
public class HaruSpeechPluginTest {
    /**
     * A raw bridge message for speak with waitUntilDone, for use with send where call would block
     * until the answer. %s is the callback id and %d the speaker.
     */
    private static final String SPEAK = "{\"callbackId\":\"%s\",\"pluginId\":\"HaruSpeech\",\"methodName\":\"speak\","
            + "\"options\":{\"text\":\"안녕하세요\",\"language\":\"ko-KR\",\"speaker\":%d,\"waitUntilDone\":true}}";

    @Test
    public void speaksWithPartnerAndLearnerVoices() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        String speak = "{text:'안녕하세요',language:'ko-KR',waitUntilDone:true,speaker:";
        assertTrue(host.call("HaruSpeech", "speak", speak + "1}").getJSONObject("data").getBoolean("completed"));
        // Speaker 1 picks ko-kr-x-ism-local from the five Korean voices the host registers.
        assertEquals("ko-kr-x-ism-local", engine.getCurrentVoice().getName());
        assertEquals("안녕하세요", engine.getLastSpokenText());
        host.call("HaruSpeech", "speak", speak + "0}");
        // Speaker 0 switches the engine to ko-kr-x-koc-local.
        assertEquals("ko-kr-x-koc-local", engine.getCurrentVoice().getName());
        assertEquals(HaruHost.TTS_ENGINE, host.call("HaruSpeech", "engine", "{}").getJSONObject("data").getString("engine"));
        JSONObject missing = host.call("HaruSpeech", "speak", "{text:'hi',language:'xx-XX'}");
        // The message names only the language part of the tag, "xx" from "xx-XX".
        assertEquals("Не установлен голос xx. Добавьте язык в настройках «Синтез речи» Android.",
                missing.getJSONObject("error").getString("message"));
    }

    @Test
    public void queuesUntilInitAndRejectsAfterFailure() throws Exception {
        HaruHost host = new HaruHost();
        // launch without start: the engine has not reported init yet, so the speak sent next is
        // held and gets no answer.
        host.launch();
        host.send(String.format(SPEAK, "queued", 1));
        assertTrue(host.page().isEmpty());
        // A failed init answers the held call with an error. Calls made afterwards get a different
        // message that says speech is unavailable.
        host.reportSpeechInit(TextToSpeech.ERROR);
        assertTrue(host.page().get(0).contains("Не удалось запустить синтез речи. Проверьте системный TTS-движок."));
        assertEquals("Синтез речи недоступен. Установите системный TTS-движок.",
                host.call("HaruSpeech", "speak", "{text:'a'}").getJSONObject("error").getString("message"));
    }

    @Test
    public void stopAndPauseSettleWaitingCalls() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        // Speech and stop reach the main thread together: stop cuts the speech off.
        host.send(String.format(SPEAK, "s1", 0));
        host.send("{\"callbackId\":\"s2\",\"pluginId\":\"HaruSpeech\",\"methodName\":\"stop\",\"options\":{}}");
        // The stopped speech is answered as a success with completed false, not as an error.
        assertTrue(host.page().get(0).contains("\"callbackId\":\"s1\",\"pluginId\":\"HaruSpeech\",\"methodName\":\"speak\",\"success\":true,\"data\":{\"completed\":false}"));
        host.send(String.format(SPEAK, "p1", 1));
        // Pausing the activity settles a waiting speak the same way, with completed false.
        host.controller.pause();
        assertTrue(host.page().get(0).contains("\"callbackId\":\"p1\",\"pluginId\":\"HaruSpeech\",\"methodName\":\"speak\",\"success\":true,\"data\":{\"completed\":false}"));
        int spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size();
        // While the activity is paused, speak answers completed false at once and adds nothing to
        // the spoken list, as the count checked after resume shows.
        assertFalse(host.call("HaruSpeech", "speak", "{text:'a',waitUntilDone:true}").getJSONObject("data").getBoolean("completed"));
        host.controller.resume();
        assertTrue(host.call("HaruSpeech", "speak", "{text:'a',waitUntilDone:true}").getJSONObject("data").getBoolean("completed"));
        // After resume only the one new utterance has been spoken since the count was taken.
        assertEquals(spoken + 1, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());
        host.close();
        // Destroying the activity shuts the speech engine down.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
