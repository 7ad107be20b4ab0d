package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's listener: AdView never calls it, since no ad is ever served. */
public class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
