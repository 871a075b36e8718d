/*
 * Test base for the configuration transfer tests. It installs six fake launcher apps and writes
 * them to the app table through AppLockManager, and it creates users directly in AppDatabase with
 * whitelist, auto-run and setting rows. describe puts a user's stored state into one string, so
 * before and after states compare with a single equality. The lists are sorted so that row order
 * in the database does not change the result.
 */
package com.honeywell.applock;

import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.secure.AppLockSetup;
import com.honeywell.applock.util.AppDatabase;
import com.honeywell.applock.util.AppLockManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper for the configuration transfers (scan deploy, JSON export/import): six launcher
 * apps known to the package manager and to tb_list, and users with their lists.
 */
public abstract class ConfigTestBase extends AppTestBase {

    /** Installs com.example.app1..6 (AppLockManager lists apps only when more than five exist). */
    protected void installSixApps() {
        for (int i = 1; i <= 6; i++) {
            installApp("com.example.app" + i, cls(i), "App " + i);
        }
        // The apps are installed before this runs, so the app table gets their rows and createUser
        // can find their ids.
        new AppLockManager(app).updateAppListInDb();
    }

    protected static String cls(int i) {
        return "com.example.app" + i + ".Main";
    }

    /** A user with whitelist apps, auto-run apps (by number) and setting names. */
    protected void createUser(String name, String password, int[] whitelist, int[] autorun, String... settings) {
        AppDatabase db = db();
        // The password is stored in the form AppLockSetup gives, and the new user's id is read
        // back by name to link the rows.
        db.insertUser(name, new AppLockSetup().convertPassword(password));
        int uid = db.getUserId(name);
        // App numbers map to class names through cls, so 3 means com.example.app3.Main.
        for (int i : whitelist) {
            db.insertUserWhitelist(uid, db.getAppIdByClassName(cls(i)));
        }
        for (int i : autorun) {
            db.insertUserAutorun(uid, db.getAppIdByClassName(cls(i)));
        }
        for (String setting : settings) {
            db.insertUserSetting(uid, db.getSettingId(setting));
        }
    }

    protected static List<String> classes(List<AppDataBean> apps) {
        List<String> names = new ArrayList<>();
        for (AppDataBean bean : apps) {
            names.add(bean.getClassName());
        }
        Collections.sort(names);
        return names;
    }

    protected static List<String> names(List<SettingsBean> settings) {
        List<String> names = new ArrayList<>();
        for (SettingsBean bean : settings) {
            names.add(bean.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** The user's password, whitelist, auto-run list and settings as one comparable text. */
    protected String describe(String name) {
        AppDatabase db = db();
        // Password, then the sorted whitelist classes, auto-run classes and setting names,
        // separated by spaces; for bob that is the hash, then [..app1.Main, ..app2.Main,
        // ..app3.Main] [..app1.Main, ..app3.Main] [keysetting, wifisetting].
        return db.getUserPassword(name) + " " + classes(db.getWhitelistAppsForUser(name)) + " "
                + classes(db.getAutorunAppsForUser(name)) + " " + names(db.getSettingsForUser(name));
    }
}
