/*
 * Wraps native ads as rows and splices them into mixed lists.
 */
package com.cylerix.fconversation.entry

import com.google.android.gms.ads.formats.UnifiedNativeAd

/** A native ad shown as a row among lessons or sentences. */
class NativeAdItem(val ad: UnifiedNativeAd) {
    companion object {
        fun from(nativeAds: List<UnifiedNativeAd>) = nativeAds.mapTo(ArrayList()) { NativeAdItem(it) }

        /** Puts one ad after every [every] rows that are not ads; ads left over go at the end. */
        fun insertInto(rows: ArrayList<Any>, ads: List<NativeAdItem>, every: Int) {
            var content = 0
            var next = 0
            var i = 0
            while (i < rows.size && next < ads.size) {
                // Ad rows are skipped and not counted. Example: with 25 lessons, 3 ads and every =
                // 10, ads go after lessons 10 and 20, and the third is appended at the end.
                if (rows[i] !is NativeAdItem && ++content % every == 0) {
                    rows.add(++i, ads[next++])
                }
                i++
            }
            rows.addAll(ads.subList(next, ads.size))
        }
    }
}
