/*
 * Gives every screen its ads, and each step is gated on canShowAds. setupAds loads the banner, the
 * interstitial and the rewarded ad. setMaxAdCount records how many native ads the screen wants,
 * and loadNativeAds hands them to the screen's onNativeAdsLoaded. A rewarded ad runs requestAd and
 * then showRewardedAd; its reward raises two flags, which isRewardEarned checks when the ad
 * closes. Those flags, the audio flag and the purchase flags live in the companion, so every
 * screen of the process shares them.
 */
package com.cylerix.fconversation.activity.abs

import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback

/**
 * The ads of a screen: a banner in getAdView(), native ads as rows of the screen's list, an
 * interstitial and the rewarded ad that unlocks a locked lesson. A user who paid to be ad-free
 * sees none of them.
 */
abstract class AbsAdsActivity : AppCompatActivity() {
    /**
     * Null until setupAds runs for a user who sees ads; showInterstitialAd answers false while it
     * is null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Replaced by a freshly loading ad after each close, so a later request gets a new one.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * With 0, loadNativeAds reports an empty list at once instead of loading.
     */
    private var maxAdCount = 0
    /**
     * Lets an interstitial through while audioPlaying is raised.
     */
    private var autoPlay = false

    interface AdCompletionListener {
        fun onComplete()
    }

    /** The banner of screens that show one. */
    open fun getAdView(): AdView? = null

    /** Whether setMaxAdCount loads the native ads; a screen that loads them itself answers false. */
    open fun isNativeAdEnabled() = true

    /** Purchase check: the user paid for no ads. */
    fun isAdFree() = adFreeUser

    /** Purchase check: the user paid for the premium lessons. */
    fun isPremiumUser() = premiumUser

    fun canShowAds() = !isAdFree()

    /**
     * Ad callbacks arrive later; this keeps them from touching a screen that is closing or gone.
     */
    fun isActivityAlive() = !isFinishing && !isDestroyed

    /** Marks that this screen's lesson audio ran to its end, so an interstitial may follow it. */
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** Loads the banner, the interstitial and the rewarded ad; an ad-free user's banner is hidden. */
    fun setupAds() {
        if (!canShowAds()) {
            getAdView()?.visibility = View.GONE
            return
        }
        getAdView()?.loadAd(AdRequest.Builder().build())
        interstitialAd = InterstitialAd(this)
        // Each close loads the next interstitial, so one is ready for the following
        // showInterstitialAd.
        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                interstitialAd?.loadAd(AdRequest.Builder().build())
            }
        }
        interstitialAd!!.loadAd(AdRequest.Builder().build())
        rewardedAd = RewardedAd(this)
        rewardedAd!!.loadAd(AdRequest.Builder().build())
    }

    /** Removes the screen's ads; here, the banner. */
    open fun hideAds() {
        getAdView()?.visibility = View.GONE
    }

    /** How many native ads the screen's list gets. An ad-free user's screen drops its ads instead. */
    fun setMaxAdCount(count: Int) {
        maxAdCount = count
        if (!canShowAds()) {
            hideAds()
        } else if (isNativeAdEnabled()) {
            loadNativeAds()
        }
    }

    /** Loads the native ads that setMaxAdCount asked for and hands them to onNativeAdsLoaded. */
    fun loadNativeAds() {
        if (!canShowAds()) return
        val nativeAds = ArrayList<UnifiedNativeAd>()
        if (maxAdCount == 0) {
            onNativeAdsLoaded(nativeAds)
            return
        }
        // All loaded ads collect in the one list. onNativeAdsLoaded runs once, when the count
        // reaches exactly maxAdCount and the screen is still alive; for example, after the third
        // ad when maxAdCount is 3.
        val loader = AdLoader.Builder(this).forUnifiedNativeAd { ad ->
            nativeAds.add(ad)
            if (nativeAds.size == maxAdCount && isActivityAlive()) onNativeAdsLoaded(nativeAds)
        }.build()
        loader.loadAds(AdRequest.Builder().build(), maxAdCount)
    }

    open fun onNativeAdsLoaded(nativeAds: ArrayList<UnifiedNativeAd>) {}

    /** With no native ads to show, the banner carries the screen's ads. */
    fun showFallbackAds() {
        if (!canShowAds()) return
        getAdView()?.visibility = View.VISIBLE
        getAdView()?.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the loaded interstitial and answers whether it did. None shows to an ad-free user, and
     * none over the playlist's audio, unless [force] is set or this screen's own audio has ended.
     */
    fun showInterstitialAd(force: Boolean): Boolean {
        val ad = interstitialAd
        // && binds tighter than ||, so the audio rule reads (audioPlaying && !force && !autoPlay).
        // With audio playing, force false and autoPlay false, no ad shows; either force or
        // autoPlay lets it through.
        if (!canShowAds() || ad == null || !ad.isLoaded || audioPlaying && !force && !autoPlay) return false
        ad.show()
        return true
    }

    fun rewardedAd(): RewardedAd? = rewardedAd

    /** What AdDialogView's watch button asks for: the rewarded ad. */
    open fun requestAd(completionListener: AdCompletionListener) {
        showRewardedAd(completionListener)
    }

    /** Shows the rewarded ad; once its reward is earned and it closes, the listener goes on. */
    fun showRewardedAd(completionListener: AdCompletionListener) {
        // Without a rewarded ad, as for an ad-free user whose setupAds returned early, nothing
        // shows and the listener is never called.
        val ad = rewardedAd ?: return
        ad.show(this, object : RewardedAdCallback() {
            override fun onUserEarnedReward(reward: RewardItem) {
                adsActive = true
                lessonActive = true
            }

            override fun onRewardedAdClosed() {
                // Replaces the shown ad and starts loading the next one, whether or not a reward
                // was earned.
                rewardedAd = RewardedAd(this@AbsAdsActivity)
                rewardedAd!!.loadAd(AdRequest.Builder().build())
                // The listener goes on only if both flags are still raised when the ad closes.
                if (isRewardEarned()) completionListener.onComplete()
            }
        })
    }

    /**
     * Stays true across screens until setAdsActive or setLessonActive lowers one of the flags.
     */
    fun isRewardEarned() = adsActive && lessonActive

    companion object {
        // A reward unlocks the one locked lesson it was watched for: it raises both flags, and
        // the unlock ends when that lesson's screen (adsActive) or its practice (lessonActive) closes.
        private var adsActive = false
        private var lessonActive = false

        // Kept by the playlist service: raised while a lesson plays, when no interstitial breaks in.
        private var audioPlaying = false

        // What the user paid for. Unpaid: only a test's own call sets them.
        @VisibleForTesting
        internal var adFreeUser = false

        @VisibleForTesting
        internal var premiumUser = false

        fun setAdsActive(active: Boolean) {
            adsActive = active
        }

        fun setLessonActive(active: Boolean) {
            lessonActive = active
        }

        fun setAudioPlaying(playing: Boolean) {
            audioPlaying = playing
        }
    }
}
