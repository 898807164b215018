package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad size (the SDK is not served).
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
