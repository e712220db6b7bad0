/*
 * Decides whether an incoming push data map may become a system notification, and posts it if so.
 * The Firebase callbacks pass new tokens to HaruPushPlugin and route each message into display,
 * which holds the HaruPushState class lock for the whole check, mark and post sequence. Checks run
 * in order: payload format, owner, notification settings and permission, then the channel's
 * importance. Only then is the id marked through HaruPushState. Notifications carry TAG so
 * clearNotifications can remove exactly these entries.
 */
package study.haru.korean;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HaruMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "haru-updates";
  static final String TAG = "haru-push";

  @Override
  public void onNewToken(String fcmToken) {
    HaruPushPlugin.tokenChanged(fcmToken);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    display(getApplicationContext(), message.getData());
  }

  /**
   * Returns true only when a notification was posted. Callers of display are serialized on one
   * lock, so two messages cannot interleave between the owner check and the mark.
   */
  static boolean display(Context context, Map<String, String> data) {
    synchronized (HaruPushState.class) {
      return displayForCurrentOwner(context, data);
    }
  }

  private static boolean displayForCurrentOwner(Context context, Map<String, String> data) {
    String ownerKey = data.get("ownerKey");
    String notificationId = data.get("id");
    String title = data.get("title");
    String body = data.get("body");

    // Any single failing field rejects the whole message. For example, an id must be exactly 36
    // characters of hex digits or hyphens, and a 101-character title or an empty body returns
    // false.
    if (!"1".equals(data.get("version"))
        || !HaruPushState.belongsToCurrentUser(context, ownerKey)
        || notificationId == null
        || !notificationId.matches("[a-fA-F0-9-]{36}")
        || title == null
        || title.isEmpty()
        || title.length() > 100
        || body == null
        || body.isEmpty()
        || body.length() > 500) {
      return false;
    }

    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) return false;

    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // The channel is created on every call before its importance is read. The read-back importance
    // is what the user set, so a channel they switched off blocks posting here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL,
          "Сообщения Haru",
          NotificationManager.IMPORTANCE_DEFAULT
      );
      channel.setDescription("Напоминания и обновления от администратора");
      manager.createNotificationChannel(channel);

      int importance = manager.getNotificationChannel(CHANNEL).getImportance();
      if (importance == NotificationManager.IMPORTANCE_NONE) return false;
    }

    // Runs after all settings and permission checks, so an id is marked only on the path that goes
    // on to post. When this returns false, nothing is shown.
    if (!HaruPushState.markNewMessage(context, ownerKey, notificationId)) return false;

    Intent intent = new Intent(context, MainActivity.class)
        .addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

    // The id's hash serves as the request code here and as the notification id in notify below. A
    // repeated id therefore replaces its earlier notification and pending intent instead of adding
    // a second one.
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        notificationId.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_haru)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

    manager.notify(TAG, notificationId.hashCode(), builder.build());
    return true;
  }

  /**
   * Cancels only active notifications whose tag equals TAG and leaves the app's other
   * notifications in place.
   */
  static void clearNotifications(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification notification : manager.getActiveNotifications()) {
      if (TAG.equals(notification.getTag())) {
        manager.cancel(TAG, notification.getId());
      }
    }
  }
}
