// Stand-in for the Mobile Ads SDK, which no registry serves: an interstitial that is loaded as soon
// as it is asked to load, and logs what it does instead of showing anything.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        Log.i("Ads", "InterstitialAd.loadAd " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("Ads", "InterstitialAd.show " + adUnitId);
    }
}
