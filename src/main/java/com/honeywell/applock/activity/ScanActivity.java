/*
 * Drives a barcode reader from a press-and-hold button and turns each decoded scan into either a
 * new admin password or a user account with whitelisted apps, autorun apps and settings in
 * AppDatabase. onCreate asks b_2 for a manager, onBarcodeManagerReady picks a reader, and
 * configureReader sets it up on the main thread. Touching the button calls startScan, which
 * records the wanted state in the static scanning flag and posts applyScanState; a delayed message
 * 501 ends a scan after 3100 ms. Decoded data arrives in c(e), and onPause, onResume and onDestroy
 * pass the activity lifecycle on to the reader.
 */
package com.honeywell.applock.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import b.b.c.d;
import b.b.c.e;
import b.b.c.f;
import b.b.c.g;
import b.b.c.j;
import b.b.c.l;
import b.b.c.m;
import b.b.c.n;
import b.b.c.o;
import app.ui.dialog.DialogUtils;

import com.honeywell.applock.R;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.CacheManager;
import com.honeywell.applock.util.AppLockManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ScanActivity extends BaseActivity implements f.c, f.d {
    private static final String TAG = ScanActivity.class.getSimpleName();
    /**
     * Created with the activity, so messages 499 and 501 and the posted applyScanState runnables
     * all run on the thread that built the activity; onDestroy clears everything queued on it.
     */
    private final ScanHandler handler = new ScanHandler(this);
    private b.b.c.b_2 barcodeManager;
    private f barcodeReader;
    /**
     * Static, so every instance shares it; startScan writes it, and applyScanState reads it only
     * when its posted runnable runs, so the latest startScan call decides the state applied.
     */
    private static boolean scanning;
    private AppDatabase appDatabase;
    /**
     * Keyed by user name, it holds the full decoded string that last created that user, so
     * scanning the same code again is reported as already configured.
     */
    private CacheManager barcodeCache;

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan;
    }

    /**
     * Message 499 starts a scan after dropping any further queued 499s, and 501 stops one; 501 is
     * the timeout armed by applyScanState, and other codes are ignored.
     */
    static class ScanHandler extends Handler {
        final ScanActivity activity;

        ScanHandler(ScanActivity activity) {
            this.activity = new WeakReference<>(activity).get();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 499:
                    removeMessages(499);
                    activity.startScan(true);
                    break;
                case 501:
                    activity.startScan(false);
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button scan = (Button) findViewById(R.id.scan_btn);
        initBarcodeManager();
        appDatabase = AppDatabase.getInstance(this);
        barcodeCache = new CacheManager(this, "barcode_cache");
        // A touch listener rather than a click listener, so pressing starts scanning and releasing
        // stops it.
        scan.setOnTouchListener((v, event) -> onScanTouch(v, event));
    }

    /**
     * The manager arrives through onBarcodeManagerReady, which replaces any earlier one; this runs
     * from onCreate and again from startScan when a press finds no reader.
     */
    private void initBarcodeManager() {
        synchronized (this) {
            b.b.c.b_2.b(this, barcodeManager -> onBarcodeManagerReady(barcodeManager));
        }
    }

    /**
     * A press with no reader shows a toast and requests a new manager; a release with no reader
     * stays silent. Either way the method returns at the null check unless onBarcodeManagerReady
     * has already assigned a reader, so the press that triggers the retry normally does not scan.
     */
    private void startScan(boolean scan) {
        if (barcodeReader == null && scan) {
            Toast.makeText(this, getString(R.string.no_canner), Toast.LENGTH_SHORT).show();
            initBarcodeManager();
        }
        if (null == barcodeReader) {
            AppLockManager.logDebug(TAG, "doScan  : mBarcodeReader is null,return");
            return;
        }
        scanning = scan;
        // Posted, so the reader update runs later on the handler's thread and uses whatever
        // scanning holds at that moment.
        handler.post(() -> applyScanState());
    }

    /**
     * An empty or null name asks the manager for c(), any other name for d(name); a j exception is
     * logged and null is returned, which configureReader then treats as no reader.
     */
    private f createBarcodeReader(String name) {
        f reader = null;
        try {
            if (TextUtils.isEmpty(name)) {
                reader = barcodeManager.c();
            } else {
                reader = barcodeManager.d(name);
            }
        } catch (j exception) {
            AppLockManager.logError(TAG, "getBarcodeReader occur error. exception:" + exception);
        }
        return reader;
    }

    /**
     * Returns silently when no reader was created, for example when the manager listed none.
     * Otherwise it passes this activity, which implements f.c and f.d, to a and c, sets
     * TRIG_CONTROL_MODE to clientControl, calls e(), and finally hands the whole property map to u
     * in one call. A failure in w or e is only logged, and the remaining steps still run.
     */
    private void configureReader() {
        if (null == barcodeReader) {
            return;
        }
        barcodeReader.a(this);
        try {
            barcodeReader.w("TRIG_CONTROL_MODE", "clientControl");
        } catch (o exception) {
            AppLockManager.logError(TAG, exception.getMessage());
            AppLockManager.logDebug(TAG, "Failed to apply properties");
        }
        barcodeReader.c(this);
        try {
            barcodeReader.e();
        } catch (m exception) {
            AppLockManager.logError(TAG, exception.getMessage());
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_UPCA_ENABLE", true);
        properties.put("DEC_EAN13_ENABLED", true);
        properties.put("DEC_AZTEC_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_PDF417_ENABLED", true);
        // The only non-boolean entry: DEC_CODE39_MAX_LENGTH gets the integer 10.
        properties.put("DEC_CODE39_MAX_LENGTH", 10);
        properties.put("DEC_WINDOW_MODE", true);
        properties.put("NTF_BAD_READ_ENABLED", true);
        properties.put("DPR_LAUNCH_BROWSER", false);
        barcodeReader.u(properties);
    }

    private void onBarcodeManagerReady(b.b.c.b_2 barcodeManager) {
        try {
            // a() is called on any previous manager before this one replaces it.
            if (this.barcodeManager != null) {
                this.barcodeManager.a();
            }
            this.barcodeManager = barcodeManager;
            List<g> availableReadersList = barcodeManager.f();
            boolean found = false;
            // with several readers, prefer the ring scanner
            if (availableReadersList.size() > 1) {
                Iterator<g> iterator = availableReadersList.iterator();
                while (iterator.hasNext()) {
                    g device = iterator.next();
                    AppLockManager.logDebug(TAG, "createBarcodeReader info.getName():" + device.a() + ", info.getScannerId():" + device.b());
                    if ("dcs.scanner.ring".equals(device.a())) {
                        barcodeReader = createBarcodeReader(device.a());
                        found = true;
                        break;
                    }
                }
            }
            // Reached with a single reader, or with several where none is named dcs.scanner.ring;
            // an empty list leaves barcodeReader unchanged. Example: readers [A, dcs.scanner.ring]
            // pick the second, [A, B] pick A.
            if (!found && availableReadersList.size() != 0) {
                AppLockManager.logDebug(TAG, "createBarcodeReader info.getName():" + availableReadersList.get(0).a());
                barcodeReader = createBarcodeReader(availableReadersList.get(0).a());
            }
            // runOnUiThread makes configureReader run on the main thread whichever thread
            // delivered this callback; it runs even when no reader was found and then returns at
            // its null check.
            runOnUiThread(() -> ScanActivity.this.configureReader());
        } catch (RuntimeException e) {
            Toast.makeText(this, getString(R.string.no_canner), Toast.LENGTH_SHORT).show();
            this.barcodeManager.a();
            AppLockManager.logError(TAG, "createBarcodeReader occur error. exception:" + e);
            finish();
        }
    }

    /**
     * Passes scanning to d, p and g in that order. Starting arms message 501 so the scan stops
     * after 3100 ms even if the button is still held; stopping cancels that timeout. An exception
     * from a live reader tears it down with r, t and f and clears the field, so the next press
     * goes through startScan's no-reader path; with a null reader the exception is only logged.
     */
    private void applyScanState() {
        try {
            barcodeReader.d(scanning);
            barcodeReader.p(scanning);
            barcodeReader.g(scanning);
            if (scanning) {
                handler.sendEmptyMessageDelayed(501, 3100);
            } else {
                handler.removeMessages(501);
            }
        } catch (Exception e) {
            AppLockManager.logError(TAG, "1-exception:" + e.getMessage());
            if (barcodeReader != null) {
                try {
                    barcodeReader.r(this);
                    barcodeReader.t(this);
                } catch (Exception e2) {
                    AppLockManager.logError(TAG, "2--exception:" + e2.getMessage());
                } finally {
                    try {
                        barcodeReader.f();
                    } catch (Exception e3) {
                        AppLockManager.logError(TAG, "3---exception:" + e3.getMessage());
                    }
                }
                barcodeReader = null;
            }
        }
    }

    /**
     * Always returns true so the view keeps receiving the ACTION_UP that ends a press. On release
     * any queued 499 is dropped before stopping, so a pending start cannot restart the scan after
     * the button is let go; other actions are ignored.
     */
    private boolean onScanTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startScan(true);
                break;
            case MotionEvent.ACTION_UP:
                handler.removeMessages(499);
                startScan(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void b(d failureEvent) {
        AppLockManager.logDebug(TAG, "Scan failed!");
    }

    @Override
    public void c(e readEvent) {
        String result;
        DialogUtils.showProgressDialog(this, R.string.processing);
        try {
            result = AppLockManager.decompressFromBase64(readEvent.a());
        } catch (Exception e) {
            AppLockManager.logError(TAG, e.getMessage());
            DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.data_format_error);
            return;
        }
        AppLockManager.logDebug(TAG, "scanResult received");
        // A null result throws NullPointerException here rather than at the prefix test.
        String scanResult = Objects.requireNonNull(result);
        // The new password is everything after the last '#', so '#adminpassword#abc' gives 'abc',
        // and a password containing '#' keeps only its final part. Sending the current password
        // again only shows a hint and leaves the changed flag untouched.
        if (scanResult.startsWith("#adminpassword#")) {
            String newPassword = scanResult.substring(scanResult.lastIndexOf("#") + 1);
            AppLockManager.logDebug(TAG, "new admin password received");
            if (appDatabase.getUserPassword("admin").equals(newPassword)) {
                DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.hint_same_password);
            } else {
                appDatabase.updateUserPassword("admin", newPassword);
                DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.change_admin_password_success);
                new AppLockManager(this.getApplicationContext()).setAdminPasswordChanged(true);
            }
            return;
        }

        // format: name,password;whitelist*autorun#settings, lists separated by '|'
        int nameEnd = scanResult.indexOf(",");
        // Requires a comma before the first ';'. With no ';' indexOf returns -1, so any comma
        // position fails the test as well. Example: 'bob,pw;...' passes with the comma at 3 and
        // ';' at 6, while 'bob;pw,...' fails.
        if (nameEnd < 0 || nameEnd > scanResult.indexOf(";")) {
            DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.data_format_error);
            return;
        }
        String account = scanResult.substring(0, scanResult.indexOf(";"));
        String whitelistStr = null;
        // The whitelist is the text between the first ';' and the first '*'. Without '*' it stays
        // null, the whitelist ends up empty and the scan stops as an incomplete configuration, so
        // '*' is effectively required.
        if (scanResult.contains("*")) {
            whitelistStr = scanResult.substring(scanResult.indexOf(";") + 1, scanResult.indexOf("*"));
            AppLockManager.logDebug(TAG, "contains *");
        }

        List<String> whitelist = new ArrayList<>();
        List<String> installedClassNames = new ArrayList<>();
        List<String> commonList = new ArrayList<>();
        // The name stops at the first comma, so a password may contain commas but a name cannot:
        // 'bob,p,w;...' gives name 'bob' and password 'p,w'.
        String name = account.substring(0, account.indexOf(","));
        String password = account.substring(account.indexOf(",") + 1);
        // A payload identical to the one cached for this name changes nothing; a different payload
        // for an existing name replaces that user below.
        if (barcodeCache.getString(name).equals(scanResult)) {
            DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.configuration_exists);
        } else {
            String[] entries = null;
            // The literal text 'null' stands for an empty list, here and in the autorun and
            // settings sections.
            if (whitelistStr != null && !"null".equals(whitelistStr)) {
                entries = whitelistStr.split("\\|");
            }
            AppLockManager appLockManager = new AppLockManager(ScanActivity.this);
            List<AppDataBean> installedApps = appLockManager.getInstalledApps();
            AppLockManager.logDebug(TAG, "all list size:" + installedApps.size());

            for (int i = 0; i < installedApps.size(); i++) {
                installedClassNames.add(installedApps.get(i).getClassName());
            }

            if (entries != null) {
                Collections.addAll(whitelist, entries);
            }

            AppLockManager.logDebug(TAG, "white list size:" + whitelist.size());

            // Keeps only whitelist entries that match an installed app's class name, in
            // installed-app order, and a name listed twice is added twice. Example: installed [A,
            // B, C] and whitelist [C, X, A] give [A, C].
            for (int i = 0; i < installedClassNames.size(); i++) {
                for (int j = 0; j < whitelist.size(); j++) {
                    if (whitelist.get(j).equals(installedClassNames.get(i))) {
                        commonList.add(whitelist.get(j));
                    }
                }
            }
            AppLockManager.logDebug(TAG, "common list size:" + commonList.size());
            // At least one whitelisted app must be installed before anything is written for the
            // user.
            if (commonList.size() == 0) {
                DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.incomplete_configuration);
            } else {
                // An existing user with a different payload is deleted, together with its cached
                // barcode through AppLockManager, so the user is rebuilt from this payload.
                if (appDatabase.hasUser(name)) {
                    appDatabase.deleteUser(name);
                    appLockManager.deleteBarcodeCache(name);
                }
                // When insertUser returns false nothing else is stored and the cache keeps its old
                // value.
                if (appDatabase.insertUser(name, password)) {
                    int uid = appDatabase.getUserId(name);
                    for (int i = 0; i < commonList.size(); i++) {
                        int appId = appDatabase.getAppIdByClassName(commonList.get(i));
                        appDatabase.insertUserWhitelist(uid, appId);
                    }

                    // Autorun needs both '*' and '#' and is the text between them; as with the
                    // whitelist, only names that match an installed class name are inserted.
                    // Example: '*A|Z#' with only A installed stores A.
                    if (scanResult.contains("*") && scanResult.contains("#")) {
                        String autorunStr = scanResult.substring(scanResult.indexOf("*") + 1, scanResult.indexOf("#"));
                        AppLockManager.logDebug(TAG, "scan result contains autorunStr:" + autorunStr);
                        entries = null;
                        List<String> autorunList = new ArrayList<>();
                        if (!"null".equals(autorunStr)) {
                            entries = autorunStr.split("\\|");
                        }
                        if (entries != null) {
                            for (String str : entries) {
                                AppLockManager.logDebug(TAG, "split string:" + str);
                                autorunList.add(str);
                            }
                        }

                        for (int i = 0; i < autorunList.size(); i++) {
                            for (int j = 0; j < installedClassNames.size(); j++) {
                                if (autorunList.get(i).equals(installedClassNames.get(j))) {
                                    int appId = appDatabase.getAppIdByClassName(autorunList.get(i));
                                    appDatabase.insertUserAutorun(uid, appId);
                                }
                            }
                        }
                    }

                    String settingsStr = null;
                    // Settings are everything after the first '#', separated by '|'; names for
                    // which getSettingId returns -1 are skipped, so unknown settings in the
                    // payload are ignored.
                    if (scanResult.contains("#")) {
                        settingsStr = scanResult.substring(scanResult.indexOf("#") + 1);
                    }

                    entries = null;
                    if (settingsStr != null && !"null".equals(settingsStr)) {
                        entries = settingsStr.split("\\|");
                    }


                    if (entries != null) {
                        for (String setting : entries) {
                            int sid = appDatabase.getSettingId(setting);
                            AppLockManager.logDebug(TAG, "sid = " + sid + " for name = " + setting);
                            if (sid != -1) {
                                appDatabase.insertUserSetting(uid, sid);
                            }
                        }
                    }

                    // Cached only after a successful insert, which is what lets the check above
                    // detect a repeated scan.
                    barcodeCache.putString(name, scanResult);
                    DialogUtils.dismissProgressAndToast(ScanActivity.this, R.string.insert_user_success);
                }
            }
        }
    }

    @Override
    public void i(n state) {
        try {
            barcodeReader.d(state.a());
            barcodeReader.p(state.a());
            barcodeReader.g(state.a());
        } catch (l e) {
            AppLockManager.logError(TAG, e.getMessage());
            AppLockManager.logDebug(TAG, "Scanner is not claimed");
        } catch (m e) {
            AppLockManager.logError(TAG, e.getMessage());
            AppLockManager.logDebug(TAG, "Scanner unavailable");
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the same teardown order as applyScanState's error path, then calls a() on the
        // manager. Clearing all callbacks and messages last drops a pending 501 timeout or
        // applyScanState runnable that would otherwise reach the released reader.
        super.onDestroy();
        if (barcodeReader != null) {
            try {
                barcodeReader.r(this);
                barcodeReader.t(this);
            } catch (Exception e) {
                AppLockManager.logError(TAG, e.getMessage());
            } finally {
                try {
                    barcodeReader.f();
                } catch (Exception e) {
                    AppLockManager.logError(TAG, e.getMessage());
                }
            }
        }
        if (barcodeManager != null) {
            barcodeManager.a();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        // q() here is paired with e() in onResume, the same call configureReader makes when the
        // reader is first set up.
        super.onPause();
        if (barcodeReader != null) {
            barcodeReader.q();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (barcodeReader != null) {
            try {
                barcodeReader.e();
            } catch (m e) {
                AppLockManager.logError(TAG, e.getMessage());
            }
        }
    }
}
