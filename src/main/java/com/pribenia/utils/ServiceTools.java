/*
 * Tells whether a Service class is currently running by searching the ActivityManager's list of
 * running services for its class name.
 */
package com.pribenia.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools {
    /**
     * True when a service of this class is among the running services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so no cap on the count can hide a running
        // service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on the fully qualified class name, so both the package and any nesting
            // must match.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
