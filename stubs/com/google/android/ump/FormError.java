package com.google.android.ump;

/**
 * Stand-in for the consent SDK's error (not served); the stand-in never reports one.
 */
public final class FormError {
    private FormError() {
    }
}
