package com.calretix.micspeaker;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

// ADMOB
public class MainActivityAd {
    static LinearLayout admobLayout;
    static AdView adMobView;
    public static final String LOGTAG = "BannerTypeXML1";

    /**
     * Reads views from the given screen (MainActivity or MainActivity_back), so it must run after
     * its content view is inflated.
     */
    public static void initAd(Activity activity) {
        admobLayout = (LinearLayout)activity.findViewById(R.id.admobLayout);

       initAdmob(activity);
    }


    public static void AdDestroy() {
        // These null checks let the destroy, pause and resume calls run before initAdmob has found
        // the view.
        if (adMobView != null) {
            adMobView.destroy();
        }
    }

    public static void AdmobPause() {
        if(adMobView != null) adMobView.pause();
    }

    public static void AdmobResume() {
        if(adMobView != null) adMobView.resume();
    }

    /**
     * Shows the ad container, looks up the banner view and requests its ad.
     */
    public static void initAdmob(Activity activity) {
        admobLayout.setVisibility(View.VISIBLE);

        adMobView = (AdView) activity.findViewById(R.id.adMobView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adMobView.loadAd(adRequest);
    }

}
