/*
 * Wraps the Mobile Ads and User Messaging Platform SDKs in static helpers. AdPrivacy stores the
 * ConsentInformation that canRequestAds reads, so canRequestAds answers false until AdPrivacy has
 * run. Each banner is made for one screen and handed back for the caller to pause, resume and
 * destroy. The single interstitial is kept statically: insertAd replaces and loads it, and
 * showInterstitial shows it only once it has loaded.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Ads and ad consent for Select, Mic and ListPlay.
 */
public class AdAdmob {
    private static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    /** Whether Select's menu offers the privacy options; set once consent is gathered. */
    static boolean privacy_menu_visiable = false;

    /**
     * Set by AdPrivacy and read both by its callbacks and by canRequestAds; it is null until
     * AdPrivacy is first called.
     */
    private static ConsentInformation consentInformation;
    private static InterstitialAd interstitialAd;

    /**
     * Gathers consent, then shows Select's menu and loads its banner. A failed update still shows
     * the menu, without the privacy item and without ads.
     */
    public static void AdPrivacy(Select activity) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    // Read after the form has closed or was not needed, so the status reflects the
                    // user's answer; the listener is also reached with a form error, and then the
                    // flag still follows the status.
                    privacy_menu_visiable = consentInformation.getPrivacyOptionsRequirementStatus()
                            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
                    activity.visibleMenu();
                    // Runs only after the consent step, so the banner request comes after the
                    // user's answer.
                    activity.afterLoadBanner();
                }),
                requestError -> activity.visibleMenu());
    }

    public static boolean canRequestAds() {
        return consentInformation != null && consentInformation.canRequestAds();
    }

    public static void initAdmob(Activity activity) {
        MobileAds.initialize(activity, APP_ID);
    }

    /**
     * Places a banner in the screen's admobLayout and requests its ad.
     */
    public static AdView loadBanner(Activity activity, String bannerId) {
        // The screen must hold admobLayout as a LinearLayout, or the cast or addView below throws.
        AdView adView = new AdView(activity);
        adView.setAdUnitId(bannerId);
        adView.setAdSize(AdSize.BANNER);
        ((LinearLayout) activity.findViewById(R.id.admobLayout)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void insertAd(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(INTERSTITIAL_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static void showInterstitial(Activity activity) {
        // A call before insertAd, or before the ad has finished loading, shows nothing.
        if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
    }

    public static void presentForm(Activity activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
        });
    }

    public static void adPause(AdView adView) {
        // Null is accepted, so a screen whose banner was never created can still call these
        // lifecycle helpers.
        if (adView != null) adView.pause();
    }

    public static void adResume(AdView adView) {
        if (adView != null) adView.resume();
    }

    public static void adDestroy(AdView adView) {
        if (adView != null) adView.destroy();
    }
}
