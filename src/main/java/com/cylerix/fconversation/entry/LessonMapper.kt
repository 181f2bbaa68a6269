/*
 * Builds list rows from lessons and from native ads.
 */
package com.cylerix.fconversation.entry

import com.google.android.gms.ads.formats.UnifiedNativeAd

/** The rows of the lesson list: lessons and native ads. */
object LessonMapper {
    /**
     * A new list, so later ad inserts leave the caller's lessons list untouched.
     */
    fun fromLessons(lessons: List<LessonEntry>) = ArrayList<Any>(lessons)

    fun fromNativeAds(nativeAds: List<UnifiedNativeAd>) = NativeAdItem.from(nativeAds)
}
