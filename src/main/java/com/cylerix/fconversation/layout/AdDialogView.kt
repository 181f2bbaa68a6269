/*
 * Builds the rewarded-ad offer view. The message and the watch button's enabled state follow
 * whether an ad is loaded, and both buttons dismiss through the listener before anything else
 * happens.
 */
package com.cylerix.fconversation.layout

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.cylerix.fconversation.R
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Offers the rewarded ad that opens a locked lesson. Watching asks the screen for the ad, which
 * calls [completionListener] once its reward is earned; with no ad loaded there is nothing to watch.
 */
@SuppressLint("ViewConstructor")
class AdDialogView(
    context: Context,
    listener: AdDialogListener,
    rewardedAd: RewardedAd?,
    completionListener: AbsAdsActivity.AdCompletionListener,
) : FrameLayout(context) {

    interface AdDialogListener {
        fun dismiss()
    }

    init {
        View.inflate(context, R.layout.view_ad_dialog, this)
        // Checked once, when the view is made; an ad that loads later doesn't enable the button.
        val loaded = rewardedAd != null && rewardedAd.isLoaded
        findViewById<TextView>(R.id.tvAdMessage).setText(if (loaded) R.string.text_watch_ad_to_unlock else R.string.text_no_ad_available)
        val watch = findViewById<Button>(R.id.btnWatchAd)
        watch.isEnabled = loaded
        watch.setOnClickListener {
            // The dialog is dismissed first; then the hosting screen, which the context must be,
            // shows the ad.
            listener.dismiss()
            (context as AbsAdsActivity).requestAd(completionListener)
        }
        findViewById<Button>(R.id.btnCancelAd).setOnClickListener { listener.dismiss() }
    }
}
