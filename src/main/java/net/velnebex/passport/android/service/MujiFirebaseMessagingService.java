/*
 * Turns each incoming Firebase Cloud Messaging data payload into a system notification that opens
 * NotificationActivity. It also starts the registration service again whenever Firebase issues a
 * new token. Only the data map is read, using the keys ticker, title, text and target.
 */
package net.velnebex.passport.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

import net.velnebex.passport.android.NotificationActivity;
import net.velnebex.passport.android.fi.R;

public class MujiFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // The current time in milliseconds cast to int keeps only the low 32 bits and may be
        // negative. The same number serves as the notification ID and the PendingIntent request
        // code, so messages arriving in different milliseconds get separate notifications and
        // intents.
        int notificationId = (int) new Date().getTime();

        Map<String, String> data = remoteMessage.getData();
        String ticker = data.get("ticker");
        String title = data.get("title");
        String text = data.get("text");
        String target = data.get("target");

        Intent intent =
                new Intent(getApplicationContext(), NotificationActivity.class);
        // Target is forwarded only when present; without it, the activity starts with no extra and
        // without the NEW_TASK flag.
        if (target != null) {
            intent.putExtra("target", target);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // UPDATE_CURRENT replaces the extras of a matching existing intent; newer Android releases
        // insist on an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String channelId = "muji_channel_01";
        NotificationCompat.Builder builder = new
                NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setSmallIcon(R.drawable.ic_push);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(ticker);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String channelName = getString(R.string.notification_channel_01_name);
            // Creating a channel that already exists leaves it unchanged, so doing this for every
            // message keeps the channel in place before notify; NotificationChannel itself needs
            // API level 26.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // The new token is not passed along, because the registration service fetches the current
        // token itself.
        Intent intent = new Intent(this, MujiFcmRegistrationIntentService.class);
        startService(intent);
    }
}
