// Stand-in for the ads SDK, which no registry here serves: the stand-in InterstitialAd never
// loads, so no callback is made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
