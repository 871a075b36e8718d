/*
 * Keeps a static, process-wide list of activities so they can be finished together. Activities are
 * added and removed individually. exitApp finishes every one and empties the list.
 * removeOtherActivities finishes every activity whose class differs from a given one.
 */
package com.honeywell.applock.util;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityStack {
    private static final String logTag = ActivityStack.class.getSimpleName();

    /**
     * Each activity appears at most once, since addActivity checks contains before adding.
     */
    private static final ArrayList<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
            AppLockManager.logDebug(
                    logTag,
                    "<addActivity> "
                            + activity
                            + " success, current list size = "
                            + activities.size());
        }
    }

    public static void exitApp() {
        for (Activity activity : activities) {
            // Activities already finishing are skipped here but are still dropped from the list by
            // the clear below.
            if (!activity.isFinishing()) {
                AppLockManager.logDebug(logTag, "<exitApp> finish activity " + activity);
                activity.finish();
            }
        }
        activities.clear();
    }

    public static void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
            AppLockManager.logDebug(
                    logTag,
                    "<removeActivity> "
                            + activity
                            + " success, current list size = "
                            + activities.size());
        }
    }

    public static void removeOtherActivities(Activity activity) {
        try {
            for (Activity other : activities) {
                // Classes are compared by getLocalClassName, so other instances of the same class
                // survive; the finished activities stay in the list until removeActivity is called
                // for them.
                if (other != null
                        && !other.getLocalClassName().equals(activity.getLocalClassName())) {
                    AppLockManager.logDebug(
                            logTag, "<removeOtherActivities> finish activity : " + other);
                    other.finish();
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop part way through and is only logged.
            AppLockManager.logError(logTag, e.getMessage());
        }
    }
}
