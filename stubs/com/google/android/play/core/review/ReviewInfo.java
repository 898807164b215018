package com.google.android.play.core.review;

/**
 * Stand-in for the Play in-app review API's ReviewInfo (the API needs the Play Store app).
 */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
