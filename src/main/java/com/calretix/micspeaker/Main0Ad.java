/*
 * Manages an AdMob banner and interstitial for Main0, keeping all of its state in static fields.
 * initAd must run first: it initializes the SDK, creates and preloads the interstitial, and loads
 * the banner. showInterstitial counts taps in the database and either shows the interstitial or
 * calls Main0.goMain directly. The ad's close listener also calls goMain, so each tap leads to
 * MainActivity at once or after the ad.
 */
package com.calretix.micspeaker;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * AD
 */

public class Main0Ad {
    public static final String LOGTAG = "BannerTypeXML1";

    static AdView adMobView = null;

    // admob interstitial
    private static InterstitialAd interstitialAd;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";	// 실제 애드몹 아이디
    // Log tag
    private static final String LOG_TAG = "Interstitial==>>";

    private static int todayAdCnt = 0;

    static LinearLayout admobLayout = null;

    // admob interstitial
    public static void insertAdmobAd() {
        interstitialAd = new InterstitialAd(Main0.mThis);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(LOG_TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(LOG_TAG, "fail");
            }

            @Override
            public void onAdClosed () {
                // The next interstitial is reloaded right after closing so a later qualifying tap
                // has one ready.
                interstitialAd.loadAd(new AdRequest.Builder().build());

                Main0.mThis.goMain();
            }
        });

        // 전면 광고 요청
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    // admob interstitial
    public static void showInterstitial() {
        SQLiteDatabase db = Main0.mDBHelper.getWritableDatabase();
        String dbAdCnt = Main0.mDBHelper.getKeyData(db, "adCnt");
        // A missing or empty counter starts from 0.
        if(dbAdCnt == null || dbAdCnt.equals("")) dbAdCnt = "0";
        int adCnt = Integer.parseInt(dbAdCnt) + 1;

        // The incremented count is saved before any check, so every tap is counted whether or not
        // an ad appears.
        Main0.mDBHelper.putKeyData(db, "adCnt", adCnt+"");
        db.close();

        if(adCnt < 2) {
            // start Main
            Main0.mThis.goMain();
            return;
        }

        // An ad is shown only when the count modulo 5 is 2. For example, taps 2, 7 and 12 qualify,
        // while taps 1 and 3 through 6 go straight to goMain.
        if(adCnt % 5 != 2) {
            // start Main
            Main0.mThis.goMain();
            return;
        }

        if (interstitialAd == null) {
            // start Main
            Main0.mThis.goMain();
            return;
        }

        // If the ad has not finished loading, navigation goes ahead without waiting for it.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // start Main
            Main0.mThis.goMain();
        }
    }


    public static void initAd() {
        MobileAds.initialize(Main0.mThis, "ca-app-pub-0000000000000000~0000000000");

        // admob interstitial
        insertAdmobAd();

        // admobLayout must be found before initAdmob, which makes it visible and loads the banner.
        admobLayout = (LinearLayout)Main0.mThis.findViewById(R.id.admobLayout);
        initAdmob();
    } //end method


    public static void AdDestroy() {
        // adMobView is set only by initAdmob, which runs only after consent, so it can still be
        // null here.
        if(adMobView != null) {
            adMobView.destroy();
        }
    }
    public static void AdmobPause() {
        if(adMobView != null) {
            adMobView.pause();
        }
    }
    public static void AdmobResume() {
        if(adMobView != null) {
            adMobView.resume();
        }
    }

    public static void initAdmob() {
        admobLayout.setVisibility(View.VISIBLE);
        adMobView = (AdView)Main0.mThis.findViewById(R.id.adMobView);

        adMobView.loadAd(new AdRequest.Builder().build());

    } // end method


} //end class
