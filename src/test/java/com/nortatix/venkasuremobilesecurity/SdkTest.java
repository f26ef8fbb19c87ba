/*
 * Calls SDK functions directly, with no screen involved. The first test registers a permission
 * group and three permissions in Robolectric's package manager and installs a package that
 * requests two of them. It then checks the two app lists, the permission list, a privacy rating
 * and the two fixed rating thresholds. The second test swaps in a log implementation that captures
 * warnings, calls an SDK initializer a second time and then restores the logger.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.telnolin.android.privacycontrol.IkarusAppPermissionRetriever;
import com.telnolin.android.privacycontrol.IkarusInstalledAppsRetriever;
import com.telnolin.android.privacycontrol.IkarusPrivacyRating;
import com.telnolin.android.privacycontrol.IkarusPrivacyRatingThresholds;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.utils.IkarusLog;
import com.telnolin.android.utils.IkarusLogImplementation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 13: the SDK calls that no screen makes, on packages the test registers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest extends AppTestCase {

    /**
     * All three permissions share the one group that the test adds first, so each one resolves to
     * a registered group.
     */
    private void registerPermission(String name) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.group = "test.group";
        shadowOf(app.getPackageManager()).addPermissionInfo(permission);
    }

    @Test
    public void privacyRatingOfARegisteredApp() throws Exception {
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "test.group";
        shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
        registerPermission("android.permission.INTERNET");
        registerPermission("android.permission.SEND_SMS");
        // CAMERA is registered but never requested, so the permission list below must leave it
        // out.
        registerPermission("android.permission.CAMERA");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.sms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.sms";
        info.applicationInfo.dataDir = "/data/data/com.example.sms";
        info.requestedPermissions = new String[]{"android.permission.INTERNET", "android.permission.SEND_SMS"};
        // This array must match requestedPermissions in length, and both entries are marked
        // granted.
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);

        assertTrue(IkarusInstalledAppsRetriever.retrieveInstalledApps(app).contains("com.example.sms"));
        // ApplicationInfo.flags stays 0 here, so the package carries no system flag and appears in
        // the non-system list too.
        assertTrue(IkarusInstalledAppsRetriever.retrieveInstalledNonSystemApps(app).contains("com.example.sms"));
        // Comparing as lists makes order matter, and the result follows the requested order.
        assertEquals(Arrays.asList("android.permission.INTERNET", "android.permission.SEND_SMS"),
                new ArrayList<>(IkarusAppPermissionRetriever.retrieveAppPermissions(app, "com.example.sms")));
        double rating = new IkarusPrivacyRating(app, "com.example.sms").getNormalized();
        // Only the bounds are checked, with 0 and 1 both excluded, and not an exact value.
        assertTrue(rating > 0.0 && rating < 1.0);
        // A delta of 0.0 demands exact values, and the dangerous threshold 0.24 lies above the
        // safe threshold 0.13.
        assertEquals(0.24, IkarusPrivacyRatingThresholds.getDangerous(), 0.0);
        assertEquals(0.13, IkarusPrivacyRatingThresholds.getSafe(), 0.0);
    }

    @Test
    public void logImplementationReceivesTheSdksMessages() {
        List<String> warnings = new ArrayList<>();
        // Only w records anything, so the count below covers warnings alone.
        IkarusLog.setImplementation(new IkarusLogImplementation() {
            @Override
            public void i(String message) {
            }

            @Override
            public void w(String message) {
                warnings.add(message);
            }

            @Override
            public void e(String message) {
            }
        });
        // The blacklist was already initialized before this call, so the call only logs a warning.
        IkarusSmsBlacklist.initialize(app);
        // The logger is reset before the asserts, so a failing assert cannot leave the capturing
        // logger in place.
        IkarusLog.setImplementation(null);
        assertEquals(1, warnings.size());
        // endsWith allows any prefix the SDK puts before the message.
        assertTrue(warnings.get(0).endsWith("IkarusSmsBlacklist already initialized, returning"));
    }
}
