/*
 * Turns each incoming Firebase Cloud Messaging data message that carries "title" and "text" into a
 * high-importance system notification. Tapping the notification opens AppActivity with the
 * message's "documentId" as an extra. Firebase calls onMessageReceived for each message, which
 * builds the notification, attaches the tap intent and, from Android O, registers the "MATSNE_ID"
 * channel before posting.
 */
package com.ixleria.ldms.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.AppActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class LDMSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages with no data payload are ignored and raise no notification.
        if (remoteMessage.getData() == null) return;

        String title = remoteMessage.getData().get("title");
        String text = remoteMessage.getData().get("text");
        String documentId = remoteMessage.getData().get("documentId");
        // Both title and text are required, but documentId is optional; a missing one is passed on
        // as a null extra.
        if (title == null || text == null) return;

        // Create NotificationCompat.Builder instance
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat
                        .Builder(this, "MATSNE_ID")
                        .setSmallIcon(R.drawable.matsne_notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(App.getSelf().getResources(), R.drawable.notification_logo))
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true);

        // AppActivity reads "documentId" from this intent to know which document the notification
        // refers to.
        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("documentId", documentId);
        // A random id gives each message its own notification instead of replacing the previous
        // one; as the request code it also gives each its own PendingIntent and extras.
        int notificationId = new Random().nextInt();
        // With a random request code, FLAG_UPDATE_CURRENT only matters if two messages draw the
        // same number; the later message's extras then replace the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification is only shown on a registered channel, so the id here must
        // match the one given to the builder above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("MATSNE_ID", "Matsne", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Any int, including a negative one, is a valid id here.
        notificationManager.notify(notificationId, notificationBuilder.build());

        Log.d("FIREBASE", "Message Received: " + remoteMessage.getData());
    }
}
