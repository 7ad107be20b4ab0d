package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mobile Ads SDK's banner: an empty frame that shows nothing and takes no room.
 * No ad is ever served and the listener is never called back (the app's onAdFailedToLoad asks for
 * a new ad, so a failure reported from loadAd would loop).
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoading() {
        return false;
    }

    public void resume() {
    }

    public void pause() {
    }
}
