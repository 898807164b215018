package com.calretix.micspeaker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * Loading dialogs: one while a list loads, one while the speaker starts or stops. The hide calls
 * may come from Timer threads, so they are posted to the main looper.
 */
public class CDialog {
    static Dialog loading;
    static Dialog loadingAd;

    public static void showLoading(Activity activity) {
        dismiss(loading);
        loading = show(activity);
    }

    public static void showLoadingAd(Activity activity) {
        dismiss(loadingAd);
        loadingAd = show(activity);
    }

    public static void hideLoading() {
        new Handler(Looper.getMainLooper()).post(() -> dismiss(loading));
    }

    public static void hideLoadingAd() {
        new Handler(Looper.getMainLooper()).post(() -> dismiss(loadingAd));
    }

    /**
     * Called from onDestroy on the main thread, so both dialogs go before their window does.
     */
    public static void dismissProgressDialog() {
        dismiss(loading);
        dismiss(loadingAd);
    }

    private static Dialog show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
