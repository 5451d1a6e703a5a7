/*
 * Static helpers shared by the test classes. setUp shapes the Robolectric device before an
 * activity starts; the other helpers start MainActivity, read private fields, report which
 * resource a drawable came from, send single touches and poll for background results.
 */
package com.melsatia.telescope;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The host device of the tests: cameras, accelerometer, granted permissions, the app's signing certificate. */
final class Device {
    private Device() {
    }

    static void setUp(int cameras, String... grantedPermissions) {
        // The list is cleared first, so a second call in the same test, as with one camera,
        // replaces the earlier cameras instead of adding to them.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 faces back and every other id faces front, all mounted at 90 degrees.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(grantedPermissions);
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signatures = new Signature[]{new Signature("30820122")};
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    static ActivityController<MainActivity> startMain() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static <T> T field(Object owner, String name) {
        // The result is cast to whatever type the caller expects, so a wrong type fails only where
        // the value is used.
        return ReflectionHelpers.getField(owner, name);
    }

    static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper and lets the app's own threads work until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. Sleeping lets other threads run, and
        // idling runs what they posted to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
