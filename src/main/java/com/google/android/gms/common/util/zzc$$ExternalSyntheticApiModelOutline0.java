/*
 * Static helpers that each build one platform object or set one window layout field, so callers
 * reach those APIs through a single call; the three no-argument methods have empty bodies.
 */
package com.google.android.gms.common.util;

/**
 * Outlined calls to platform APIs that are not present on every supported API level.
 */
public final class zzc$$ExternalSyntheticApiModelOutline0 {
  public static android.media.AudioFocusRequest.Builder m(int focusGain) {
    return new android.media.AudioFocusRequest.Builder(focusGain);
  }

  public static dalvik.system.DelegateLastClassLoader m(String classPath, java.lang.ClassLoader parent) {
    return new dalvik.system.DelegateLastClassLoader(classPath, parent);
  }

  public static void m() {
  }

  /**
   * Mutates the caller's params in place; nothing is returned.
   */
  public static void m(android.view.WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
  }

  public static void m$1() {
  }

  public static void m$2() {
  }
}
