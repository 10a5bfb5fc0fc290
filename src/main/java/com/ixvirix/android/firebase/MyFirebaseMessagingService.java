/*
 * Receives push messages and token updates, and turns each data push into an optional
 * notification, an EventBus FcmEvent and an app badge update. Both onCreate and onMessageReceived
 * make sure the high-importance channel exists on Android O and later before anything is posted.
 * Each notification opens the psychic or the main activity, chosen from the session user's type,
 * with the conversation and sender as extras. getManager caches the NotificationManager, and each
 * kind of notification uses one fixed id, so a new one replaces the last.
 */
package com.ixvirix.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvirix.android.App;
import com.ixvirix.android.R;
import com.ixvirix.android.bus.FcmEvent;
import com.ixvirix.android.main.MainActivity;
import com.ixvirix.android.psychic.PsychicMainActivity;
import com.ixvirix.android.utils.ChatFragmentStatus;
import com.ixvirix.android.utils.Const;
import com.orhanobut.hawk.Hawk;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private static final String CHANNEL_ID = "MPS";
    private static final CharSequence CHANNEL_NAME = "My Psychic";

    /**
     * With a fixed id, each new notification replaces the earlier one of its kind instead of
     * stacking; message pushes use the main id and the dropdown uses the second.
     */
    private static final int MAIN_NOTIFICATION_ID = 0;
    private static final int SECOND_NOTIFICATION_ID = 1;

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists, its importance, sound and vibration cannot be changed from
            // code, so the settings below only apply when the channel is first created.
            if (getManager().getNotificationChannel(CHANNEL_ID) == null) {
                initNotificationChanel(getManager());
            }
        }
    }

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);
        // The token is only stored locally in Hawk under FCM_TOKEN, and nothing here sends it on.
        Hawk.put(Const.FCM_TOKEN, token);
    }

    private void showDropdownNotification(Intent intent) {

        // While the app is in the foreground nothing is shown at all.
        if (!App.getInstance().isForeground) {
            PendingIntent pendingIntent = createPendingIntent(
                    intent.getStringExtra(Const.FCM_CONVERSATION), intent.getStringExtra(Const.FCM_SENDER));
            NotificationCompat.Builder notificationBuilder = getNotificationBuilder(CHANNEL_ID)
                    .setContentTitle(intent.getStringExtra("gcm.notification.title"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            // The main-looper Handler cancels this notification after 5000 ms, so it appears only
            // briefly. Exceptions from scheduling or from the cancel are swallowed.
            getManager().notify(SECOND_NOTIFICATION_ID, notificationBuilder.build());
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {

                    try {
                        getManager().cancel(SECOND_NOTIFICATION_ID);
                    } catch (Exception ignored) {
                    }
                }, 5000);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getManager().getNotificationChannel(CHANNEL_ID) == null) {
                initNotificationChanel(getManager());
            }
        }

        ChatFragmentStatus chatFragmentStatus = App.getInstance().getChatFragmentStatus();

        Map<String, String> data = remoteMessage.getData();

        // A push with an empty data map is ignored entirely. A missing or non-numeric badge value
        // makes parseInt throw before any notification, event or badge update.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);

            FcmBody fcmBody = new FcmBody(data.get(Const.FCM_SENDER), data.get(Const.FCM_MESSAGE), data.get(Const.FCM_TYPE)
                    , data.get(Const.FCM_CONVERSATION), Integer.parseInt(data.get(Const.FCM_BADGE)));
            // A notification is skipped only when the chat screen is active on this same
            // conversation. The event and the badge below are updated either way. A push with a
            // data payload alone has no notification part, and so no title.
            if (!chatFragmentStatus.isActive || !chatFragmentStatus.conversationUUID.equals(fcmBody.getConversation())) {
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                showMessageNotification(notification != null ? notification.getTitle() : null, fcmBody);
            }

            // The event is posted even when the notification was skipped, so an open chat can
            // still show the new message.
            EventBus.getDefault().post(new FcmEvent(fcmBody));
            App.getInstance().setBadge(fcmBody.badge);
        }
    }

    private void showMessageNotification(String title, FcmBody notificationBody) {

        Log.d(TAG, "fcmBody type = : " + notificationBody.getType());
        // Only the title is set, so the message text is not shown on the notification itself.
        PendingIntent pendingIntent = createPendingIntent(notificationBody.getConversation(), notificationBody.getSender());
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(CHANNEL_ID)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // With fixed id 0, each new message notification replaces the previous one and only the
        // latest stays visible.
        getManager().notify(MAIN_NOTIFICATION_ID, notificationBuilder.build());
    }

    private PendingIntent createPendingIntent(String conversation, String sender) {

        Intent intent;
        // The session user is read each time a notification is built, so the target activity
        // follows whoever is logged in at that moment.
        if (Const.PSYCHIC.equals(App.getInstance().getSession().getUser().getType()))
            intent = new Intent(this, PsychicMainActivity.class);
        else
            intent = new Intent(this, MainActivity.class);


        intent.putExtra(Const.FCM_CONVERSATION, conversation);
        intent.putExtra(Const.FCM_SENDER, sender);

        // FLAG_ONE_SHOT lets the PendingIntent fire only once, and FLAG_IMMUTABLE keeps other apps
        // from filling in its intent.
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The request code is always 0, and extras do not count when matching PendingIntents. So
        // intents that differ only in conversation or sender map to the same PendingIntent, and
        // FLAG_UPDATE_CURRENT gives it this push's conversation and sender.
        return PendingIntent.getActivity(this, 0 /*Request code*/, intent, flag);
    }

    private NotificationCompat.Builder getNotificationBuilder(String chanelId) {

        Log.d(TAG, "getNotificationBuilder: !!!");
        // NotificationCompat ignores the channel id below API 26, so the same builder serves every
        // version.
        return new NotificationCompat.Builder(this, chanelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true);
    }

    private NotificationManager getManager() {
        // Created on first use and then reused for every later call in this service instance.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initNotificationChanel(NotificationManager manager) {

        // The sound is the device's default notification sound from RingtoneManager.
        NotificationChannel channel = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        manager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String channelId, CharSequence channelName,
                                                          Uri sound) {

        // IMPORTANCE_HIGH lets these notifications make sound and appear as heads-up banners.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The pattern starts with a delay: vibrate at once, for 500 ms.
        notificationChannel.setVibrationPattern(new long[]{0, 500});

        // USAGE_NOTIFICATION plays the channel sound on the notification audio stream.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        notificationChannel.setSound(sound, audioAttributes);
        return notificationChannel;
    }
}
