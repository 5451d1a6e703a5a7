/*
 * Robolectric tests of taking photos and recording videos on the main screen with two cameras.
 * Each test grants a set of permissions, drives MainActivity through its buttons and permission
 * callbacks, and checks the saved files through the shared FileManager list. Native graphics mode
 * gives real bitmaps for the thumbnail check. Saving runs off the main thread, so results are
 * polled with Device.waitFor.
 */
package com.melsatia.telescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatia.telescope.utils.CameraLoader;
import com.melsatia.telescope.utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Must match the folder FileManager builds from the app name, because the photo test compares
     * parent paths.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telescope");
    }

    private static Camera camera(MainActivity activity) {
        // Reads the private cameraLoader field by reflection, so renaming that field breaks these
        // tests.
        return Device.<CameraLoader>field(activity, "cameraLoader").getCamera();
    }

    @Test
    public void photoIsAskedForThenFocusedSavedAndShown() throws Exception {
        // Only the camera is granted, so the capture button must ask for storage with request code
        // 100.
        Device.setUp(2, CAMERA);
        MainActivity activity = Device.startMain().get();
        activity.findViewById(R.id.btnCapture).performClick();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Robolectric does not call the result back on its own, so the result is delivered by hand
        // after granting.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Advancing one second lets the activity reach its autofocus request.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
        // A successful focus is what triggers the shot.
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));
        Device.waitFor(() -> FileManager.getInstance().getFilesCount() == 1);
        String photo = FileManager.getInstance().getLastPhotoUri();
        assertEquals(folder().getAbsolutePath(), new File(photo).getParent());
        assertTrue(new File(photo).getName().matches("\\d{8}_\\d{6}\\.jpg"));
        // The thumbnail now holds a decoded bitmap instead of the transparent placeholder.
        assertTrue(((ImageView) activity.findViewById(R.id.imgGallery)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void continuousFocusShootsAtOnce() throws Exception {
        Device.setUp(2, CAMERA, STORAGE);
        MainActivity activity = Device.startMain().get();
        Camera.Parameters parameters = camera(activity).getParameters();
        // In continuous-picture mode the capture must skip autofocus and save at once.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera(activity).setParameters(parameters);
        activity.findViewById(R.id.btnCapture).performClick();
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
        Device.waitFor(() -> FileManager.getInstance().getFilesCount() == 1);
    }

    @Test
    public void deniedStorageOrAudioExplainsAndOpensSettings() {
        Device.setUp(2, CAMERA);
        MainActivity activity = Device.startMain().get();
        TextView info = activity.findViewById(R.id.txtInfo);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denied storage result for code 100 shows the capture explanation in the info panel.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, denied);
        assertEquals(activity.getString(R.string.capture_permission), info.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layInfo).getVisibility());
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Recording asks with code 200 for storage and audio; a denial swaps in the recording
        // text.
        activity.onRequestPermissionsResult(200, new String[]{STORAGE, AUDIO}, denied);
        assertEquals(activity.getString(R.string.record_permission), info.getText().toString());
        // The handler is called directly with a null view and must hide the panel and open this
        // app's details screen in system settings.
        activity.btnTurnOn_Click(null);
        assertEquals(View.GONE, activity.findViewById(R.id.layInfo).getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getData().toString());
    }

    @Test
    public void videoRecordsTicksAndStops() throws Exception {
        Device.setUp(2, CAMERA, STORAGE, AUDIO);
        ActivityController<MainActivity> controller = Device.startMain();
        MainActivity activity = controller.get();
        View gallery = activity.findViewById(R.id.imgGallery);
        View switchCamera = activity.findViewById(R.id.btnSwitchCamera);
        TextView duration = activity.findViewById(R.id.txtDuration);
        activity.findViewById(R.id.btnRecord).performClick();
        // The file already exists while recording, before it is stopped.
        File video = Device.field(activity, "recordFile");
        assertTrue(video.exists());
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertFalse(gallery.isEnabled());
        assertFalse(switchCamera.isEnabled());
        // Waits up to about five seconds for the elapsed-time label to tick once.
        Device.waitFor(() -> duration.getText().toString().equals("00:00:01"));
        activity.findViewById(R.id.btnRecord).performClick();
        // Stopping puts the recording at position 0 of the shared list and resets the label.
        assertEquals(video.getAbsolutePath(), FileManager.getInstance().getUriForPosition(0));
        assertEquals("00:00:00", duration.getText().toString());
        assertTrue(gallery.isEnabled());
        assertTrue(switchCamera.isEnabled());
        // Leaving the screen stops a recording as the button does.
        activity.findViewById(R.id.btnRecord).performClick();
        File second = Device.field(activity, "recordFile");
        // pause() drives onPause; the second file must then lead the list and the gallery button
        // be enabled again.
        controller.pause();
        assertEquals(second.getAbsolutePath(), FileManager.getInstance().getUriForPosition(0));
        assertTrue(gallery.isEnabled());
    }
}
