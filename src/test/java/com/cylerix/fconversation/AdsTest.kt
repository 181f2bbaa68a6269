/*
 * Robolectric tests of how ads gate lessons and mix with them. A locked lesson needs a rewarded
 * ad, an ad-free user sees no ads, the list gains a native-ad row every ten lessons, and an
 * interstitial pauses playback every few finished lessons. Each test starts from Host.reset, so
 * the ad flags and the store begin fresh, and Host.close tears down the screens and services it
 * opened. Playback progress is faked by sending the service's local broadcast straight to the
 * screen.
 */
package com.cylerix.fconversation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.activity.LessonActivity
import com.cylerix.fconversation.activity.LessonDetailActivity
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.entry.NativeAdItem
import com.cylerix.fconversation.service.MediaPlayerService.ExtraKey
import com.cylerix.fconversation.service.MediaPlayerService.PlaybackAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = Host.reset()

    @After
    fun close() = Host.close()

    /**
     * Reads the adapter's private rows list by reflection. The field is looked up on the adapter's
     * superclass, so it must be declared there.
     */
    private fun rows(activity: LessonActivity): List<Any> {
        val adapter = activity.findViewById<RecyclerView>(R.id.rcv).adapter!!
        val rows = adapter.javaClass.superclass.getDeclaredField("rows").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return rows.get(adapter) as List<Any>
    }

    @Test
    fun lockedLessonOpensOnlyAfterItsRewardedAd() {
        val activity = Host.openLessons(LessonLevel.Intermediate).first
        // The second row of the Intermediate list is locked; the started intent later shows that
        // it holds lesson 5.
        val locked = activity.findViewById<RecyclerView>(R.id.rcv).getChildAt(1)
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.ivLock).visibility)
        locked.performClick()
        // A tap on a locked row must start nothing and show the watch-ad dialog instead.
        assertNull(shadowOf(activity).nextStartedActivity)

        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnWatchAd).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LessonDetailActivity::class.java.name, started.component!!.className)
        assertEquals(5, (started.getSerializableExtra("lesson") as LessonEntry).id)

        // Closing the unlocked lesson spends the reward
        AbsAdsActivity.setAdsActive(false)
        locked.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun adFreeUserSeesNoAds() {
        AbsAdsActivity.adFreeUser = true
        // Puts lessons 1 to 13 under the Favorite level, so that list has thirteen lessons.
        for (id in 1..13) StoreProvider.get(app).updateStatus(id, 1, 1, true)
        val activity = Host.openLessons(LessonLevel.Favorite).first
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        assertTrue(rows(activity).none { it is NativeAdItem })
        // Calls the click handler directly. With no ad rows, index 4 holds lesson 5, and it opens
        // with no ad step.
        activity.onLessonClicked(rows(activity)[4] as LessonEntry)
        assertEquals(5, (shadowOf(activity).nextStartedActivity.getSerializableExtra("lesson") as LessonEntry).id)
    }

    @Test
    fun lessonListGetsOneAdRowPerTenLessons() {
        for (id in 1..13) StoreProvider.get(app).updateStatus(id, 1, 1, true)
        val rows = rows(Host.openLessons(LessonLevel.Favorite).first)
        // Thirteen lessons get one ad row, at index 10, after the first ten lessons; a second ad
        // row would need ten more lessons.
        assertEquals(listOf(10), rows.indices.filter { rows[it] is NativeAdItem })

        val lessons = ArrayList<Any>((1..25).map { LessonEntry(it, "", "", 1, "", false) })
        // Worked spacing with 25 lessons, 3 ads and interval 10: ads land at 10 and 21, each after
        // ten lessons. The third lands at 27, after only the last five lessons, so a leftover ad
        // is appended rather than dropped.
        NativeAdItem.insertInto(lessons, NativeAdItem.from(listOf(ad(), ad(), ad())), 10)
        assertEquals(listOf(10, 21, 27), lessons.indices.filter { lessons[it] is NativeAdItem })
    }

    private fun ad() = com.google.android.gms.ads.formats.UnifiedNativeAd("Ad")

    @Test
    fun interstitialCounterResetsOnlyWhenOneShows() {
        val activity = Host.openLessons(LessonLevel.Beginner).first
        var pauses = 0
        // Counts the PAUSE commands the screen sends to the service; each pause sent outside a
        // user tap marks one interstitial shown.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra(ExtraKey.ACTION.extraName) == PlaybackAction.PAUSE.intentAction) pauses++
            }
        }, IntentFilter("ACTION_FILTER_FROM_ACTIVITY"))
        // Fakes the service reporting the first Beginner lesson at 100 percent, then runs the
        // looper 10 ms so the screen handles it.
        fun finishLesson() {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("ACTION_FILTER_TO_ACTIVITY")
                .putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PROGRESS.intentAction)
                .putExtra(ExtraKey.LESSON.extraName, StoreProvider.get(app).lessons(LessonLevel.Beginner)[0])
                .putExtra(ExtraKey.PERCENT.extraName, 100))
            Host.advance(10)
        }
        // Refused while the playlist plays: each later finish tries again
        val play = activity.findViewById<View>(R.id.ivPlay)
        play.performClick()
        // Waits for the pb progress view to be gone before faking any lesson ends.
        Host.waitFor { activity.findViewById<View>(R.id.pb).visibility == View.GONE }
        // Four finishes pass the threshold, yet no pause is sent while the playlist plays, so the
        // counter is not reset.
        repeat(4) { finishLesson() }
        assertEquals(0, pauses)
        // Tapping play again pauses the playlist by hand, which itself sends one PAUSE; that count
        // is cleared before the ad checks.
        play.performClick()
        Host.waitFor { pauses == 1 }
        pauses = 0
        // With the playlist paused, the pending interstitial shows on the very next finish, and
        // its PAUSE records it.
        finishLesson()
        assertEquals(1, pauses)
        repeat(2) { finishLesson() }
        assertEquals(1, pauses)
        // The third finish after the last interstitial triggers the next one, because the counter
        // restarted from zero when the ad showed.
        finishLesson()
        assertEquals(2, pauses)
    }
}
