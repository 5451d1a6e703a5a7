/*
 * Owns the single open camera. openCamera opens the camera at the current id and passes it to the
 * GPUImage view with its rotation and a mirror flag for a front camera, so setGpuImageView must be
 * called first. switchCamera releases the camera and opens the next id. saveState and restoreState
 * keep the id in UserDefaults, and restoreState must run before openCamera to take effect.
 */
package com.melsatia.telescope.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens, switches and releases the device's cameras and hands the open one to the GPUImageView.
 */
public class CameraLoader {
    private static final String CAMERA_ID_KEY = "cameraId";
    /**
     * Read once at construction; switchCamera wraps ids at this count.
     */
    public int NumberOfCameras;
    private final Activity activity;
    private GPUImageView gpuImageView;
    private Camera camera;
    private int currentCameraId = 0;

    public CameraLoader(Activity activity) {
        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public void openCamera() {
        camera = Camera.open(currentCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        int displayDegrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                displayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                displayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                displayDegrees = 270;
                break;
        }
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The preview's turn comes from the sensor mounting and the screen rotation: it is added
        // for the front camera and subtracted for the back one. Example: a back camera at 90 with
        // the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and a front camera at 270
        // with the same display gives (270 + 90) % 360 = 0.
        int degrees = front ? (info.orientation + displayDegrees) % 360
                : (info.orientation - displayDegrees + 360) % 360;
        gpuImageView.setUpCamera(camera, degrees, front, false);
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        releaseCamera();
        currentCameraId = (currentCameraId + 1) % NumberOfCameras;
        openCamera();
    }

    public void changeToPhoto() {
        setRecordingHint(false);
    }

    public void changeToVideo() {
        setRecordingHint(true);
    }

    private void setRecordingHint(boolean hint) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(hint);
            camera.setParameters(parameters);
        }
    }

    public void saveState(Context context) {
        UserDefaults.putInt(context, CAMERA_ID_KEY, currentCameraId);
    }

    public void restoreState(Context context) {
        currentCameraId = UserDefaults.getInt(context, CAMERA_ID_KEY, 0);
    }
}
