/*
 * Application subclass that, when the process starts, installs a crash handler and an ANR
 * watchdog, configures the scanner, runs the initial setup and enables an accessibility service.
 * Uncaught exceptions and watchdog ANRs both go through crashHandler. It writes a report through
 * handleCrash and saveCrashInfo, waits two seconds, then restartApp relaunches a home, login or
 * admin activity with the report path and kills the process. On builds whose version name contains
 * "_dp_" and on one device model, battery presence drives a low-power mode. In that mode the
 * brightness is saved in AppLockManager and forced to 30, and an overlay with a ten-second
 * auto-off timer is shown. Static fields expose the application context, the current activity and
 * the init flag to other code.
 */
package com.honeywell.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import b.b.c.b_2;
import b.b.c.g;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.honeywell.applock.activity.AdminSettingActivity;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.core.Initializer;
import com.honeywell.applock.lifecycle.ActivityLifecycleListener;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

public class LauncherAppication extends Application {
    private static final String TAG = LauncherAppication.class.getSimpleName();
    /**
     * Holds "NAME : value" lines for each readable Build field; collectDeviceInfo refills it
     * before each crash report.
     */
    private final ArrayList<String> deviceInfo = new ArrayList<>();
    /**
     * Static, so at most one auto-off timer runs at a time. Null means no countdown is running,
     * and every stop path sets it back to null so that startAutoOffTimer can create a new timer.
     */
    private static Timer autoOffTimer = null;
    /**
     * Set once in onCreate from the version name; it gates all of the battery and brightness
     * behavior.
     */
    private static boolean isDpVersion = false;
    /**
     * Set to true only by the completion callback of AppLockSetup.runInitialWork and never reset.
     */
    private static boolean initCompleted = false;
    /**
     * The handler that was installed before onCreate replaced it; it is used only when handleCrash
     * declines a throwable.
     */
    private Thread.UncaughtExceptionHandler defaultCrashHandler;
    WindowManager windowManager;
    /**
     * Formats the timestamp part of crash file names; fixing it to Locale.US keeps the digits and
     * separators the same whatever the device locale.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
    /**
     * The overlay view currently added to the window manager, or null when none is shown;
     * showAlertView and hideAlertView keep this field in step with the window.
     */
    View alertView = null;
    /**
     * Ticks left before the screen turns off. Each call to startAutoOffTimer resets it to 10, and
     * the timer task decrements it once per second.
     */
    private int countdown = 10;
    private BroadcastReceiver batteryReceiver;
    private String crashFilePath;
    private AppLockManager appLockManager = null;
    /**
     * The last default-locale language seen; onConfigurationChanged compares against it so that
     * app names are refreshed only when the language really changes.
     */
    private String language = "";

    /**
     * Main-looper handler shared statically; its handleMessage only logs the message it receives.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppLockManager.logDebug(TAG, "handleMessage msg:" + msg);
        }
    };
    
    /**
     * Holds the application context rather than an activity; it is set in onCreate, and
     * getAppContext returns null before then.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * The most recently created activity. Destroying any activity clears it, even if another
     * activity is still in front, so callers of getCurrentActivity must handle null.
     */
    private static Activity currentActivity;

    private ActivityLifecycleListener lifecycleCallbacks = new ActivityLifecycleListener()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            super.onActivityCreated(activity, savedInstanceState);
            currentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            super.onActivityDestroyed(activity);
            currentActivity = null;
        }
    };

    /**
     * initialize the scanner
     */
    private void initScanner() {
        // Passes initScannerInfo to b_2.b as a callback; the scanner is configured only when that
        // callback runs with a b_2 instance.
        b_2.b(this, this::initScannerInfo);
    }

    public static boolean isDpVersion(){
        return isDpVersion;
    }

    public static boolean isInitCompleted(){
        return initCompleted;
    }
    private void initScannerInfo(b_2 barcodeManager) {
        // Walks the entries from f() and passes the b() value of each entry whose a() equals
        // "dcs.scanner.imager" to configureScanner. When several entries match, the last one
        // decides the flag. A RuntimeException calls a() on the instance and is logged, so it
        // never reaches crashHandler.
        try {
            List<g> infos = barcodeManager.f();
            AppLockManager.logDebug(TAG, "barcodeReaderInfos list size : " + infos.size());
            for (g info : infos) {
                if ("dcs.scanner.imager".equals(info.a())) {
                    String scannerId = info.b();
                    configureScanner(scannerId);
                }
            }
        } catch (RuntimeException e) {
            barcodeManager.a();
            AppLockManager.logError(TAG, "initScannerInfo occur error. exception:" + e);
        }
    }

    /**
     * ANR listener target: sends the watchdog's ANRError through crashHandler on the current
     * thread, so an ANR is saved and restarted like a crash.
     */
    private void dispatchUncaughtException(ANRError e){
        crashHandler.uncaughtException(Thread.currentThread(), e);
    }
    private void turnScreenOff() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            Class<?> pmClass = pm.getClass();
            // goToSleep is found by reflection and takes one long uptime argument. If the method
            // is missing, inaccessible or throws, the failure is only logged and the screen stays
            // on.
            Method goToSleep = pmClass.getMethod("goToSleep", long.class);
            goToSleep.invoke(pm, SystemClock.uptimeMillis());
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            AppLockManager.logError(TAG, "offScreen occur error. exception:" + e);
        }
    }

    private void restartApp() {
        // Find the right kind of Activity to launch
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        // Asks which activities handle the HOME intent and picks the relaunch target by priority:
        // HomeLauncherActivity if it is registered, else LoginActivity, else AdminSettingActivity.
        // For example, if both home and login match, HomeLauncherActivity wins.
        List<ResolveInfo> resolveInfos = getAppContext().getPackageManager().queryIntentActivities(homeIntent, 0);
        boolean homeActivity = false;
        boolean loginActivity = false;

        for(int i = 0; i < resolveInfos.size(); i++) {
            ResolveInfo resolveInfo = resolveInfos.get(i);
            AppLockManager.logDebug(TAG, "ResolveInfo classname= " + resolveInfo.activityInfo.name);
            if(resolveInfo.activityInfo.name.equals("com.honeywell.applock.activity.HomeLauncherActivity")) {
                homeActivity = true;
            }else if(resolveInfo.activityInfo.name.equals("com.honeywell.applock.activity.LoginActivity")) {
                loginActivity = true;
            }
        }

        Intent intent;
        if(homeActivity) {
            intent = new Intent(LauncherAppication.appContext,
                    HomeLauncherActivity.class);
        }else if(loginActivity) {
            intent = new Intent(LauncherAppication.appContext,
                    LoginActivity.class);
        } else {
            intent = new Intent(LauncherAppication.appContext,
                    AdminSettingActivity.class);
        }

        AppLockManager.logDebug(TAG, "applock is restarting, current pid = " + Process.myPid());
        // Perform the Intent
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Bundle bundle = new Bundle();
        // These extras tell the relaunched activity that it is recovering and where the report
        // went; crash_file_path may be null or empty if no copy was written to external storage.
        bundle.putBoolean("is_recovery", true);
        bundle.putString("crash_file_path", crashFilePath);
        intent.putExtras(bundle);
        LauncherAppication.appContext.startActivity(intent);
        // Kills the current process after the start request, so the crashed process does not keep
        // running alongside the relaunched activity.
        Process.killProcess(Process.myPid());
    }

    /**
     * Builds one text report from fixed app fields, device info lines and the stack trace, then
     * writes it to up to two places. One copy goes to external storage when that is mounted, the
     * other to the SD card path when getSdCardPath finds one. Returns the external-storage path,
     * an empty string when that copy was skipped, or null when any exception occurs.
     */
    private String saveCrashInfo(Throwable t) {
        FileOutputStream fos = null;
        StringBuilder crashLog = new StringBuilder();

        crashLog.append("\n\n\n-----------------------------applock info:");
        crashLog.append("\nDEBUG : ").append(Boolean.toString(false));
        crashLog.append("\nAPPLICATION_ID : ").append("com.honeywell.applock");
        crashLog.append("\nBUILD_TYPE : ").append("release");
        crashLog.append("\nVERSION_NAME : AcmeAppLock_V").append("4.7.4");

        crashLog.append("\n\n--------------Device Info:\n\n\n");
        for (String key : deviceInfo) {
            crashLog.append(key).append("\n");
        }
        crashLog.append("\n--------------Exception:\n").append(Log.getStackTraceString(t));

        String filePath = "";
        try {
            long times = System.currentTimeMillis();
            String dateStr = dateFormat.format(new Date());
            // Both the formatted time and the millisecond clock go into the name, so two crashes
            // within the same second still get different files.
            String fileName = "crash_" + dateStr + "_" + times + ".txt";

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String internalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/acme/applock/crash__/";
                AppLockManager.logDebug(TAG, "internalPath = " + internalPath);

                File dir = new File(internalPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                fos = new FileOutputStream(internalPath + fileName);
                fos.write(crashLog.toString().getBytes());
                AppLockManager.logDebug(TAG, "write crash file to internal path success.");

                fos.close();
                // Nulling fos after closing it keeps the finally block from closing this stream a
                // second time.
                fos = null;
                // Only the external-storage copy is reported back; the SD card copy below never
                // changes filePath.
                filePath = internalPath + fileName;
            }

            String sdCardPath = getSdCardPath();
            if (null != sdCardPath) {
                String path = sdCardPath + "/acme/applock/crash__/";
                AppLockManager.logDebug(TAG, "SD card path = " + path);

                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(path + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                fos.write(crashLog.toString().getBytes());
                AppLockManager.logDebug(TAG, "write crash file to sd card success.");
                fos.close();
            } else {
                AppLockManager.logDebug(TAG, "no SD card exists.");
            }

            return filePath;
        } catch (Exception e) {
            AppLockManager.logError(TAG, "an error occured while writing file...");
            AppLockManager.logError(TAG, e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLockManager.logError(TAG, "saveCrashInfo2File " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Switches from automatic to manual mode first, so the written value is not overridden by
     * automatic brightness. Writing system settings needs the WRITE_SETTINGS permission.
     */
    public static void setScreenBrightness(Context context, int value) {
        setManualBrightnessMode(context);
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value);
    }

    public static void setScreenBrightnessMode(Context context, int mode){
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putInt(resolver, SCREEN_BRIGHTNESS_MODE, mode);
    }

    /**
     * set screen brightness to manual
     * @param context context
     */
    public static void setManualBrightnessMode(Context context){
        final ContentResolver resolver = context.getContentResolver();
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent;
            // that case is logged and the mode is left as it was.
            int mode = Settings.System.getInt(resolver, SCREEN_BRIGHTNESS_MODE);
            if (SCREEN_BRIGHTNESS_MODE_AUTOMATIC == mode) {
                Settings.System.putInt(resolver, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            AppLockManager.logError(TAG, "setScrennManualMode occur error. exception:" + e);
        }
    }

    /**
     * Restarts the countdown at 10 but creates a timer only if none is running, so a call while a
     * timer is active simply pushes turn-off back. The task fires immediately and then every 1000
     * ms: countdown goes 10→9 at 0 s and reaches 0 on the tenth tick, about nine seconds after
     * scheduling.
     */
    private void startAutoOffTimer(){
        countdown = 10;
        if ((autoOffTimer == null)) {
            autoOffTimer = new Timer();
            autoOffTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    countdown--;
                    // At zero the timer cancels itself and clears the static field before turning
                    // the screen off, so the next startAutoOffTimer call builds a fresh timer.
                    // turnScreenOff runs on the timer's thread.
                    if (countdown == 0) {
                        autoOffTimer.cancel();
                        autoOffTimer.purge();
                        autoOffTimer = null;
                        turnScreenOff();
                    }
                }
            }, 0, 1000);
        }
    }
    private void configureScanner(String scannerId) {
        AppLockManager.logDebug(TAG, "scannerId : " + scannerId);
        // Only "N431X" sets the one-dimensional flag to true; every other identifier, including
        // unknown ones, sets it to false.
        if ("N431X".equals(scannerId)) {
            appLockManager.setOneDimensional(true);
        } else if ("DB2D".equals(scannerId) || "6603".equals(scannerId)){
            appLockManager.setOneDimensional(false);
        } else if ("N670X".equals(scannerId)) {
            appLockManager.setOneDimensional(false);
        } else {
            appLockManager.setOneDimensional(false);
        }
    }

    private void acquireBrightWakeLock(){
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. Releasing it
        // at once makes this a one-shot wake, and the screen then follows its normal timeout.
        PowerManager.WakeLock brightWakeLock = powerManager.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP), "bright");
        brightWakeLock.acquire();
        brightWakeLock.release();
    }

    private void collectDeviceInfo() {
        deviceInfo.clear();

        // Reads every declared field of Build by reflection with a null receiver. A field that
        // fails to read or holds null throws inside the loop, is logged and skipped, so the
        // remaining fields are still collected.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.add(field.getName() + " : " + field.get(null).toString());
                AppLockManager.logDebug(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                AppLockManager.logError(TAG, "an error occured when collect crash info");
                AppLockManager.logError(TAG, e.getMessage());
            }
        }
    }

    private void clearAccessibilityServices() {
        ContentResolver resolver = getContentResolver();
        final String enabledServices = "";
        // An empty list turns off every enabled accessibility service, not only this app's.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
    }

    private void enableAccessibilityService() {
        ContentResolver resolver = getContentResolver();
        // Replaces the whole enabled list with this app's monitor service, in package/.class form,
        // and turns on the master accessibility switch; any other services are dropped. Writing
        // Secure settings needs a system-level permission.
        final String enabledServices = "com.honeywell.applock/.service.AccessibilityMonitorService";
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
        Settings.Secure.putInt(resolver,Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Get the application's context.
     *
     * @return Application context
     */
    public static Context getAppContext() {
        return LauncherAppication.appContext;
    }

    @TargetApi(23)
    private String getSdCardPath() {
        String sdPath = null;
        // Returns the fixed path only on API 19 (KITKAT), and only when that path exists. Any
        // other level gets null, which makes saveCrashInfo skip the SD card copy.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if ((new File("/storage/sdcard1")).exists()) {
                sdPath = "/storage/sdcard1";
            }
        }
        return sdPath;
    }

    // get screen brightness, 30 if not set
    public static int getScreenBrightness(Context context) {
        // The fallback of 30 matches the value forced in low-power mode, so onCreate treats 30 as
        // "no saved user brightness".
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 30);
    }

    private int getScreenBrightnessMode(){
        final ContentResolver resolver = getContentResolver();
        // Falls back to automatic when the mode setting is missing.
        int mode = SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        try {
            mode = Settings.System.getInt(resolver, SCREEN_BRIGHTNESS_MODE);
            AppLockManager.logDebug(TAG, "getScrennBrightMode mode:" + mode);
        } catch (Settings.SettingNotFoundException e) {
            AppLockManager.logDebug(TAG, "getScrennBrightMode exception:" + e);
        }
        return mode;
    }

    private boolean handleCrash(Throwable e) {
        // Returns false only for null. Otherwise it shows the exit toast, takes a snapshot of
        // device info and stores the report path in crashFilePath for restartApp.
        if (e == null) {
            return false;
        }
        ToastUtil.showToast(getString(R.string.exit_msg), Toast.LENGTH_SHORT);
        collectDeviceInfo();
        crashFilePath = saveCrashInfo(e);
        return true;
    }


    public void resetAutoOffTimer(){
        // Cancels the running countdown only while the overlay is showing; showAlertView then
        // starts it again at ten. With no overlay, any existing timer is kept, and showAlertView
        // adds the view.
        if((null != alertView) && (null != autoOffTimer)){
            autoOffTimer.cancel();
            autoOffTimer.purge();
            autoOffTimer = null;
        }
        showAlertView();
    }

    public void showAlertView() {
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added only once; repeat calls while it is shown just restart the
        // countdown.
        if (null != alertView) {
            startAutoOffTimer();
        } else {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // hidden system window type TYPE_SECURE_SYSTEM_OVERLAY
            params.type = 2015;
            params.gravity = Gravity.CENTER;
            params.format = PixelFormat.TRANSPARENT;
            alertView = View.inflate(getApplicationContext(), R.layout.alert_dialog, null);
            windowManager.addView(alertView, params);
            startAutoOffTimer();
        }
    }

    public void hideAlertView() {
        // Stops the countdown before removing the view, so the timer cannot turn the screen off
        // after the overlay is gone. This relies on windowManager having been set by an earlier
        // showAlertView.
        if (null != alertView) {
            if (null != autoOffTimer) {
                autoOffTimer.cancel();
                autoOffTimer.purge();
                autoOffTimer = null;
            }
            windowManager.removeView(alertView);
            alertView = null;
        }
    }

    private final Thread.UncaughtExceptionHandler crashHandler  = (t, e) -> {
        AppLockManager.logDebug(TAG, "uncaughtException [thread:" + t + ", throwable:" + e + "]");
        // handleCrash returns false only for a null throwable, so the previous handler is reached
        // only then. In every other case, including when no previous handler exists, the toast
        // gets two seconds before restartApp kills the process.
        if (!handleCrash(e) && defaultCrashHandler != null) {
            defaultCrashHandler.uncaughtException(t, e);
        } else {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                AppLockManager.logError(TAG, ex.getMessage());
            }
            restartApp();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String newLang = Locale.getDefault().getLanguage();
        // Only a language change triggers updateAppNames; other configuration changes are ignored
        // here.
        if(!language.equals(newLang)){
            language = newLang;
            appLockManager.updateAppNames();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        language = Locale.getDefault().getLanguage();
        // appContext must be set before anything calls getAppContext, including the version check
        // on the next line.
        LauncherAppication.appContext = getApplicationContext();
        isDpVersion = AppLockManager.getAppVersionName(getAppContext()).contains("_dp_");
        appLockManager = new AppLockManager(LauncherAppication.appContext);
        // Saves the previous default handler before installing crashHandler, so it can still be
        // delegated to.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // The watchdog treats a 5000 ms stall of the main thread as an ANR and hands it to
        // dispatchUncaughtException.
        ANRWatchDog watchdog = new ANRWatchDog(5000);
        watchdog.setIgnoreDebugger(true);
        watchdog.setANRListener(this::dispatchUncaughtException);
        watchdog.start();
        initScanner();
        // isInitCompleted reports false until this completion callback runs.
        new AppLockSetup().runInitialWork(this, new Initializer.Callback() {
            @Override
            public void onComplete() {
                initCompleted = true;
                AppLockManager.logDebug(TAG, "onCompleted is finished.");
            }
        });
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Battery handling applies only to "_dp_" builds on one device model; the same check
        // guards the receiver registration below.
        if (isDpVersion()) {
            final String model = Build.MODEL;
            if (model.contains("EDA61K")) {
                AppLockManager.logDebug(TAG, "onCreate, version:" + AppLockManager.getAppVersionName(getAppContext()) + ", Build.MODEL:" + model);
                IntentFilter batteryFilter = new IntentFilter();
                batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED
                // intent without subscribing; its "present" extra defaults to true when missing.
                Intent batteryChangedStickyIntent = registerReceiver(
                        null, batteryFilter);
                boolean bPresent = batteryChangedStickyIntent.getBooleanExtra("present",true);
                // Battery absent at startup: the current brightness and mode are saved unless
                // brightness is already the forced 30. The status is then recorded, the overlay
                // and its countdown are shown, the screen is woken and brightness is forced to 30.
                if(!bPresent) {
                    if((getScreenBrightness(appContext)) != (30)) {
                        appLockManager.setScreenBright(getScreenBrightness(appContext));
                        appLockManager.setScreenBrightMode(getScreenBrightnessMode());
                    }
                    appLockManager.setBatteryStatus(bPresent);
                    resetAutoOffTimer();
                    acquireBrightWakeLock();
                    setScreenBrightness(appContext, 30);
                } else {
                    final SharedPreferences status = appContext.getSharedPreferences(
                            "STATUS", MODE_PRIVATE);
                    boolean bFirstBoot = status.getBoolean("first_boot_secure", true);
                    // Battery present: when this is not the first secure boot ("first_boot_secure"
                    // defaults to true) and brightness is still the forced 30, the saved
                    // brightness is written back.
                    if((bFirstBoot == false) && (getScreenBrightness(appContext) == 30)) {
                        setScreenBrightness(appContext, appLockManager.getScreenBright());
                    }
                    appLockManager.setBatteryStatus(bPresent);
                }
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("android.intent.action.BATTERY_PRESENT");
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLockManager.logDebug(TAG, "onReceive intent : " + intent);
                boolean bPresent = false;
                // bPresent becomes the negation of the "present" extra. Below, true restores saved
                // brightness and hides the overlay, and false saves the current values, shows the
                // overlay and forces 30.
                if (intent.getAction().equals("android.intent.action.BATTERY_PRESENT")){
                    bPresent = intent.getBooleanExtra("present",true);
                    AppLockManager.logDebug(TAG, "onReceive intent , BATTERY_PRESENT_ACTION, bPresent:"+bPresent);
                    if(true == bPresent) {
                        bPresent = false;
                    } else {
                        bPresent = true;
                    }
                    // A value equal to the stored status means nothing changed, so repeated
                    // broadcasts do nothing.
                    if(bPresent == appLockManager.isBatteryStatus()) {
                        return;
                    }
                    if(bPresent) {
		                hideAlertView();
                        setScreenBrightness(appContext, appLockManager.getScreenBright());
                        setScreenBrightnessMode(appContext, appLockManager.getScreenBrightMode());
                    }else {
                        appLockManager.setScreenBright(getScreenBrightness(appContext));
                        appLockManager.setScreenBrightMode(getScreenBrightnessMode());
                        resetAutoOffTimer();
                        acquireBrightWakeLock();
                        setScreenBrightness(appContext, 30);                    
                    }
                    appLockManager.setBatteryStatus(bPresent);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // Each screen-on while the stored status is false shows the overlay again and
                    // restarts its ten-second countdown.
                    if(false == appLockManager.isBatteryStatus()) {
                       resetAutoOffTimer();
                    }
                }
            }
        };
        // Registered only under the same build and model check; otherwise neither screen-on nor
        // battery broadcasts are handled.
        if (isDpVersion() && Build.MODEL.contains("EDA61K")) {
            registerReceiver(batteryReceiver, filter);
        }
        // Runs on every process start, so each time the accessibility settings are rewritten to
        // list only this app's service.
        enableAccessibilityService();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Android invokes onTerminate only in emulated process environments, so this cleanup is
        // not expected to run on real devices.
        clearAccessibilityServices();
    }
}
