/*
 * Turns the data payload of each Firebase Cloud Messaging message into a system notification that
 * opens LoginActivity when tapped. onMessageReceived passes the data map to sendNotification. That
 * method builds the notification through getLocalNotification, creates a matching channel on
 * Android 8 and newer, and posts it under the payload's "id". The "sound" key names a raw resource
 * and also picks the channel id. Each method catches and logs its own exceptions.
 */
package com.lanlevik.esgps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        // The new token is only logged here.
        Log.e("NEW_TOKEN",token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    try {
        Log.d("onMessageReceived", "remoteMessage");
        super.onMessageReceived(remoteMessage);
        // Only the data map is used. The title and body of a notification payload are not read.
        sendNotification(remoteMessage.getData());
    }catch (Exception e){
        Log.d("onMessageReceived","Exception:"+e.getMessage());
    }
    }

    private void sendNotification(Map<String, String> msgData) {

    try {
        // Reads the payload keys "title", "sound", "message" and "id". A missing key gives null.
        String title = msgData.get("title");
        String sound = msgData.get("sound");
        String message = msgData.get("message");
        String gcmId = msgData.get("id");
        long when = System.currentTimeMillis();

        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are updated each time. FLAG_IMMUTABLE is required when
        // targeting Android 12 and newer.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = getLocalNotification(this,
                R.drawable.ic_launcher, title, message, when, sound,
                pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and newer play the channel's sound, not the notification's: a message
            // with a sound has a channel of its own, made with that sound.
            String channelId = notification.getChannelId();

            // Creating a channel with an id that already exists keeps the sound and vibration set
            // the first time. Only the name and description are updated.
            NotificationChannel notificationChannel =   new NotificationChannel(channelId, "Esgps Notify", NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            notificationChannel.setDescription("Event Notify");
            notificationChannel.setShowBadge(true);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            if (sound != null && sound.length() > 0)
                notificationChannel.setSound(notification.sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A repeated id replaces the shown notification. For example, two messages with "id" set
        // to "5" leave one notification. Messages without an id all share 0.
        notificationManager.notify(gcmId != null ? Integer.parseInt(gcmId) : 0,
                notification);


    }catch (Exception e){
        Log.d("sendNotification","Exception:"+e.getMessage());
    }
    }

    private Notification getLocalNotification(Context context, final int icon,
                                              final String title, final String message, final long when,
                                              final String sound, final PendingIntent pendingIntent) {
    try {
        // sendNotification creates the channel under this id.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,
                sound != null && sound.length() > 0 ? "idEsgps" + sound : "idEsgps")
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setWhen(when)
            .setContentIntent(pendingIntent)
            .setColor(0xE6006D);
        // A message longer than ten characters gets BigTextStyle, so it can be expanded in full
        // instead of cut to one line.
        if(message.length()>10){
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));
        }
        Notification notification = mBuilder.build();


        // The LED settings on the notification itself only apply before Android 8. Later versions
        // use the channel's lights.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 100;
        notification.ledOffMS = 100;
    if (sound != null && sound.length() > 0) {
        // getIdentifier looks up a raw resource with the given name and returns 0 if there is
        // none. For example, sound "beep" resolves to R.raw.beep's id in an android.resource URI.
        int resID = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resID);
        notification.sound = soundUri;
    } else if (message.contains(context.getString(R.string.mov))) {
        int resID = context.getResources().getIdentifier("move", "raw", context.getPackageName());
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resID);
        notification.sound = soundUri;
    } else
        notification.defaults = Notification.DEFAULT_ALL;

        return notification;

    }catch (Exception e){
        Log.d("getLocalNotification","Exception:"+e.getMessage());
    }
    // Returned when building fails. sendNotification's catch then handles the failed getChannelId
    // call.
    return null;
    }


}
