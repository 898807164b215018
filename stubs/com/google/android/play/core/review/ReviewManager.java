package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Play in-app review API's ReviewManager (the API needs the Play Store app): the
 * review flow completes at once without showing anything, and says so in the log.
 */
public final class ReviewManager {
    static final String TAG = "ReviewManager";

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "Review flow launched from " + activity.getClass().getSimpleName());
        return new Task<>(true, null);
    }
}
