/*
 * Shared scaffolding for the Robolectric tests and AppStart. It fakes media sources, wires
 * LessonActivity to a MediaPlayerService instance by hand, pumps the main looper and cleans up
 * between tests. Every screen and service it creates is recorded, so close() can tear them down.
 * reset() must run before each test, because static singletons outlive Robolectric's per-test
 * application. HostMediaPlayer keeps playback params, so speed changes can be observed.
 */
package com.cylerix.fconversation

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.activity.LessonActivity
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.service.MediaPlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * The host's part that Robolectric leaves undone, for the tests and the start: media for the
 * player, and the MediaPlayerService that LessonActivity starts and binds.
 */
object Host {
    /**
     * Length of every fake lesson's audio; the tests advance LESSON_MS plus a margin to reach a
     * lesson's end.
     */
    const val LESSON_MS = 10_000
    /**
     * These lists live for the whole JVM, so close() must run after each test or entries pile up.
     */
    private val opened = ArrayList<ActivityController<*>>()
    private val services = ArrayList<MediaPlayerService>()

    /** Opens an activity of the app, as far as resumed and visible. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).also { opened.add(it) }.setup().get()

    /** Closes what a test opened, so that no player or timer of it runs on into the next test. */
    fun close() {
        // Each teardown runs inside runCatching, so a screen the test already finished cannot stop
        // the others from closing.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.onDestroy() } }
        opened.clear()
        services.clear()
    }

    /**
     * Robolectric gives each test a new application, but singletons that hold the last one's
     * context live on: the local broadcasts and the lesson store start afresh, and so do the ad flags.
     */
    fun reset() {
        (StoreProvider::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null) as AutoCloseable?)?.close()
        // The store is closed first, then both singleton fields are nulled by reflection, so
        // nothing tied to the previous application is reused.
        for ((owner, name) in listOf(LocalBroadcastManager::class.java to "mInstance", StoreProvider::class.java to "store")) {
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AbsAdsActivity.setAdsActive(false)
        AbsAdsActivity.setLessonActive(false)
        AbsAdsActivity.setAudioPlaying(false)
        AbsAdsActivity.adFreeUser = false
        AbsAdsActivity.premiumUser = false
    }

    /**
     * Any audio source plays for [durationMs], after a short preparation. As on a device, a call
     * that the player's state forbids reports an error.
     */
    fun provideMedia(durationMs: Int = LESSON_MS) {
        // MediaInfo(durationMs, 50) gives every data source that duration and a 50 ms preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 50) }
        // The create listener runs for each new player, so players made later in the test also
        // emulate invalid states.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
    }

    fun openLessons(level: LessonLevel, away: Boolean = false) =
        startLessons(Intent(RuntimeEnvironment.getApplication(), LessonActivity::class.java).putExtra("level", level), away)

    /**
     * Starts LessonActivity with [intent]; the service it asks for is started with its intent and
     * bound. Returns once the list has filled, or the screen has shown its dialog or closed. A screen
     * [away] comes to the front only once the service is ready.
     */
    fun startLessons(intent: Intent, away: Boolean = false): Pair<LessonActivity, MediaPlayerService> {
        provideMedia()
        val app = RuntimeEnvironment.getApplication()
        // The service is built here, not through the activity's request, so the test holds the
        // instance it queries and closes.
        val service = Robolectric.buildService(MediaPlayerService::class.java).create().get().also { services.add(it) }
        // Registers the service's binder, so the activity's bindService call receives this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlayerService::class.java), service.onBind(Intent()))
        // Only create() runs first. The start request the activity made is read back and
        // delivered, with flags 0 and start id 1, before onStart.
        val controller = Robolectric.buildActivity(LessonActivity::class.java, intent).create().also { opened.add(it) }
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        controller.start()
        // With away set, the screen stays stopped until the service reports INITIALIZED, so it
        // misses that change while not resumed.
        if (away) waitFor { service.getPlaybackState() == MediaPlayerService.PlaybackState.INITIALIZED }
        val activity = controller.resume().visible().get()
        // Any of three outcomes ends the wait: an adapter is set, a dialog is shown, or the
        // activity is finishing.
        waitFor {
            activity.findViewById<RecyclerView>(R.id.rcv).adapter != null || ShadowDialog.getLatestDialog() != null || activity.isFinishing
        }
        return activity to service
    }

    /** Runs the main looper, 10 ms at a time, until [done], while background threads do their part. */
    fun waitFor(done: () -> Boolean) {
        // Allows at most 1000 rounds of 10 ms, about 10 s of looper time, before failing.
        repeat(1000) {
            advance(10)
            if (done()) return
            // The real sleep gives background threads, which the looper does not run, time to post
            // their results.
            Thread.sleep(5)
        }
        throw AssertionError("gave up waiting")
    }

    /**
     * idleFor runs the tasks due within the span and moves the fake clock forward by ms.
     */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/**
 * The player's playback params, which Robolectric's player leaves null: this one keeps what is set,
 * so that slow mode runs in the host. robolectric.properties applies it to every run.
 */
@Implements(MediaPlayer::class)
class HostMediaPlayer : ShadowMediaPlayer() {
    /**
     * Starts from a fresh params object, so a read before any set returns an object rather than
     * null.
     */
    private var params = PlaybackParams()

    @Implementation
    protected fun getPlaybackParams() = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
    }
}
