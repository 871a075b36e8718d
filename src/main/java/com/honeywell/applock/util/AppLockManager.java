/*
 * Keeps a record of third-party home-screen activities in the LOGIN_STATUS preferences and enables
 * or disables them by the current user's app whitelist, switching components and packages through
 * PackageManager. It also keeps the launcher-activity list in AppDatabase in step with what is
 * installed. It imports and exports the encrypted user configuration (users, whitelists, autorun
 * lists, settings) as AppLock.json, and skips a re-import when a stored SHA-256 digest and a
 * full-import flag in FILE_RECORD show nothing new. Smaller helpers store preference flags, render
 * and save QR codes, trigger media scans and clear recent tasks. The preference files are the
 * state these methods share, and save3rdLaunchers must have stored the launcher set before the
 * enable methods have anything to switch.
 */
package com.honeywell.applock.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.device.compat.DeviceCapability;
import app.device.compat.FeatureChecker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.honeywell.applock.R;
import com.honeywell.applock.activity.HomeLauncherActivity;
import com.honeywell.applock.activity.LoginActivity;
import com.honeywell.applock.bean.AdminUserInfo;
import com.honeywell.applock.bean.AppDataBean;
import com.honeywell.applock.bean.SettingsBean;
import com.honeywell.applock.bean.UserConfigurationInfo;
import com.honeywell.applock.secure.AppLockSetup;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppLockManager {
    private static final String TAG = AppLockManager.class.getSimpleName();
    /**
     * Base folder for exported QR codes and AppLock.json, fixed once per process by the static
     * block below; exportConfig and saveQrCode build their paths from it.
     */
    public static String storageDir = null;
    static {
    	// The path from AppLockSetup wins; otherwise the external IPSM folder is tried, then the
    	// emulated-storage folder. Any exception falls back to the emulated path, so storageDir is
    	// never left null after class load.
    	try{
	       AppLockSetup setup = new AppLockSetup();
	       String dir = setup.getStorageDir();
	       if(dir != null){
	       	    storageDir = dir;
	       }else{
	       	    // mkdirs can fail silently, so the exists check that follows decides which path is
	       	    // kept rather than the mkdirs result.
	       	    File file = new File("/storage/IPSM/honeywell/applock");
		        if (!file.exists()) {
		            file.mkdirs();
		        }
		        if(file.exists()){
		            storageDir = "/storage/IPSM/honeywell/applock";
		        }else{
		            storageDir = "/storage/emulated/0/honeywell/applock";
		        }
	       }
        }catch(Exception ex){
            // ex.getMessage() may be null; logError turns a null message into non-null text before
            // logging.
            logError(TAG, ex.getMessage()); 
            String path = "/storage/emulated/0/honeywell/applock";        
            storageDir = path;
        }
    }
    private final Context context;
    private final AppDatabase appDao;
    /**
     * Shared with onMediaScanned: holds the row count from the last delete of pendingUri, 0 when
     * nothing was deleted, and -1 only while scanMediaFile runs. Java starts it at 0.
     */
    private int scanResult;
    /**
     * Content URI that the last media scan reported for the exported file; scanMediaFile deletes
     * it before scanning again.
     */
    private Uri pendingUri = null;
    // true at first and after an install: updateAppList then hands the list to enable3rdLaunchers
    private boolean appListChanged = true;


    public AppLockManager(Context context) {
        this.context = context;
        // AppDatabase.getInstance is called with the same context, and every database read and
        // write in this class goes through appDao, except enable3rdLauncherForUser, which fetches
        // the instance again.
        appDao = AppDatabase.getInstance(context);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        // A null message is replaced by the text "Meet exception: null", so Log.e always receives
        // a string.
        if (msg == null) {
            msg = "Meet exception: " + msg;
        }
        Log.e(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
    }

    /**
     * Returns an empty string, never null, when the package lookup throws NameNotFoundException,
     * so callers can concatenate or compare the result directly.
     */
    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logError(TAG, e.getMessage());
            versionName = "";
        }
        return versionName;
    }

    /**
     * Same lookup as getAppVersionName but for any package; an uninstalled package gives an empty
     * string.
     */
    public static String getPackageVersionName(Context context, String packageName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logError(TAG, e.getMessage());
            versionName = "";
        }
        return versionName;
    }
    
    /**
     * Decides which HOME activities save3rdLaunchers leaves out of the stored set, and so never
     * disables: this app's own package, the Settings fallback home, the stock launcher activities
     * and packages, and two tool packages.
     */
    private boolean isPrivilegedLauncher(ResolveInfo ri){
    	String pkgname = ri.activityInfo.packageName;
    	String actname = ri.activityInfo.name;
    	logDebug(TAG, "isPrivilegedLauncher packageName:"+pkgname+" activityName:"+actname);
    	if (pkgname.contains("com.honeywell.applock")) {
            return true;
        }
        if ("com.android.settings.FallbackHome".equals(actname)) {
            return true;
        }
        if("com.android.launcher3.Launcher".equals(actname)) {
            return true;
        }
		if("com.android.launcher2.Launcher".equals(actname)) {
			return true;
        }
		if("com.android.searchlauncher.SearchLauncher".equals(actname)) {
            return true;
        }
        // A substring test, so any package whose name contains "com.android.launcher" matches,
        // launcher2 and launcher3 included; the two later terms add nothing beyond the first.
        if(pkgname.contains("com.android.launcher3")
                ||  pkgname.contains("com.android.launcher") || pkgname.contains("com.android.launcher2") ){
            return true;
        }
        if("com.honeywell.systemtools.autoinstall".equals(pkgname)) {
            return true;
        }
        if("com.honeywell.tools.honeywelllauncher".equals(pkgname)) {
            return true;
        }
    	return false;
    }
	
	/**
	 * With save=true it merges every non-privileged HOME activity into the stored set as
	 * "package/class". Entries already stored stay, so the set only grows. With save=false the
	 * whole set is removed.
	 */
	public synchronized void save3rdLaunchers(boolean save){
 		SharedPreferences prefs = context.getSharedPreferences("LOGIN_STATUS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	// copy, the set returned by SharedPreferences must not be modified
    	Set<String> set = new HashSet<String>(prefs.getStringSet("launchers", new HashSet<String>()));
    	
    	if(save){
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        List<ResolveInfo> homeApps = context.getPackageManager().queryIntentActivities(intent, 0);
	        
	        logDebug(TAG, "<save3rdLaunchersList> app size = " + homeApps.size());
	        // queryIntentActivities lists HOME activities whether or not they are the default, so
	        // one call finds every launcher installed at this moment.
	        if(!homeApps.isEmpty()){
	        	for(int i=0;i<homeApps.size();i++){
	        		ResolveInfo ri = homeApps.get(i);
	        		if( isPrivilegedLauncher(ri)){
	        			continue;
	        		}else{
	        			// record 3rd pty launchers so that we can enable/disable them
	        			logDebug(TAG, "3rd launcher packageName:"+ri.activityInfo.packageName+" activityName:"+ri.activityInfo.name);
	        			ComponentName componentName = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
	        			// Stored as "package/class"; the enable methods split this on "/" and take
	        			// parts 0 and 1, so both halves must stay non-empty for the stored entry
	        			// to rebuild.
	        			set.add(componentName.getPackageName() + "/" + componentName.getClassName());
	        		}
	        	}
	        }
	        // When no third-party launcher was found and none was stored before, nothing is
	        // written and the stored key stays absent.
	        if(set.size() == 0)
		    {    
		        return;
		    }
	        
	        editor.putStringSet("launchers", set);
        	// commit writes synchronously, so a following enable call in the same thread reads the
        	// new set.
        	editor.commit();
        	logDebug(TAG, "<save3rdLaunchersList> save successfully, set.size = "+set.size());
	    }else{
	        // Only the record is dropped; the enabled state of launchers switched earlier stays as
	        // it is.
	        editor.remove("launchers");
	        editor.commit();
	        logDebug(TAG, "<save3rdLaunchersList> remove successfully.");
	    }
    }
    
    /**
     * Applies one state to every recorded launcher. setComponentStatus skips entries whose
     * activity no longer resolves, so stale entries from removed apps do no harm.
     */
    public synchronized void enableAll3rdLaunchers(boolean enable){
	    SharedPreferences prefs = context.getSharedPreferences("LOGIN_STATUS", Context.MODE_PRIVATE);
	    Set<String> set = prefs.getStringSet("launchers", new HashSet<String>());
	    logDebug(TAG, "<enableAll3rdLaunchers> start ,set size = "+set.size()+","+(enable? " enabled": " disabled"));
	    Iterator<String> it = set.iterator();
	    while (it.hasNext()) {
	        String launcher = it.next();
	        // Entries come only from save3rdLaunchers, which always writes both halves, so index 1
	        // exists for them.
	        String packagename = launcher.split("/")[0];
	        String classname = launcher.split("/")[1];
	        ComponentName componentName = new ComponentName(packagename, classname);
	        setComponentStatus(componentName, enable);
	        logDebug(TAG, componentName.toString()+(enable? " enabled": " disabled"));
	    }
	}
	
	/**
	 * Turns each recorded launcher on if its package appears anywhere in the user's whitelist and
	 * off otherwise. The class name is not compared, so whitelisting any activity of a launcher's
	 * package enables that launcher.
	 */
	public synchronized void enable3rdLauncherForUser(String user){
		// An empty or null user name returns before any launcher changes, leaving every launcher
		// in its previous state.
		if(TextUtils.isEmpty(user)){
			return;
		}
		
	    List<AppDataBean> whiteList= AppDatabase.getInstance(context).getWhitelistAppsForUser(user);
	    logDebug(TAG, "enable3rdLauncherByWhiteList username = "+user);
	    SharedPreferences prefs = context.getSharedPreferences("LOGIN_STATUS", Context.MODE_PRIVATE);
	    Set<String> set = prefs.getStringSet("launchers", new HashSet<String>());
		Iterator<String> it = set.iterator();
	    while (it.hasNext()) {
	        String launcher = it.next();
	        String packagename = launcher.split("/")[0];
	        String classname = launcher.split("/")[1];
	        boolean needEnable = false;
	        ComponentName componentName = new ComponentName(packagename, classname);
			// Linear scan per launcher; with L recorded launchers and W whitelist apps this is L×W
			// string comparisons, small for the sizes in play.
			for (AppDataBean app : whiteList) {
					if(app.getPackageName().equals(packagename)){
						needEnable = true;
						break;
					}
				}
			setComponentStatus(componentName, needEnable);
			logDebug(TAG, componentName.toString()+(needEnable? " is in white list, enable it."
                    : " is not in white list, disable it."));
		}
	}

	/**
	 * Same rule as enable3rdLauncherForUser, but with the whitelist passed in; a null list is not
	 * handled here, which is why updateAppList checks for it first.
	 */
	public synchronized void enable3rdLaunchers(List<AppDataBean> whiteList){
	    logDebug(TAG, "enable3rdLauncherByWhiteList start");
	    SharedPreferences prefs = context.getSharedPreferences("LOGIN_STATUS", Context.MODE_PRIVATE);
	    Set<String> set = prefs.getStringSet("launchers", new HashSet<String>());
	    Iterator<String> it = set.iterator();
	    while (it.hasNext()) {
	        String launcher = it.next();
	        String packagename = launcher.split("/")[0];
	        String classname = launcher.split("/")[1];
	        boolean needEnable = false;
	        ComponentName componentName = new ComponentName(packagename, classname);
			for (AppDataBean app : whiteList) {
					if(app.getPackageName().equals(packagename)){
						needEnable = true;
						break;
					}
			}
			setComponentStatus(componentName, needEnable);
			logDebug(TAG, componentName.toString()+(needEnable? " is in white list, enable it."
                    : " is not in white list, disable it."));
	    }
	}

	// user policy, switched by HomeLauncherActivity.loadCurrentUser: restrictions off for a user,
	// back on for admin (AutoRunService lifts the same three at boot)
	public void applyUserRestrictions() {
		// The order does not matter: the three calls switch independent features and none reads
		// another's result.
		setUsbFunctionAllowed(false);
		setInstalledAppDetailsEnabled(false);
		enableGoogleVoiceInput(false);
	}

	public void clearUserRestrictions() {
		setUsbFunctionAllowed(true);
		setInstalledAppDetailsEnabled(true);
		enableGoogleVoiceInput(true);
	}

	// third-party launchers only as the current user's whitelist allows, placeholders off
	public void applyUserPolicy() {
		// The whitelist is read from the database for the user stored as current, so that user
		// must be saved before this runs.
		enable3rdLauncherForUser(AdminSettings.getCurrentUser(context));
		// The placeholder launchers are disabled after the third-party pass, so whichever launcher
		// stays enabled is one the user's whitelist allows or a privileged one.
		disablePlaceholderLaunchers();
	}

	public void clearUserPolicy() {
		// Only the recorded third-party launchers are re-enabled; the placeholder launchers that
		// applyUserPolicy disabled are left disabled.
		enableAll3rdLaunchers(true);
	}

	/**
	 * Synchronized with updateAppList so that a flag set during an install is not lost between the
	 * check and the reset in updateAppList.
	 */
	public synchronized void setAppListChanged(boolean changed) {
		appListChanged = changed;
	}

	public synchronized void updateAppList(List<AppDataBean> list) {
		// Skipping when unchanged avoids re-switching every launcher component each time the list
		// is refreshed; a null list leaves the flag set, so the next non-null list is still
		// applied.
		if (!appListChanged || list == null) {
			return;
		}
		enable3rdLaunchers(list);
		// Cleared only after the launchers have been switched, so an exception in
		// enable3rdLaunchers leaves the flag set for the next call.
		appListChanged = false;
	}

    /**
     * Writes the bitmap to storageDir/qrcodes/<csn>.png, runs a media scan so the file shows up to
     * other apps, then shows a toast naming the folder.
     */
    public void saveQrCode(final Bitmap qrcode, final String csn) {
        File file = new File(storageDir + "/qrcodes/");
        if (!file.exists()) {
            logDebug(TAG, "not exists");
            file.mkdirs();
        }
        // csn is used as the file name unchanged, so saving the same csn again overwrites the
        // earlier PNG.
        File f = new File(file, csn + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            // The quality argument 90 is a hint that PNG, a lossless format, ignores. compress
            // returns false on failure, in which case nothing is scanned or announced.
            if (qrcode.compress(Bitmap.CompressFormat.PNG, 90,
                    fos)) {
            	scanFile(f.getAbsolutePath());
            	// The two replace calls turn the raw path into the folder labels shown to the
            	// user, the internal-storage string or "IPSM", in place of the mount-point
            	// prefixes.
            	ToastUtil.show(context.getString(R.string.qr_stored,  storageDir.replace("storage/emulated/0", context.getString(R.string.internal_storage)).replace("storage/IPSM","IPSM")));
                fos.flush();
                fos.close();
            }
            
        } catch (Exception e) {
            logError(TAG, e.getMessage());
        } finally {
            // Closing a second time after the close inside the try is harmless for
            // FileOutputStream; this covers the paths where compress failed or threw.
            if (fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    logError(TAG, "2 "+e.getMessage());
                }
            }

        }

    }

	/**
	 * Guesses the MIME type from the text after the last dot and asks the media scanner to index
	 * the file; "/a/b.png" gives extension "png" and type "image/png".
	 */
	public void scanFile(String name) {
		String extension = null;
		try {
			// With no dot, lastIndexOf gives -1 and the substring starts at 0, so the whole name
			// becomes the extension and the MIME lookup then finds no type.
			extension = name.substring(name.lastIndexOf('.') + 1);
		} catch (Exception e) {
			logDebug(TAG, "scanFile() get file extension failed.");
			logError(TAG, e.getMessage());
		}

        // context is final and set by the constructor, so this holds for any object built with a
        // non-null context.
        if(context != null) {
        	String  mimeType =	MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        	logDebug(TAG,"scan file, name : "+name+", extension : "+extension+", type : "+mimeType);
			MediaScannerConnection.scanFile(context,new String[]{name},new String[]{mimeType},
					(path, uri) ->{
                                logDebug(TAG,"sync file success , file uri : "+uri);
                        }

					);
        }
	}

   // a non-empty crash file is made visible through a media scan, as QR codes are
   public void handleCrashFile(String path) {
       if (TextUtils.isEmpty(path)) {
           return;
       }
       File file = new File(path);
       // Empty files and directories are skipped, so only a crash file that has content gets a
       // media-scan request.
       if (file.isFile() && file.length() > 0) {
           scanFile(file.getAbsolutePath());
       }
   }

   // true while an MDM manages this device (MDM command received or MDM device name set): the flag MdmStatus.setHasMdmFeature writes
   public boolean isKioskMode() {
       return context.getSharedPreferences("STATUS", Context.MODE_PRIVATE).getBoolean("HAS_MDM_FEATURE", false);
   }

   // a new list of the apps whose activity still exists (rows of removed packages are kept in the database)
   public List<AppDataBean> getDisplayApps(List<AppDataBean> apps) {
       List<AppDataBean> displayApps = new ArrayList<AppDataBean>();
       if (apps == null) {
           return displayApps;
       }
       for (AppDataBean app : apps) {
           // existComponent also matches disabled activities, so apps whose launcher entry was
           // switched off by this class still show here.
           if (existComponent(new ComponentName(app.getPackageName(), app.getClassName()))) {
               displayApps.add(app);
           }
       }
       return displayApps;
   }

   public int getScreenBright(){
   	   SharedPreferences prefs = context.getSharedPreferences("DEPPON_SETTINGS", Context.MODE_PRIVATE);
   	   // Stored value only, defaulting to 100; nothing in this class applies it to the system
   	   // brightness.
   	   return prefs.getInt("screen_bright", 100);
   }
   
   public void setScreenBright(int light){
   	   context.getSharedPreferences("DEPPON_SETTINGS", Context.MODE_PRIVATE).edit().putInt("screen_bright", light).commit();
   }
   
   public int getScreenBrightMode(){
	   SharedPreferences prefs = context.getSharedPreferences("DEPPON_SETTINGS", Context.MODE_PRIVATE);
	   // The default is the platform's manual-mode constant, so an unset preference reads as
	   // manual brightness.
	   return prefs.getInt("screen_bright_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
   
   public void setScreenBrightMode(int mode){
	   context.getSharedPreferences("DEPPON_SETTINGS", Context.MODE_PRIVATE).edit().putInt("screen_bright_mode", mode).commit();
	}
   
   /**
    * Set to true by applyJsonFile after each successful import, as well as by callers.
    */
   public void setAdminPasswordChanged(boolean changed){
	   SharedPreferences prefs=context.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
	   prefs.edit().putBoolean("admin_password_changed", changed).commit();
   }
   
   public boolean isAdminPasswordChanged(){
	   SharedPreferences prefs=context.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
	   return prefs.getBoolean("admin_password_changed", false);
   }
   
   /**
    * Defaults to true when the flag was never written.
    */
   public boolean isBatteryStatus(){
   	   return context.getSharedPreferences("DEPPON_SETTINGS", Context.MODE_PRIVATE).getBoolean("battery_status", true);
   }
   
   public void setBatteryStatus(boolean enable){
   	   context.getSharedPreferences("DEPPON_SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("battery_status", enable).commit();
   }
   
   /**
    * Kept in its own SCANNERTYPE file, separate from the display settings, and false until set.
    */
   public boolean isOneDimensional(){
	   return context.getSharedPreferences("SCANNERTYPE", Context.MODE_PRIVATE).getBoolean("IS_ONE_DIMENSIONAL", false);
   }
   
   public void setOneDimensional(boolean oneDimensional){
	   SharedPreferences prefs=context.getSharedPreferences("SCANNERTYPE", Context.MODE_PRIVATE);
	   SharedPreferences.Editor edit=prefs.edit();
	   edit.putBoolean("IS_ONE_DIMENSIONAL", oneDimensional);
	   edit.commit();
   }
   /**
	* Checks whether the package is installed.
	* 
	* @param pkg package name
	* @return true if the package exists
	*/
   public boolean existPackage(String pkg) {
       PackageManager pm = context.getPackageManager();

       try {
           // GET_UNINSTALLED_PACKAGES also finds packages removed but with their data kept, so
           // such a package still counts as present.
           pm.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
           logInfo(TAG, "<existPackage> = true packageName = " + pkg);
           return true;
       } catch (PackageManager.NameNotFoundException e) {
    	    
           // A missing package is an expected result, yet it is logged as an error as well as
           // info.
           logError(TAG, e.getMessage());
           logError(TAG,"<existPackage> = false packageName = " + pkg );
           logInfo(TAG,"<existPackage> = false packageName = " + pkg );
           return false;
       }
   }
   
   /**
    * Resolves an explicit intent to the exact package/class pair. MATCH_DISABLED_COMPONENTS makes
    * a disabled activity count as existing, which lets setComponentStatus enable it again later.
    */
   public boolean existComponent(ComponentName comp) {
       Intent i = new Intent();
       i.setClassName(comp.getPackageName(), comp.getClassName());
       PackageManager pm = context.getPackageManager();
       if (pm.resolveActivity(i, PackageManager.MATCH_DISABLED_COMPONENTS) != null) {
           logInfo(TAG, "<existComponent> = true packageName = " + comp.getPackageName()
                    + " className = " + comp.getClassName());
           return true;
       } else {
           logInfo(TAG, "<existComponent> = false packageName = " +comp.getPackageName()
                    + " className = " + comp.getClassName());
           return false;
       }
   }
   
   /**
    * Skips packages that existPackage cannot find, so callers can pass packages that are absent on
    * some devices without triggering exceptions.
    */
   public void setApplicationStatus(String packageName, boolean enable) {      
        if (!existPackage(packageName)) {
            return;
        }
       
       try {
           // DONT_KILL_APP keeps the package's running process alive while its enabled state
           // changes.
           context.getPackageManager().setApplicationEnabledSetting(packageName,
                   enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                           : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
           logInfo(TAG,"<setApplicationStatus> packageName = " + packageName + " enable = " + enable);
       } catch (Exception e) {
           	logError(TAG, e.getMessage());
       }
   }
    
   public void setComponentStatus(ComponentName componentName, boolean enable) {
		// Missing components are skipped silently; existComponent matches disabled ones too, so
		// both directions of the toggle work.
		if (!existComponent(componentName)) {
			return;
		}
		int status = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		try {
			context.getPackageManager().setComponentEnabledSetting(
					componentName, status, PackageManager.DONT_KILL_APP);
			logInfo(TAG, "<setComponentStatus> componentName = "
					+ componentName + " enable = " + enable);
		} catch (Exception e) {
			logError(TAG, e.getMessage());
		}
  }
   
 /**
  * Switches the Settings screen that shows details of an installed app; like any component here it
  * is skipped when absent.
  */
 public void setInstalledAppDetailsEnabled(boolean enabled) {
	setComponentStatus(new ComponentName("com.android.settings",
				"com.android.settings.applications.InstalledAppDetails"), enabled);
	}
    
   /**
    * Gzips the platform-default-charset bytes of val and returns them as Base64 text with line
    * breaks (Base64.DEFAULT). Null or empty input comes back unchanged.
    */
   public static String compressToBase64(String val) throws IOException {
       if (val == null || val.length() == 0){
    	   return val;
       }
       ByteArrayOutputStream tempByteStream = new ByteArrayOutputStream();
       GZIPOutputStream gzipStream = new GZIPOutputStream(tempByteStream);
       gzipStream.write(val.getBytes());
       gzipStream.close();
       // ISO-8859-1 maps each byte 0–255 to one char and back, so this round trip hands Base64
       // exactly the gzip bytes.
       val = tempByteStream.toString("ISO-8859-1");
       val = Base64.encodeToString(val.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
       return val;
   }
   
   /**
    * Reverses compressToBase64: Base64 decode, gunzip, then decode with the platform charset. Null
    * or empty input comes back unchanged; input that is not gzip data throws IOException.
    */
   public static String decompressFromBase64(String val) throws IOException {
       if (val == null || val.length() == 0){
       	   return val;
       }
       
       byte[] tempBuffer = Base64.decode(val.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
       ByteArrayOutputStream os = new ByteArrayOutputStream();
       ByteArrayInputStream is = new ByteArrayInputStream(tempBuffer);
       GZIPInputStream stream = new GZIPInputStream(is);
       // 256-byte read buffer; output size is not limited by it, since the loop writes each chunk
       // to the growing output stream.
       byte[] bytes = new byte[0x100];
       int bytesRead;
       // GZIPInputStream.read returns -1 at end of stream; a 0-byte read keeps the loop going.
       while ((bytesRead = stream.read(bytes)) >= 0) {
           os.write(bytes, 0, bytesRead);
       }
       
       return os.toString();
   }
   
   /**
    * Media-scan callback: records the URI the scanner assigned and starts another cycle only when
    * scanResult is 0, meaning the previous cycle deleted no row.
    */
   private void onMediaScanned(String path, Uri uri) {
       pendingUri = uri;
       if (scanResult == 0) {
           scanMediaFile(path);
       }
    }
   
   /**
    * Deletes the media entry from the previous scan, if any, then scans path again as text/xml.
    * Trace: first call has no pendingUri, so scanResult is 0; the callback stores URI U and calls
    * back in; the delete of U returns 1; the next callback sees 1 and stops.
    */
   private void scanMediaFile(String path) {
       // Marks a cycle in progress; the value is overwritten on both branches below before the
       // scan starts.
       scanResult = -1;
       if (pendingUri != null) {
           // The delete count decides whether onMediaScanned starts another cycle: any row removed
           // ends the chain after the next scan.
           scanResult = context.getContentResolver().delete(pendingUri, null, null);
       } else {
           scanResult = 0;
       }
       // The application context is used so the scanner connection does not hold on to whatever
       // context created this object.
       MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, new String[] { "text/xml" },
               (scannedPath, uri)->{
                       onMediaScanned(scannedPath, uri);
               }
       );
   }
   
   /**
    * Creates the built-in user with the configured password once and grants it the wifisetting
    * entry; a repeated call is a no-op.
    */
   public void setupDefaultUser() {
       String username = context.getString(R.string.defaultusername);
       AppLockSetup setup = new AppLockSetup();
       String password = setup.getDefaultUserPassword(context);
      
       int uid = appDao.getUserId(username);
       // A non-zero id is taken as proof that the user exists, so the id 0 must stand for a
       // missing user.
       if (uid != 0) {
           logError(TAG, "The default user already exists and does not need to do anything.");
           return;
       }
       
       boolean ifSuccess = appDao.insertUser(username, password);
       if (ifSuccess) {
           uid = appDao.getUserId(username);
           // -1 means the setting is not in the settings table; then the user is created without
           // it.
           int sid = appDao.getSettingId("wifisetting");
           if (sid != -1) {
               appDao.insertUserSetting(uid, sid);
           }
       }
   }
   
   /**
    * Reads the hidden ConnectivityManager getter by reflection; any failure falls through to true.
    */
   public boolean isMobileDataEnabled() {
       try {
           ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
           Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
           getMobileDataEnabledMethod.setAccessible(true);
           return (boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
       } catch (Exception e) {
            logError(TAG,e.getMessage());
       }
       // Reached only when reflection fails, so callers see mobile data as enabled whenever the
       // state cannot be read.
       return true;
   }
   
   /**
    * Calls the hidden setter by reflection; the four reflection exceptions are logged and the call
    * then has no effect.
    */
   public void setMobileData(boolean enable) {
       try {

           ConnectivityManager connectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

           // getMethod looks up a public method only, unlike getDeclaredMethod in
           // isMobileDataEnabled, so a non-public setter raises NoSuchMethodException here.
           Method method = connectivityManager.getClass().getMethod("setMobileDataEnabled", boolean.class);

           method.invoke(connectivityManager, enable);

       } catch (IllegalAccessException e) {
       	    logError(TAG, e.getMessage());
       } catch (NoSuchMethodException e) {
       	    logError(TAG, e.getMessage());
       } catch (InvocationTargetException e) {
       	    logError(TAG, e.getMessage());
       } catch (IllegalArgumentException e) {
       	    logError(TAG, e.getMessage());
       }
   }
    
   public void clearState() {
   }
   
   public void release() {
   }
   
   /**
    * Renders str as a width×height QR bitmap, black modules on white, or returns null for null or
    * empty text or when encoding fails.
    */
   public Bitmap createQrCode(String str,int width,int height)
	{
	   // The three tests overlap; together they reject null and the empty string before the
	   // encoder sees the text.
	   if (str == null || "".equals(str) || str.length() < 1) {
			return null;
		}
		try {
			Hashtable hashtable = new Hashtable();
			// The raw Hashtable is the hint map the encoder accepts; UTF-8 makes non-ASCII text
			// encode correctly.
			hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE,
					width, height, hashtable);
			// Row-major ARGB array: pixel (x, y) lives at y*width + x, so with width 200 the pixel
			// at x=3, y=2 is index 403.
			int [] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						pixels[y * width + x] = Color.BLACK;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}

				}
			}

			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			// The stride equals width because the array holds exactly one row per width entries
			// with no padding.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			logError(TAG, e.getMessage());
		}
		return null;
	}

   /**
    * On Android 12 builds whose ro.vendor.hon.gms property is true, adds the Files activity of the
    * documentsui package to list when it is absent.
    */
   private void addFileManagerApp(List<AppDataBean> list){//android12 gms only
          if(!DeviceCapability.isAndroid12()){
             return;
          }
          
		// Property read through DeviceCapability, defaulting to false, so a device without the
		// property skips the addition.
		if(false == DeviceCapability.getBooleanProperty("ro.vendor.hon.gms", false)){
			return;
		}

		// An entry with that package already in the list ends the method, which keeps the activity
		// from being added twice.
		for(AppDataBean app : list){
			if("com.google.android.documentsui".equals(app.getPackageName())){
				return;
			}
		}
		
		Intent intent = new Intent("android.intent.action.MAIN");
        intent.setPackage("com.google.android.documentsui");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
        if (apps.size() > 0) {
            for(ResolveInfo app : apps){
                String className = app.activityInfo.name;
                // Only that one activity of the package is taken; break stops after the first
                // match.
                if(!"com.android.documentsui.files.FilesActivity".equals(className)){
                    continue;
	            }
                AppDataBean appInfo = new AppDataBean();
                String appName = app.loadLabel(packageManager).toString();
                appInfo.setAppName(appName);
                appInfo.setClassName(className);
                appInfo.setPackageName(app.activityInfo.packageName);
                list.add(appInfo);
                logDebug(TAG,"addFileManagerAppOnAndroid12GMS pacakage name:"+app.activityInfo.packageName);
                break;
            }
        }
		
   }
   
   /**
    * Builds a fresh list of launcher activities with label, class and package, minus the admin
    * settings activity and one tool launcher package, plus the Files app on qualifying devices.
    */
   public synchronized List<AppDataBean> getInstalledApps() {
	   List<AppDataBean> list = new ArrayList<AppDataBean>();
       Intent intent = new Intent(Intent.ACTION_MAIN, null);
       intent.addCategory(Intent.CATEGORY_LAUNCHER);

       PackageManager packageManager = context.getPackageManager();
       List<ResolveInfo> dataInfo = packageManager.queryIntentActivities(intent, 0);
       int size = dataInfo.size();
       // Five or fewer launcher activities yields an empty list, which updateAppListInDb takes as
       // a signal to leave the database alone.
       if(size <= 5){
       	  return new ArrayList<AppDataBean>();
       }
       // Always true once the check above has passed.
       if (size > 0) {
           logDebug(TAG, "<updateAppListInDB> Apps count=" + size);
           for (ResolveInfo app : dataInfo) {
               AppDataBean appInfo = new AppDataBean();           		
               String appName = app.loadLabel(packageManager).toString();
               String className = app.activityInfo.name;
               appInfo.setAppName(appName);
               appInfo.setClassName(className);
               appInfo.setPackageName(app.activityInfo.packageName);
               logDebug(TAG, "<updateAppListInDB> app name:" + appName);
               // Excluded apps never reach the database, so they can never be whitelisted for a
               // user.
               if("com.honeywell.applock.activity.AdminSettingActivity".equals(className) || "com.honeywell.tools.honeywelllauncher".equals(app.activityInfo.packageName)){
               	continue;
               }
               list.add(appInfo);
           }
            addFileManagerApp(list);
       }
       return list;
   }   
   
   
   /**
    * Match test used when pruning the app table: package and class must both match, except on
    * Android 11 for the videos package, where the package alone is enough.
    */
   private boolean containsApp(List<AppDataBean> list, AppDataBean app) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
            	 // For that package, a stored class name that differs from the current one still
            	 // counts as installed, so its row and user references are kept.
            	 if(DeviceCapability.isAndroid11() && app.getPackageName().equals("com.google.android.videos")){
                  	if (list.get(i).getPackageName().equals(app.getPackageName())) {
                  		logDebug(TAG, "containsApp packagename:"+app.getPackageName()+" is only need compare with packagename.");
	                    	return true;
	                 }
				}
				else{
	            	if (list.get(i).getPackageName().equals(app.getPackageName()) 
	            		    && list.get(i).getClassName().equals(app.getClassName())) {
	                    return true;
	                }
                  }

            }
        }
        return false;
    }
   
   
   /**
    * Removes app rows that no longer match an installed launcher activity, and their user
    * references, then inserts the current list.
    */
   public void updateAppListInDb() {
       List<AppDataBean> installedApps = getInstalledApps();
       // Returns early with five or fewer apps; getInstalledApps returns an empty list in that
       // case, so this only guards that empty result.
       if(installedApps.size() <= 5){
          return;
       }
       
       List<AppDataBean> appDBList = appDao.getAllAppInfos();
       List<AppDataBean> diffList = new ArrayList<AppDataBean>();
       logDebug(TAG, "<updateAppListInDB> appDBList.size=" + appDBList.size());
       for (int i = 0; i < appDBList.size(); i++) {
           AppDataBean item = appDBList.get(i);
           // Trace: stored A and B, installed A and C; B lands in diffList and is deleted.
           if (!containsApp(installedApps, item)) {
               diffList.add(item);
           }
       }
       
       appDao.deleteAppInfos(diffList);
       for (AppDataBean deletedApp : diffList) {
           // Rows are deleted first and references after, each by the app id held in the bean, so
           // the id must be the one read from the database.
           appDao.deleteAppReferences(deletedApp.getAppId());
       }
      
       logDebug(TAG, "<updateAppListInDB> delete appinfo diffList.size() = " + diffList.size());
       // Every installed app is passed, not only new ones; how rows already present are handled
       // depends on insertAppInfos.
       appDao.insertAppInfos(installedApps);
       logInfo(TAG, "<updateAppListInDB> load app success, and have saved to database, app count ="
                + installedApps.size());
   }

   /**
    * Returns a new list with non-system apps first and system apps after, each group in input
    * order. Packages the PackageManager cannot find are left out of the result.
    */
   public List<AppDataBean> sortUserAppsFirst(List<AppDataBean> list) {
       List<AppDataBean> systemApps = new ArrayList<AppDataBean>();
       List<AppDataBean> userApps = new ArrayList<AppDataBean>();
       List<AppDataBean> sortedApps = new ArrayList<AppDataBean>();
       // Checked after the three lists are built, so null input costs only three empty allocations
       // and returns null, not an empty list.
       if (list == null) {
           return null;
       }
       for (int i = 0; i < list.size(); i++) {
           String packageName = list.get(i).getPackageName();
           try {
               // FLAG_SYSTEM is a single bit, so "> 0" is true exactly when that bit is set.
               if ((context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.flags
                       & ApplicationInfo.FLAG_SYSTEM) > 0) {
                   logDebug(TAG, "system app:" + packageName);
                   systemApps.add(list.get(i));
               } else {
                   logDebug(TAG, "user app:" + packageName);
                   userApps.add(list.get(i));
               }
           } catch (PackageManager.NameNotFoundException e) {
               // A package missing here is dropped from the result, so the returned list can be
               // shorter than the input.
               logError(TAG, e.getMessage());
           }
       }
       sortedApps.addAll(userApps);
       sortedApps.addAll(systemApps);
       return sortedApps;
   }
   
   /**
    * Imports AppLock.json from the IPSM folder, or from emulated storage if that file is absent.
    * Returns true only when the import ran and its digest was stored; an unchanged, fully applied
    * file returns false.
    */
   public boolean applyJsonFile(){
   	    // Fixed paths, not storageDir, so an export written to a storageDir from AppLockSetup is
   	    // only read back if that path is one of these two.
   	    File applockJson = new File("/storage/IPSM/honeywell/applock", "AppLock.json");
       	if (!applockJson.exists()) {
           	logDebug(TAG, "1--json config file not exist. file path:/storage/IPSM/honeywell/applock");
			applockJson = new File("/storage/emulated/0/honeywell/applock", "AppLock.json");
	        if (!applockJson.exists()) {
	           	logDebug(TAG, "2--json config file not exist. file path:/storage/emulated/0/honeywell/applock");
	        	return false;
	        }
       	}
		SharedPreferences prefs = context.getSharedPreferences("FILE_RECORD", Context.MODE_PRIVATE);  
		// fullJsonUpdated defaults to true, so on first use only the digest check decides; with no
		// stored digest the comparison fails and the file is read.
		boolean jsonFullUpdated = prefs.getBoolean("fullJsonUpdated", true);
		String lastDigest = prefs.getString("DIGEST_LOCKAPPJSON", "");
		String curDigest = digestFile(applockJson);
		// A file is skipped only when it is unchanged and every whitelisted app was found last
		// time; after a partial import the same file is applied again on the next call.
		if(curDigest.equals(lastDigest) && jsonFullUpdated){
			logDebug(TAG,applockJson.getAbsolutePath()+" already sync with applock db, and have been fullUpdated.");
			return false;
		}
		
		StringBuilder ret = new StringBuilder();
		InputStream in     = null;
		BufferedReader br  = null;
		try  {
		    in = new FileInputStream(applockJson);
		    br = new BufferedReader(new InputStreamReader(in));
		    String line = null;
			while ((line = br.readLine()) != null) {
				ret.append(line);
				ret.append("\n");
			}
		    br.close();
		    in.close();
			// Throws on decrypt-and-parse problems, which the catch below turns into false,
			// leaving no digest stored so the file is tried again.
			boolean returnVal = applyJsonStr(ret.toString());
			
			SharedPreferences.Editor editor = prefs.edit();
			String digest = digestFile(applockJson);
			editor.putString("DIGEST_LOCKAPPJSON", digest);
			// Records whether every whitelist entry matched an app in the table; false keeps both
			// this method and updateUserInfoForInstalledApp re-reading the same file.
			editor.putBoolean("fullJsonUpdated", returnVal);
		    editor.commit() ;
			// Any completed import sets this flag, including one that returned false from
			// applyJsonStr, or one where the text did not decrypt.
			setAdminPasswordChanged(true);
		}catch(Exception ex){
			logError(TAG, ex.getMessage());
			// The finally below still runs and closes the streams, then false is returned.
			return false;
		}finally {
				try {
					if(in != null){
						in.close();
					}
					if(br != null){
						br.close();
					}
				} catch (IOException e) {
					logError(TAG, "applyDataFromJsonFile 2 "+e.getMessage());
				}
			}
		// Also reached when applyJsonStr returned false, so the result tells whether the file was
		// processed, not whether it was fully applied.
		return true;
   }
   
   /**
    * Serializes every user to JSON, encrypts the text and returns it; only when showtoast is true
    * is it also written to storageDir/AppLock.json and announced.
    */
   public String exportConfig(boolean showtoast){
            
        List<String> usernames = appDao.getUserNames();
        List<UserConfigurationInfo> userFromJsonFiles = new ArrayList<UserConfigurationInfo>();
        for(String username: usernames){
            String password = appDao.getUserPassword(username);
            int userId = appDao.getUserId(username);
            UserConfigurationInfo user = new UserConfigurationInfo();
           
            // The admin entry carries the MTP, logout-verify and auto-login flags that
            // applyJsonStr reads back; its whitelist, autorun and settings lists are not exported.
            if("admin".equals(username)){
				AdminUserInfo admin = new AdminUserInfo();
				user = admin;
				user.setUserId(userId);
				user.setUserName(username);
				user.setPassword(password);
				admin.setMtpEnable(AdminSettings.isMtpEnabled(context));
				admin.setLogoutVerify(AdminSettings.isLogoutVerifyEnabled(context));
				admin.setAutoLoginUser(AdminSettings.getAutoLoginUser(context));
            }else{
				user.setUserId(userId);
				user.setUserName(username);
				user.setPassword(password);
				List<AppDataBean> list = appDao.getWhitelistAppsForUser(username);
				List<AppDataBean> autoList = appDao.getAutorunAppsForUser(username);
				List<SettingsBean>  setList = appDao.getSettingsForUser(username);
				user.setDBWhiteList(list);
				user.setAutoList(autoList);
				user.setSettingsList(setList);
            }
            userFromJsonFiles.add(user);
		}
        // For a round trip, the serialized property names must match the keys applyJsonStr reads:
        // userName, password, dBWhiteList, autoList, settingsList, mtpEnable, logoutVerify and
        // autoLoginUser.
        String jsonStr = JSON.toJSONString(userFromJsonFiles);
        logDebug(TAG, jsonStr);

        AppLockSetup setup = new AppLockSetup();
        // The file holds this encrypted text, which applyJsonStr later decrypts with the same
        // AppLockSetup methods.
        String encryptedStr = setup.encryptText(jsonStr);

        if(showtoast){
            FileWriter fileWriter = null;
            try {
                File file = new File(storageDir);
                
                if(!file.exists()){
                	file.mkdirs();
                }
                File applockJson = new File(file,"AppLock.json");

                // FileWriter truncates an existing AppLock.json, so each export replaces the
                // previous file.
                fileWriter = new FileWriter(applockJson);
                fileWriter.write(encryptedStr);
                // The media-scan cycle of scanMediaFile runs only on versions other than Android
                // 11 and 12.
                if(!DeviceCapability.isAndroid11() && !DeviceCapability.isAndroid12()) {
                    scanMediaFile(applockJson.getAbsolutePath());
                }
                ToastUtil.show(context.getString(R.string.json_stored,  storageDir.replace("storage/emulated/0", context.getString(R.string.internal_storage)).replace("storage/IPSM","IPSM")));


            } catch (IOException e) {
            	logError(TAG, e.getMessage());
            } finally {
                try {
                	if(fileWriter!= null)
                		fileWriter.close();
                } catch (IOException e) {
                    logError(TAG, e.getMessage());
                }
            }
        }

        // Returned even when writing the file failed, since IOExceptions are only logged.
        return encryptedStr;
    }
   
   /**
    * Returns the file's SHA-256 as lowercase hex without leading zeros, or null when the path is
    * not a regular file; a read error leaves the empty string.
    */
   private String digestFile(File file) {
		String digest = "";

		if (!file.isFile()) {
			return null;
		}
		MessageDigest digester = null;
		InputStream fis = null;

		byte[] buffer = new byte[8 * 1024];
		int len;
		try {
			digester = MessageDigest.getInstance("SHA-256");
			fis = new FileInputStream(file);
			while ((len = fis.read(buffer)) != -1) {// 读取文件到buffer args为(存储的数组，偏移量，长度)
				digester.update(buffer, 0, len);
			}
			// BigInteger with signum 1 treats the 32 bytes as a positive number, so toString(16)
			// drops leading zero nibbles and can yield fewer than 64 characters; the stored
			// digests all use the same form, so comparison still works.
			digest = new BigInteger(1, digester.digest()).toString(16);
		} catch (Exception ex) {
            logError(TAG, ex.getMessage());
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
                logError(TAG, ex.getMessage());
			} 		
		}
		return digest;
	}
   
   
   /**
    * Replaces all non-admin users with those in the encrypted config and updates the admin's
    * password and flags. Returns false if decryption fails or some whitelisted app is missing from
    * the table, and throws if the JSON does not parse.
    */
   public boolean applyJsonStr(String content) throws Exception {
	   AppLockSetup setup = new AppLockSetup();
       // A null result means the text could not be decrypted; nothing in the database has changed
       // at that point.
       String jsonStr = setup.decryptText(content);
       if(jsonStr == null){
       	    Log.e(TAG,"applyDataFromJsonStr, decryptContent failed.");
       		return false;
       }
       logDebug(TAG,"applyDataFromJsonStr, jsonStr:"+jsonStr);

       // The admin row must exist before the loop below updates its password.
       if(!appDao.hasUser("admin")){
           logDebug(TAG,"No Admin account, can not import user from json file directly, insert it");
           AdminSettings.insertAdmin(context);
       }
       
       List<UserConfigurationInfo> userFromJsonFiles = new ArrayList<UserConfigurationInfo>();
       try {
	       JSONArray  userArray = JSON.parseArray(jsonStr);
	       for(JSONObject  userObj : (Iterable<JSONObject>) (Iterable) userArray)
	       {       	        
	            String username = userObj.getString("userName");
	            // The admin's password and flags are written during parsing, so a parse error in a
	            // later user still leaves these admin changes in place while the other users stay
	            // untouched.
	            if(username.equals("admin")){
	            	appDao.updateUserPassword("admin",userObj.getString("password"));
	            	try {
		                Boolean logoutVerify = userObj.getBoolean("logoutVerify");
		                Boolean mtpEnabled = userObj.getBoolean("mtpEnable");
		                String autoLoginUser = userObj.getString("autoLoginUser");
		                AdminSettings.setLogoutVerifyEnabled(context,logoutVerify);
		                AdminSettings.setMtpEnabled(context,mtpEnabled);
						AdminSettings.setAutoLoginUser(context, autoLoginUser);
		                logDebug(TAG, "import json admin password updated. mtp = " + mtpEnabled + ",logout = " +logoutVerify);
		            } catch (Exception ex) {
		                logError(TAG, ex.getMessage());
		                // A missing admin flag aborts the whole import with this exception; the
		                // outer catch rethrows it with the same message.
		                throw new Exception("Parse configuration file error.");
		            }	                  
	            	continue;
	            }
	            UserConfigurationInfo userInfo = new UserConfigurationInfo();

	            List<AppDataBean> dbWhiteList = new ArrayList<AppDataBean>();
	            List<AppDataBean> autoList = new ArrayList<AppDataBean>();
	            List<SettingsBean> settingsList = new ArrayList<SettingsBean>();
	            
	            // A user object lacking any of the three arrays gives null here, the loop below
	            // then throws, and the import is abandoned before any user is deleted.
	            JSONArray   whitelistArray = userObj.getJSONArray("dBWhiteList");
	            JSONArray   autoListArray = userObj.getJSONArray("autoList");
	            JSONArray settingsArray = userObj.getJSONArray("settingsList");
	            for(JSONObject  whitelistObj : (Iterable<JSONObject>) (Iterable) whitelistArray){
	            	AppDataBean app = new AppDataBean();
	            
	            	String packageName = whitelistObj.getString("packageName");
	            	app.setPackageName(packageName);

					String className = whitelistObj.getString("className");
					app.setClassName(className);

	                dbWhiteList.add(app);
                	

	            }
	            
	            for(JSONObject  autoListObj : (Iterable<JSONObject>) (Iterable) autoListArray){
	            	AppDataBean app = new AppDataBean();
	            
	            	String packageName = autoListObj.getString("packageName");
	            	app.setPackageName(packageName);

					String className = autoListObj.getString("className");
					app.setClassName(className);

	                autoList.add(app);
	            }
	            
	            for(JSONObject  settingObj : (Iterable<JSONObject>) (Iterable) settingsArray){
	            	SettingsBean setInfo = new SettingsBean();
	            	String setName = settingObj.getString("name");
	                setInfo.setName(setName);

	                settingsList.add(setInfo);
	            }

	            String password = userObj.getString("password");
	           
	            userInfo.setUserName(username);
	            userInfo.setPassword(password);
	            userInfo.setDBWhiteList(dbWhiteList);
	            userInfo.setAutoList(autoList);
	            userInfo.setSettingsList(settingsList);

	            userFromJsonFiles.add(userInfo); 
	       }  
       }
       catch(Exception ex){
       	    logError(TAG, ex.getMessage());
            throw new Exception("Parse configuration file error.");
       }

       //remove non-admin users, once the file has parsed
       List<String> usernames = appDao.getUserNames();       
	   // Runs only after every entry parsed, so a malformed file never removes existing users.
	   for(String username: usernames){
         	 if(username.equals("admin")){
         	 	continue;
			 }
		   appDao.deleteUser(username);
		   // The cached barcode for each removed account is dropped along with the user.
		   deleteBarcodeCache(username);
	    }
       
       // Becomes false when any whitelist entry names an app not in the table, which applyJsonFile
       // records as not fully updated.
       boolean returnVal = true;
		for (UserConfigurationInfo user : userFromJsonFiles) {
			String username = user.getUserName();
			String password = user.getPassword();

			boolean ifSuccess = appDao.insertUser(username, password);
			if (ifSuccess) {
				int uid = appDao.getUserId(username);
				List<AppDataBean> appList = user.getDBWhiteList();
				for (AppDataBean app : appList) {
					String packageName = app.getPackageName();
					String className = app.getClassName();
					// Whitelist entries are matched by package and class; unknown apps are skipped
					// and can be added later by updateUserInfoForInstalledApp when installed.
					boolean exist = appDao.hasAppInfo(packageName, className);
					if (exist) {

						int appId = appDao.getAppIdByPackageAndClass(packageName, className);

						appDao.insertUserWhitelist(uid, appId);
					} else {
						logDebug(
								TAG,
								"applyDataFromJsonStr, fullUpdated is false, packagename:"
										+ packageName + ", className:"+ className);
						returnVal = false;
					}
				}
				
				
				List<AppDataBean> autoList = user.getAutoList();
				for (AppDataBean app : autoList) {
					String className = app.getClassName();
					String packageName = app.getPackageName();
					// An autorun entry is stored only if the same user now has a whitelist entry
					// for that class name, so the autorun list never exceeds the whitelist just
					// imported.
					boolean exist = appDao.hasUserWhitelistEntry(username, className);
					if (exist) {
						int appId = appDao.getAppIdByPackageAndClass(packageName, className);
						appDao.insertUserAutorun(uid, appId);
					}
				}
				List<SettingsBean> settings = user.getSettingsList();
				for (SettingsBean setting : settings) {	
					String setName = setting.getName();
					// Settings are matched by name; a name not in the settings table (-1) is
					// ignored without affecting the return value.
					int sid = appDao.getSettingId(setName);
					if (sid != -1) {
						appDao.insertUserSetting(uid, sid);
					}
				}
			}
		}
       
	   ToastUtil.show(context.getString(R.string.import_from_json_success));
	   logInfo(TAG,context.getString(R.string.import_from_json_success));
       // The success toast is shown even when returnVal is false, because users were still
       // imported.
       return returnVal;
   }

   
   /**
	 * Applies the JSON config entries of a newly installed app to all users.
	 * 
	 * @param packagename package name of the installed app
	 * @param classname class name of the installed app
	 * @return true if the config was applied
	 */
 public boolean updateUserInfoForInstalledApp(String packagename, String classname) {
	
		// Looks up by package name alone, so a package with several launcher activities resolves
		// to whichever id the table returns for it.
		int appid = appDao.getAppIdByPackageName(packagename);
		if(-1 == appid){
			logDebug(TAG, "App ID not found in DB, installed packagename :" + packagename);
		    return false;
		}
		// Same two fixed locations as applyJsonFile, checked in the same order.
		File applockJson = new File("/storage/IPSM/honeywell/applock",
				"AppLock.json");
		if (!applockJson.exists()) {
			logDebug(
					TAG,
					"updateallUserInfoWithInstalledAPkFromJsonFile, json config file not exist. file path:/storage/IPSM/honeywell/applock");
			applockJson = new File("/storage/emulated/0/honeywell/applock",
					"AppLock.json");
			if (!applockJson.exists()) {
				logDebug(
						TAG,
						"updateallUserInfoWithInstalledAPkFromJsonFile, json config file not exist. file path:/storage/emulated/0/honeywell/applock");
				return false;
			}
		}
		SharedPreferences prefs = context.getSharedPreferences("FILE_RECORD",
				Context.MODE_PRIVATE);
		boolean jsonFullUpdated = prefs
				.getBoolean("fullJsonUpdated", true);
		String lastDigest = prefs.getString("DIGEST_LOCKAPPJSON", "");
		String curDigest = digestFile(applockJson);
		// Runs only when the last import left entries unresolved or the file changed since; after
		// a full import, installs never re-read the file.
		if (curDigest.equals(lastDigest) && jsonFullUpdated) {
			logDebug(TAG, applockJson.getAbsolutePath()
					+ " already sync with applock db, and have been fullUpdated.");
			return false;
		}

		StringBuilder ret = new StringBuilder();
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = new FileInputStream(applockJson);
			br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = br.readLine()) != null) {
				ret.append(line);
				ret.append("\n");
			}
			br.close();
			in.close();

			// The FILE_RECORD flags are not updated here, so fullJsonUpdated stays false and each
			// later install reads the file again.
			boolean returnVal = updateUserInfoFromJsonStr(ret.toString(),
					packagename,classname,appid);

			return returnVal;
		} catch (Exception ex) {
			logError(TAG, ex.getMessage());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				logError(TAG,
						"updateallUserInfoWithInstalledAPkFromJsonFile 2 "
								+ e.getMessage());
			}
		}
		return false;
	}
 
    /**
     * Adds whitelist and autorun rows for one newly installed app to every non-admin user whose
     * config entry names the same package and class. Users and their other entries are left alone.
     */
    public boolean updateUserInfoFromJsonStr(String content,String packagename, String classname, int appid)
			throws Exception {
		AppLockSetup setup = new AppLockSetup();
		String jsonStr = setup.decryptText(content);
		if (jsonStr == null) {
			Log.e(TAG,
					"updateallUserInfoWithInstalledAPkFromJsonStr, decryptContent failed.");
			return false;
		}
		logDebug(TAG,
				"updateallUserInfoWithInstalledAPkFromJsonStr, jsonStr:"
						+ jsonStr);

		List<UserConfigurationInfo> userFromJsonFiles = new ArrayList<UserConfigurationInfo>();
		try {
			JSONArray userArray = JSON.parseArray(jsonStr);
			for (JSONObject userObj : (Iterable<JSONObject>) (Iterable) userArray)
			{
				String username = userObj.getString("userName");
				// The admin entry has no lists to match against, so it is skipped.
				if (username.equals("admin")) {
					continue;
				}
				UserConfigurationInfo userInfo = new UserConfigurationInfo();

				List<AppDataBean> dbWhiteList = new ArrayList<AppDataBean>();
				List<AppDataBean> autoList = new ArrayList<AppDataBean>();

				JSONArray whitelistArray = userObj.getJSONArray("dBWhiteList");
				JSONArray autoListArray = userObj.getJSONArray("autoList");
				for (JSONObject whitelistObj : (Iterable<JSONObject>) (Iterable) whitelistArray) {
					AppDataBean app = new AppDataBean();

					String packageName = whitelistObj.getString("packageName");
					app.setPackageName(packageName);

					String className = whitelistObj.getString("className");
					app.setClassName(className);

					dbWhiteList.add(app);

				}

				for (JSONObject autoListObj : (Iterable<JSONObject>) (Iterable) autoListArray) {
					AppDataBean app = new AppDataBean();

					String packageName = autoListObj.getString("packageName");
					app.setPackageName(packageName);

					String className = autoListObj.getString("className");
					app.setClassName(className);

					autoList.add(app);
				}

				userInfo.setUserName(username);
				userInfo.setDBWhiteList(dbWhiteList);
				userInfo.setAutoList(autoList);

				userFromJsonFiles.add(userInfo);
			}
		} catch (Exception ex) {
			logError(TAG, ex.getMessage());
			throw new Exception("Parse configuration file error.");
		}

		boolean returnVal = true;

		for (UserConfigurationInfo user : userFromJsonFiles) {
			String username = user.getUserName();
			List<AppDataBean> whiteList = user.getDBWhiteList();
			for (AppDataBean app : whiteList) {
				String apppackagename = app.getPackageName();
				String className = app.getClassName();
				// Both package and class must match, whereas appid was found by package only.
				if (apppackagename.equals(packagename)
						&& className.equals(classname)) {
					int uid = appDao.getUserId(username);
					// Inserted without checking for an existing row, so duplicate handling depends
					// on insertUserWhitelist.
					appDao.insertUserWhitelist(uid, appid);
					break;
				}
			}

			List<AppDataBean> autoList = user.getAutoList();
			for (AppDataBean app : autoList) {
				String apppackagename = app.getPackageName();
				String className = app.getClassName();
				if (apppackagename.equals(packagename)
						&& className.equals(classname)) {
					int uid = appDao.getUserId(username);
					appDao.insertUserAutorun(uid, appid);
					break;
				}
			}
		}
		// Never changed after initialization, so a config that decrypts and parses always yields
		// true.
		return returnVal;
	}

 /**
  * Removes the about.txt file in the app's private files folder so the next writeAbout starts an
  * empty file.
  */
 public  void deleteAboutFile(){
 	  File file = new File(context.getFilesDir().getAbsolutePath()+"/about.txt");
 	  if(file.exists()  && file.isFile()){
 	  	file.delete();
 	  }
 }

 public  void writeAbout(String text){
 	   if(text == null){
 	   	return;
 	   }
 	   FileOutputStream fos = null; 
 	   try{

 	   	 // MODE_APPEND adds to any existing content, so text from earlier calls is kept until
 	   	 // deleteAboutFile runs.
 	   	 fos = context.openFileOutput("about.txt", Context.MODE_PRIVATE|Context.MODE_APPEND);
 	   	 fos.write(text.getBytes());
 	   	 fos.close();
 	   }catch(Exception ex){
 	   	 logError(TAG,ex.getMessage());
 	   }finally{
 	   	   if(fos != null){   	   		 
 	   	   	  try{
 	   	   	  	fos.close();
 	   	   	  }catch(IOException xp){
 	   	   	  	logError(TAG, "writeAbout 2 "+xp.getMessage());
 	   	   	  }
 	   	   }
 	   }
 	   
 }

 /**
  * Returns the whole about.txt as text in the platform charset, or an empty string when the file
  * is missing or unreadable.
  */
 public String readAbout(){
 	FileInputStream fis = null;
 	try{
	    fis = context.openFileInput("about.txt");
	    byte[] buf = new byte[1024];
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    int count = 0;
	    while((count =fis.read(buf))!= -1){
            out.write(buf, 0, count);
	    }
	    fis.close();
	    return out.toString();
	}catch(Exception ex){
        logError(TAG,ex.getMessage());
        // The finally block still runs after this return and closes the stream.
        return "";
	}finally{
		if(fis != null){
			try{
				fis.close();
			}catch(IOException xp){
				logError(TAG,"readAbout 2 "+xp.getMessage());
			}
		}
	}

}

 /**
  * Only existence is checked; an empty file also returns true.
  */
 public boolean hasAboutFile(){
 	try{
 		File file = new File(context.getFilesDir().getAbsolutePath()+"/about.txt");
 		if(file.exists()){
 			return true;
 		}else{
 			return false;
 		}
 	}catch(Exception ex){
 		return false;
 	}
 }

/**
 * Clears the cached entry for account in the barcode_cache store; failures are logged and never
 * reach the caller.
 */
public void deleteBarcodeCache(String account){
	try{
          CacheManager cacheManager = new CacheManager(context, "barcode_cache");
       	
         cacheManager.removeCache(account);
	}catch(Exception ex){
        logError(TAG, ex.getMessage());
	}
}

public void setUsbMtp(){
	logDebug(TAG,"prepare to set usb function MTP");
	FeatureChecker.getInstance(context).setUsbMtp();
}
public void setUsbCharging(){
	logDebug(TAG,"prepare to set usb function charging");
	FeatureChecker.getInstance(context).setUsbCharging();
}
/**
 * Passed straight to FeatureChecker; applyUserRestrictions and clearUserRestrictions call it with
 * false and true.
 */
public void setUsbFunctionAllowed(boolean allowed){
   	FeatureChecker.getInstance(context).setUsbAllowed(allowed);
 }

// set applock launcher as default launcher before login
public void setLoginActivityEnabled(boolean enable){
  // The component is toggled first, and the global settings below are written only when enabling,
  // so disabling leaves them pointing at the previous activity.
  setComponentStatus(new ComponentName(context, LoginActivity.class), enable);
  // On EZ service devices, two global settings name the launcher package and activity, and that
  // package's background processes are then killed.
  if((DeviceCapability.isEzServiceDevice()|| 
		DeviceCapability.isEzServiceLegacyDevice()) && enable){
       Settings.Global.putString(context.getContentResolver(), "ezservice_launcher_pkg", "com.honeywell.applock");
       Settings.Global.putString(context.getContentResolver(), "ezservice_launcher_class", "com.honeywell.applock.activity.LoginActivity");
       
       // The process killed has this exact name; only background processes are affected.
       killSetDefaultLauncher();
   }
}

// set applock launcher as default launcher after login
public void setHomeLauncherEnabled(boolean enable){
  // Mirrors setLoginActivityEnabled, but names HomeLauncherActivity in the global settings.
  setComponentStatus(new ComponentName(context, HomeLauncherActivity.class), enable);
  if((DeviceCapability.isEzServiceDevice()|| 
		DeviceCapability.isEzServiceLegacyDevice()) && enable){
       Settings.Global.putString(context.getContentResolver(), "ezservice_launcher_pkg", "com.honeywell.applock");
       Settings.Global.putString(context.getContentResolver(), "ezservice_launcher_class", "com.honeywell.applock.activity.HomeLauncherActivity");
       
       killSetDefaultLauncher();
   }
}

public void killSetDefaultLauncher(){
    ActivityManager activityManager=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    // killBackgroundProcesses affects only processes in the background that have this exact name.
    activityManager.killBackgroundProcesses("com.honeywell.applock.setDefaultLauncher");
}

 /**
  * Removes a recent task by its persistent id through FeatureChecker.
  */
 private void killTask(int persistentId) {
		FeatureChecker.getInstance(context).removeTask( persistentId);
 }

/**
 * Enables or disables the whole search/voice package. Flags 0 means, unlike setApplicationStatus,
 * the package's running process may be stopped by the change.
 */
public void enableGoogleVoiceInput(boolean enable) {
        PackageManager pm = context.getPackageManager();

        String packageName = "com.google.android.googlequicksearchbox";
        try {
            // No existence check is made: a missing package raises an exception here, which is
            // logged.
            pm.setApplicationEnabledSetting(packageName, (enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED), 0);
        } catch (Exception e) {
            logError(TAG, "enableGoogleVoiceInput" + e.getMessage());
        }
    }

/**
 * Turns off the double-press power camera gesture and, when it was on or unset, records in STATUS
 * that this class turned it off, so resetCameraGesture restores only what it changed.
 */
public void disableCameraDoubleTap() {
     int cameraDoubleTap = Settings.Secure.getInt(context.getContentResolver(), "camera_double_tap_power_gesture_disabled", -1);
     // Trace: a stored 1 means already off, so no flag is recorded and a later reset leaves the
     // gesture off; -1 (unset) or 0 records the flag.
     if (cameraDoubleTap == -1 || cameraDoubleTap == 0) {
            SharedPreferences prefs = context.getSharedPreferences("STATUS", Context.MODE_PRIVATE);  
            prefs.edit().putBoolean("camera_double_tap_power_gesture_disabled", true).commit();
     }
        
     // Written in every case, so the gesture ends up off whatever it was before.
     Settings.Secure.putInt(context.getContentResolver(), "camera_double_tap_power_gesture_disabled", 1);
}

/**
 * Turns the gesture back on only if disableCameraDoubleTap recorded that it turned it off, then
 * clears that record so a second call does nothing.
 */
public void resetCameraGesture() {
        SharedPreferences prefs = context.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
        if (prefs.getBoolean("camera_double_tap_power_gesture_disabled", false)) {
            Settings.Secure.putInt(context.getContentResolver(), "camera_double_tap_power_gesture_disabled", 0);
            prefs.edit().putBoolean("camera_double_tap_power_gesture_disabled", false).commit();
        }
}

/**
 * Looks at up to 100 recent tasks and removes only the first one whose base activity belongs to
 * packName.
 */
public void clearRecentTasksByPackage(final String packName) {
      ActivityManager activityManager =(ActivityManager) context
               .getSystemService(Context.ACTIVITY_SERVICE);
       List<ActivityManager.RecentTaskInfo> recentTaskInfos = activityManager.getRecentTasks(
               100, ActivityManager.RECENT_WITH_EXCLUDED);
       for (int i = 0; i < recentTaskInfos.size(); i++) {
               logDebug(TAG, "clearRecentTasks size :" + recentTaskInfos.size()
                       + ", i:" + i + ", intent:"
                       + recentTaskInfos.get(i).baseIntent);
               // Tasks with no base intent, component or package are skipped rather than compared.
               if (recentTaskInfos.get(i).baseIntent != null
                       && recentTaskInfos.get(i).baseIntent.getComponent() != null
                       && recentTaskInfos.get(i).baseIntent.getComponent()
                       .getPackageName() != null) {
                   if (recentTaskInfos.get(i).baseIntent
                           .getComponent().getPackageName().equals(packName)) {
                	   
                       logDebug(TAG,
                               "clearRecentOneTaskByPackagename---task is killed, Package:"
                                       + recentTaskInfos.get(i)
                                       .baseIntent
                                       .getComponent()
                                       .getPackageName());
                       killTask(recentTaskInfos.get(i).persistentId);
                       // Stops after one task, so a package with several recent tasks needs
                       // repeated calls.
                       break;
                   }
               }
           
       }
      
    }

 /**
  * Removes every listed recent task except tasks without a component and the one package excluded
  * below.
  */
 public void clearRecentTasks() {
    ActivityManager activityManager =
               (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RecentTaskInfo> recentTaskInfos = activityManager.getRecentTasks(100, ActivityManager.RECENT_WITH_EXCLUDED);
    for (int i = 0; i < recentTaskInfos.size(); i++) {
        logDebug(TAG, "clearRecentTasks size :" + recentTaskInfos.size()
                + ", i:" + i + ", intent:" + recentTaskInfos.get(i).baseIntent);
        // The same null guard as above; one client package is kept in the recent list.
        if (recentTaskInfos.get(i).baseIntent != null
                && recentTaskInfos.get(i).baseIntent.getComponent() != null
                && recentTaskInfos.get(i).baseIntent.getComponent().getPackageName() != null
                && !recentTaskInfos.get(i).baseIntent.getComponent().getPackageName().equals("com.honeywell.tools.ssclient")) {
            logDebug(TAG, "clearRecentTasks---task is killed, Package:"
                    + recentTaskInfos.get(i).baseIntent.getComponent().getPackageName());
           killTask(recentTaskInfos.get(i).persistentId);
        }
    }
 }

  /**
   * setApplicationStatus skips packages not installed, so devices without these two placeholder
   * launchers are unaffected.
   */
  public void disablePlaceholderLaunchers(){
        setApplicationStatus("com.honeywell.hsps.launcherplaceholder", false);
         setApplicationStatus("com.honeywell.tools.honeywelllauncher", false);
  }
  
  /**
   * Re-enables the packages disablePlaceholderLaunchers switched off; nothing in this class calls
   * it.
   */
  public void enablePlaceholderLaunchers(){
        setApplicationStatus("com.honeywell.hsps.launcherplaceholder", true);
         setApplicationStatus("com.honeywell.tools.honeywelllauncher", true);
  }
  
// refresh the stored app names with the current launcher labels
  public void updateAppNames(){
  	  // Only activities that currently resolve as launcher entries are refreshed; rows of removed
  	  // apps keep their old names.
  	  Intent intent = new Intent(Intent.ACTION_MAIN, null);
  	  intent.addCategory(Intent.CATEGORY_LAUNCHER);
  	  PackageManager packageManager = context.getPackageManager();
      List<ResolveInfo> dataInfo = packageManager.queryIntentActivities(intent, 0);

      for (ResolveInfo app : dataInfo) {
      	 String appName = app.loadLabel(packageManager).toString();
      	 String className = app.activityInfo.name;
      	 String pkgname = app.activityInfo.packageName;
      	 logDebug(TAG, "<updateAppName> app name:" + appName);
      	 // Matched by package and class, so each activity's row gets its own current label.
      	 appDao.updateAppName(appName, pkgname, className);
      }

  }

}
