package com.cylerix.fconversation

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.activity.LessonActivity
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.service.MediaPlayerService.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LessonActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = AbsAdsActivity.setAudioPlaying(false)

    private fun open(level: LessonLevel) =
        Host.startLessons(Intent(app, LessonActivity::class.java).putExtra("level", level))

    private fun drawableOf(activity: LessonActivity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun listPlaysThroughTheLevel() {
        val (controller, service) = open(LessonLevel.Beginner)
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.rcv)
        Host.waitFor { list.adapter != null }
        assertEquals("Beginner", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(3, list.adapter!!.itemCount)

        activity.findViewById<ImageView>(R.id.ivPlay).performClick()
        Host.waitFor { service.getPlaybackState() == PlaybackState.PLAYING }
        assertEquals(1, playing(service))
        assertEquals(R.drawable.ic_pause_media, drawableOf(activity, R.id.ivPlay))

        activity.findViewById<ImageView>(R.id.btnNext).performClick()
        Host.waitFor { service.getPlaybackState() == PlaybackState.PLAYING && playing(service) == 2 }

        // The second lesson runs to its end and the third follows
        Host.advance(Host.LESSON_MS + 500L)
        Host.waitFor { playing(service) == 3 && service.getPlaybackState() == PlaybackState.PLAYING }

        // The end of the last lesson ends the list and resets the controls
        Host.advance(Host.LESSON_MS + 500L)
        Host.waitFor { service.getPlaybackState() == PlaybackState.END }
        assertEquals(R.drawable.ic_play_media, drawableOf(activity, R.id.ivPlay))
    }

    private fun playing(service: com.cylerix.fconversation.service.MediaPlayerService): Int? {
        val field = service.javaClass.getDeclaredField("playlist").apply { isAccessible = true }
        return (field.get(service) as com.cylerix.fconversation.playlist.PlaybackModes).currentLesson?.id
    }
}
