/*
 * The Android device that Haru runs on here, under Robolectric: it supplies what Robolectric lacks
 * (a WebView package, a text-to-speech engine with Korean voices that reports init, the notification
 * permission granted, Firebase's init provider started, FCM's token service and the messaging service
 * bound), launches MainActivity as the launcher would, plays the page's part on the bridge, and
 * delivers FCM data messages as Google Play services would. The start and the tests share it.
 */
package study.haru.korean.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import study.haru.korean.HaruMessagingService;
import study.haru.korean.MainActivity;

public final class HaruHost {
    public static final String TTS_ENGINE = "host.tts.korean";
    private static final String REPLY = "window.Capacitor.fromNative(";

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    private int scriptsRead;
    private int spokenRead;
    private int jobsRead;
    private int calls;
    public final List<JSONObject> events = new ArrayList<>();
    private TextToSpeech speech;
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<>());

    public HaruHost() throws Exception {
        HostWebView.scripts.clear();
        HostWebView.finishLoads = true;
        HostPrintManager.reset();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        // A Korean text-to-speech engine, set as the default, with offline and network voices.
        ComponentName engine = new ComponentName(TTS_ENGINE, TTS_ENGINE + ".Engine");
        // Only the engine's service entry and intent filter exist: no engine runs, and voices,
        // spoken text and init all come from Robolectric's TextToSpeech shadow. On a device the
        // engine itself calls onInit.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, TTS_ENGINE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        for (String name : new String[] {"ko-kr-x-koc-local", "ko-kr-x-kod-network", "ko-kr-x-ism-local", "ko-kr-x-kob-network", "ko-KR-language"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.KOREA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL,
                    name.endsWith("-network"), Collections.emptySet()));
        }

        // The permission is granted outright with no prompt, where Android 13 and later ask the
        // user first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Google Play services' token service joins the app's Firebase components, then Android
        // starts Firebase's init provider, as it starts every manifest provider.
        PackageManager packages = app.getPackageManager();
        ServiceInfo discovery = packages.getServiceInfo(new ComponentName(app, ComponentDiscoveryService.class), PackageManager.GET_META_DATA);
        discovery.metaData.putString("com.google.firebase.components:" + HostTokenService.class.getName(),
                "com.google.firebase.components.ComponentRegistrar");
        shadowOf(packages).addOrUpdateService(discovery);
        FirebaseApp.clearInstancesForTest();
        FcmBroadcastProcessor.reset();
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".firebaseinitprovider").close();

        // FCM binds the messaging service for each message and new token; Robolectric creates no
        // service on bind.
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        HaruMessagingService service = Robolectric.setupService(HaruMessagingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, HaruMessagingService.class), service.onBind(bind));
    }

    /** Opens the app from the launcher: MainActivity created and resumed, the page loaded. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** launch(), then the speech engine reports a successful init. */
    public MainActivity start() {
        launch();
        reportSpeechInit(TextToSpeech.SUCCESS);
        return controller.get();
    }

    public void reportSpeechInit(int status) {
        speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        spokenRead = 0;
        // The status is whatever the caller passes, so a test can report TextToSpeech.ERROR for an
        // engine that otherwise works.
        shadowOf(speech).getOnInitListener().onInit(status);
        idle();
    }

    /** The user leaves the app and Android destroys its activity. */
    public void close() {
        controller.pause().stop().destroy();
        idle();
    }

    public WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    public int background() {
        return Shadow.<ShadowWebView>extract(webView()).getBackgroundColor();
    }

    /** Posts a message as the page does; returns once the plugin method has run on its thread. */
    public void send(String message) throws InterruptedException {
        ShadowWebView shadow = Shadow.extract(webView());
        ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(message);
        CountDownLatch ran = new CountDownLatch(1);
        controller.get().getBridge().execute(ran::countDown);
        ran.await(10, TimeUnit.SECONDS);
    }

    /** Posts a message as the page does and returns what the bridge sends back by the time it answers. */
    public List<String> post(String message) throws JSONException, InterruptedException {
        String answer = "\"callbackId\":\"" + new JSONObject(message).optString("callbackId") + "\"";
        send(message);
        waitFor(() -> HostWebView.scripts.stream().skip(scriptsRead).anyMatch(s -> s.startsWith(REPLY) && s.contains(answer)), 10_000);
        return page();
    }

    /** Calls a plugin method as the page does; returns the bridge's answer, keeps the rest in events. */
    public JSONObject call(String plugin, String method, String options) throws JSONException, InterruptedException {
        String id = "call" + ++calls;
        JSONObject answer = null;
        for (String reply : post(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString())) {
            JSONObject json = new JSONObject(reply);
            if (id.equals(json.getString("callbackId"))) answer = json;
            else events.add(json);
        }
        return answer;
    }

    /** An FCM data message, delivered as Google Play services delivers it: an ordered broadcast. */
    public List<String> deliver(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        data.forEach(intent::putExtra);
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        AtomicBoolean handled = new AtomicBoolean();
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                handled.set(true);
            }
        }, null, 0, null, null);
        waitFor(handled::get, 10_000);
        return page();
    }

    /** What the bridge has sent to the page since the last call, after the app has gone quiet. */
    public List<String> page() {
        int seen;
        do {
            seen = HostWebView.scripts.size();
            waitFor(() -> false, 150);
        } while (seen != HostWebView.scripts.size());
        List<String> replies = new ArrayList<>();
        for (String script : HostWebView.scripts.subList(scriptsRead, seen)) {
            if (script.startsWith(REPLY)) replies.add(script.substring(REPLY.length(), script.lastIndexOf(')')));
        }
        scriptsRead = seen;
        return replies;
    }

    /** What the device has shown or done since the last call: speech, print dialogs, notifications. */
    public List<String> shown() {
        List<String> shown = new ArrayList<>();
        if (speech != null) {
            List<String> spoken = shadowOf(speech).getSpokenTextList();
            Voice voice = shadowOf(speech).getCurrentVoice();
            for (String text : spoken.subList(spokenRead, spoken.size())) {
                shown.add("speech: " + (voice == null ? "default voice" : voice.getName()) + " says \"" + text + "\"");
            }
            spokenRead = spoken.size();
        }
        for (String job : HostPrintManager.jobs.subList(jobsRead, HostPrintManager.jobs.size())) {
            shown.add("print dialog: job \"" + job + "\"");
        }
        jobsRead = HostPrintManager.jobs.size();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notificationsShown.add(notification)) {
                shown.add("notification: \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" / \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
        return shown;
    }

    /** Runs the main looper while the app's other threads work, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
