package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view (the SDK is not served): a plain, empty View
 * that layouts can inflate and code can add. It serves no ads.
 */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    /** From a layout, the size (only BANNER) and unit id come from its ads:adSize and ads:adUnitId. */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String ads = "http://schemas.android.com/apk/res-auto";
        adUnitId = attrs.getAttributeValue(ads, "adUnitId");
        if ("BANNER".equals(attrs.getAttributeValue(ads, "adSize"))) adSize = AdSize.BANNER;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad is served; as in the SDK, the size and unit id must be set first. */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
    }

    /** With no ad served, the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
