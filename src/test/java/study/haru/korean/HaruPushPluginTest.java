/*
 * Checks the HaruPush plugin on the host from end to end: getState, activate with an owner key,
 * the registration event, and FCM data messages that HaruMessagingService turns into
 * notifications. A message is shown only once per id, only for the owner key that is active, and
 * only when every field passes its checks. Deactivating, or activating another owner, clears what
 * was shown.
 */
package study.haru.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import study.haru.korean.host.HaruHost;

@RunWith(RobolectricTestRunner.class)
public class HaruPushPluginTest {
    /**
     * A key in UUID form; activate refuses "nope" but takes a second key that differs only in its
     * first character, so the plugin checks the key's form rather than a fixed list.
     */
    private static final String OWNER = "5f0c2a9e-1b7d-4c3e-9a51-2d8e6f4b7c10";

    /**
     * Map.of gives an immutable map, so it is copied into a HashMap because tests change single
     * fields with put.
     */
    private static Map<String, String> message(String owner, String id, String title, String body) {
        return new HashMap<>(Map.of("version", "1", "ownerKey", owner, "id", id, "title", title, "body", body));
    }

    private static List<Notification> shown(HaruHost host) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void activatesShowsMessagesOnceAndDeactivates() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        JSONObject state = host.call("HaruPush", "getState", "{}").getJSONObject("data");
        assertTrue(state.getBoolean("available"));
        // The deviceId stays the same across getState calls.
        assertEquals(state.getString("deviceId"), host.call("HaruPush", "getState", "{}").getJSONObject("data").getString("deviceId"));
        // The listener's callback stays open, so later registration events come back under
        // callbackId "listener", and call() files them in host.events.
        host.post("{\"callbackId\":\"listener\",\"pluginId\":\"HaruPush\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"registration\"}}");
        String token = host.call("HaruPush", "activate", "{ownerKey:'" + OWNER + "'}").getJSONObject("data").getString("token");
        HaruHost.waitFor(() -> !host.events.isEmpty(), 5000);
        // The token sent with the registration event is the same one activate returned.
        assertEquals(token, host.events.get(0).getJSONObject("data").getString("token"));

        Map<String, String> data = message(OWNER, "0b6f3c1e-8a2d-4f5b-9c7e-1d3a5b7c9e2f", "오늘의 단어", "새 단어 5개");
        host.deliver(data);
        // The same id delivered twice shows a single notification, so messages are deduplicated by
        // id.
        host.deliver(data);
        assertEquals(1, shown(host).size());
        Notification notification = shown(host).get(0);
        assertEquals("오늘의 단어", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HaruMessagingService.CHANNEL, notification.getChannelId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertTrue(host.call("HaruPush", "deactivate", "{}").getBoolean("success"));
        // deactivate also removes the notifications already shown.
        assertTrue(shown(host).isEmpty());
        // A new id ensures the next message is not dropped as a duplicate, so only the inactive
        // state can keep it hidden.
        data.put("id", "1b6f3c1e-8a2d-4f5b-9c7e-1d3a5b7c9e2f");
        host.deliver(data);
        assertTrue(shown(host).isEmpty());
        String again = host.call("HaruPush", "activate", "{ownerKey:'" + OWNER + "'}").getJSONObject("data").getString("token");
        // Activating again gives a fresh token rather than the earlier one.
        assertFalse(token.equals(again));
    }

    @Test
    public void rejectsBadOwnerAndIgnoresBadPayloads() throws Exception {
        HaruHost host = new HaruHost();
        host.start();
        assertEquals("Некорректная регистрация устройства.",
                host.call("HaruPush", "activate", "{ownerKey:'nope'}").getJSONObject("error").getString("message"));
        host.call("HaruPush", "activate", "{ownerKey:'" + OWNER + "'}");
        String id = "2b6f3c1e-8a2d-4f5b-9c7e-1d3a5b7c9e2f";
        // Each of the next six payloads breaks one rule: wrong version, another owner, an id not
        // in UUID form, an empty title, a 101-character title and a 501-character body.
        Map<String, String> wrongVersion = message(OWNER, id, "t", "b");
        wrongVersion.put("version", "2");
        host.deliver(wrongVersion);
        host.deliver(message("6f0c2a9e-1b7d-4c3e-9a51-2d8e6f4b7c10", id, "t", "b"));
        host.deliver(message(OWNER, "not-a-message-id", "t", "b"));
        host.deliver(message(OWNER, id, "", "b"));
        host.deliver(message(OWNER, id, "t".repeat(101), "b"));
        host.deliver(message(OWNER, id, "t", "b".repeat(501)));
        assertTrue(shown(host).isEmpty());
        // A title of exactly 100 and a body of exactly 500 characters pass. The rejected payloads
        // all used this same id, so a refused message does not use up its id.
        host.deliver(message(OWNER, id, "t".repeat(100), "b".repeat(500)));
        assertEquals(1, shown(host).size());
        // Activating a different owner key clears the previous owner's notifications.
        host.call("HaruPush", "activate", "{ownerKey:'6f0c2a9e-1b7d-4c3e-9a51-2d8e6f4b7c10'}");
        assertTrue(shown(host).isEmpty());
        // With notifications turned off on the device, activate is refused rather than
        // registering.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("Уведомления запрещены на устройстве.",
                host.call("HaruPush", "activate", "{ownerKey:'" + OWNER + "'}").getJSONObject("error").getString("message"));
    }
}
