/*
 * Static helpers that check, request and remove device admin for this receiver's component.
 * TheftProtection uses them for the uninstall block switch.
 */
package com.nortatix.venkasuremobilesecurity.core;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nortatix.venkasuremobilesecurity.R;

/**
 * The app's own device administrator: while it is active, Android refuses to uninstall the app.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    private static ComponentName component(Context context) {
        // A new name is built on each call, but it always names this receiver, so every helper
        // refers to the same admin.
        return new ComponentName(context, AdminReceiver.class);
    }

    private static DevicePolicyManager policyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isDeviceAdmin(Context context) {
        return policyManager(context).isAdminActive(component(context));
    }

    /**
     * Opens the system request to make the app a device administrator.
     */
    public static void activate(Context context) {
        // Only opens the system prompt and returns at once. The user's answer is not seen here, so
        // isDeviceAdmin is the way to learn whether it was accepted.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component(context));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.admin_description));
        context.startActivity(intent);
    }

    public static void deactivate(Context context) {
        // Removal takes effect without asking the user.
        policyManager(context).removeActiveAdmin(component(context));
    }
}
