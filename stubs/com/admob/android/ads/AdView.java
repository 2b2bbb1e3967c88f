/*
 * Stand-in for the ad SDK's AdView (the ad service can't be had here): a plain, empty frame that
 * shows no ads and never calls its listener.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad ever arrives, so the listener is never called. */
    public void setAdListener(SimpleAdListener listener) {
    }

    /** No keywords are ever set on the stand-in. */
    public String getKeywords() {
        return null;
    }
}
