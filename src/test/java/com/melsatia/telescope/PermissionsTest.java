/*
 * Robolectric tests of the camera permission screen when the camera is not granted. The first test
 * denies the camera and checks that an explanation appears whose button opens the app's system
 * settings page. The second test passes the empty result of an interrupted request and checks that
 * the screen explains instead of going on to the main screen.
 */
package com.melsatia.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void deniedCameraExplainsAndOpensSettings() {
        Device.setUp(2);
        MainActivity main = Device.startMain().get();
        // Device.setUp got no permission here, so MainActivity is expected to finish at once and
        // leave an intent for the permissions screen, which the next line reads.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        ViewGroup info = activity.findViewById(R.id.layInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        // Relies on the layout order: the second child of layInfo must be the button that opens
        // settings.
        info.getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data must be a package URI for this app's id, so that the details page of this app
        // opens.
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getData().toString());
    }

    @Test
    public void cancelledRequestExplainsInsteadOfStarting() {
        Device.setUp(2);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // Android passes empty arrays when a permission request is interrupted, so this stands for
        // a cancel rather than a denial.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
