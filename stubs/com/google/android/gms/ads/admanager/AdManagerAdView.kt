// Stand-in for the ad SDK's banner view (an ad service, not served by any registry): it keeps the
// request it was given and shows no ad.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdManagerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var request: AdManagerAdRequest? = null
        private set
    var isPaused = false
        private set

    fun loadAd(adRequest: AdManagerAdRequest) {
        request = adRequest
        isPaused = false
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun destroy() {
        request = null
    }
}

/** Stand-in for the ad SDK's request. */
class AdManagerAdRequest private constructor() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}
