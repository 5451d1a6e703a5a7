// Stand-in for Google Mobile Ads' interstitial: there is no ad server here, so every load fails.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback callback) {
        // Fails synchronously; the real load answers asynchronously.
        callback.onAdFailedToLoad(new LoadAdError("No ad server: no interstitial for " + adUnitId));
    }

    public abstract void show(Activity activity);
}
