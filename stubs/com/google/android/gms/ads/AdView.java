/*
 * Stand-in for Google Mobile Ads' banner view: the ad service can't be had here and is not
 * rebuilt. It takes the banner's place in the layout, draws no ad and reaches no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner ad requested for test devices " + request.testDevices);
    }
}
