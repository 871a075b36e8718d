/*
 * Handles command broadcasts addressed to this app's package and dispatches on the action. It can
 * export the config and send it back to the agent package, start ApplyUpdateService to apply an
 * update, uninstall, lock a named user, or log out. Every accepted intent first records in the
 * "STATUS" preferences that the MDM feature is present. Replies echo the incoming messageId so the
 * sender can pair each one with its request.
 */
package com.honeywell.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.service.ApplyUpdateService;
import com.honeywell.applock.util.AdminSettings;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.MdmStatus;
import com.honeywell.applock.util.ToastUtil;

/**
 * MdmCmdReceiver that be used to receiver the commands broadcast from the mdm side.
 */
public class MdmCmdReceiver extends BroadcastReceiver {
    private static final String logTag = MdmCmdReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLockManager.logInfo(logTag, "onReceive action = " + intent.getAction() + ",package =" + intent.getPackage());
        // Intents without exactly this package are ignored completely, including the MDM flag
        // update below.
        if ("com.honeywell.applock".equals(intent.getPackage())) {
            // Set before the action is checked, so even an unrecognised action marks the feature
            // present.
            MdmStatus.setHasMdmFeature(context, true);
            if ("com.honeywell.applock.action.FETCH_CONFIG".equals(intent.getAction())) {
                String messageId = intent.getStringExtra("messageId");
                AppLockManager appLockManager = new AppLockManager(context);
                String configJson = appLockManager.exportConfig(false);

                Intent sendIntent = new Intent("com.honeywell.applock.action.CONFIG_UPLOADED");
                sendIntent.setPackage("com.honeywell.tools.litemdmagent");
                // The exported config and messageId travel inside a Bundle under "resultData", not
                // as top-level extras.
                Bundle bundle = new Bundle();
                bundle.putString("configJson", configJson);
                bundle.putString("messageId", messageId);
                sendIntent.putExtra("resultData", bundle);
                context.sendBroadcast(sendIntent);
            } else if ("com.honeywell.applock.action.CONFIG_UPDATED".equals(intent.getAction())) {
                Intent applyUpdateIntent = new Intent(context, ApplyUpdateService.class);
                // The "mdm_notify" reason makes ApplyUpdateService clear its "FILE_RECORD"
                // preferences and then reapply data.
                applyUpdateIntent.putExtra("started_reason", "mdm_notify");
                context.startService(applyUpdateIntent);
            } else if ("com.honeywell.applock.action.UNINSTALL_FROM_SERVER"
                    .equals(intent.getAction())) {
                AdminSettings.uninstall(context);
            } else if ("com.honeywell.applock.action.LOCK_USER".equals(intent.getAction())) {
                String messageId = intent.getStringExtra("messageId");
                String userName = intent.getStringExtra("userName");
                // The session is logged out with start page 2 before the user name is checked, so
                // a request naming an invalid user still logs out.
                AdminSettings.logout(context, 2);
                Intent sendIntent = new Intent("com.honeywell.applock.action.LOCK_USER_RESULT");
                sendIntent.setPackage("com.honeywell.tools.litemdmagent");
                sendIntent.putExtra("messageId", messageId);
                // An empty or unknown user name shows a toast and replies false; only a user that
                // exists in the database is locked and answered with true.
                if (TextUtils.isEmpty(userName) || !AppDatabase.getInstance(context).hasUser(userName)) {
                    ToastUtil.show(context.getString(R.string.invalid_username));
                    sendIntent.putExtra("result", false);
                } else {
                    AdminSettings.lockUser(context, userName);
                    sendIntent.putExtra("result", true);
                }
                context.sendBroadcast(sendIntent);
            } else if("com.honeywell.applock.action.LOGOUT".equals(intent.getAction())) {
                // Only a logout happens here; no reply broadcast is sent for this action.
                AdminSettings.logout(context, 2);
            }
        }
    }
}
