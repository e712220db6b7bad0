/*
 * Persists push registration in the private "haru_push" preferences: a lazily created device id,
 * an enabled flag, the current owner key and a comma-joined list of recently seen message ids.
 * Every write uses commit, so the data is on disk before the method returns. The mutating methods
 * lock the class, which puts them in a single order with HaruPushPlugin's blocks on the same lock.
 * markNewMessage lets a message through only for the current enabled owner and only once per id.
 */
package study.haru.korean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

final class HaruPushState {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("haru_push", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls cannot store different ids.
     */
    static synchronized String deviceId(Context context) {
        String value = prefs(context).getString("deviceId", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs(context).edit().putString("deviceId", value).commit();
        }
        return value;
    }

    static synchronized void activate(Context context, String ownerKey) {
        SharedPreferences sharedPrefs = prefs(context);
        SharedPreferences.Editor editor = sharedPrefs.edit()
                .putBoolean("enabled", true)
                .putString("ownerKey", ownerKey);
        // The old key is read before commit, so seen ids are dropped only when the owner changes;
        // reactivating the same owner keeps them.
        if (!ownerKey.equals(sharedPrefs.getString("ownerKey", ""))) {
            editor.remove("seen");
        }
        editor.commit();
    }

    static synchronized void deactivate(Context context) {
        prefs(context).edit()
                .putBoolean("enabled", false)
                .remove("ownerKey")
                .remove("seen")
                .commit();
    }

    /**
     * Example: after deactivate the stored key is removed and enabled is false, so every key
     * returns false.
     */
    static boolean belongsToCurrentUser(Context context, String ownerKey) {
        return ownerKey != null
                && !ownerKey.isEmpty()
                && prefs(context).getBoolean("enabled", false)
                && ownerKey.equals(prefs(context).getString("ownerKey", ""));
    }

    static boolean markNewMessage(Context context, String ownerKey, String messageId) {
        synchronized (HaruPushState.class) {
            if (!belongsToCurrentUser(context, ownerKey)) {
                return false;
            }
            // Ids are read in stored order, oldest first.
            ArrayDeque<String> seen = new ArrayDeque<>(Arrays.asList(
                    prefs(context).getString("seen", "").split(",")
            ));
            if (seen.contains(messageId)) {
                return false;
            }
            seen.addLast(messageId);
            // Keeps only the 64 newest ids; adding a 65th evicts the oldest.
            while (seen.size() > 64) {
                seen.removeFirst();
            }
            prefs(context).edit()
                    .putString("seen", TextUtils.join(",", seen))
                    .commit();
            return true;
        }
    }
}
