package com.google.android.play.core.review;

import android.content.Context;

/**
 * Stand-in for the Play in-app review API's factory (the API needs the Play Store app).
 */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
