package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (the SDK is not served): every event is optional.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
