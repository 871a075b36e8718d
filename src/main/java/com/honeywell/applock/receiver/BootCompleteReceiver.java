/*
 * Starts ApplyUpdateService with the "boot_completed" reason, which that service's onHandleIntent
 * uses to choose its boot path.
 */
package com.honeywell.applock.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.honeywell.applock.service.ApplyUpdateService;

/**
 * BootCompleteReceiver that be used to receiver the boot completed notification to start up
 * ApplyUpdateService.
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so every broadcast delivered here starts the
        // service.
        Intent serviceIntent = new Intent(context, ApplyUpdateService.class);
        serviceIntent.putExtra("started_reason", "boot_completed");
        context.startService(serviceIntent);
    }
}
