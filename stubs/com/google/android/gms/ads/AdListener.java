// Stand-in for Google Mobile Ads' AdListener, which no registry here serves: the app overrides
// onAdClosed(), which the stand-in InterstitialAd calls when its show() closes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
