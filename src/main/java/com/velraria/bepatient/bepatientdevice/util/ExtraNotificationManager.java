/*
 * Posts and updates one low-importance notification about sending data. createNotification
 * registers the channel and shows an indeterminate progress notification, and updateNotification
 * replaces it with a sent or not-sent message. Both post under NOTIFICATION_ID, so the update
 * overwrites the progress notification instead of adding a second one. updateNotification does not
 * register the channel itself and reuses the one createNotification sets up.
 */
package com.velraria.bepatient.bepatientdevice.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velraria.bepatient.bepatientdevice.R;

public class ExtraNotificationManager {

    /**
     * Channel shared by both notification builders in this class.
     */
    private static final String CHANNEL_ID = "extra_channel_id";

    /**
     * One fixed id for both posting methods, so each notify call replaces the previous
     * notification.
     */
    private static final int NOTIFICATION_ID = 5688;

    private static final String CHANNEL_NAME = "extra";

    private static void createNotificationChannel(Context context) {
        // Les canaux de notification existent depuis Android 8.0 (API 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with an existing id does not duplicate it, so registering
            // on each createNotification call is fine.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void createNotification(Context context){
        createNotificationChannel(context);

        // Obtenir le gestionnaire de notifications
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Créer la notification
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.manager_sending_data))
                .setProgress(0, 0, true)
                .build();

        // Afficher la notification
        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    public static void deleteNotification(Context context){
    }

    /**
     * Rebuilds the notification without setProgress, so replacing it under the same id removes the
     * progress bar.
     */
    public static void updateNotification(Context context, boolean sended){
        // Obtenir le gestionnaire de notifications
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Créer la notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name));


        // sended chooses between the measure-sent text and the data-not-sent text; the title stays
        // the app name.
        if (sended) {
            builder.setContentText(context.getString(R.string.measure_sent));
        }else{
            builder.setContentText(context.getString(R.string.dialog_data_not_sent));
        }

        // Afficher la notification
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

}
