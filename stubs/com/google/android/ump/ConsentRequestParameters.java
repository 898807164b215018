package com.google.android.ump;

/**
 * Stand-in for the consent SDK's request parameters (not served).
 */
public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
