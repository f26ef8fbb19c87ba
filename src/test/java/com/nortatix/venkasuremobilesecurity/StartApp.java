/*
 * Starts the app from the activity that the manifest marks as the launcher, without the
 * AppTestCase helpers. It starts each activity with Robolectric and follows the next one it opens,
 * but only while the current activity finishes itself. It then prints the class of the screen it
 * stopped on and the visible non-empty texts of that screen, collected depth-first by
 * collectTexts.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Not a test: starts the app from the manifest's launcher activity, follows the screens it opens
 * and prints the one it ends on. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first match is taken, and if the manifest has no launcher activity, get(0) throws.
        Intent intent = new Intent().setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity activity = null;
        while (intent != null) {
            // setup() takes the activity through create, start and resume.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Work posted to the main looper runs before the next started activity is checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The loop follows only an intent with an explicit component from an activity that
            // finishes itself, so the first screen that stays open ends it.
            intent = next != null && next.getComponent() != null && activity.isFinishing() ? next : null;
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getName() + "\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
