/*
 * Adds a back-key switch to the ad-aware base screen; a screen that overrides allowsBackNavigation
 * to false swallows the key.
 */
package com.cylerix.fconversation.activity.abs

/** Base of the app's screens. A screen that allows no back navigation ignores the back key. */
abstract class AbsActivity : AbsAdsActivity() {
    open fun allowsBackNavigation() = true

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (allowsBackNavigation()) super.onBackPressed()
    }
}
