/*
 * Overrides device capabilities by calling hidden ActivityManager and UsbManager methods through
 * reflection, using the context, log tag and helpers inherited from DeviceCapability. Each
 * reflective call loads the class, gets the system service from the context, resolves the method
 * by its exact parameter types and invokes it. Failures are logged through ErrorLogger and not
 * passed on. Launcher status is logged and handed to the parent, and the mobile data settings
 * check defers to the parent unless data is blocked.
 */
package app.device.compat;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LegacyDeviceHelper extends DeviceCapability {

    private static String TAG = "LegacyDeviceHelper";

    @Override
    public void removeTask(int taskId) {
        log(LOG_TAG, TAG + " removeTask taskId = " + taskId);
        try {
            //获取ActivityManager对象
            Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
            Object activityManager = context.getSystemService(Context.ACTIVITY_SERVICE);

            //获取removeTask(int)方法并执行
            Method removeTask = activityManagerClass.getMethod("removeTask",int.class);
            removeTask.invoke(activityManager, taskId);

            log(LOG_TAG, "build version:O_MR1(API 27) removeTask success.,taskId = " + taskId);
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

            // USB_FUNCTION_MTP is a static field, so the object passed to get is ignored. Its
            // toString value is the function name given to setCurrentFunction, with true as the
            // second argument.
            Object mtp = usbManagerClass.getField("USB_FUNCTION_MTP").get(usbManagerClass);

            setCurrentFunction.invoke(service, mtp.toString(), true);
            log(LOG_TAG, "set usb function MTP successfully.");
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            ErrorLogger.logError(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void setSystemLauncherStatus(boolean enable) {
        log(LOG_TAG, TAG + "setSystemLauncherStatue enable = "+enable);
        super.setSystemLauncherStatus(enable);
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

            // Follows the same reflective path as setUsbFunctionMtp, but passes USB_FUNCTION_NONE
            // and false as the second argument.
            Object charging = usbManagerClass.getField("USB_FUNCTION_NONE").get(usbManagerClass);

            setCurrentFunction.invoke(service, charging.toString(), false);
            log(LOG_TAG, "set usb function charging successfully.");
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
            ErrorLogger.logError(LOG_TAG, e.getMessage());
        }
    }
}
