/*
 * Shows device-management details at the bottom of the screen, and hides itself when no managed
 * device name is set in system settings. On attach it binds its child views, fills them through
 * refresh(), then registers an observer on two system settings and a receiver for Wi-Fi network
 * state; detaching unregisters both. refresh() reads the device name and holder from
 * Settings.System, records whether the MDM feature is present, draws the name as a Code 128
 * barcode, and writes the owner, alias, Wi-Fi address, OS build and version lines. The receiver
 * updates only the Wi-Fi line, while the observer reruns the whole refresh().
 */
package com.honeywell.applock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;

import com.honeywell.applock.R;
import com.honeywell.applock.util.AppLockManager;
import com.honeywell.applock.util.BarcodeUtil;
import com.honeywell.applock.util.MdmStatus;
import com.honeywell.updateapputils.util.NetworkUtils;

/**
 * This Class is a view on the bottom of home page, to show the info of device
 * owner, the device name code, the device alias, wifi state, os version, app
 * and agent version.
 */
public class BottomPanelView extends LinearLayout {
	private static final String TAG = BottomPanelView.class.getSimpleName();

	private TextView ownerView;
	private ImageView dnCodeView;
	private TextView aliasView;
	private TextView wifiStateView;
	private TextView osVersionView;
    private TextView versionNameView;

	/**
	 * Set once initViews() has found the children; until then refresh() returns at once, so calls
	 * made before the view is attached do nothing.
	 */
	private boolean viewsInitialized;

	private Context context;
	private WindowManager windowManager;

	public BottomPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Looks up children by id inside this view's own hierarchy, so the inflated layout must
	 * contain all six ids or the later setText calls fail.
	 */
	private void initViews() {
		ownerView = (TextView) findViewById(R.id.device_owner);
		dnCodeView = (ImageView) findViewById(R.id.dn_code);
		aliasView = (TextView) findViewById(R.id.device_alias);
		wifiStateView = (TextView) findViewById(R.id.wifi_state);
		osVersionView = (TextView) findViewById(R.id.os_version);
		versionNameView = (TextView) findViewById(R.id.version_name);

		viewsInitialized = true;
	}

	/**
	 * @return If the view is under landscape orientation.
	 */
	private boolean isLandscape() {
		Configuration configuration = getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Set the views by the device info.
	 */
	public void refresh() {
		// Guards against null child views before onAttachedToWindow has run initViews().
		if (!viewsInitialized) {
			return;
		}

		AppLockManager.logDebug(TAG, "refresh");
        isLandscape();
		try {

			// The device name decides the whole panel: a non-empty name shows and fills it and
			// records the MDM feature as present, while null or "" hides it with GONE and records
			// it as absent.
			String deviceName = Settings.System.getString(context.getContentResolver(), "mdmDeviceName");
			if (!TextUtils.isEmpty(deviceName)) {
                MdmStatus.setHasMdmFeature(getContext(), true);
                setVisibility(View.VISIBLE);
                String holder = Settings.System.getString(context.getContentResolver(), "mdmDeviceHolder");
                if (TextUtils.isEmpty(holder)) {
                    // A missing holder setting still yields an owner line, using this placeholder.
                    holder = "Unknown";
                }

                ownerView.setText(context.getString(R.string.device_owner,holder));

                try {
                    // The barcode spans the full display width in pixels and is 100 pixels high,
                    // so a 720-pixel-wide display gives a 720 x 100 bitmap.
                    int width = windowManager.getDefaultDisplay().getWidth();
                    dnCodeView.setImageBitmap(BarcodeUtil.generateCode128(deviceName, width, 100));
                    dnCodeView.setVisibility(VISIBLE);
                } catch (WriterException | IllegalArgumentException e) {
                    AppLockManager.logError(TAG, e.getMessage());
                    dnCodeView.setVisibility(GONE);
                }
                aliasView.setText(context.getString(R.string.device_alias,deviceName));
                // Reads the address once per refresh; networkReceiver keeps this line current
                // between refreshes.
                if(NetworkUtils.isWifiConnected(context)){
                    wifiStateView.setText(context.getString(R.string.wifi_state_connected, NetworkUtils.getIpAddress(context)));
                }else{
                    wifiStateView.setText(context.getString(R.string.wifi_state_disconnected));
                }

                osVersionView.setText(context.getString(R.string.os_version,Build.DISPLAY));
                // Combines two version names: this app's and that of a separate agent package.
                versionNameView.setText(context.getString(R.string.applock_agent_version, AppLockManager.getAppVersionName(context), AppLockManager.getPackageVersionName(context, "com.honeywell.tools.litemdmagent")));
            }else{
                MdmStatus.setHasMdmFeature(getContext(), false);
                setVisibility(View.GONE);
            }
		} catch (Exception e) {
			// Any other failure is logged, and views set before it keep their new text.
			AppLockManager.logError(TAG, e.getMessage());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AppLockManager.logDebug(TAG, "onAttachedToWindow");

		// initViews() must run before refresh(), or refresh() would return without filling
		// anything.
		initViews();
		refresh();

		// One observer instance watches both keys, so the single unregister call on detach removes
		// both registrations.
		context.getContentResolver().registerContentObserver(Settings.System.getUriFor(
				"mdmDeviceName"), false, settingsObserver);
		context.getContentResolver().registerContentObserver(Settings.System.getUriFor(
				"mdmDeviceHolder"), false, settingsObserver);

		context.registerReceiver(networkReceiver, new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AppLockManager.logDebug(TAG, "onDetachedFromWindow");

		// Unregistering errors are logged rather than thrown, so detaching never fails because of
		// them.
		try {
			context.unregisterReceiver(networkReceiver);
			context.getContentResolver().unregisterContentObserver(settingsObserver);
		} catch (Exception e) {
			AppLockManager.logError(TAG, e.getMessage());
		}
	}

	/**
	 * Receiver to monitor wifi status.
	 */
	final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLockManager.logDebug(TAG, "onReceive intent:" + intent);

			// Only CONNECTED and DISCONNECTED change the text; intermediate states such as
			// CONNECTING leave the last shown state.
			NetworkInfo info = intent.getParcelableExtra ( WifiManager.EXTRA_NETWORK_INFO );

			if(info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				// Takes the address from the current connection info; with no info the connected
				// text gets an empty address.
				WifiManager wifiManager = (WifiManager) BottomPanelView.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				wifiStateView.setText(BottomPanelView.this.context.getString(R.string.wifi_state_connected, wifiInfo != null ? NetworkUtils.formatIpAddress(wifiInfo.getIpAddress()) : ""));
			} else if(info.getDetailedState()==NetworkInfo.DetailedState.DISCONNECTED) {

				wifiStateView.setText(BottomPanelView.this.context.getString(R.string.wifi_state_disconnected));
			}
		}
	};

	/**
	 * Handler() binds to the looper of the thread that builds this view, so onChange and its
	 * refresh() run on that thread.
	 */
	final ContentObserver settingsObserver = new ContentObserver(new Handler())
	{
		public void onChange(boolean selfChange)
		{

			// A change to either watched setting rebuilds every line, not just the changed one.
			refresh();
		}
	};

}
