/*
 * Overrides device capabilities by calling hidden activity and USB manager methods through
 * reflection, using the context, log tag and helpers inherited from DeviceCapability. Task removal
 * first gets the activity manager service from the static ActivityManager.getService. It then
 * calls removeTask on that service through the IActivityManager interface. USB function changes go
 * through UsbManager.setCurrentFunction. The launcher is switched by enabling or disabling its
 * package. Reflective failures are logged through ErrorLogger and not thrown.
 */
package app.device.compat;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PieDeviceHelper extends DeviceCapability {

    private static String TAG = "PieDeviceHelper";

    @Override
    public void removeTask(int taskId) {
        log(LOG_TAG, TAG + " removeTask taskId = " + taskId);
        try {
            //获取getService()方法
            Class<?> clazz = Class.forName("android.app.ActivityManager");
            Method getService = clazz.getMethod("getService");
            // getService is static, so it is invoked with a null receiver. The returned object
            // implements IActivityManager, so removeTask(int) is resolved from that interface and
            // not from ActivityManager.
            Object activityManager = getService.invoke(null);

            //获取removeTask(int)方法并执行
            clazz = Class.forName("android.app.IActivityManager");
            Method removeTask = clazz.getMethod("removeTask", int.class);
            removeTask.invoke(activityManager, taskId);

            log(LOG_TAG, "build version:P(API 28) removeTask success.,taskId = " + taskId);
        } catch (Exception e) {
            ErrorLogger.logError(LOG_TAG, e.getMessage());
        }
    }


    @Override
    public void setUsbFunctionMtp() {
        log(LOG_TAG, TAG + " setUsbFunctionMTP");
        try {
            Class usbManagerClass = Class.forName("android.hardware.usb.UsbManager");
            Object service = context.getSystemService(Context.USB_SERVICE);
            Method setCurrentFunction = usbManagerClass.getMethod("setCurrentFunction", String.class, boolean.class);

            // The static field is read with the class as a dummy receiver. Its toString value is
            // the function name, passed with true to setCurrentFunction.
            Object mtp = usbManagerClass.getField("USB_FUNCTION_MTP").get(usbManagerClass);

            setCurrentFunction.invoke(service, mtp.toString(), true);
            log(LOG_TAG, "set usb function MTP successfully.");
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            ErrorLogger.logError(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void setSystemLauncherStatus(boolean enable) {
        log(LOG_TAG, TAG + "setSystemLauncherStatue enable = " + enable);
        // Toggles the launcher by passing the com.android.launcher3 package name to the inherited
        // setPackageEnabled, and does not call the parent's setSystemLauncherStatus.
        setPackageEnabled("com.android.launcher3",enable);
    }

    @Override
    public boolean needMobileDataSettings() {
        // A blocked mobile data state forces false whatever the parent would answer.
        if(isMobileDataBlocked()){
            log(LOG_TAG, TAG + " needMobileDataSettings false");
            return false;
        }
        return super.needMobileDataSettings();
    }

    @Override
    public void setUsbFunctionDefault() {
        log(LOG_TAG, TAG + " setUsbFunctionDefault");
        try {
            Class usbManagerClass = Class.forName("android.hardware.usb.UsbManager");
            Object service = context.getSystemService(Context.USB_SERVICE);
            Method setCurrentFunction = usbManagerClass.getMethod("setCurrentFunction", String.class, boolean.class);

            // Same as setUsbFunctionMtp, but passes USB_FUNCTION_NONE with false as the second
            // argument.
            Object charging = usbManagerClass.getField("USB_FUNCTION_NONE").get(usbManagerClass);

            setCurrentFunction.invoke(service, charging.toString(), false);
            log(LOG_TAG, "set usb function charging successfully.");
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            ErrorLogger.logError(LOG_TAG, e.getMessage());
        }
    }

}
