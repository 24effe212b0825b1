/*
 * Handles tokens and data messages from Firebase Cloud Messaging. A new token is stored under
 * "save_fcm_key" and then passed with the current user id to RegisterTokenAndTask. For a data
 * message, the optional deep link is stored under "deep_link", a system notification is posted
 * whose tap opens the launcher activity with that link as its data, and the message fields are
 * then sent as a local broadcast for the rest of the SDK.
 */
package com.caldaza.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaza.CaldaZaSDK;
import com.caldaza.api.RegisterTokenAndTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Preference;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push: keeps and registers the token, shows a message as a notification and hands it to the SDK
 * as the "gcm" broadcast. The app subclasses it for its own small icon.
 */
public class MobFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MobFirebaseMessaging";
    private static final String CHANNEL_ID = "caldaza_push";
    private static MobFirebaseMessagingService instance;

    /**
     * Lazily creates the shared object on the first call, under the class lock.
     */
    public static synchronized MobFirebaseMessagingService getInstance() {
        if (instance == null) {
            instance = new MobFirebaseMessagingService();
        }
        return instance;
    }

    /**
     * Subclasses override this; the default returns the application's own icon resource id.
     */
    public int getDrawableSmall(Context context) {
        return context.getApplicationInfo().icon;
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        sendRegistrationToServer(token);
    }

    /** Keeps the token for the login and registers it with the push-token service. */
    public void sendRegistrationToServer(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            // An object that has no base context attached falls back to the application context
            // held by CaldaZaSDK, so Preference still gets a usable Context.
            Context context = getBaseContext() != null ? this : CaldaZaSDK.getApplicationContext();
            Preference.save(context, "save_fcm_key", token);
            // Until the after-login user info exists, the token is registered with an empty user
            // id. Any exception while saving or registering is printed and swallowed.
            String userId = "";
            if (GameConfigManager.getInstance().getUserInfo() != null) {
                userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
            }
            new RegisterTokenAndTask(userId, token).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "onMessageReceived: " + data);
        try {
            String deepLink = data.get("deep_link");
            if (!TextUtils.isEmpty(deepLink)) {
                // Same key that UnityPlayerActivity writes for deep links that arrive by intent,
                // so the SDK reads one place for both.
                Preference.save(this, "deep_link", deepLink);
            }
            showNotification(data.get("title"), data.get("message"), deepLink);

            // Only in-process receivers see this broadcast; "category" set to "gcm" is how they
            // tell it apart.
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "gcm");
            intent.putExtra("id", data.get("id"));
            intent.putExtra("title", data.get("title"));
            intent.putExtra("noti", data.get("noti"));
            // parseBoolean is true only for "true" in any case. A missing key or "yes" gives
            // false.
            intent.putExtra("play_gif", Boolean.parseBoolean(data.get("play_gif")));
            if (data.containsKey("gif_data")) {
                intent.putExtra("gif_data", data.get("gif_data"));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String title, String message, String deepLink) {
        // With no launcher activity, an empty Intent is used so the notification can still be
        // built.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            launch = new Intent();
        }
        if (!TextUtils.isEmpty(deepLink)) {
            launch.setData(Uri.parse(deepLink));
        }
        // FLAG_IMMUTABLE is needed when targeting API 31 or later; FLAG_UPDATE_CURRENT refreshes
        // an existing matching PendingIntent instead of keeping stale extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs an existing channel; calling this again with the same
        // id creates no second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
        }
        // An empty or null title falls back to the app's label; auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getDrawableSmall(this))
                .setContentTitle(TextUtils.isEmpty(title) ? getApplicationInfo().loadLabel(getPackageManager()) : title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id comes from the clock, so pushes arriving in different milliseconds usually get
        // distinct ids and stack instead of replacing each other.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
