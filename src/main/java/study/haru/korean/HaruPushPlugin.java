/*
 * Bridges the web layer to Firebase Cloud Messaging. It reports whether Firebase is configured
 * along with the stored device id, registers the device for an owner key and returns its token,
 * and unregisters by turning off auto-init and deleting the token. Owner state lives in
 * HaruPushState and is checked again around each asynchronous step, so a token is returned only if
 * the same owner is still enabled when it arrives. A static deletion task makes a later activate
 * wait for a pending deletion, and a static weak reference lets tokenChanged forward new tokens to
 * web listeners.
 */
package study.haru.korean;

import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.UUID;

@CapacitorPlugin(name = "HaruPush")
public class HaruPushPlugin extends Plugin {
    /**
     * Weak so the static field does not keep a plugin alive; once it is cleared, tokenChanged
     * drops tokens silently.
     */
    private static WeakReference<HaruPushPlugin> current = new WeakReference<>(null);
    /**
     * Set by deactivate and read by activate without a lock, hence volatile.
     */
    private static volatile Task<Void> tokenDeletion;

    @Override
    public void load() {
        current = new WeakReference<>(this);
    }

    private boolean available() {
        // Firebase counts as available only when at least one FirebaseApp has been initialised.
        return !FirebaseApp.getApps(getContext()).isEmpty();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", available());
        result.put("deviceId", HaruPushState.deviceId(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void activate(PluginCall call) {
        String ownerKey = call.getString("ownerKey", "");
        try {
            // Only a parseable UUID passes; the empty default throws and is rejected here.
            UUID.fromString(ownerKey);
        } catch (Exception ignored) {
            call.reject("Некорректная регистрация устройства.");
            return;
        }
        if (!available()) {
            call.reject("Firebase не настроен в этой версии приложения.");
            return;
        }
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            call.reject("Уведомления запрещены на устройстве.");
            return;
        }
        synchronized (HaruPushState.class) {
            // A different owner gets a clean slate of shown notifications before the new key is
            // stored, under the same class lock that HaruPushState's synchronized methods use.
            if (!ownerKey.equals(HaruPushState.prefs(getContext()).getString("ownerKey", ""))) {
                HaruMessagingService.clearNotifications(getContext());
            }
            HaruPushState.activate(getContext(), ownerKey);
        }
        Task<Void> deletion = tokenDeletion;
        // A token is requested only after any pending deletion has finished, whether that deletion
        // succeeded or failed.
        if (deletion == null || deletion.isComplete()) {
            obtainToken(call, ownerKey);
        } else {
            deletion.addOnCompleteListener(task -> obtainToken(call, ownerKey));
        }
    }

    private void obtainToken(PluginCall call, String ownerKey) {
        if (!HaruPushState.belongsToCurrentUser(getContext(), ownerKey)) {
            call.reject("Аккаунт или настройка уведомлений изменились.");
            return;
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // Checked again after the asynchronous getToken, because deactivate or a different
            // owner may have run in the meantime.
            if (!HaruPushState.belongsToCurrentUser(getContext(), ownerKey)) {
                call.reject("Аккаунт или настройка уведомлений изменились.");
                return;
            }
            if (!task.isSuccessful()) {
                call.reject("Не удалось зарегистрировать устройство в Firebase.");
                return;
            }
            JSObject result = new JSObject();
            result.put("token", task.getResult());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void deactivate(PluginCall call) {
        synchronized (HaruPushState.class) {
            HaruPushState.deactivate(getContext());
            HaruMessagingService.clearNotifications(getContext());
        }
        // Without a configured FirebaseApp, only the local state is cleared.
        if (available()) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            tokenDeletion = FirebaseMessaging.getInstance().deleteToken();
        }
        call.resolve();
    }

    static void tokenChanged(String token) {
        HaruPushPlugin plugin = current.get();
        if (plugin == null) {
            return;
        }
        // Listeners are notified on the main looper whatever thread reported the token.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSObject event = new JSObject();
            event.put("token", token);
            plugin.notifyListeners("registration", event);
        });
    }
}
