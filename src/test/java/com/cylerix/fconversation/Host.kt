package com.cylerix.fconversation

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.cylerix.fconversation.activity.LessonActivity
import com.cylerix.fconversation.service.MediaPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The host's part that Robolectric leaves undone, for the tests and the start: media for the
 * player, and the MediaPlayerService that LessonActivity starts and binds.
 */
object Host {
    const val LESSON_MS = 10_000

    /** Any audio source plays for [durationMs], after a short preparation. */
    fun provideMedia(durationMs: Int = LESSON_MS) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 50) }
    }

    /** Starts LessonActivity with [intent]; the service it asks for is started with its intent and bound. */
    fun startLessons(intent: Intent): Pair<ActivityController<LessonActivity>, MediaPlayerService> {
        provideMedia()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MediaPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlayerService::class.java), service.onBind(Intent()))
        val controller = Robolectric.buildActivity(LessonActivity::class.java, intent).create()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        controller.start().resume().visible()
        return controller to service
    }

    /** Runs the main looper, 10 ms at a time, until [done], while background threads do their part. */
    fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            advance(10)
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("gave up waiting")
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
