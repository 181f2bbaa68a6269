// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves. An
// ad service is not rebuilt: loads answer at once with no network, a banner shows a plain "Ad"
// label, native ads are plain headlines, and a shown interstitial reports that it closed.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
        removeAllViews()
        val label = TextView(context)
        label.text = "Ad"
        label.gravity = Gravity.CENTER
        label.setTextColor(Color.WHITE)
        label.setBackgroundColor(0xFF616161.toInt())
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, (50 * resources.displayMetrics.density).toInt()))
    }
}

class InterstitialAd(context: Context) {
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /**
     * Marks the ad loaded at once and calls no listener, unlike the library, which loads over the
     * network.
     */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // onAdClosed fires before show returns, with nothing displayed, while the library first
        // shows the ad full screen.
        adListener?.onAdClosed()
    }
}

class AdLoader private constructor(private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) {
    /** Answers with [count] native ads. */
    fun loadAds(request: AdRequest, count: Int) {
        for (i in 1..count) listener.onUnifiedNativeAdLoaded(UnifiedNativeAd("Ad $i"))
    }

    class Builder(context: Context) {
        private lateinit var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}
