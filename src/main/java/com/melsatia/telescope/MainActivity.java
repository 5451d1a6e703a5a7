/*
 * Drives a camera screen that magnifies the live preview. The camera feeds a GPUImageView whose
 * filter group applies scale, exposure, saturation, an optional monochrome tint and a movie
 * writer, in that order. Zoom is split between the camera's own zoom ratios and a scale matrix on
 * the transform filter. The roller, seek bars and +/- buttons all write into shared fields
 * (currentZoom, currentExp, currentSat, eclipseSize, eclipseOpacity), which are saved in onPause
 * and read back in onCreate. onResume builds the preview view, opens the camera and rebuilds the
 * filter chain, and onPause tears these down and removes the view again; accelerometer motion and
 * taps ask for focus, which a half-second timer carries out once the device has been still for
 * over a second.
 */
package com.melsatia.telescope;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsatia.telescope.utils.CameraLoader;
import com.melsatia.telescope.utils.FileManager;
import com.melsatia.telescope.utils.GPUImageMonochromeFilter;
import com.melsatia.telescope.utils.UserDefaults;
import com.melsatia.telescope.widgets.MyProgressBar;
import com.melsatia.telescope.widgets.RollerView;
import com.melsatia.telescope.widgets.Typefaces;
import com.melsatia.telescope.widgets.VerticalSeekBar;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Serves as its own click and accelerometer listener. Its own SeekBar callbacks are empty because
 * each seek bar gets an anonymous listener in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    private static final long AdInterval = 60 * 1000;
    /**
     * Exposure is clamped to MIN_EXP..MAX_EXP, a span of 7, which the seek bar's 0..100 progress
     * maps onto linearly.
     */
    private static final float MIN_EXP = -2f;
    private static final float MAX_EXP = 5f;
    /**
     * Saturation is clamped to 0..2. The value 1 is what each new saturation filter starts with
     * and is also the stored default.
     */
    private static final float MIN_SAT = 0f;
    private static final float MAX_SAT = 2f;
    /**
     * Upper bound for currentZoom. The lower bound is 1, set in zoomTo and zoomIn.
     */
    private static final float TOTAL_ZOOM = 45f;
    private static boolean pagerAdWasShown = false;
    private boolean autoFocusEnabled;
    private boolean compassEnabled;
    private boolean eclipseEnabled;
    /**
     * Index 0..3 of the active effect: 0 plain, 1 red, 2 green, 3 yellow tint, as switched in
     * updateEffect and lit by updateLights. btnEffect advances it modulo 4.
     */
    private int currentEffect;
    /**
     * Set once in onCreate from the FEATURE_CAMERA_FLASH system feature. The flash button only
     * toggles torch mode when this is true.
     */
    private boolean hasFlash;
    //region user interface
    private TextView txtInfo;
    private TextView txtZoom;
    private TextView txtDuration;
    private TextView imageProcessingTextView;
    private TextView pleaseWaitTextView;
    private ToggleButton focusButton;
    private ToggleButton compassButton;
    private ToggleButton eclipseButton;
    private ImageView flashImageView;
    private ImageView btnCapture;
    private View btnEffect;
    private ImageView btnRecord;
    private ImageView imgGallery;
    private ImageView btnSwitchCamera;
    private ImageView imgFocus;
    private ImageView imgAnim;
    /**
     * These three arrays are parallel and indexed by currentEffect. updateLights shows onLights[i]
     * on lightsImageViews[i] for the active effect and offLights[i] on the others.
     */
    private ImageView[] lightsImageViews = new ImageView[4];
    private int[] offLights = new int[4];
    private int[] onLights = new int[4];
    private VerticalSeekBar exposureSeekBar;
    private VerticalSeekBar saturationSeekBar;
    private MyProgressBar myProgressBar;
    private RelativeLayout layRoot;
    private View layInfo;
    private View processingLayout;
    private View viewAnim;
    private View compassLayout;
    private View eclipseLayout;
    private View eclipseView;
    private GPUImageView mGPUImageView;
    //endregion
    private GPUImageTransformFilter scaleFilter;
    private GPUImageExposureFilter exposureFilter;
    private GPUImageSaturationFilter saturationFilter;
    /**
     * Last stage of every chain, so recordings capture the fully filtered frame. stopRecording
     * stops whichever writer this field holds at that moment.
     */
    private GPUImageMovieWriter mMovieWriter;
    private CameraLoader cameraLoader;
    private SensorManager mSensorManager;
    private Sensor mAccel;
    /**
     * Writes screenDegree as the device turns. It is enabled in onResume only if the device can
     * detect orientation, and disabled in onPause.
     */
    private OrientationEventListener myOrientationEventListener;
    //---------------------------------------
    private long lastCapture;
    /**
     * Counts taps on capture, effect, record and gallery. Once it reaches 2, a capture or effect
     * tap shows a loaded interstitial instead of doing its action.
     */
    private int count = 0;
    /**
     * Set to 0 for capture, 1 for effect, 2 for record and 3 for gallery in onClick.
     */
    private int lastClicked = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private boolean adsb = false;
    private float currentExp = 0f;
    private float currentSat = 0f;
    /**
     * Digital part of the zoom: the factor by which the transform filter scales the preview after
     * the camera's own zoom ratio is taken out. It equals currentZoom when the camera has no zoom
     * support or cannot be read.
     */
    private float currentScale = 1f;
    /**
     * Total magnification shown to the user, kept within 1..TOTAL_ZOOM.
     */
    private float currentZoom = 1f;
    private int screenWidth;
    private int screenHeight;
    /**
     * Seconds elapsed in the current recording, counted up by the video timer task.
     */
    private long duration = 0;
    /**
     * Last x of a touch on the roller. Each move is measured from the previous move, not from
     * where the touch began.
     */
    private float startX;
    /**
     * Opacity 0..1 and size 0..100, as a percent of screen width, of the eclipse circle. The +/-
     * buttons clamp both to these ranges.
     */
    private float eclipseOpacity = 1f;
    private float eclipseSize = 50f;
    /**
     * timer drives focusing while the activity is resumed and is recreated on each resume.
     * timerVideo lives from onCreate to onDestroy and runs the recording clock through tTask.
     */
    private Timer timer;
    private Timer timerVideo;
    private TimerTask tTask;
    /**
     * Set when motion or a tap asks for focus, and cleared once an autofocus has been started.
     * lastNeedFocus holds the time of the last request in milliseconds.
     */
    private boolean needFocus;
    /**
     * Hides the focus marker. It is posted a second after a focus result, and it is removed when a
     * new tap focus begins so an older hide cannot cut the new marker short.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    private long lastNeedFocus;
    /**
     * False until the first accelerometer event, which seeds mLastX/Y/Z so that the first reading
     * does not look like a jump from zero.
     */
    private boolean mInitialized;
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private File recordFile;
    private boolean isRecording;
    /**
     * True while the camera switch animation and the switch itself run, so extra taps on the
     * switch button are ignored.
     */
    private boolean isFlipping;
    private int screenDegree = 0;
    /**
     * Tracks whether torch mode has been set through the camera parameters. turnOnFlash and
     * turnOffFlash only act when it differs from the wanted state.
     */
    private boolean isFlashOn;
    /**
     * Holds one loaded interstitial. onClick shows it at most once and then clears the field, and
     * nothing in this class loads another.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Registered for NVApplication.SHOW_AD in onCreate and unregistered in onDestroy. Receiving
     * the broadcast does nothing.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = MainActivity.class.getSimpleName();
        // requestWindowFeature has to come before setContentView. The fullscreen flag hides the
        // status bar before the layout is first measured.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // The screen size is needed by updateEclipseView further down and later as the recording
        // size, so it is read before any of those run.
        initScreenSize();
        lastAdShown = System.currentTimeMillis();
        //region user interface
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        imageProcessingTextView = findViewById(R.id.imageProcessingTextView);
        pleaseWaitTextView = findViewById(R.id.pleaseWaitTextView);
        focusButton = findViewById(R.id.focusButton);
        btnEffect = findViewById(R.id.btnEffect);
        compassButton = findViewById(R.id.compassButton);
        eclipseButton = findViewById(R.id.eclipseButton);
        compassLayout = findViewById(R.id.compassLayout);
        eclipseLayout = findViewById(R.id.eclipseLayout);
        eclipseView = findViewById(R.id.eclipseView);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        flashImageView = findViewById(R.id.flashImageView);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        processingLayout = findViewById(R.id.processingLayout);
        myProgressBar = findViewById(R.id.myProgressBar);
        lightsImageViews[0] = findViewById(R.id.standardLight);
        lightsImageViews[1] = findViewById(R.id.redLight);
        lightsImageViews[2] = findViewById(R.id.greenLight);
        lightsImageViews[3] = findViewById(R.id.yellowLight);
        // Drawable ids are listed in effect order, matching the light views above.
        offLights[0] = R.drawable.standard_light_off;
        offLights[1] = R.drawable.red_light_off;
        offLights[2] = R.drawable.green_light_off;
        offLights[3] = R.drawable.yellow_light_off;
        onLights[0] = R.drawable.standard_light_on;
        onLights[1] = R.drawable.red_light_on;
        onLights[2] = R.drawable.green_light_on;
        onLights[3] = R.drawable.yellow_light_on;
        //----------------------------------------------------------------
        imageProcessingTextView.setTypeface(Typefaces.get(this, "Digital.ttf"));
        pleaseWaitTextView.setTypeface(Typefaces.get(this, "Digital.ttf"));
        //----------------------------------------------------------------
        focusButton.setOnClickListener(this);
        btnEffect.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        eclipseButton.setOnClickListener(this);
        flashImageView.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        // These four buttons repeat their change while held, so they use a touch listener rather
        // than a click listener.
        findViewById(R.id.radiusPlusButton).setOnTouchListener(touchListener);
        findViewById(R.id.radiusMinusButton).setOnTouchListener(touchListener);
        findViewById(R.id.opacityPlusButton).setOnTouchListener(touchListener);
        findViewById(R.id.opacityMinusButton).setOnTouchListener(touchListener);
//----------------------------------------------------------------
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.melsatia.telescope",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String keyHash = "";
                keyHash += (Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
                Log.d("KeyHash:", Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
            // Registers the listed test device ids before MobileAds.initialize, so ad requests
            // from those devices return test ads. Any exception earlier in this try skips the
            // registration too.
            final List<String> testDeviceIds = Arrays.asList("2jmj7l5rSw0yVb/vlWAYkK/YBwk=");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        // Starts the ads SDK. The completion callback does nothing, and the loads below do not
        // wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // One request object is shared by the interstitial load and the banner below.
        AdRequest adRequest = new AdRequest.Builder().build();

        // The interstitial is loaded once, here. onClick checks mInterstitialAd for null to learn
        // whether one has arrived.
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });

        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
        //----------------------------------------------------------------
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Accelerometer readings drive the motion check in onSensorChanged. The listener is
        // registered in onResume and removed in onPause.
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        //----------------------------------------------------------------
        cameraLoader = new CameraLoader(this);
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);
        // With fewer than two cameras there is nothing to switch to. The button is made INVISIBLE,
        // so it still keeps its layout space.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }
        myOrientationEventListener =
                new OrientationEventListener(this,
                        SensorManager.SENSOR_DELAY_NORMAL) {
                    public void onOrientationChanged(int orientation) {
                        // ORIENTATION_UNKNOWN arrives when the device lies close to flat, and it
                        // leaves the last screenDegree in place.
                        if (orientation == ORIENTATION_UNKNOWN) return;
                        // Angles 45..134 give 90 and 225..314 give 270. Every other angle gives 0.
                        if (orientation >= 315 || orientation < 45) {
                            screenDegree = 0;
                        } else if (orientation < 135) {
                            screenDegree = 90;
                        } else if (orientation < 225) {
                            screenDegree = 0;
                        } else {
                            screenDegree = 270;
                        }
                    }
                };
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Below API 18 the record button is removed from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setVisibility(View.GONE);
        }
        //----------------------------------------------------------------
        timerVideo = new Timer();
        RollerView rollerView = findViewById(R.id.roll);
        rollerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float delta;
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Delta is the horizontal movement since the last event, in pixels. zoomIn
                        // divides it by 100, so a 30 px drag adds 0.3 to the zoom.
                        delta = event.getX() - startX;
                        startX = event.getX();
                        // Moves under one pixel are dropped without changing the zoom. startX has
                        // already been updated, so these small moves do not add up.
                        if (Math.abs(delta) < 1f) {
                            return false;
                        }
                        zoomIn(delta);
                        // At either clamp limit the zoom is already applied, but the roller is not
                        // stepped, so its drawing stops turning once the zoom can go no further.
                        if (currentZoom <= 1 || currentZoom >= TOTAL_ZOOM) {
                            return true;
                        }
                        rollerView.setStep(delta);
                        rollerView.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        exposureSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        // The filter is null until updateEffect builds the first chain, and
                        // onResume sets the progress before that. This check keeps that first call
                        // away from a missing filter. Progress 50 gives 50 * 7 / 100 - 2 = 1.5.
                        if (exposureFilter != null) {
                            currentExp = progress * (MAX_EXP - MIN_EXP) / 100f + MIN_EXP;
                            exposureTo(currentExp);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (saturationFilter != null) {
                            // Progress 50 gives 50 * 2 / 100 + 0 = 1.0, the neutral saturation
                            // that leaves colors unchanged.
                            currentSat = progress * (MAX_SAT - MIN_SAT) / 100f + MIN_SAT;
                            saturationTo(currentSat);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
        //----------------------------------------------------------------
        currentZoom = UserDefaults.getFloat(MainActivity.this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(MainActivity.this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(MainActivity.this, "autoFocusEnabled", true);
        compassEnabled = UserDefaults.getBoolean(MainActivity.this, "compassEnabled", true);
        eclipseEnabled = UserDefaults.getBoolean(MainActivity.this, "eclipseEnabled", false);
        currentEffect = UserDefaults.getInt(MainActivity.this, "currentEffect", 0);
        currentExp = UserDefaults.getFloat(MainActivity.this, "currentExp", 0.0f);
        currentSat = UserDefaults.getFloat(MainActivity.this, "currentSat", 1.0f);
        eclipseSize = UserDefaults.getFloat(MainActivity.this, "eclipseSize", 50.0f);
        eclipseOpacity = UserDefaults.getFloat(MainActivity.this, "eclipseOpacity", 0.8f);
        //----------------------------------------------------------------
        focusButton.setChecked(autoFocusEnabled);
        compassButton.setChecked(compassEnabled);
        eclipseButton.setChecked(eclipseEnabled);
        // Brings the views in line with the restored values before the preview exists. The filters
        // receive the values later, in onResume.
        updateCompassView();
        updateEclipseLayout();
        updateEclipseView();
        updateLights();
        //----------------------------------------------------------------
        LocalBroadcastManager.getInstance(this).registerReceiver(
                showAdReceiver,
                new IntentFilter(NVApplication.SHOW_AD));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the recording clock's timer thread. A cancelled Timer cannot schedule again, which
        // suits a timer owned by this instance alone.
        timerVideo.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onPause, so settings persist each time the screen leaves the foreground,
     * together with CameraLoader's own state.
     */
    private void saveUserDefaults() {
        UserDefaults.putFloat(MainActivity.this, "currentZoom", currentZoom);
        UserDefaults.putFloat(MainActivity.this, "currentScale", currentScale);
        UserDefaults.putBoolean(MainActivity.this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(MainActivity.this, "compassEnabled", compassEnabled);
        UserDefaults.putBoolean(MainActivity.this, "eclipseEnabled", eclipseEnabled);
        UserDefaults.putInt(MainActivity.this, "currentEffect", currentEffect);
        UserDefaults.putFloat(MainActivity.this, "currentExp", currentExp);
        UserDefaults.putFloat(MainActivity.this, "currentSat", currentSat);
        UserDefaults.putFloat(MainActivity.this, "eclipseSize", eclipseSize);
        UserDefaults.putFloat(MainActivity.this, "eclipseOpacity", eclipseOpacity);
        cameraLoader.saveState(MainActivity.this);
    }

    private void updateExposureSeekBar() {
        // Inverse of the seek bar listener's mapping: currentExp 0 gives (0 + 2) / 7 * 100 =
        // 28.57, truncated to progress 28.
        exposureSeekBar.setProgress((int) ((currentExp - MIN_EXP) / Math.abs(MAX_EXP - MIN_EXP) * 100.0f));
    }

    private void updateSaturationSeekBar() {
        // currentSat 1 gives (1 - 0) / 2 * 100, which is progress 50.
        saturationSeekBar.setProgress((int) ((currentSat - MIN_SAT) / Math.abs(MAX_SAT - MIN_SAT) * 100.0f));
    }

    private void updateCompassView() {
        if (compassEnabled) {
            compassLayout.setVisibility(View.VISIBLE);
        } else {
            compassLayout.setVisibility(View.GONE);
        }
    }

    private void updateEclipseLayout() {
        if (eclipseEnabled) {
            eclipseLayout.setVisibility(View.VISIBLE);
        } else {
            eclipseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The size is a percent of screen width used for both sides. At a 1080 px width and
     * eclipseSize 50 the view is 540 x 540 px, and 0 collapses it.
     */
    private void updateEclipseView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) eclipseView.getLayoutParams();
        params.width = params.height = (int) (screenWidth * eclipseSize / 100);
        eclipseView.setLayoutParams(params);
        eclipseView.setAlpha(eclipseOpacity);
    }

    /**
     * Exactly one light is on, the one whose index equals currentEffect. A value outside 0..3
     * leaves all four off.
     */
    private void updateLights() {
        for (int i = 0; i < 4; i++) {
            if (currentEffect == i) {
                lightsImageViews[i].setImageResource(onLights[i]);
            } else {
                lightsImageViews[i].setImageResource(offLights[i]);
            }
        }
    }

    /**
     * Rebuilds the whole filter chain for the current effect. A value outside 0..3 leaves the old
     * chain in place.
     */
    private void updateEffect() {
        switch (currentEffect) {
            case 0:
                setStandardFilter();
                break;
            case 1:
                setRedFilter();
                break;
            case 2:
                setGreenFilter();
                break;
            case 3:
                setYellowFilter();
                break;
        }
    }

    /**
     * Makes a new GPUImageView on each resume and adds it at index 0, so it lies under every other
     * child of layRoot. onPause removes it again, so the two calls must stay paired or views would
     * pile up.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);
        mGPUImageView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Tap focus only applies with auto focus off. The rect is the bounds of
                        // the finger's contact ellipse around the touch point in view coordinates,
                        // while the raw screen point places the marker.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (!autoFocusEnabled) {
                                float rawX = event.getRawX();
                                float rawY = event.getRawY();
                                float x = event.getX();
                                float y = event.getY();
                                float touchMajor = event.getTouchMajor();
                                float touchMinor = event.getTouchMinor();
                                Rect touchRect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2),
                                        (int) (x + touchMajor / 2), (int) (y + touchMinor / 2));
                                touchFocus(touchRect, new Point((int) rawX, (int) rawY));
                            }
                        }
                        // Returning false leaves the event unconsumed.
                        return false;
                    }
                });
    }

    /**
     * Order matters: scaling comes first so later filters work on the magnified frame, and the
     * movie writer comes last so recordings get every effect. Fresh filters start at neutral
     * values, so the three calls at the end reapply the stored zoom, exposure and saturation.
     */
    private void setStandardFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    /**
     * Same chain as setStandardFilter, with a monochrome stage before the writer. The float array
     * is an RGBA color with each channel in 0..1.
     */
    private void setRedFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);
        GPUImageMonochromeFilter monochrome;
        // Pure red at full intensity.
        monochrome = new GPUImageMonochromeFilter(1.0f, new float[]{1.0f, 0.0f, 0.0f, 1.0f});
        filters.add(monochrome);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setGreenFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);
        // Hex channel bytes divided by 255 give the 0..1 floats the filter takes, so 0xff becomes
        // 1.0 and 0x65 about 0.396.
        GPUImageMonochromeFilter monochrome=new GPUImageMonochromeFilter(1.0f, new float[]{
                0x65 / 255.0f,
                0xff / 255.0f,
                0x00 / 255.0f, 1.0f});
        filters.add(monochrome);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    private void setYellowFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();
        scaleFilter = new GPUImageTransformFilter();
        filters.add(scaleFilter);
        exposureFilter = new GPUImageExposureFilter(0.0f);
        filters.add(exposureFilter);
        saturationFilter = new GPUImageSaturationFilter(1.0f);
        filters.add(saturationFilter);
        GPUImageMonochromeFilter monochrome;
        // 0xd2 / 255 is about 0.824, so this tint has full red, most of green and no blue.
        monochrome = new GPUImageMonochromeFilter(1.0f, new float[]{
                0xff / 255.0f,
                0xd2 / 255.0f,
                0x00 / 255.0f, 1.0f});
        filters.add(monochrome);
        mMovieWriter = new GPUImageMovieWriter();
        filters.add(mMovieWriter);
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        zoomTo(currentZoom);
        exposureTo(currentExp);
        saturationTo(currentSat);
    }

    /**
     * Clamps to 1..TOTAL_ZOOM, so 60 becomes 45 and 0.5 becomes 1. It then resets currentScale to
     * the full value so that updateZoom can divide out the camera's part.
     */
    public void zoomTo(float zoom) {
        currentZoom = zoom;
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;
        updateZoom();
    }

    /**
     * Clamps to MIN_EXP..MAX_EXP before storing and applying, so 9 becomes 5. Needs exposureFilter
     * to be set by one of the chain builders.
     */
    public void exposureTo(float expose) {
        currentExp = expose;
        if (currentExp > MAX_EXP) {
            currentExp = MAX_EXP;
        } else if (currentExp < MIN_EXP) {
            currentExp = MIN_EXP;
        }
        exposureFilter.setExposure(currentExp);
    }

    /**
     * Clamps to MIN_SAT..MAX_SAT before storing and applying. Needs saturationFilter to be set by
     * one of the chain builders.
     */
    public void saturationTo(float saturation) {
        currentSat = saturation;
        if (currentSat > MAX_SAT) {
            currentSat = MAX_SAT;
        } else if (currentSat < MIN_SAT) {
            currentSat = MIN_SAT;
        }
        saturationFilter.setSaturation(currentSat);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flash is turned off and the recording stopped while the camera is still open,
        // because both work through the camera or the current writer; releaseCamera comes after
        // them. The preview view is paused and removed, matching the new one onResume adds, and
        // settings are saved last so they include this session's changes.
        turnOffFlash();
        mSensorManager.unregisterListener(this);
        stopTimer();
        stopRecording();
        cameraLoader.releaseCamera();
        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }
        myOrientationEventListener.disable();
        saveUserDefaults();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restoreState runs before openCamera. The preview view is created before openCamera and
        // before updateEffect puts filters on it.
        cameraLoader.restoreState(MainActivity.this);
        imgFocus.setVisibility(View.GONE);
        final String permission = Manifest.permission.CAMERA;
        // Without camera permission, this screen hands off to PermissionsActivity and finishes.
        // onPause still runs afterwards and copes with a null mGPUImageView.
        if (ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }
        try {
            initGpuImageView();
            cameraLoader.openCamera();
            updateExposureSeekBar();
            updateSaturationSeekBar();
            updateEffect();
            startTimer();
            mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
            // Shows the newest saved item as the gallery thumbnail, without the flash animation.
            displayImage(false);
            FileManager.getInstance().initPhotosPaths();
            if (myOrientationEventListener.canDetectOrientation()) {
                myOrientationEventListener.enable();
            }
        } catch (Throwable e) {
            Toast.makeText(this, "Failed to open the camera",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void displayImage(boolean anim) {
        String uri = FileManager.getInstance().getLastPhotoUri();
        // A null from FileManager means nothing has been saved yet, which clears the thumbnail.
        // Glide is skipped while the activity is finishing so it does not load into a screen being
        // torn down.
        if (uri == null) {
            imgGallery.setImageResource(android.R.color.transparent);
        } else if (!isFinishing()) {
            Glide.with(this).load(uri).into(imgGallery);
        }
        // With anim set, viewAnim fades to fully opaque over 200 ms and snaps back to transparent
        // at the end, giving a one-shot flash over the screen.
        if (anim) {
            viewAnim.animate()
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    viewAnim.setAlpha(0);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                count++;
                lastClicked = 0; // last clicked button identifier
                // count / 2 > 0 holds once count is 2 or more, so the first tap always runs the
                // action. Later taps show an interstitial if one has loaded; such a tap is used up
                // by the ad and the action is skipped.
                if (count / 2 > 0) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(this);
                        mInterstitialAd = null;
                    } else {
                        cameraLoader.changeToPhoto();
                        capture();
                    }
                } else {
                    cameraLoader.changeToPhoto();
                    capture();
                }
                break;
            case R.id.btnEffect:
                count++;
                lastClicked = 1; // last clicked button identifier
                if (count / 2 > 0) {
                    if (mInterstitialAd != null) {
                        mInterstitialAd.show(this);
                        mInterstitialAd = null;
                    } else {
                        // Effects cannot change while recording. A new chain also replaces
                        // mMovieWriter, so stopRecording would then stop a writer that never
                        // started.
                        if (!isRecording) {
                            currentEffect = (currentEffect + 1) % 4;
                            updateLights();
                            updateEffect();
                        }
                    }
                } else {
                    if (!isRecording) {
                        currentEffect = (currentEffect + 1) % 4;
                        updateLights();
                        updateEffect();
                    }
                }
                break;
            case R.id.btnRecord:
                count++;
                lastClicked = 2;
                // Unlike capture and effect, record shows a loaded interstitial even on the first
                // tap, with no count check.
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(this);
                    mInterstitialAd = null;
                } else {
                    cameraLoader.changeToVideo();
                    toggleRecording();
                }
                break;
            case R.id.btnSwitchCamera:
                // Needs an open camera and no switch already under way. The flash is turned off
                // first because the torch setting belongs to the camera about to be closed.
                if (!isFlipping && getCamera() != null) {
                    isFlipping = true;
                    if (isFlashOn) {
                        turnOffFlash();
                    }
                    Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.rotate_animation);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The switch waits for the rotation animation plus 100 ms. Zoom is
                            // reapplied because the new camera has its own zoom ratios, and the
                            // seek bars are refreshed from the stored values; isFlipping is
                            // cleared whether or not the switch worked.
                            btnSwitchCamera.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        cameraLoader.switchCamera();
                                        updateZoom();
                                        updateExposureSeekBar();
                                        updateSaturationSeekBar();
                                    } catch (Exception ignored) {
                                        Toast.makeText(MainActivity.this, "Unable to open the camera", Toast.LENGTH_LONG).show();
                                    }
                                    isFlipping = false;
                                }
                            }, 100);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    btnSwitchCamera.startAnimation(anim);
                }
                break;
            case R.id.focusButton:
                // Only flips the flag. onSensorChanged checks it before asking for focus, and the
                // preview touch listener checks it before tap focus.
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setChecked(autoFocusEnabled);
                break;
            case R.id.compassButton:
                compassEnabled = !compassEnabled;
                compassButton.setChecked(compassEnabled);
                updateCompassView();
                break;
            case R.id.eclipseButton:
                eclipseEnabled = !eclipseEnabled;
                eclipseButton.setChecked(eclipseEnabled);
                updateEclipseLayout();
                break;
            case R.id.flashImageView:
                // isFlashOn only changes inside turnOnFlash and turnOffFlash, after the camera has
                // accepted the parameters.
                if (hasFlash) {
                    if (!isFlashOn) {
                        turnOnFlash();
                    } else {
                        turnOffFlash();
                    }
                } else {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case R.id.imgGallery:
                // Gallery taps count toward the ad threshold but never show an ad themselves.
                count++;
                lastClicked = 3;
                startActivity(new Intent(this, GalleryActivity.class));
                break;
        }
    }

    /**
     * Step for the eclipse +/- buttons. Each press resets it to 0.01, and it grows by 0.01 every
     * 100 ms while held; size moves by step * 100 percent points and opacity by step.
     */
    private float step = 0.1f;

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The first change happens on the press itself with step 0.01. Posting
                    // touchRunnable starts the repeat, which adds 0.01 before each further change,
                    // and returning false leaves the event to the view.
                    isPressed = true;
                    step = 0.01f;
                    touchedView(v);
                    handler.post(touchRunnable);
                    break;
                case MotionEvent.ACTION_UP:
                    // Clearing the flag stops the runnable at its next run without taking it off
                    // the queue.
                    isPressed = false;
                    break;
            }
            return false;
        }
    };

    private final Handler handler = new Handler();
    private boolean isPressed = false;

    // Repeats the pressed button's action with a growing step while it is held
    private final Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            // For a press held about 300 ms, the size changes by 1, 2, 3, 4 and 5 percent points
            // in turn: the press, the immediate post, then the runs at 100, 200 and 300 ms. That
            // is 15 points in all.
            if (isPressed) {
                step += 0.01;
                touchedView(touchedView);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * The view last pressed, so the repeating runnable knows which button it is repeating.
     */
    private View touchedView;

    /**
     * Applies one step to the matching eclipse value, clamps it (size to 0..100, opacity to 0..1)
     * and redraws. Any other view is only recorded.
     */
    private void touchedView(View v) {
        touchedView = v;
        switch (v.getId()) {
            case R.id.radiusMinusButton:
                eclipseSize -= step * 100f;
                if (eclipseSize < 0) {
                    eclipseSize = 0f;
                }
                updateEclipseView();
                break;
            case R.id.radiusPlusButton:
                eclipseSize += step * 100f;
                if (eclipseSize > 100) {
                    eclipseSize = 100f;
                }
                updateEclipseView();
                break;
            case R.id.opacityMinusButton:
                eclipseOpacity -= step;
                if (eclipseOpacity < 0) {
                    eclipseOpacity = 0f;
                }
                updateEclipseView();
                break;
            case R.id.opacityPlusButton:
                eclipseOpacity += step;
                if (eclipseOpacity > 1) {
                    eclipseOpacity = 1f;
                }
                updateEclipseView();
                break;
        }
    }

    /**
     * Torch mode keeps the flash lit continuously. If there is no camera or the parameters are
     * rejected, the exception is caught and isFlashOn and the icon stay as they were.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters p = getCamera().getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(p);
                isFlashOn = true;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of turnOnFlash. Called from onPause and before a camera switch, and does nothing when
     * the torch is already off.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters p = getCamera().getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(p);
                isFlashOn = false;
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toggleButtonImage() {
        if (isFlashOn) {
            flashImageView.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashImageView.setImageResource(R.drawable.t_flash);
        }
    }

    void startVideoTimer() {
        // Any previous task is cancelled so only one task counts. The task runs on the timer
        // thread every 1000 ms after a 1000 ms delay, increments duration there and formats it on
        // the UI thread.
        if (tTask != null) {
            tTask.cancel();
        }
        duration = 0;
        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // 3725 s splits into 1 hour, (3725 - 3600) / 60 = 2 minutes and 5
                                // seconds, shown as 01:02:05. 65 s shows as 00:01:05.
                                long hours = duration / 3600;
                                long minutes = (duration - hours * 3600) / 60;
                                long seconds = duration - (hours * 3600 + minutes * 60);
                                String strMin = "";
                                String strSec = "";
                                if (minutes < 10) {
                                    strMin = String.format(Locale.US, "0%d", minutes);
                                } else {
                                    strMin += minutes;
                                }
                                if (seconds < 10) {
                                    strSec = String.format(Locale.US, "0%d", seconds);
                                } else {
                                    strSec += seconds;
                                }
                                if (hours == 0) {
                                    txtDuration.setText("00:" + strMin + ":" + strSec);
                                } else {
                                    txtDuration.setText(String.format(Locale.US, "%02d", hours) + ":" + strMin + ":" + strSec);
                                }
                                // imgAnim flips visibility on every tick, so it blinks once a
                                // second while recording.
                                if (imgAnim.getVisibility() != View.VISIBLE) {
                                    imgAnim.setVisibility(View.VISIBLE);
                                } else {
                                    imgAnim.setVisibility(View.GONE);
                                }

                            }
                        });
            }
        };
        timerVideo.schedule(tTask, 1000, 1000);
    }

    void stopVideoTimer() {
        // Only acts while a task exists. It resets the display to zero and leaves imgAnim visible
        // for the next recording.
        if (tTask != null) {
            duration = 0;
            txtDuration.setText("00:00:00");
            imgAnim.setVisibility(View.VISIBLE);
            tTask.cancel();
            tTask = null;
        }
    }

    private void capture() {
        // If storage permission is missing, the request is made and this returns;
        // onRequestPermissionsResult calls capture again once it is granted.
        if (!checkPermissionsForCapture()) {
            return;
        }
        if (getCamera() == null) {
            return;
        }
        lastCapture = System.currentTimeMillis();
        // While recording, the frame is saved at once without refocusing.
        if (isRecording) {
            takePicture();
            return;
        }
        try {
            String focus = getCamera().getParameters().getFocusMode();
            // In continuous-picture mode the camera already keeps focus. Otherwise it focuses
            // first and saves in the callback whether focusing worked or not, and if the
            // parameters cannot be read the picture is still taken.
            if (focus.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                takePicture();
            } else {
                getCamera().autoFocus(
                        new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                takePicture();
                            }
                        });
            }
        } catch (Exception e) {
            takePicture();
        }
    }

    private void startRecording() {
        // The checks run in order: permissions (which may request them and retry later), an
        // existing recording, an open camera, and an output file.
        if (!checkPermissionsForRecord()) {
            return;
        }
        if (isRecording) {
            return;
        }
        if (getCamera() == null) {
            return;
        }
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO, 0);
        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        // isRecording is set before the writer starts. Gallery and camera switch are disabled so
        // neither can interrupt the recording, and the video size is the screen size read in
        // onCreate.
        isRecording = true;
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight);
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);
        startVideoTimer();
    }

    private void stopRecording() {
        // Does nothing unless recording, so onPause can call it every time. The thumbnail is
        // refreshed twice: at once with the flash animation, and again after one second without
        // it.
        if (isRecording) {
            isRecording = false;
            mMovieWriter.stopRecording();
            FileManager.getInstance().addVideo(recordFile);
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            displayImage(false);
                        }
                    }, 1000);
            displayImage(true);
            stopVideoTimer();
            imgGallery.setEnabled(true);
            btnSwitchCamera.setEnabled(true);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // The bucket id is the hash of the lower-cased path string, and the bucket name is the
            // lower-cased file name.
            values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
            values.put("_data", recordFile.getAbsolutePath());
            addToGallery(recordFile, values);
        }
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void takePicture() {
        // Saves the GPUImageView's current rendered frame at the view's own size, so the picture
        // carries the zoom and the effect. The file name is the date and time to the second plus
        // .jpg.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        mGPUImageView.saveToPictures(
                getString(R.string.app_name),
                formatter.format(new Date()) + ".jpg",
                mGPUImageView.getWidth(),
                mGPUImageView.getHeight(),
                new GPUImageView.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        // After saving, this refreshes the thumbnail, registers the file with the
                        // media store and rebuilds FileManager's photo list. Any exception is only
                        // printed.
                        displayImage(true);
                        try {
                            imgGallery.setImageURI(uri);
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            // The bucket id is the hash of the lower-cased URI string, and the
                            // file path is taken from the URI's path part.
                            values.put(MediaStore.Images.Media.BUCKET_ID, uri.toString().toLowerCase(Locale.US).hashCode());
                            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(uri.getPath()).getName().toLowerCase(Locale.US));
                            values.put("_data", new File(uri.getPath()).getAbsolutePath());
                            addToGallery(new File(uri.getPath()), values);
                            FileManager.getInstance().initPhotosPaths();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void addToGallery(File file, ContentValues values) {
        // The content URI is chosen by file name: a name ending in .mp4 goes to the video
        // collection, anything else to images.
        boolean succeed = true;
        try {
            getContentResolver().insert(file.getName().endsWith(".mp4")
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            succeed = false;
        }
        // Fall back to the media scanner when the direct insert fails
        if (!succeed) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File getOutputMediaFile(int type, int i) {
        // Builds a path in a folder named after the app under the public Pictures directory,
        // creating the folder if needed. Returns null when the folder cannot be made or the type
        // is neither MEDIA_TYPE_IMAGE nor MEDIA_TYPE_VIDEO, and never creates the file itself.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        // A nonzero i is appended to the timestamp, so i = 3 gives VID_<timestamp>3.mp4.
        if (i != 0) {
            timeStamp += i;
        }
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Adds delta / 100 to the zoom, so a 30 px drag takes 2.0 to 2.3. It clamps the result to
     * 1..TOTAL_ZOOM and lets updateZoom split it between camera zoom and digital zoom.
     */
    public void zoomIn(float delta) {
        currentZoom = currentZoom + (delta / 100f);
        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;
        updateZoom();
    }

    // Uses the camera's optical zoom where possible and scales the preview for the rest
    private void updateZoom() {
        try {
            Camera.Parameters params = getCamera().getParameters();
            if (params.isZoomSupported()) {
                List<Integer> ratios = params.getZoomRatios();
                // A missing or empty ratio list is treated as a single ratio of 100 (1x), so the
                // index lookup below always has an entry.
                if (ratios == null || ratios.size() == 0) {
                    ratios = new ArrayList<>();
                    ratios.add(100);
                }
                int currentIndex = getCurrentZoomIndex(ratios);
                // setParameters is only called when the index changes, since every roller move
                // lands here.
                if (params.getZoom() != currentIndex) {
                    params.setZoom(currentIndex);
                    getCamera().setParameters(params);
                }
                // Ratios are in hundredths. With ratios 100, 150, 200, 300 and currentZoom 1.8,
                // the index is 1 (1.5x) and currentScale becomes 1.8 / 1.5 = 1.2.
                currentScale = currentZoom / (ratios.get(currentIndex) / 100f);
            }
        } catch (Exception e) {
            // On failure, such as no open camera, currentScale keeps the full zoom, so all
            // magnification is digital.
            e.printStackTrace();
        }
        // A uniform scale matrix on the transform filter magnifies the preview by currentScale.
        float[] mtx = new float[16];
        Matrix.setIdentityM(mtx, 0);
        Matrix.scaleM(mtx, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(mtx);
        // Below 10, a leading space pads the text to the width of two-digit values: " 2.500 X
        // ZOOM" against "12.500 X ZOOM".
        if (currentZoom < 10) {
            txtZoom.setText(String.format(Locale.US, " %.3f X ZOOM", currentZoom));
        } else {
            txtZoom.setText(String.format(Locale.US, "%.3f X ZOOM", currentZoom));
        }

    }

    private int getCurrentZoomIndex(List<Integer> ratios) {
        // Returns the first i whose range from ratio i to ratio i+1 contains currentZoom, bounds
        // inclusive, so 1.5 with ratios 100, 150, 200 gives 0 rather than 1. A zoom beyond the
        // last ratio, such as 10 with a top ratio of 300, returns the last index and leaves 10 / 3
        // = 3.333 for digital scaling. A one-entry list returns 0.
        for (int i = 0; i < ratios.size() - 1; ++i) {
            double maxZoom = (ratios.get(i + 1)) / 100.0;
            double minZoom = (ratios.get(i)) / 100.0;
            if (minZoom <= currentZoom && currentZoom <= maxZoom) {
                return i;
            }
        }
        return ratios.size() - 1;
    }

    private Camera getCamera() {
        // Returns whatever CameraLoader holds. Callers here either check it for null or catch the
        // exception.
        return cameraLoader.getCamera();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each axis is compared with the previous reading. A change above 0.5 on any axis counts
        // as motion and, with auto focus on, asks for focus; continued motion keeps renewing
        // lastNeedFocus, so the focus timer waits until the device is still.
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);
        if (autoFocusEnabled && (deltaX > .5 || deltaY > .5 || deltaZ > 0.5)) {
            needFocus();
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void startTimer() {
        // Checks every 500 ms on the UI thread. Autofocus starts only when focus was requested and
        // the last request is over 1000 ms old, so focusing follows a tap or the end of motion
        // within about 1 to 1.5 s.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            long now = new Date().getTime();
                                            if (needFocus && now - lastNeedFocus > 1000) {
                                                autoFocus();
                                            }
                                        }
                                    });
                        }
                    }, 0, 500);
        }
    }

    private void stopTimer() {
        // Also hides the busy indicator, since a pending request will not be served once the timer
        // is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
        }
    }

    private void needFocus() {
        // Shows the busy indicator and restarts the one-second quiet period the timer checks.
        needFocus = true;
        processingLayout.setVisibility(View.VISIBLE);
        myProgressBar.start();
        lastNeedFocus = new Date().getTime();
    }

    private void autoFocus() {
        if (getCamera() == null) {
            return;
        }
        try {
            Camera.Parameters params = getCamera().getParameters();
            String focusMode = params.getFocusMode();
            // Only AUTO and MACRO focus modes reach the autoFocus call. In other modes the
            // indicator is hidden but needFocus stays set, so the timer keeps returning here every
            // 500 ms.
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                    || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                getCamera().autoFocus(
                        new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                                // The callback swaps the marker to a success or failure image and
                                // hides it a second later.
                                processingLayout.setVisibility(View.INVISIBLE);
                                myProgressBar.stop();
                                imgFocus.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                                focusHandler.postDelayed(focusRunnable, 1000);
                            }
                        });
                needFocus = false;
            } else {
                processingLayout.setVisibility(View.INVISIBLE);
                myProgressBar.stop();
            }
        } catch (Exception e) {
            processingLayout.setVisibility(View.INVISIBLE);
            myProgressBar.stop();
            e.printStackTrace();
        }
    }

    private void touchFocus(Rect touchRect, Point point) {
        if (getCamera() == null) {
            return;
        }
        try {
            // Clears any pending hide and shows the plain marker. It then sets a weighted focus
            // area and switches to FOCUS_MODE_AUTO so the timed autoFocus will use it; cameras
            // with no focus areas skip the area and the marker.
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.focus);
            Camera.Parameters params = getCamera().getParameters();
            if (params.getMaxNumFocusAreas() != 0) {
                // Map view coordinates to the camera's -1000..1000 focus area space
                Rect rect = new Rect();
                // Multiplying before dividing keeps integer precision. At a view width of 1080, a
                // left edge of 540 maps to 540 * 2000 / 1080 - 1000 = 0, the center.
                rect.set(
                        touchRect.left * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                        touchRect.right * 2000 / mGPUImageView.getWidth() - 1000,
                        touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);
                // Clips any part of the rect that falls outside the view, such as from a touch at
                // the edge, to the legal range.
                rect.intersect(-1000, -1000, 1000, 1000);
                List<Camera.Area> areas = new ArrayList<>();
                // A weight of 1000 is the highest area weight the camera accepts.
                areas.add(new Camera.Area(rect, 1000));
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                params.setFocusAreas(areas);
                getCamera().setParameters(params);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The margins place the marker's center on the raw touch point. getWidth returns 0
                // until the marker has been laid out once.
                rlp.setMargins(point.x - imgFocus.getWidth() / 2, point.y - imgFocus.getHeight() / 2, 0, 0);
                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(rlp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
        // Runs on every path, including failure, so the focusing itself happens through the timer
        // after about a second.
        needFocus();
    }


    public void initScreenSize() {
        // Reads the default display's pixel size into screenWidth and screenHeight, which eclipse
        // sizing and recording use.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    private boolean checkPermissionsForCapture() {
        // Request code 100 ties the answer to capture in onRequestPermissionsResult.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        }
    }

    private boolean checkPermissionsForRecord() {
        // Both storage and audio are needed. If either is missing, both are requested under code
        // 200, which onRequestPermissionsResult maps back to recording.
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // False here means denied. An empty grantResults, as after a cancelled request, leaves it
        // true, so it is treated as granted.
        boolean hasPermissions = true;
        for (int r : grantResults) {
            // If one or more permissions are not granted
            if (r != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                break;
            }
        }
        // A grant retries the action after a one-second delay, and only if the preview view
        // exists. A denial shows the info panel with the matching reason text.
        switch (requestCode) {
            case 100:
                if (hasPermissions) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (hasPermissions) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                // Here toggleRecording starts a recording, because none could have
                                // started without these permissions.
                                toggleRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public void btnTurnOn_Click(View v) {
        // Hides the info panel and opens this app's page in system settings, where denied
        // permissions can be granted by hand.
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    //-------------------------------------------------------------

    private AdView adView;
    private com.facebook.ads.AdView adViewf;

    /**
     * Set to the current time in onCreate.
     */
    private long lastAdShown;

    /**
     * Empty: each seek bar uses its own anonymous listener set in onCreate.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onBackPressed() {
        CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.show();
    }
}
