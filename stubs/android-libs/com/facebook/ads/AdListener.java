// Stand-in for the Facebook Audience Network banner listener: exactly the three callbacks the app
// overrides.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
