/*
 * Wraps Android TextToSpeech for the web layer. The engine is created asynchronously. Speak calls
 * that arrive before initialisation are queued in waiting, then spoken or rejected once the status
 * arrives; after a failed init, later calls are rejected at once. All fields are touched only
 * inside posts to the main handler, including the progress callbacks. Calls that ask to wait are
 * kept in speaking by utterance id until complete resolves them, and stop, pause and destroy flush
 * both collections with completed false.
 */
package study.haru.korean;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@CapacitorPlugin(name = "HaruSpeech")
public class HaruSpeechPlugin extends Plugin {
    private TextToSpeech engine;
    private boolean ready = false;
    private boolean failed = false;
    /**
     * Cleared on pause; while it is false, performSpeak resolves with completed false instead of
     * speaking.
     */
    private boolean active = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Calls received before the init status arrives.
     */
    private final List<PluginCall> waiting = new ArrayList<>();
    /**
     * Utterance id to the call that waits for that utterance to finish.
     */
    private final Map<String, PluginCall> speaking = new HashMap<>();

    @Override
    public void load() {
        // The init callback posts back to the main handler so that status handling runs in the
        // same order as every other state change.
        main.post(() -> engine = new TextToSpeech(getContext(), status -> main.post(() -> {
            ready = status == TextToSpeech.SUCCESS;
            failed = !ready;
            if (ready) {
                engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {}

                    @Override
                    public void onDone(String utteranceId) {
                        // Finished normally resolves completed true, an error rejects, and a stop
                        // resolves completed false.
                        main.post(() -> complete(utteranceId, true, null));
                    }

                    @Override
                    public void onError(String utteranceId) {
                        main.post(() -> complete(utteranceId, false, "Не удалось произнести слово."));
                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted) {
                        main.post(() -> complete(utteranceId, false, null));
                    }
                });
            }
            // Each queued call gets the outcome of initialisation, and then the list is emptied.
            for (PluginCall call : new ArrayList<>(waiting)) {
                if (ready) {
                    performSpeak(call);
                } else {
                    call.reject("Не удалось запустить синтез речи. Проверьте системный TTS-движок.");
                }
            }
            waiting.clear();
        })));
    }

    @PluginMethod
    public void speak(PluginCall call) {
        main.post(() -> {
            if (failed) {
                call.reject("Синтез речи недоступен. Установите системный TTS-движок.");
            } else if (!ready) {
                waiting.add(call);
            } else {
                performSpeak(call);
            }
        });
    }

    private void performSpeak(PluginCall call) {
        if (!active) {
            JSObject result = new JSObject();
            result.put("completed", false);
            call.resolve(result);
            return;
        }
        String text = call.getString("text", "");
        Locale locale = Locale.forLanguageTag(call.getString("language", "ko-KR"));
        // The language is set first; missing data or an unsupported language rejects with the
        // language name written in Russian.
        int languageResult = engine.setLanguage(locale);
        if (languageResult == TextToSpeech.LANG_MISSING_DATA
                || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            call.reject("Не установлен голос " + locale.getDisplayLanguage(new Locale("ru")) +
                    ". Добавьте язык в настройках «Синтез речи» Android.");
            return;
        }
        // Keeps only voices for the same language that need no network, best quality first, then
        // by name for a stable order.
        List<Voice> voices = new ArrayList<>();
        if (engine.getVoices() != null) {
            for (Voice voice : engine.getVoices()) {
                if (voice.getLocale().getLanguage().equals(locale.getLanguage())
                        && !voice.isNetworkConnectionRequired()) {
                    voices.add(voice);
                }
            }
        }
        voices.sort((first, second) -> {
            int quality = Integer.compare(second.getQuality(), first.getQuality());
            return quality != 0 ? quality : first.getName().compareTo(second.getName());
        });
        Integer requestedSpeaker = call.getInt("speaker");
        // speaker is 0 or 1, and anything else becomes 0; conversation is on only when 0 or 1 was
        // passed explicitly. Example: speaker 2 gives speaker 0 with conversation off.
        int speaker = requestedSpeaker == null || (requestedSpeaker != 0 && requestedSpeaker != 1)
                ? 0 : requestedSpeaker;
        boolean conversation = requestedSpeaker != null
                && (requestedSpeaker == 0 || requestedSpeaker == 1);
        if (conversation) {
            List<Voice> specificVoices = new ArrayList<>();
            for (Voice voice : voices) {
                // A voice whose name only restates its locale tag, such as "ko_KR" or
                // "ko-KR-language" against tag ko-kr, is dropped as generic; if every voice is
                // generic, only the best one is kept.
                String name = voice.getName().replace('_', '-').toLowerCase(Locale.ROOT);
                String tag = voice.getLocale().toLanguageTag().toLowerCase(Locale.ROOT);
                if (!name.equals(tag) && !name.equals(tag + "-language")) {
                    specificVoices.add(voice);
                }
            }
            if (!specificVoices.isEmpty()) {
                voices = specificVoices;
            } else if (voices.size() > 1) {
                voices = new ArrayList<>(voices.subList(0, 1));
            }
            if (!voices.isEmpty()) {
                // The partner prefers a name matching ko-kr-x-koc or -kod and otherwise takes the
                // best voice; the learner prefers ism or kob, then any other voice, and otherwise
                // stays the partner.
                Voice partner = voices.get(0);
                for (Voice voice : voices) {
                    if (voice.getName().toLowerCase(Locale.ROOT).matches("ko-kr-x-ko[cd](-.*)?")) {
                        partner = voice;
                        break;
                    }
                }
                Voice learner = partner;
                for (Voice voice : voices) {
                    if (voice != partner
                            && voice.getName().toLowerCase(Locale.ROOT).matches("ko-kr-x-(ism|kob)(-.*)?")) {
                        learner = voice;
                        break;
                    }
                }
                if (learner == partner) {
                    for (Voice voice : voices) {
                        if (voice != partner) {
                            learner = voice;
                            break;
                        }
                    }
                }
                List<Voice> selected = new ArrayList<>();
                selected.add(partner);
                if (learner != partner) {
                    selected.add(learner);
                }
                voices = selected;
            }
        }
        // Example: with two voices selected, speaker 1 uses index 1 (the learner); with one voice,
        // both speakers share it and only the pitch tells them apart.
        int voiceIndex = conversation ? speaker : 0;
        if (!voices.isEmpty()) {
            engine.setVoice(voices.get(voiceIndex % voices.size()));
        }
        // Some offline engines lack a real second voice. A restrained pitch split
        // keeps the two speakers distinguishable.
        engine.setPitch(conversation && voices.size() <= 1
                ? (speaker == 0 ? 0.90f : 1.12f) : 1.0f);
        engine.setSpeechRate(call.getFloat("rate", 0.85f));
        // The nanoTime-based id matches progress callbacks back to this call.
        String id = "haru-" + System.nanoTime();
        boolean waitUntilDone = Boolean.TRUE.equals(call.getBoolean("waitUntilDone", false));
        if (waitUntilDone) speaking.put(id, call);
        // QUEUE_FLUSH drops anything queued or playing before this utterance.
        int result = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        if (result == TextToSpeech.ERROR) {
            speaking.remove(id);
            call.reject("Не удалось произнести слово.");
        } else if (!waitUntilDone) call.resolve();
    }

    private void complete(String utteranceId, boolean completed, String error) {
        PluginCall call = speaking.remove(utteranceId);
        // Ids of calls that did not wait, or that were already completed, are ignored.
        if (call == null) return;
        if (error != null) {
            call.reject(error);
            return;
        }
        JSObject result = new JSObject();
        result.put("completed", completed);
        call.resolve(result);
    }

    @PluginMethod
    public void engine(PluginCall call) {
        main.post(() -> {
            JSObject result = new JSObject();
            // Empty string while the engine has not yet been created.
            result.put("engine", engine == null ? "" : engine.getDefaultEngine());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            if (engine != null) engine.stop();
            cancelPending();
            call.resolve();
        });
    }

    private void cancelPending() {
        // Iterates a copy because complete removes entries from speaking.
        for (String id : new ArrayList<>(speaking.keySet())) complete(id, false, null);
        JSObject result = new JSObject();
        result.put("completed", false);
        // Queued calls are resolved, not rejected.
        for (PluginCall pending : waiting) pending.resolve(result);
        waiting.clear();
    }

    @Override
    protected void handleOnPause() {
        main.post(() -> {
            // Stays inactive until resume, so queued or new speech is not played in the
            // background.
            active = false;
            if (engine != null) engine.stop();
            cancelPending();
        });
    }

    @Override
    protected void handleOnResume() {
        main.post(() -> active = true);
    }

    @Override
    protected void handleOnDestroy() {
        main.post(() -> {
            cancelPending();
            if (engine != null) {
                engine.stop();
                engine.shutdown();
            }
        });
    }
}
