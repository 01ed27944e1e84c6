// Stand-in for the Google Mobile Ads SDK: there is no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A plain view that shows nothing: with no ad network, a banner never arrives. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /** Takes no room, since no banner ever arrives. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * The size is dropped here; the real AdView keeps it, and its loadAd requires a size to be
     * set.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** No ad network: nothing to show, so the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
