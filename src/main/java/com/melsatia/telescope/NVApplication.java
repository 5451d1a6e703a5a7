/*
 * Holds the application-wide context and tracks whether any activity is in the foreground.
 * onCreate publishes the instance for getContext, loads the photo paths into FileManager, and
 * registers itself for activity lifecycle callbacks. Of those callbacks, only resume and pause
 * change any state.
 */
package com.melsatia.telescope;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.melsatia.telescope.utils.FileManager;
import com.facebook.ads.AudienceNetworkAds;

public class NVApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static NVApplication instance;
    private static boolean isAnyActivityVisible;

    public static String SHOW_AD = "showAd";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getContext returns this application from here on; before this it
        // returns null.
        instance = this;
        FileManager.getInstance().initPhotosPaths();
        registerActivityLifecycleCallbacks(this);
        AudienceNetworkAds.initialize(this);
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // One flag, not a count: a resume sets it and any pause clears it, so it follows whichever
        // of these two events came last across all activities.
        isAnyActivityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isAnyActivityVisible = false;

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public static boolean isAnyActivityVisible() {
        return isAnyActivityVisible;
    }
}
