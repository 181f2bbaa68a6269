/*
 * Robolectric tests of the lesson detail screen: playing the lesson and single sentences, the
 * favourite mark, premium gating, display filters, slow mode, load errors and opening practice.
 * Lessons are fetched from the store by level and index and passed in the "lesson" extra, and
 * every media source lasts Host.LESSON_MS. play() interleaves looper steps with real sleeps, so
 * the screen's timer can observe the player's position.
 */
package com.cylerix.fconversation

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.activity.LessonDetailActivity
import com.cylerix.fconversation.activity.PracticeActivity
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.adapter.DialogueAdapter
import com.cylerix.fconversation.adapter.PhraseAdapter
import com.cylerix.fconversation.adapter.StoryAdapter
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LessonDetailTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        Host.reset()
        // Media is provided before each screen opens, so the player the screen creates finds a
        // source of known length.
        Host.provideMedia()
    }

    @After
    fun close() = Host.close()

    private fun open(level: LessonLevel, index: Int = 0): LessonDetailActivity {
        val lesson = StoreProvider.get(app).lessons(level)[index]
        val intent = Intent(app, LessonDetailActivity::class.java).putExtra("lesson", lesson)
        return Host.launch(LessonDetailActivity::class.java, intent)
    }

    /**
     * Reads the screen's private mediaPlayer by reflection to check its playing state, position
     * and speed.
     */
    private fun player(activity: LessonDetailActivity) =
        LessonDetailActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as MediaPlayer

    /** Advances time in small steps, so the screen's timer sees the player move. */
    private fun play(ms: Int) = repeat(ms / 100) {
        // Integer division drops any remainder: play(250) runs two steps, which is 200 ms.
        Host.advance(100)
        // Each step waits 60 ms of real time, so the timer thread runs between looper steps.
        Thread.sleep(60)
    }

    @Test
    fun lessonPlaysAndATappedSentencePlaysAlone() {
        val activity = open(LessonLevel.Beginner)
        val list = activity.findViewById<RecyclerView>(R.id.rcv)
        Host.waitFor { list.adapter != null && activity.findViewById<View>(R.id.playButton).visibility == View.VISIBLE }
        assertEquals("Saying hello", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(list.adapter is DialogueAdapter)
        // Four sentences get one native ad row
        assertEquals(5, list.adapter!!.itemCount)
        // Preparing starts the lesson; the seek bar follows it
        play(1000)
        // Progress above zero shows the lesson started by itself after preparing.
        assertTrue(activity.findViewById<SeekBar>(R.id.seekBar).progress > 0)
        // Play while playing pauses the player.
        activity.findViewById<ImageView>(R.id.playButton).performClick()
        assertFalse(player(activity).isPlaying)

        // The second sentence runs from 3.7 s to 7.2 s
        list.getChildAt(1).performClick()
        // Two seconds in, inside the sentence's span, the player runs and the row carries the
        // playing highlight.
        play(2000)
        assertTrue(player(activity).isPlaying)
        val highlight = ContextCompat.getColor(app, R.color.row_playing)
        assertEquals(highlight, (list.getChildAt(1).background as ColorDrawable).color)
        // Three seconds more is past the 7.2 s end, so the player must have stopped by itself.
        play(3000)
        assertFalse(player(activity).isPlaying)
        // The window up to 8 s allows the timer's 100 ms steps to notice the end late.
        assertTrue(player(activity).currentPosition in 7200..8000)
        // A drag of the seek bar then only moves the position
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // fromUser set to true marks the change as the user's own drag.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 1000, true)
        play(500)
        assertFalse(player(activity).isPlaying)
    }

    @Test
    fun favoriteToggleReachesTheStore() {
        val activity = open(LessonLevel.Beginner)
        activity.findViewById<ImageView>(R.id.btnFavorite).performClick()
        assertEquals(R.drawable.ic_favorite_active, shadowOf(activity.findViewById<ImageView>(R.id.btnFavorite).drawable).createdFromResId)
        assertEquals(app.getString(R.string.text_done_marked), ShadowToast.getTextOfLatestToast())
        // The store update is polled until lesson 1 is the only favourite.
        Host.waitFor { StoreProvider.get(app).lessons(LessonLevel.Favorite).map { it.id } == listOf(1) }
    }

    @Test
    fun premiumLessonHidesItsMarksFromUsersWhoHaveNotPaid() {
        // The second Intermediate lesson is premium: without premiumUser, its favourite mark is
        // INVISIBLE and so keeps its space.
        assertEquals(View.INVISIBLE, open(LessonLevel.Intermediate, 1).findViewById<View>(R.id.btnFavorite).visibility)
        AbsAdsActivity.premiumUser = true
        // With the flag set, a freshly opened screen shows the complete mark.
        assertEquals(View.VISIBLE, open(LessonLevel.Intermediate, 1).findViewById<View>(R.id.btnComplete).visibility)
    }

    @Test
    fun filtersShowAndHidePartsOfTheRows() {
        // Phrase lessons get PhraseAdapter and News lessons StoryAdapter, while Beginner, in the
        // first test, gets DialogueAdapter.
        val activity = open(LessonLevel.Phrase)
        val list = activity.findViewById<RecyclerView>(R.id.rcv)
        Host.waitFor { list.adapter != null }
        assertTrue(list.adapter is PhraseAdapter)
        // The row is looked up again after each click, since rebinding may replace the child
        // views.
        val row = { list.getChildAt(0) }
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.tvSentenceMean).visibility)
        // A phrase that is not playing keeps its card colour
        assertEquals(Color.parseColor("#F5F5F5"), (list.getChildAt(1).background as ColorDrawable).color)
        // Filter two hides the meaning; filter three then shows each sentence's start time, 0:00
        // for the first.
        activity.findViewById<View>(R.id.btnFilterTwo).performClick()
        // 100 ms of looper time lets the list rebind.
        Host.advance(100)
        assertEquals(View.GONE, row().findViewById<View>(R.id.tvSentenceMean).visibility)
        activity.findViewById<View>(R.id.btnFilterThree).performClick()
        Host.advance(100)
        assertEquals("0:00", row().findViewById<TextView>(R.id.tvTime).text.toString())
        val news = open(LessonLevel.News).findViewById<RecyclerView>(R.id.rcv)
        Host.waitFor { news.adapter != null }
        assertTrue(news.adapter is StoryAdapter)
    }

    @Test
    fun slowModePlaysTheLessonsSlowerUntilTurnedOff() {
        val activity = open(LessonLevel.Beginner)
        Host.waitFor { activity.findViewById<View>(R.id.playButton).visibility == View.VISIBLE }
        val speed = activity.findViewById<ImageView>(R.id.btnSpeed)
        speed.performClick()
        // Slow mode sets speed 0.7 on the screen's player, shows a toast and tints the button
        // primary.
        assertEquals(0.7f, player(activity).playbackParams.speed)
        assertEquals(app.getString(R.string.text_lower_mode_is_enabled), ShadowToast.getTextOfLatestToast())
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(app, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP), speed.colorFilter)
        // The next lesson opens slow, and turned off it plays at full speed
        ShadowToast.reset()
        val next = open(LessonLevel.Beginner, 1)
        Host.waitFor { next.findViewById<View>(R.id.playButton).visibility == View.VISIBLE }
        assertEquals(0.7f, player(next).playbackParams.speed)
        assertEquals(app.getString(R.string.text_lower_mode_is_enabled), ShadowToast.getTextOfLatestToast())
        next.findViewById<View>(R.id.btnSpeed).performClick()
        assertEquals(1.0f, player(next).playbackParams.speed)
        assertEquals(app.getString(R.string.text_lower_mode_is_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadErrorShowsTheToastAndPlayRetries() {
        // Lesson 1's source throws on load, so opening the screen shows the download error toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/fconversation/1.mp3"), IOException("offline"))
        val activity = open(LessonLevel.Beginner)
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_cant_download_data), ShadowToast.getTextOfLatestToast())
        // Clearing the shadow's static state removes the exception but also the media provider,
        // hence provideMedia again.
        ShadowMediaPlayer.resetStaticState()
        Host.provideMedia()
        activity.findViewById<ImageView>(R.id.playButton).performClick()
        // Play retries the load; success shows as pb turning INVISIBLE while the player runs.
        Host.waitFor { activity.findViewById<View>(R.id.pb).visibility == View.INVISIBLE && player(activity).isPlaying }
    }

    @Test
    fun practiceOpensWithTheLessonAndItsSentences() {
        val activity = open(LessonLevel.Beginner)
        Host.waitFor { activity.findViewById<RecyclerView>(R.id.rcv).adapter != null }
        activity.findViewById<View>(R.id.btnPractice).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PracticeActivity::class.java.name, started.component!!.className)
        // Practice receives the lesson's four sentences, which is the list's count minus its ad
        // row.
        assertEquals(4, (started.getSerializableExtra("sentences") as List<*>).size)
    }
}
