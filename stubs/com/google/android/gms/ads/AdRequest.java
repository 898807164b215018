package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (the SDK is not served).
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
