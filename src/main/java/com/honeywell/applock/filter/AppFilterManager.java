/*
 * Gets an instance by passing this class, the context and the app_filter_class string resource to
 * ServiceFactory.create.
 */
package com.honeywell.applock.filter;

import android.content.Context;

import com.honeywell.applock.R;

public class AppFilterManager {

    public static AppFilterManager getInstance(Context context) {
    	return ServiceFactory.create(AppFilterManager.class, context, R.string.app_filter_class);
    }
}
