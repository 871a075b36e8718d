/*
 * Turns broadcasts carrying a download progress and title into one progress notification, and
 * removes it once progress reaches 100. Every broadcast posts under the same id, so each update
 * replaces the previous one.
 */
package com.honeywell.updateapputils.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import app.res.AppResources;

import java.util.Objects;

public class UpdateAppReceiver extends BroadcastReceiver {
    public UpdateAppReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a progress extra counts as 0 percent.
        int progress = intent.getIntExtra("progress",0);
        String title = intent.getStringExtra("title");

        NotificationManager notificationManager = null;
        if(AppUpdateConfig.notifyEnabled){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(AppResources.notifyAppTitle) +" "+ title);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setProgress(100, progress, false);
            final Notification notification = builder.build();
            notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes later posts replace this notification.
            Objects.requireNonNull(notificationManager).notify(1, notification);
        }

        // When notifications are disabled the manager stays null, so nothing is cancelled; at 100
        // the notification just posted is removed at once.
        if(progress == 100 && notificationManager != null){
            notificationManager.cancel(1);
        }
    }

}
