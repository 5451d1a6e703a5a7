/*
 * Robolectric tests of the main camera screen with two cameras and only the camera permission.
 * They drive MainActivity with clicks, touches and sensor events, and check the results through
 * private fields read by reflection: the camera loader, the preview's filter group and the zoom
 * filter. Renaming those fields breaks the tests. Timed behaviour such as repeating buttons and
 * delayed focus is checked by advancing the main looper.
 */
package com.melsatia.telescope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.melsatia.telescope.utils.CameraLoader;
import com.melsatia.telescope.utils.GPUImageMonochromeFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Storage and audio are not granted, so any capture or recording would first ask for them.
        Device.setUp(2, Manifest.permission.CAMERA);
    }

    private MainActivity start() {
        activity = Device.startMain().get();
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private Camera camera() {
        return Device.<CameraLoader>field(activity, "cameraLoader").getCamera();
    }

    private List<GPUImageFilter> filters() {
        GPUImageView preview = Device.field(activity, "mGPUImageView");
        // The preview's filter group, in order: zoom transform, exposure, saturation, and at index
        // 3 either the movie writer or, with a colour effect, the monochrome filter.
        return Device.field(Device.field(preview, "filter"), "filters");
    }

    private float scale() {
        // Element 0 of the 4×4 transform matrix, read as the zoom scale.
        return Device.<float[]>field(Device.field(activity, "scaleFilter"), "transform3D")[0];
    }

    private String zoom() {
        return ((TextView) view(R.id.txtZoom)).getText().toString();
    }

    private void drag(float dx) {
        View roller = view(R.id.roll);
        // A fresh press at x 200 and then a move by dx with no release, so each drag starts a new
        // gesture.
        Device.touch(roller, MotionEvent.ACTION_DOWN, 200, 10);
        Device.touch(roller, MotionEvent.ACTION_MOVE, 200 + dx, 10);
    }

    @Test
    public void previewOpensTheSavedCameraWithItsFilterChain() {
        start();
        // Id 0 comes from the stored camera id, which defaults to 0, and is the back camera from
        // Device.setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        RelativeLayout root = view(R.id.layRoot);
        // The preview is the root layout's first child, so it is drawn below the overlays.
        assertTrue(root.getChildAt(0) instanceof GPUImageView);
        List<GPUImageFilter> filters = filters();
        assertEquals(4, filters.size());
        assertTrue(filters.get(0) instanceof GPUImageTransformFilter);
        assertTrue(filters.get(3) instanceof GPUImageMovieWriter);
        assertEquals(" 1.000 X ZOOM", zoom());
        assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
        assertTrue(Device.field(activity, "timer") != null);
        // No capture yet: the thumbnail is transparent.
        ImageView gallery = view(R.id.imgGallery);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) gallery.getDrawable()).getColor());
    }

    @Test
    public void rollerZoomsAndStopsAtItsLimits() {
        start();
        float offset = Device.field(view(R.id.roll), "offset");
        // Here a drag of 50 adds 0.5, so 100 adds a whole step, and the zoom filter's scale
        // follows the label.
        drag(50);
        assertEquals(" 1.500 X ZOOM", zoom());
        assertEquals(1.5f, scale(), 1e-4);
        assertTrue(offset != Device.<Float>field(view(R.id.roll), "offset"));
        // From 1.5, a drag of -500 would reach -3.5, so the zoom stops at its floor of 1.000.
        drag(-500);
        assertEquals(" 1.000 X ZOOM", zoom());
        // From 1.000, a drag of 1000 adds 10.
        drag(1000);
        // The label pads the number to six characters, hence the leading space before 1.000 and
        // none before 11.000.
        assertEquals("11.000 X ZOOM", zoom());
        // Far past the top, the zoom stops at 45.
        drag(10000);
        assertEquals("45.000 X ZOOM", zoom());
    }

    @Test
    public void zoomTakesTheOpticalStepAndScalesTheRest() {
        start();
        Camera.Parameters parameters = camera().getParameters();
        parameters.set("zoom-supported", "true");
        // Optical ratios in hundredths: indexes 0, 1 and 2 stand for 1×, 2× and 4×.
        parameters.set("zoom-ratios", "100,200,400");
        camera().setParameters(parameters);
        // A drag of 200 asks for 3×: the camera takes index 1 (2×), and the filter scales the
        // remaining 3 / 2 = 1.5.
        drag(200);
        assertEquals(1, camera().getParameters().getZoom());
        assertEquals(1.5f, scale(), 1e-4);
        // A further 300 asks for 6×: index 2 (4×) and 6 / 4 = 1.5 again. In both cases the largest
        // ratio not above the total is used.
        drag(300);
        assertEquals(2, camera().getParameters().getZoom());
        assertEquals(1.5f, scale(), 1e-4);
    }

    @Test
    public void slidersSetExposureAndSaturationToTheirEnds() {
        start();
        View exposure = view(R.id.exposureSeekBar);
        View saturation = view(R.id.saturationSeekBar);
        // Touching the top of a vertical bar gives its maximum and the bottom its minimum, even on
        // the press event.
        Device.touch(exposure, MotionEvent.ACTION_DOWN, 10, 0);
        Device.touch(saturation, MotionEvent.ACTION_DOWN, 10, saturation.getHeight());
        // Exposure spans -2 to 5 and saturation 0 to 2 at the bars' ends.
        assertEquals(5f, Device.<Float>field(filters().get(1), "exposure"), 1e-4);
        assertEquals(0f, Device.<Float>field(filters().get(2), "saturation"), 1e-4);
        Device.touch(exposure, MotionEvent.ACTION_UP, 10, exposure.getHeight());
        Device.touch(saturation, MotionEvent.ACTION_UP, 10, 0);
        assertEquals(-2f, Device.<Float>field(filters().get(1), "exposure"), 1e-4);
        assertEquals(2f, Device.<Float>field(filters().get(2), "saturation"), 1e-4);
    }

    @Test
    public void effectCyclesColoursAndLightsThenWraps() {
        start();
        assertNull(Device.field(activity, "mInterstitialAd"));
        int[] lights = {R.id.standardLight, R.id.redLight, R.id.greenLight, R.id.yellowLight};
        int[] on = {R.drawable.standard_light_on, R.drawable.red_light_on, R.drawable.green_light_on, R.drawable.yellow_light_on};
        float[][] colours = {{1f, 0f, 0f, 1f}, {0x65 / 255f, 1f, 0f, 1f}, {1f, 0xd2 / 255f, 0f, 1f}};
        // The interstitial failed to load, so every click performs its action.
        for (int effect = 1; effect <= 4; effect++) {
            view(R.id.btnEffect).performClick();
            // Effects run 1 red, 2 green, 3 yellow and then 0 standard, so the fourth click wraps
            // back.
            int current = effect % 4;
            assertEquals(on[current], Device.drawable(view(lights[current])));
            // The red light shows its off image in every state except red.
            assertEquals(R.drawable.red_light_off == Device.drawable(view(R.id.redLight)), current != 1);
            if (current == 0) {
                // Standard has no colour filter, which leaves the movie writer at index 3.
                assertEquals(4, filters().size());
            } else {
                GPUImageMonochromeFilter monochrome = (GPUImageMonochromeFilter) filters().get(3);
                // Colour arrays are compared exactly, with zero tolerance.
                assertArrayEquals(colours[current - 1], Device.field(monochrome, "color"), 0f);
            }
        }
        // A loaded interstitial takes the place of one click, then it is spent.
        int[] shown = {0};
        // The stub only counts show calls.
        ReflectionHelpers.setField(activity, "mInterstitialAd", new InterstitialAd() {
            @Override
            public void show(Activity host) {
                shown[0]++;
            }
        });
        // After four clicks the effect is standard. The first click here only shows the ad, and
        // the second moves to red.
        view(R.id.btnEffect).performClick();
        view(R.id.btnEffect).performClick();
        assertEquals(1, shown[0]);
        assertEquals(R.drawable.red_light_on, Device.drawable(view(R.id.redLight)));
    }

    @Test
    public void effectStaysWhileRecording() {
        // Granted before start, so the record button records at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        start();
        view(R.id.btnRecord).performClick();
        view(R.id.btnEffect).performClick();
        // The effect click is ignored while recording: the effect stays standard with four
        // filters.
        assertEquals(R.drawable.standard_light_on, Device.drawable(view(R.id.standardLight)));
        assertEquals(4, filters().size());
        // Stops the recording so the test ends with it closed.
        view(R.id.btnRecord).performClick();
    }

    @Test
    public void switchOpensTheNextCamera() {
        start();
        assertEquals(View.VISIBLE, view(R.id.btnSwitchCamera).getVisibility());
        view(R.id.btnSwitchCamera).performClick();
        // Advancing one second runs any work the switch posted before the camera is checked.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void switchIsHiddenWithOneCamera() {
        // Replaces the two cameras from setUp with one.
        Device.setUp(1);
        start();
        // INVISIBLE, not GONE, so the button still takes its place in the layout.
        assertEquals(View.INVISIBLE, view(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        ImageView flash = view(R.id.flashImageView);
        flash.performClick();
        // Flash on is torch mode, which stays lit during the preview.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, Device.drawable(flash));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.t_flash, Device.drawable(flash));
    }

    @Test
    public void flashWithoutTheFeatureOnlyToasts() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        start();
        view(R.id.flashImageView).performClick();
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode()));
    }

    @Test
    public void movementAutofocusesOnceStill() throws Exception {
        start();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Two readings that differ by 2 on x count as movement.
        for (float x : new float[]{0f, 2f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0f, 0f}).build());
        }
        // The processing spinner shows while the device moves.
        assertEquals(View.VISIBLE, view(R.id.processingLayout).getVisibility());
        // The focus request is not immediate, so it is polled.
        Device.waitFor(() -> shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokeAutoFocusCallback(false, camera());
        assertEquals(View.INVISIBLE, view(R.id.processingLayout).getVisibility());
        // A failed focus shows the failure marker, which is removed about a second later.
        assertEquals(R.drawable.focus_failed, Device.drawable(view(R.id.imgFocus)));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view(R.id.imgFocus).getVisibility());
    }

    @Test
    public void tapFocusesWhereTouchedWhenAutofocusIsOff() {
        start();
        ToggleButton focus = view(R.id.focusButton);
        // Unchecking the toggle turns autofocus off and enables tap to focus.
        focus.performClick();
        assertFalse(focus.isChecked());
        Device.touch(Device.field(activity, "mGPUImageView"), MotionEvent.ACTION_DOWN, 160, 100);
        ImageView marker = view(R.id.imgFocus);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The marker's left margin equals the tap's x, 160.
        assertEquals(160, ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        // The camera switches to single autofocus on one focus area.
        assertEquals(1, camera().getParameters().getFocusAreas().size());
    }

    @Test
    public void overlaysShowAndHide() {
        start();
        assertEquals(View.VISIBLE, view(R.id.compassLayout).getVisibility());
        view(R.id.compassButton).performClick();
        assertEquals(View.GONE, view(R.id.compassLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.eclipseLayout).getVisibility());
        view(R.id.eclipseButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.eclipseLayout).getVisibility());
    }

    @Test
    public void heldEclipseButtonsRepeatFasterWithinTheirRanges() {
        start();
        View eclipse = view(R.id.eclipseView);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        View plus = view(R.id.radiusPlusButton);
        Device.touch(plus, MotionEvent.ACTION_DOWN, 1, 1);
        // Widths are fractions of the screen width, truncated to whole pixels.
        assertEquals((int) (width * 0.51f), eclipse.getLayoutParams().width);
        shadowOf(activity.getMainLooper()).idle();
        // Idling runs the repeats already due, which move the width from 0.51 to 0.53.
        assertEquals((int) (width * 0.53f), eclipse.getLayoutParams().width);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Another 100 ms adds 0.03, more than the 0.02 of the first idle, because the repeat
        // speeds up while held.
        assertEquals((int) (width * 0.56f), eclipse.getLayoutParams().width);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The width stops at the full screen width.
        assertEquals(width, eclipse.getLayoutParams().width);
        Device.touch(plus, MotionEvent.ACTION_UP, 1, 1);
        hold(R.id.radiusMinusButton);
        // Held long enough, the radius goes down to 0.
        assertEquals(0, eclipse.getLayoutParams().height);
        hold(R.id.opacityMinusButton);
        // Opacity stays within 0 to 1.
        assertEquals(0f, eclipse.getAlpha(), 0f);
        hold(R.id.opacityPlusButton);
        assertEquals(1f, eclipse.getAlpha(), 0f);
    }

    private void hold(int button) {
        Device.touch(view(button), MotionEvent.ACTION_DOWN, 1, 1);
        // Three seconds reach either end of a range from any start in these tests.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Device.touch(view(button), MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void backAsksBeforeLeaving() {
        start();
        // Back shows the exit dialog instead of leaving.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No leaves the activity running.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(activity.isFinishing());
    }
}
