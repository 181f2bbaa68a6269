// Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded), which no
// registry here serves: it loads at once, and once shown it reports its reward, then that it closed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest

class RewardItem(val amount: Int)

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(reward: RewardItem)

    open fun onRewardedAdClosed() {}
}

class RewardedAd(context: Context) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        if (!isLoaded) return
        isLoaded = false
        // Grants a reward of 1 at once with nothing shown, unlike the library.
        callback.onUserEarnedReward(RewardItem(1))
        callback.onRewardedAdClosed()
    }
}
