/*
 * Handles incoming Firebase Cloud Messaging pushes. The title and body come from the notification
 * part when it is present, otherwise from the data map, and the data keys page_type, page_id and
 * push_page_id are copied into the shared SettingsManager singleton. While
 * MainActivity.initialized is set, that SettingsManager is handed to MainActivity.dispatchPush on
 * the main thread. Each message then posts a notification with id 0 and, through showNotification,
 * one with id 3 whose tap opens MainActivity with the message's data plus the title and body as
 * extras.
 */
package jp.pridatia.app.Core.Controllers.Common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

import app.managers.SettingsManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.kintetsudept.app.kintetsudept.R;
import jp.pridatia.app.MainActivity;

public class BaseFirebaseMessagingService extends FirebaseMessagingService {
    public BaseFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            // A data-only message has no notification part; its data carries the title and body.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String title = notification != null ? notification.getTitle() : remoteMessage.getData().get("title");
            String body = notification != null ? notification.getBody() : remoteMessage.getData().get("body");
            if (remoteMessage.getData() == null) {
                return;
            }
            // A missing key gives "", as MainActivity reads the tap's extras.
            String pageType = "";
            String url = "";
            String pushPageId = "";
            if (!remoteMessage.getData().isEmpty()) {
                pageType = Objects.toString(remoteMessage.getData().get("page_type"), "");
                // The page_id key is stored in the url field and push_page_id in note, so the
                // field names differ from the keys.
                url = Objects.toString(remoteMessage.getData().get("page_id"), "");
                pushPageId = Objects.toString(remoteMessage.getData().get("push_page_id"), "");
            }
            // There is one shared instance, and each push overwrites these five fields, so readers
            // see only the latest message.
            SettingsManager settingsManager = SettingsManager.getInstance();
            settingsManager.label = pageType;
            settingsManager.url = url;
            settingsManager.note = pushPageId;

            settingsManager.title = title;
            settingsManager.body = body;

            // Forwarded to MainActivity, on the main thread, only while it is initialized; otherwise
            // the values are only stored in SettingsManager.
            if (MainActivity.initialized) {
                // onMessageReceived runs on a background thread, so the call into MainActivity is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity may stop being initialized between
                        // posting and running.
                        if (MainActivity.initialized) MainActivity.dispatchPush(settingsManager);
                    }
                });
            }

            // On API 26 and up, this channel id must match the channel created below, or the
            // notification is not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.mipmap.push_icon)//通知するアイコン
                    .setContentTitle(title)
                    .setContentText(body);

            NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26 on, and creating one with an existing id
            // does not reset the user's settings for it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        getString(R.string.default_notification_channel_id),
                        getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);

                channel.enableLights(true);
                channel.setLightColor(Color.WHITE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
            // The id is fixed at 0, so each new push replaces the previous notification posted
            // here.
            manager.notify(0, builder.build());

            // This body comes from the data payload key "body", not from the notification part
            // read above.
            // The tap hands MainActivity the push: its data, and the title and body shown here.
            Intent push = remoteMessage.toIntent().putExtra("title", title).putExtra("body", body);
            showNotification(remoteMessage.getData().get("body"), title, push);
        }
    }

    @Override
    public void onNewToken(String token) {
    }

    private void showNotification(String body, String title, Intent push) {
        // The explicit intent targets MainActivity and takes every extra from the push intent, so
        // the data keys arrive as extras.
        Intent intent = new Intent(this, MainActivity.class).putExtras(push);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP with SINGLE_TOP
        // reuses a MainActivity already on top and hands it the intent instead of stacking a new
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent;
        // From API 31 every PendingIntent must declare its mutability. ONE_SHOT lets it fire once,
        // and request code 0 reuses the same slot each time; UPDATE_CURRENT puts this push's extras in it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // No channel is given here; it is set below for API 26 and up, where a notification
        // without a channel is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.push_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(getString(R.string.default_notification_channel_id));
        }
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 differs from the id 0 used in onMessageReceived, so this notification replaces only
        // an earlier one from this method.
        notificationManager.notify(3, notificationBuilder.build());
    }
}
