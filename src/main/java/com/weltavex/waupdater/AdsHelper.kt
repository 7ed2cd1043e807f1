/*
 * Loads an ad into the given Ad Manager view, using a request built with no options.
 */
package com.weltavex.waupdater

import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

class AdsHelper {
    fun initAds(adView: AdManagerAdView) {
        adView.loadAd(AdManagerAdRequest.Builder().build())
    }
}
