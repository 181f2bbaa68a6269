/*
 * Robolectric tests of the lesson list screen and the player service behind it. They cover playing
 * through a level, the row and previous/next controls, the shuffle and repeat toggles, audio-focus
 * and noisy interruptions, load errors, the empty-favourites dialog and opening a lesson. Each
 * test opens the screen through Host.openLessons, which returns the activity with its bound
 * service, drives the UI by clicks, and polls the service's state with Host.waitFor. Every fake
 * lesson lasts Host.LESSON_MS, so advancing that plus 500 ms reaches a lesson's end.
 */
package com.cylerix.fconversation

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.activity.LessonActivity
import com.cylerix.fconversation.activity.LessonDetailActivity
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.playlist.PlaybackModes
import com.cylerix.fconversation.service.MediaPlayerService
import com.cylerix.fconversation.service.MediaPlayerService.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LessonActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = Host.reset()

    @After
    fun close() = Host.close()

    /**
     * Returns the resource id the image's drawable was inflated from, so the play and pause icons
     * can be compared by id.
     */
    private fun drawableOf(activity: LessonActivity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Reads the service's private playlist by reflection; the current lesson may be null, hence
     * the nullable return.
     */
    private fun current(service: MediaPlayerService): LessonEntry? {
        val field = service.javaClass.getDeclaredField("playlist").apply { isAccessible = true }
        return (field.get(service) as PlaybackModes).currentLesson
    }

    /**
     * Both the state and the lesson id must match, so a PLAYING left over from the previous lesson
     * cannot end the wait early.
     */
    private fun waitPlaying(service: MediaPlayerService, id: Int) =
        Host.waitFor { service.getPlaybackState() == PlaybackState.PLAYING && current(service)?.id == id }

    @Test
    fun listPlaysThroughTheLevel() {
        val (activity, service) = Host.openLessons(LessonLevel.Beginner)
        assertEquals("Beginner", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The Beginner level has three lessons, ids 1 to 3, which the rest of this test relies on.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rcv).adapter!!.itemCount)

        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        waitPlaying(service, 1)
        assertEquals(R.drawable.ic_pause_media, drawableOf(activity, R.id.ivPlay))
        // One more looper step lets the list redraw the playing row before it is inspected.
        Host.advance(10)
        val row = activity.findViewById<RecyclerView>(R.id.rcv).getChildAt(0)
        assertEquals(ContextCompat.getColor(app, R.color.row_playing), (row.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.pbLesson).visibility)

        // Next skips from lesson 1 to lesson 2 without waiting for the end.
        activity.findViewById<ImageView>(R.id.btnNext).performClick()
        waitPlaying(service, 2)
        // The second lesson runs to its end and the third follows
        Host.advance(Host.LESSON_MS + 500L)
        waitPlaying(service, 3)
        // The end of the last lesson ends the list and resets the controls
        Host.advance(Host.LESSON_MS + 500L)
        Host.waitFor { service.getPlaybackState() == PlaybackState.END }
        assertEquals(R.drawable.ic_play_media, drawableOf(activity, R.id.ivPlay))
        // After END, the playlist points back at the first lesson.
        assertEquals(1, current(service)!!.id)
    }

    @Test
    fun listFillsOnReturnWhenTheServiceGotReadyWhileAway() {
        // The screen resumes only after the service is ready, and a readiness it missed must still
        // fill the list.
        val (activity, _) = Host.openLessons(LessonLevel.Beginner, away = true)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rcv).adapter!!.itemCount)
    }

    @Test
    fun rowControlPlaysItsLessonAndPreviousGoesBack() {
        val (activity, service) = Host.openLessons(LessonLevel.Beginner)
        val list = activity.findViewById<RecyclerView>(R.id.rcv)
        // The third row's own play control starts lesson 3 directly, not from the top of the list.
        list.getChildAt(2).findViewById<ImageView>(R.id.ivLessonPlay).performClick()
        waitPlaying(service, 3)
        activity.findViewById<ImageView>(R.id.btnPrevious).performClick()
        waitPlaying(service, 2)
        // Play while playing pauses, and the icon flips back to play.
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        Host.waitFor { service.getPlaybackState() == PlaybackState.PAUSED }
        assertEquals(R.drawable.ic_play_media, drawableOf(activity, R.id.ivPlay))
    }

    @Test
    fun togglesAreStoredTintedAndRepeatReplaysTheLesson() {
        val (activity, service) = Host.openLessons(LessonLevel.Beginner)
        val shuffle = activity.findViewById<ImageView>(R.id.btnShuffle)
        shuffle.performClick()
        // The toggle state is kept in PlaybackModes' stored settings, not just in the view.
        assertTrue(PlaybackModes.isShuffleOn(app))
        // An active toggle is tinted colorPrimary with SRC_ATOP and an inactive one md_grey_500;
        // the filters compare by value.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(app, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP), shuffle.colorFilter)
        shuffle.performClick()
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(app, R.color.md_grey_500), PorterDuff.Mode.SRC_ATOP), shuffle.colorFilter)
        activity.findViewById<ImageView>(R.id.btnRepeat).performClick()
        assertTrue(PlaybackModes.isRepeatOn(app))

        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        waitPlaying(service, 1)
        // With repeat on, the end of lesson 1 plays lesson 1 again rather than lesson 2.
        Host.advance(Host.LESSON_MS + 500L)
        waitPlaying(service, 1)
        // A user's next moves on even with repeat on
        activity.findViewById<ImageView>(R.id.btnNext).performClick()
        waitPlaying(service, 2)
    }

    @Test
    fun lessonPausedWhileLoadingMovesOnOnceItHasPlayed() {
        // Five favourites cover three finished lessons, the paused fourth and the fifth.
        for (id in 1..5) StoreProvider.get(app).updateStatus(id, 1, 1, true)
        val (activity, service) = Host.openLessons(LessonLevel.Favorite)
        // The play order is read from the service rather than assumed.
        val ids = service.getLessons().map { it.id }
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        waitPlaying(service, ids[0])
        for (i in 1..2) {
            Host.advance(Host.LESSON_MS + 500L)
            waitPlaying(service, ids[i])
        }
        // The interstitial after the third finished lesson pauses the fourth while it loads
        Host.advance(Host.LESSON_MS + 500L)
        Host.waitFor { service.getPlaybackState() == PlaybackState.PAUSED && current(service)?.id == ids[3] }
        // Play resumes the paused fourth lesson, and its end then advances normally to the fifth.
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        waitPlaying(service, ids[3])
        Host.advance(Host.LESSON_MS + 500L)
        waitPlaying(service, ids[4])
    }

    @Test
    fun permanentFocusLossAsksForFocusBeforePlayingAgain() {
        val (activity, service) = Host.openLessons(LessonLevel.Beginner)
        val play = activity.findViewById<ImageView>(R.id.ivPlay)
        play.performClick()
        waitPlaying(service, 1)
        // A permanent loss maps to LOSS, which, unlike a transient loss, is not resumed by itself.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PlaybackState.LOSS, service.getPlaybackState())
        // Refused: neither PLAY nor an ended call's RESUME plays
        val audio = shadowOf(service.getSystemService(AudioManager::class.java))
        // Every later focus request is refused until this response is changed.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        play.performClick()
        Host.advance(200)
        assertEquals(PlaybackState.LOSS, service.getPlaybackState())
        val asked = audio.lastAudioFocusRequest
        // The idle call state makes the service ask for focus anew, shown by a new request object
        // being recorded.
        shadowOf(service.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertNotSame(asked, audio.lastAudioFocusRequest)
        assertEquals(PlaybackState.LOSS, service.getPlaybackState())
        // Granted: PLAY plays again
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        play.performClick()
        waitPlaying(service, 1)
    }

    @Test
    fun failedLoadShowsTheDownloadError() {
        val (activity, _) = Host.openLessons(LessonLevel.Beginner)
        // Loading lesson 1's audio throws IOException, so this source must equal the one the
        // service builds for lesson 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/fconversation/1.mp3"), IOException("offline"))
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.alert_cant_download_data), ShadowToast.getTextOfLatestToast())
        // After the error, the play icon is shown again, so the user can retry.
        assertEquals(R.drawable.ic_play_media, drawableOf(activity, R.id.ivPlay))
    }

    @Test
    fun emptyFavoriteLevelShowsTheDialog() {
        // With no favourites stored, the screen shows a dialog instead of a list, and openLessons
        // returns once it appears.
        Host.openLessons(LessonLevel.Favorite)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.text_favorite_lesson_empty), message.text.toString())
    }

    @Test
    fun tappedRowOpensTheLessonAndPausesThePlaylist() {
        val (activity, service) = Host.openLessons(LessonLevel.Beginner)
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        waitPlaying(service, 1)
        // Tapping a row's body, not its play control, opens the detail screen for that row's
        // lesson, id 2, and the playlist then pauses.
        activity.findViewById<RecyclerView>(R.id.rcv).getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LessonDetailActivity::class.java.name, started.component!!.className)
        assertEquals(2, (started.getSerializableExtra("lesson") as LessonEntry).id)
        Host.waitFor { service.getPlaybackState() == PlaybackState.PAUSED }
    }

    @Test
    fun interruptionsPauseAndFocusGainResumes() {
        val (activity, service) = Host.openLessons(LessonLevel.Beginner)
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        waitPlaying(service, 1)
        // A transient loss gives NOISED, and regained focus gives PLAYING at once, so neither
        // needs a wait.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(PlaybackState.NOISED, service.getPlaybackState())
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlaybackState.PLAYING, service.getPlaybackState())
        // The noisy broadcast goes through a receiver, so its effect is awaited.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        Host.waitFor { service.getPlaybackState() == PlaybackState.NOISED }
        // A user's pause is not resumed by regained focus
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        Host.waitFor { service.getPlaybackState() == PlaybackState.PLAYING }
        // The first tap resumed from NOISED; this second tap pauses by hand, which reaches PAUSED
        // rather than NOISED.
        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        Host.waitFor { service.getPlaybackState() == PlaybackState.PAUSED }
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlaybackState.PAUSED, service.getPlaybackState())
    }
}
