/*
 * Checks that user settings and the chosen camera outlive a full destroy of MainActivity. The
 * first activity gets a drag on the zoom roller, a click on each of five toggles, touches on two
 * seek bars and one press of opacity minus. It is then paused, stopped and destroyed, and a fresh
 * MainActivity must show every changed value again. This can only pass if those values are stored
 * somewhere that outlives the activity.
 */
package com.melsatia.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melsatia.telescope.utils.CameraLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsAndCameraSurviveARestart() {
        // Unlike the permission tests, this one passes the camera permission to Device.setUp, so
        // MainActivity stays open instead of handing over to the permissions screen.
        Device.setUp(2, Manifest.permission.CAMERA);
        ActivityController<MainActivity> first = Device.startMain();
        MainActivity activity = first.get();
        View roller = activity.findViewById(R.id.roll);
        // A press at x 0 and a move to x 100 on the roller is the drag that must come back after
        // the restart as " 2.000 X ZOOM".
        Device.touch(roller, MotionEvent.ACTION_DOWN, 0, 10);
        Device.touch(roller, MotionEvent.ACTION_MOVE, 100, 10);
        // Each button is clicked exactly once, so after the restart every toggle must show the
        // opposite of its starting state, and the camera must be switched.
        for (int id : new int[]{R.id.focusButton, R.id.compassButton, R.id.eclipseButton, R.id.btnEffect, R.id.btnSwitchCamera}) {
            activity.findViewById(id).performClick();
        }
        View exposure = activity.findViewById(R.id.exposureSeekBar);
        Device.touch(exposure, MotionEvent.ACTION_DOWN, 10, 0);
        // The saturation bar is touched at the exposure bar's height; after the restart it must
        // read 0, while exposure must read 100.
        Device.touch(activity.findViewById(R.id.saturationSeekBar), MotionEvent.ACTION_DOWN, 10, exposure.getHeight());
        Device.touch(activity.findViewById(R.id.opacityMinusButton), MotionEvent.ACTION_DOWN, 1, 1);
        Device.touch(activity.findViewById(R.id.opacityMinusButton), MotionEvent.ACTION_UP, 1, 1);
        // Advancing the main looper by one second runs delayed work, such as the opacity change
        // and the camera switch, before the camera id is checked.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        first.pause().stop().destroy();

        MainActivity next = Device.startMain().get();
        assertEquals(" 2.000 X ZOOM", ((TextView) next.findViewById(R.id.txtZoom)).getText().toString());
        assertFalse(((ToggleButton) next.findViewById(R.id.focusButton)).isChecked());
        assertEquals(View.GONE, next.findViewById(R.id.compassLayout).getVisibility());
        assertEquals(View.VISIBLE, next.findViewById(R.id.eclipseLayout).getVisibility());
        assertEquals(R.drawable.red_light_on, Device.drawable(next.findViewById(R.id.redLight)));
        assertEquals(100, ((SeekBar) next.findViewById(R.id.exposureSeekBar)).getProgress());
        assertEquals(0, ((SeekBar) next.findViewById(R.id.saturationSeekBar)).getProgress());
        // One opacity minus press must leave the eclipse view at alpha 0.79, allowing an error of
        // 1e-4.
        assertEquals(0.79f, next.findViewById(R.id.eclipseView).getAlpha(), 1e-4);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Reads the private cameraLoader field by reflection and checks that the reopened camera
        // is previewing, not just opened.
        assertTrue(shadowOf(Device.<CameraLoader>field(next, "cameraLoader").getCamera()).isPreviewing());
    }
}
