/*
 * Stores app-lock data in one SQLite database: users with passwords, known launchable apps
 * (package plus class), per-user whitelists and autorun lists, named settings with per-user
 * selections, and per-user shortcuts. A single process-wide instance from getInstance opens the
 * writable database once, and every query and update runs against that handle. Users are linked to
 * their rows by the sId that getUserId looks up from the name, and apps by the sAppId looked up
 * from package and class. Most join and delete methods therefore resolve a name to an id first; an
 * unknown name resolves to 0 and then matches nothing, or writes rows under id 0.
 */
package com.honeywell.applock.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.device.compat.DeviceCapability;
import app.device.compat.FeatureChecker;

import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.bean.ShortcutBean;
import com.honeywell.applock.secure.AppLockSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper subclass kept as a singleton; onCreate builds the schema and pulls in rows from
 * an older database file if one is present.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String TAG = AppDatabase.class.getSimpleName();
    private static final String DATABASE_NAME = "applock.db";

    /**
     * Holds the application context taken in getInstance, not an activity, so the static reference
     * does not pin a screen in memory.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppDatabase sInstance;

    /**
     * Default rows for tb_settings. On a table that has never held rows, their order sets the
     * AUTOINCREMENT ids that tb_usersettings refers to, so reordering or inserting names changes
     * which id each setting gets.
     */
    private final String[] settingNames = {"wifisetting", "bluetoothsetting", "mobilesetting",
            "enablenet", "amountsetting", "soundsetting", "displaysetting", "storagesetting",
            "batterysetting", "keysetting", "scansetting", "datesetting"};
    private Context context;
    private SQLiteDatabase database;

    /**
     * Private so that callers go through getInstance. Version 3 is what makes onUpgrade run for
     * databases created under a lower version.
     */
    private AppDatabase(final Context context) {
        super(context, DATABASE_NAME, null, 3);

        // Must be assigned before getWritableDatabase, because that call can run onCreate, and
        // migrateLegacyDatabase there reads context to find the files directory.
        this.context = context;
        database = getWritableDatabase();
    }

    // Copies the data of an older applock.db in the files directory into this database,
    // then deletes the old database and its journal.
    private void migrateLegacyDatabase(SQLiteDatabase database) {
        // The legacy file shares DATABASE_NAME but sits in getFilesDir(), not the default
        // databases directory, so it is a different file from the one this helper opens.
        String attachFilePath = context.getFilesDir().getAbsolutePath() + "/" + DATABASE_NAME;
        String journalFilePath = context.getFilesDir().getAbsolutePath() + "/applock.db-journal";
        File file = new File(attachFilePath);
        // With no legacy file the method returns early and leaves the transaction that the helper
        // opened around onCreate untouched.
        if (!file.exists()) return;

        // SQLite refuses ATTACH inside a transaction, so the helper's onCreate transaction is
        // committed here first. This keeps the tables created so far.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("ATTACH DATABASE ? AS applock_temp", new String[]{attachFilePath});
        AppLockManager.logDebug(TAG, "attach applock_temp success.");
        // Wraps the five copies in one transaction so that they commit together.
        database.beginTransaction();
        // Copies the ids explicitly, so user, app and link rows keep the same sId and sAppId
        // values and the link tables still point at the right rows.
        database.execSQL("insert into tb_user(sId,sName,sPassword) select sId,sName,sPassword from applock_temp.tb_user");
        AppLockManager.logDebug(TAG, "fetch tb_user data from applock_temp success.");
        database.execSQL("insert into tb_list(sAppId,sAppName,sClassName,sPackageName) select sAppId,sAppName,sClassName,sPackageName from applock_temp.tb_list");
        AppLockManager.logDebug(TAG, "fetch tb_list data from applock_temp success.");
        database.execSQL("insert into tb_userlist(sId,sAppId) select sId,sAppId from applock_temp.tb_userlist");
        AppLockManager.logDebug(TAG, "fetch tb_userlist data from applock_temp success.");
        database.execSQL("insert into tb_userautolist(sId,sAppId) select sId,sAppId from applock_temp.tb_userautolist");
        AppLockManager.logDebug(TAG, "fetch tb_userautolist data from applock_temp success.");
        database.execSQL("insert into tb_shortcutlist(sId,sShortcutId,owner) select sId,sShortcutId,owner from applock_temp.tb_shortcutlist");
        AppLockManager.logDebug(TAG, "fetch tb_shortcutlist data from applock_temp success.");
        database.setTransactionSuccessful();
        database.endTransaction();
        // DETACH is also run outside a transaction, which is why endTransaction comes first.
        database.execSQL("DETACH applock_temp");
        // Reopens a transaction so that the helper, which ends the transaction it began around
        // onCreate, still finds one open.
        database.beginTransaction();
        AppLockManager.logDebug(TAG, "detach applock_temp success.");
        File res = new File(attachFilePath);
        File journalFile = new File(journalFilePath);
        // The old file and its journal are removed only after the copy has committed, so a later
        // open will not import the same rows again.
        if (res.exists()) res.delete();
        if (journalFile.exists()) journalFile.delete();
    }

    /**
     * Clears every shortcut of the user id, whether owned or not; called from deleteUser.
     */
    private void deleteShortcutsByUserId(int userId) {
        String whereClause = "sId = ?";
        String[] whereArgs = {String.valueOf(userId)};

        database.delete("tb_shortcutlist", whereClause, whereArgs);
    }

    /**
     * Locking on the class makes concurrent first calls build only one helper. Every later call
     * returns that instance, whatever context it is given.
     */
    public static AppDatabase getInstance(final Context context) {
        synchronized (AppDatabase.class) {
            if (sInstance == null) {
                sInstance = new AppDatabase(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Links each given app to the admin user's whitelist. It does nothing if no "admin" user
     * exists (getUserId gives 0) or if the list is null.
     */
    public void insertAdminWhitelist(List<AppDataBean> adminAppList) {
        int userId = getUserId("admin");
        if (userId == 0) {
            return;
        }

        if (null == adminAppList) {
            return;
        }

        for (int i = 0; i < adminAppList.size(); i++) {
            // Apps not found in tb_list resolve to -1 and are dropped by the guard in
            // insertUserWhitelist. Apps already linked are ignored by the ON CONFLICT IGNORE key.
            insertUserWhitelist(
                    userId, getAppIdByPackageAndClass(adminAppList.get(i).getPackageName(),
                            adminAppList.get(i).getClassName()));
        }
    }

    /**
     * Creates the admin account once, taking its password from AppLockSetup. An existing admin
     * keeps its current password.
     */
    public void ensureAdminUser() {
        if (!hasUser("admin")) {
            AppLockSetup setup = new AppLockSetup();
            insertUser("admin", setup.getAdminPassword(context));
        }
    }

    /**
     * Upserts each app keyed by package and class: a known pair only gets its name refreshed
     * through updateAppInfo, and a new pair gets a fresh AUTOINCREMENT sAppId. A null list does
     * nothing.
     */
    public synchronized void insertAppInfos(List<AppDataBean> appData) {
        if (appData != null) {
            for (int i = 0; i < appData.size(); i++) {
                ContentValues values = new ContentValues();
                AppDataBean bean = appData.get(i);
                if (hasAppInfo(
                        bean.getPackageName(), bean.getClassName())) {
                    updateAppInfo(bean);
                } else {
                    values.put("sAppName", bean.getAppName());
                    values.put("sClassName", bean.getClassName());
                    values.put("sPackageName", bean.getPackageName());
                    database.insert("tb_list", null, values);
                    AppLockManager.logDebug(TAG, "[insertAppInfo] packageName = " + bean.getPackageName() +
                            ",className = " + bean.getClassName());
                }
            }
        }
    }

    /**
     * Fills tb_settings only when it is empty, so repeated calls do not add duplicate names.
     */
    public void insertDefaultSettings() {
        new AppLockManager(context);

        AppLockManager.logDebug(TAG, "insertSettings");

        FeatureChecker checker = FeatureChecker.getInstance(context);
        if (getAllSettings().size() == 0) {
            for (String settingName : settingNames) {
                // Names for hardware the device lacks are skipped, and later names take lower ids.
                // For example, without the mobile feature, enablenet gets id 3 instead of 4 on a
                // fresh table.
                if (settingName.equals("enablenet")) {
                    if (!checker.hasNetworkFeature()) {
                        continue;
                    }
                }
                if ("mobilesetting".equals(settingName)) {
                    if (!checker.hasMobileFeature()) continue;
                }
                ContentValues values = new ContentValues();
                values.put("settingName", settingName);
                database.insert("tb_settings", null, values);
            }
        }
    }

    /**
     * An unknown username stores the shortcut under sId 0. Inserting the same shortcut id again
     * for a user is ignored by the table's conflict clause, so the first row's owner flag stays.
     */
    public void insertShortcut(String strShortcut, String username, boolean isOwner) {
        int userId = getUserId(username);
        ContentValues values = new ContentValues();
        values.put("sId", userId);
        values.put("sShortcutId", strShortcut);
        values.put("owner", isOwner ? 1 : 0);
        database.insert("tb_shortcutlist", null, values);
    }

    /**
     * The -1 guard drops app ids that the getAppId lookups could not find. A repeated pair is
     * ignored by the table's composite key.
     */
    public synchronized void insertUserAutorun(int userId, int appId) {
        if (userId == -1 || appId == -1) {
            AppLockManager.logDebug(TAG,
                    "<insertUserAutorunlist> userId == -1 or appId == -1, return.");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("sId", userId);
        values.put("sAppId", appId);
        database.insert("tb_userautolist", null, values);
        AppLockManager.logDebug(TAG,
                "<insertUserAutorunlist> success userId = " + userId + ", appId = " + appId);
    }

    /**
     * tb_user has no unique constraint on sName, so this hasUser check is what keeps names
     * distinct. It returns false when the name is taken and true after inserting.
     */
    public boolean insertUser(String name, String password) {
        AppLockManager.logDebug(TAG, "insert hasUserInfo = " + hasUser(name));
        if (hasUser(name)) return false;
        ContentValues values = new ContentValues();
        values.put("sName", name);
        values.put("sPassword", password);
        database.insert("tb_user", null, values);
        return true;
    }

    /**
     * Adds one user-to-setting link by raw ids; a pair that already exists is ignored by the
     * composite key.
     */
    public synchronized void insertUserSetting(int id, int sid) {
        ContentValues values = new ContentValues();
        values.put("uid", id);
        values.put("sid", sid);
        AppLockManager.logDebug(TAG, "<insertUserSetting> uid = " + id + ",sid = " + sid);
        database.insert("tb_usersettings", null, values);
    }

    /**
     * Replaces the user's whole selection: the checked beans are collected first, then all of the
     * user's rows are deleted and only the checked ones are written back. A list with nothing
     * checked leaves the user with no settings.
     */
    public void updateUserSettings(String name, List<SettingsBean> list) {
        List<SettingsBean> beanList = new ArrayList<>();
        for (SettingsBean bean : list) {
            if (bean.isChecked()) {
                beanList.add(bean);
            }
        }
        int userId = getUserId(name);
        String whereClause = "uid = ?";
        String[] whereArgs = {Integer.toString(userId)};
        // Deleting before inserting means settings that were unchecked disappear rather than
        // staying from the old selection.
        database.delete("tb_usersettings", whereClause, whereArgs);

        for (SettingsBean settingsBean : beanList) {
            ContentValues values = new ContentValues();
            values.put("uid", userId);
            values.put("sid", settingsBean.getId());
            database.insert("tb_usersettings", null, values);
            AppLockManager.logDebug(TAG, "insert user setting, uid = "
                    + userId + ", sid = " + settingsBean.getId());
        }
    }

    /**
     * Same -1 guard and duplicate handling as insertUserAutorun, but for tb_userlist.
     */
    public synchronized void insertUserWhitelist(int userId, int appId) {
        if (userId == -1 || appId == -1) {
            AppLockManager.logDebug(TAG,
                    "<insertUserWhitelist> userId == -1 or appId == -1, return.");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("sId", userId);
        values.put("sAppId", appId);
        database.insert("tb_userlist", null, values);
    }

    /**
     * Returns every user name in the table's row order; an empty table gives an empty list.
     */
    public List<String> getUserNames() {
        List<String> userNames = new ArrayList<>();
        Cursor cursor = database.rawQuery("select sName from tb_user", null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("sName"));
            userNames.add(name);
        }
        cursor.close();
        return userNames;
    }

    /**
     * Any failure during the query is logged and reported as a count of 0, so callers cannot tell
     * an error from a user with no autorun apps.
     */
    public int countUserAutorun(String username) {
        int count = 0;
        try {
            Cursor cursor = database.rawQuery("select count(*) from tb_userautolist where sId = ?",
                    new String[]{String.valueOf(getUserId(username))});
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            AppLockManager.logError(TAG, e.getMessage());
        }
        return count;
    }

    /**
     * Looks up one app id for the package, which is the last matching tb_list row when the package
     * has several classes. It then lists the users whose whitelist holds that id; a missing
     * package gives -1 and no users.
     */
    public List<Integer> getUserIdsForPackage(String packageName) {
        List<Integer> userIds = new ArrayList<>();
        if (packageName != null) {
            int appid = getAppIdByPackageName(packageName);
            Cursor cursor = database.rawQuery(
                    "select sId from tb_userlist where sAppId = ?",
                    new String[]{Integer.toString(appid)});
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("sId"));
                userIds.add(id);
            }
            cursor.close();
        }
        return userIds;
    }

    /**
     * Reads the columns by position, so the select list must stay in this order to match the
     * setters.
     */
    public List<AppDataBean> getAllAppInfos() {
        List<AppDataBean> appDataBeans = new ArrayList<>();
        AppDataBean appDataBean;
        Cursor cursor = database.rawQuery(
                "select sAppId, sAppName, sClassName, sPackageName from tb_list", null);
        while (cursor.moveToNext()) {
            appDataBean = new AppDataBean();
            int sAppId = cursor.getInt(0);
            String sAppName = cursor.getString(1);
            String sClassName = cursor.getString(2);
            String sPackageName = cursor.getString(3);
            appDataBean.setAppId(sAppId);
            appDataBean.setAppName(sAppName);
            appDataBean.setClassName(sClassName);
            appDataBean.setPackageName(sPackageName);
            appDataBeans.add(appDataBean);
        }
        cursor.close();
        return appDataBeans;
    }

    /**
     * A null or empty name returns an empty list without touching the database. Otherwise the join
     * keeps only autorun rows whose app still exists in tb_list.
     */
    public List<AppDataBean> getAutorunAppsForUser(String username) {
        List<AppDataBean> appBeans = new ArrayList<>();
        AppDataBean bean;
        if (TextUtils.isEmpty(username)) {
            return appBeans;
        }
        AppLockManager.logDebug(TAG, "user id:" + getUserId(username));
        Cursor cursor = database.rawQuery(
                "select tb_list.sAppId,tb_list.sAppName,tb_list.sClassName,tb_list.sPackageName from tb_userautolist,tb_list where tb_userautolist.sAppId = tb_list.sAppId and tb_userautolist.sId = ?",
                new String[]{String.valueOf(getUserId(username))});
        while (cursor.moveToNext()) {
            bean = new AppDataBean();
            int sAppId = cursor.getInt(0);
            String sAppName = cursor.getString(1);
            String sClassName = cursor.getString(2);
            String sPackageName = cursor.getString(3);
            bean.setAppId(sAppId);
            bean.setAppName(sAppName);
            bean.setClassName(sClassName);
            bean.setPackageName(sPackageName);
            appBeans.add(bean);
        }
        cursor.close();
        return appBeans;
    }

    /**
     * Unlike the autorun variant, only null is rejected; an empty name resolves to user id 0 and
     * is queried as such.
     */
    public List<AppDataBean> getWhitelistAppsForUser(String username) {
        List<AppDataBean> appBeans = new ArrayList<>();
        AppDataBean bean;
        if (username == null) {
            return appBeans;
        }

        Cursor cursor = database.rawQuery(
                "select tb_list.sAppId,tb_list.sAppName,tb_list.sClassName,tb_list.sPackageName from tb_userlist,tb_list where tb_userlist.sAppId = tb_list.sAppId and tb_userlist.sId = ?",
                new String[]{String.valueOf(getUserId(username))});
        while (cursor.moveToNext()) {
            bean = new AppDataBean();
            int sAppId = cursor.getInt(0);
            String sAppName = cursor.getString(1);
            String sClassName = cursor.getString(2);
            String sPackageName = cursor.getString(3);
            bean.setAppId(sAppId);
            bean.setAppName(sAppName);
            bean.setClassName(sClassName);
            bean.setPackageName(sPackageName);
            appBeans.add(bean);
        }
        cursor.close();
        return appBeans;
    }

    /**
     * Removes every autorun link of the named user; the apps themselves stay in tb_list.
     */
    public void deleteAutorunForUser(String username) {
        String whereClause = "sId = ?";
        String[] whereArgs = {String.valueOf(getUserId(username))};
        database.delete("tb_userautolist", whereClause, whereArgs);
    }

    /**
     * Removes a single autorun link. Note the parameter order: app id first, user id second.
     */
    public void deleteAutorunEntry(int sAppId, int userId) {
        String whereClause = "sId = ? and sAppId = ?";
        String[] whereArgs = {String.valueOf(userId), String.valueOf(sAppId)};
        database.delete("tb_userautolist", whereClause, whereArgs);
    }

    /**
     * Removes every whitelist link of the named user; an unknown name targets sId 0.
     */
    public void deleteWhitelistForUser(String username) {
        String whereClause = "sId = ?";
        String[] whereArgs = {String.valueOf(getUserId(username))};
        database.delete("tb_userlist", whereClause, whereArgs);
    }

    /**
     * Refreshes name and class for rows matching the bean. The package name itself is never
     * changed here.
     */
    public void updateAppInfo(AppDataBean bean) {
        ContentValues values = new ContentValues();
        values.put("sAppName", bean.getAppName());
        values.put("sClassName", bean.getClassName());

        // For this one package when DeviceCapability.isSpecialDevice() is true, matching uses the
        // package alone, so every row of that package takes the bean's name and class. This pairs
        // with the same package-only match in hasAppInfo and getAppIdByPackageAndClass.
        if (DeviceCapability.isSpecialDevice() &&
                bean.getPackageName().equals("com.google.android.videos")) {
            database.update(
                    "tb_list", values, "sPackageName = ?", new String[]{bean.getPackageName()});
        } else {
            database.update(
                    "tb_list", values,
                    "sPackageName = ? and sClassName = ?",
                    new String[]{bean.getPackageName(), bean.getClassName()});
        }
        AppLockManager.logDebug(TAG, "App info updated, sPackageName ="
                + bean.getPackageName() + ", sClassName =" + bean.getClassName() + ",sAppName =" + bean.getAppName());
    }

    /**
     * Rewrites all three descriptive columns of the row with this sAppId, so links in tb_userlist
     * and tb_userautolist follow the row even when its package or class changes.
     */
    public void updateAppInfoById(AppDataBean bean, int appId) {
        ContentValues values = new ContentValues();
        values.put("sAppName", bean.getAppName());
        values.put("sClassName", bean.getClassName());
        values.put("sPackageName", bean.getPackageName());
        database.update("tb_list", values, "sAppId = ?", new String[]{Integer.toString(appId)});
        AppLockManager.logDebug(TAG, "App info updated, sPackageName ="
                + bean.getPackageName() + ", sClassName =" + bean.getClassName() + ",sAppName =" + bean.getAppName());
    }

    /**
     * Renames only the row that matches both package and class; other rows of the same package are
     * untouched.
     */
    public void updateAppName(String newAppName, String packageName, String className) {
        ContentValues values = new ContentValues();
        values.put("sAppName", newAppName);
        database.update(
                "tb_list", values, "sPackageName = ? and sClassName = ?", new String[]{packageName, className});
        AppLockManager.logDebug(TAG, "App name updated, sPackageName ="
                + packageName + ", sClassName =" + className + ",sAppName =" + newAppName);
    }

    /**
     * Looks the id up by name and rewrites that user's password; an unknown name targets sId 0 and
     * so changes no existing user.
     */
    public void updateUserPassword(String name, String password) {
        int id = getUserId(name);
        ContentValues values = new ContentValues();
        values.put("sPassword", password);
        String whereClause = "sId = ?";
        String[] whereArgs = {String.valueOf(id)};
        database.update("tb_user", values, whereClause, whereArgs);
    }

    /**
     * Deletes only the user's shortcuts whose owner flag matches, stored as 1 for true and 0 for
     * false.
     */
    public void deleteShortcutsByOwner(String username, boolean isOwner) {
        int userId = getUserId(username);
        String whereClause = "sId = ? and owner = ?";
        String[] whereArgs = {String.valueOf(userId), String.valueOf(isOwner ? 1 : 0)};
        database.delete("tb_shortcutlist", whereClause, whereArgs);
    }

    /**
     * The positive check skips the -1 and 0 values that the lookups return for "not found". Only
     * the link rows are removed; the tb_list row itself stays.
     */
    public void deleteAppReferences(int appid) {
        if (appid > 0) {
            String whereClause = "sAppId = ?";
            String[] whereArgs = {String.valueOf(appid)};
            database.delete("tb_userlist", whereClause, whereArgs);
            database.delete("tb_userautolist", whereClause, whereArgs);
        }
    }

    /**
     * Removes app rows by class and package only. Whitelist and autorun links to them are left in
     * place but no longer appear in the join queries, which require a tb_list match.
     */
    public void deleteAppInfos(List<AppDataBean> appData) {
        if (appData != null) {
            for (int i = 0; i < appData.size(); i++) {
                String whereClause = "sClassName = ? and sPackageName = ?";
                String[] whereArgs = {appData.get(i).getClassName(), appData.get(i).getPackageName()};
                database.delete("tb_list", whereClause, whereArgs);
            }
        }
    }

    /**
     * Removes the shortcut from every user at once.
     */
    public void deleteShortcutByShortcutId(String deletedShortcutId) {
        String whereClause = "sShortcutId = ?";
        String[] whereArgs = {deletedShortcutId};
        database.delete("tb_shortcutlist", whereClause, whereArgs);
    }

    /**
     * Removes the shortcut only for the named user, keeping other users' copies.
     */
    public void deleteShortcut(String strShortcut, String username) {
        int userId = getUserId(username);
        String whereClause = "sShortcutId = ? and sId = ?";
        String[] whereArgs = {strShortcut, String.valueOf(userId)};
        database.delete("tb_shortcutlist", whereClause, whereArgs);
    }

    /**
     * Removes the user and every row keyed by the user's id. tb_usersettings names that column
     * uid, hence the separate where clause with the same argument.
     */
    public void deleteUser(String name) {
        int userId = getUserId(name);
        String whereClause = "sId=?";
        String[] whereArgs = {String.valueOf(userId)};
        database.delete("tb_user", whereClause, whereArgs);
        database.delete("tb_userautolist", whereClause, whereArgs);
        database.delete("tb_userlist", whereClause, whereArgs);
        database.delete("tb_usersettings", "uid=?", whereArgs);
        deleteShortcutsByUserId(userId);
    }

    /**
     * select * puts sAppId in column 0. When several rows share the class, the loop keeps the last
     * one, and -1 means no row.
     */
    public int getAppIdByClassName(String className) {
        int appId = -1;
        Cursor cursor = database.rawQuery("select * from tb_list where sClassName = ?",
                new String[]{className});
        while (cursor.moveToNext()) {
            appId = cursor.getInt(0);
        }
        cursor.close();
        return appId;
    }

    /**
     * Same last-row-wins rule as getAppIdByClassName, matched on package only.
     */
    public int getAppIdByPackageName(String packageName) {
        int appId = -1;
        Cursor cursor = database.rawQuery("select * from tb_list where sPackageName = ?",
                new String[]{packageName});
        while (cursor.moveToNext()) {
            appId = cursor.getInt(0);
        }
        cursor.close();
        return appId;
    }

    public int getAppIdByPackageAndClass(String packageName, String className) {
        // Package-only lookup for the same special case as in hasAppInfo, so a class name that has
        // changed still finds the stored row.
        if (DeviceCapability.isSpecialDevice() && packageName.equals("com.google.android.videos")) {
            AppLockManager.logDebug(TAG, "getAppIdByPackageAndClass packagename:" +
                    packageName + " is only need compare with packagename.");
            int appId = -1;
            Cursor cursor = database.rawQuery("select * from tb_list where sPackageName = ?",
                    new String[]{packageName});
            while (cursor.moveToNext()) {
                appId = cursor.getInt(0);
            }
            cursor.close();
            return appId;
        } else {
            int appId = -1;
            Cursor cursor = database.rawQuery(
                    "select * from tb_list where sPackageName = ? and sClassName = ?",
                    new String[]{packageName, className});

            while (cursor.moveToNext()) {
                appId = cursor.getInt(0);
            }
            cursor.close();
            return appId;
        }
    }

    /**
     * Returns an empty string for an unknown user, where findUserPassword returns null. Callers
     * must test for the matching sentinel.
     */
    public String getUserPassword(String name) {
        String password = "";

        Cursor cursor = database.rawQuery(
                "select sPassword from tb_user where sName = ?", new String[]{name});
        if (cursor.moveToFirst()) {
            password = cursor.getString(0);
        }
        cursor.close();
        return password;
    }

    /**
     * When several rows share the name, the loop keeps the password of the last one.
     */
    public String findUserPassword(String name) {
        String password = null;

        Cursor cursor = database.rawQuery("select sPassword from tb_user where sName = ?", new String[]{name});
        while (cursor.moveToNext()) {
            password = cursor.getString(cursor.getColumnIndex("sPassword"));
        }

        cursor.close();

        return password;
    }

    /**
     * Returns the id of the first row with this name, or -1 when the setting was never inserted,
     * for example a feature-dependent name skipped by insertDefaultSettings.
     */
    public int getSettingId(String setting) {
        int id = -1;
        Cursor cursor = database.rawQuery(
                "select id from tb_settings where settingName = ?", new String[]{setting});
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLockManager.logDebug(TAG, "onCreate");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_user"
                + "(sId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sName varchar(30),"
                + "sPassword varchar(30))");

        db.execSQL("CREATE TABLE IF NOT EXISTS tb_list"
                + "(sAppId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sAppName varchar(30),"
                + "sClassName varchar(30), "
                + "sPackageName varchar(30))");

        // The composite key with ON CONFLICT IGNORE turns a repeated user-app link into a silent
        // no-op, which the insert methods rely on instead of checking first.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_userlist"
                + "(sId INTEGER,"
                + "sAppId INTEGER,"
                + "primary key(sId,sAppId) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS tb_userautolist"
                +
                "(sId INTEGER,sAppId INTEGER,primary key(sId,sAppId) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS tb_settings"
                +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT,settingName varchar(30))");

        db.execSQL("CREATE TABLE IF NOT EXISTS tb_usersettings"
                +
                "(uid INTEGER,sid INTEGER,primary key(uid,sid) ON CONFLICT IGNORE)");

        // The key covers user and shortcut id but not owner, so one user cannot hold the same
        // shortcut as both owner and non-owner.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_shortcutlist"
                + "(sId INTEGER,"
                + "sShortcutId varchar(40),"
                + "owner INTEGER,"
                + "primary key(sId,sShortcutId) ON CONFLICT IGNORE)");

        // Runs after all tables exist, because the migration inserts into them.
        migrateLegacyDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLockManager.logDebug(TAG,
                "onUpgrade oldVersion = " + oldVersion + " ; new version = " + newVersion);
        onCreate(db);
    }

    /**
     * Relies on tb_settings column order (id, then settingName) from onCreate.
     */
    public List<SettingsBean> getAllSettings() {
        List<SettingsBean> settingsBeans = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from tb_settings", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String settingName = cursor.getString(1);
            settingsBeans.add(new SettingsBean(id, settingName));
        }
        cursor.close();
        return settingsBeans;
    }

    /**
     * Columns are read by position (sId, sShortcutId, owner). Sorting on owner lists non-owner
     * rows (0) before owner rows (1).
     */
    public List<ShortcutBean> getShortcutsForUser(String username) {
        List<ShortcutBean> shortcuts = new ArrayList<>();

        int id = getUserId(username);
        Cursor cursor =
                database.rawQuery("select * from tb_shortcutlist where sId = ? order by owner",
                        new String[]{String.valueOf(id)});
        while (cursor.moveToNext()) {
            int userId = cursor.getInt(0);
            String strShortcut = cursor.getString(1);
            int nOwner = cursor.getInt(2);
            ShortcutBean bean = new ShortcutBean(strShortcut);
            bean.setShortcutOwner(1 == nOwner);
            bean.setUserId(userId);
            shortcuts.add(bean);
        }
        cursor.close();
        return shortcuts;
    }

    /**
     * Filtered on owner as well, so the order by clause has no effect on which rows come back.
     */
    public List<ShortcutBean> getShortcutsByOwner(String username, boolean isOwner) {
        List<ShortcutBean> shortcuts = new ArrayList<>();

        int id = getUserId(username);
        Cursor cursor =
                database.rawQuery("select * from tb_shortcutlist where sId = ? and owner = ? order by owner",
                        new String[]{String.valueOf(id), String.valueOf(isOwner ? 1 : 0)});
        while (cursor.moveToNext()) {
            int userId = cursor.getInt(0);
            String strShortcut = cursor.getString(1);
            int nOwner = cursor.getInt(2);
            ShortcutBean shortcutBean = new ShortcutBean(strShortcut);
            shortcutBean.setShortcutOwner(1 == nOwner);
            shortcutBean.setUserId(userId);
            AppLockManager.logDebug(TAG,
                    "getShortcutListByUsername" + " nOwner =" + nOwner + ", strShortcut =" +
                            strShortcut);
            shortcuts.add(shortcutBean);
        }
        cursor.close();
        return shortcuts;
    }

    // Returns 0 when no user has the given name.
    public int getUserId(String name) {
        // When several rows share the name, the loop keeps the last sId.
        int id = 0;
        Cursor cursor = database.rawQuery(
                "select sId from tb_user where sName = ?", new String[]{name});
        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("sId"));
        }
        cursor.close();
        return id;
    }

    /**
     * Joins the user's links with tb_settings, so a link whose setting id no longer exists is left
     * out.
     */
    public List<SettingsBean> getSettingsForUser(String name) {
        List<SettingsBean> settingsBeans = new ArrayList<>();
        int userId = getUserId(name);
        Cursor cursor = database.rawQuery(
                "select tb_settings.id,tb_settings.settingName from tb_usersettings,tb_settings where tb_settings.id = tb_usersettings.sid and tb_usersettings.uid = ?",
                new String[]{Integer.toString(userId)});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String settingName = cursor.getString(1);
            settingsBeans.add(new SettingsBean(id, settingName));
        }
        cursor.close();
        return settingsBeans;
    }

    /**
     * Returns an open cursor that the caller must close, or null for a null name.
     */
    public Cursor getSettingsCursorForUser(String name) {
        if (name == null) {
            return null;
        }
        int userId = getUserId(name);
        return database.rawQuery(
                "select tb_settings.id,tb_settings.settingName from tb_usersettings,tb_settings where tb_settings.id = tb_usersettings.sid and tb_usersettings.uid = ?",
                new String[]{Integer.toString(userId)});
    }

    /**
     * Same join as getWhitelistAppsForUser, but hands the open cursor to the caller to read and
     * close; null for a null name.
     */
    public Cursor getWhitelistCursorForUser(String username) {
        Cursor cursor = null;
        if (username == null) {
            return cursor;
        }

        return database.rawQuery(
                "select tb_list.sAppId,tb_list.sAppName,tb_list.sClassName,tb_list.sPackageName from tb_userlist,tb_list where tb_userlist.sAppId = tb_list.sAppId and tb_userlist.sId = ?",
                new String[]{String.valueOf(getUserId(username))});
    }

    /**
     * True when at least one row has this package, whatever its class.
     */
    public boolean hasAppInfoForPackage(String packageName) {
        Cursor cursor = database.rawQuery(
                "select * from tb_list where sPackageName = ?", new String[]{packageName});
        boolean flag = cursor.moveToFirst();
        cursor.close();
        if (!flag) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Decides whether insertAppInfos updates or inserts, so its matching rule, package and class
     * or package only for the special case, must agree with updateAppInfo.
     */
    public boolean hasAppInfo(String packageName, String className) {
        Cursor cursor;
        if (DeviceCapability.isSpecialDevice() && packageName.equals("com.google.android.videos")) {
            AppLockManager.logDebug(TAG, "hasAppInfo packagename:" +
                    packageName + " is only need compare with packagename.");
            cursor = database.rawQuery(
                    "select * from tb_list where sPackageName = ?",
                    new String[]{packageName});
            boolean flag = cursor.moveToFirst();
            cursor.close();
            if (!flag) {
                return false;
            } else {
                return true;
            }
        } else {
            cursor = database.rawQuery(
                    "select * from tb_list where sPackageName = ? and sClassName = ?",
                    new String[]{packageName, className});
            boolean flag = cursor.moveToFirst();
            cursor.close();
            if (!flag) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * True if any row has this exact name; the match is case-sensitive under SQLite's default
     * comparison.
     */
    public boolean hasUser(String name) {
        Cursor cursor = database.rawQuery("select * from tb_user where sName = ? ", new String[]{name});
        boolean flag = cursor.moveToFirst();
        cursor.close();
        if (!flag) {
            return false;
        }
        return true;
    }

    /**
     * Joins users, links and apps by name and class. A whitelisted app with that class under any
     * package counts as a match.
     */
    public boolean hasUserWhitelistEntry(String username, String classname) {
        Cursor cursor = database.rawQuery(
                "select * from tb_userlist,tb_user,tb_list where tb_user.sId = tb_userlist.sId and tb_list.sAppId = tb_userlist.sAppId and tb_user.sName =? and tb_list.sClassName = ?",
                new String[]{username, classname});
        boolean flag = cursor.moveToFirst();
        cursor.close();
        if (!flag) {
            return false;
        }
        return true;
    }
}
