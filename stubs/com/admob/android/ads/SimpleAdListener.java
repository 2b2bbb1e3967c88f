/*
 * Stand-in for the ad SDK's SimpleAdListener: the four ad callbacks, each doing nothing.
 */
package com.admob.android.ads;

public class SimpleAdListener {
    public void onFailedToReceiveAd(AdView adView) {
    }

    public void onFailedToReceiveRefreshedAd(AdView adView) {
    }

    public void onReceiveAd(AdView adView) {
    }

    public void onReceiveRefreshedAd(AdView adView) {
    }
}
