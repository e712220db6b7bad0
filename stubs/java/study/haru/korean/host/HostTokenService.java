/*
 * Stand-in for the FCM token service of Google Play services, which this machine lacks. The host
 * registers it as a ComponentRegistrar (HaruHost), and FirebaseMessaging takes its tokens from it:
 * a new random token when there is none, kept until deleteToken, each new one told to the listeners.
 */
package study.haru.korean.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostTokenService implements FirebaseInstanceIdInternal, ComponentRegistrar {
    private final String id = UUID.randomUUID().toString();
    private final List<NewTokenListener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String token;

    @Override
    public List<Component<?>> getComponents() {
        return List.of(Component.of(this, FirebaseInstanceIdInternal.class));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public Task<String> getTokenTask() {
        String current;
        boolean created = false;
        synchronized (this) {
            if (token == null) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                // Made locally from the id and 32 random bytes; the real service gets tokens from
                // Google's servers.
                token = id + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                created = true;
            }
            current = token;
        }
        if (created) {
            for (NewTokenListener listener : listeners) listener.onNewToken(current);
        }
        return Tasks.forResult(current);
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        // Ignores senderId and scope; the real service deletes the token for that sender and
        // scope.
        token = null;
    }

    @Override
    public void addNewTokenListener(NewTokenListener listener) {
        listeners.add(listener);
    }
}
