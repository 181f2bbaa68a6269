// Stand-in for Google Mobile Ads' native ad (com.google.android.gms.ads.formats), which no
// registry here serves: a native ad is its headline.
package com.google.android.gms.ads.formats

/**
 * Holds only a headline, while the library's native ad carries more.
 */
class UnifiedNativeAd(val headline: String) {
    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
