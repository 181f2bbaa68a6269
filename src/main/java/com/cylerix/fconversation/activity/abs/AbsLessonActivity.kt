/*
 * Base screen for lesson activities: onCreate reads the lesson passed in the launching intent,
 * then subclasses call setupHeader to show its title and meaning in a toolbar. playSound plays
 * audio from the app's assets through a single MediaPlayer. Each new sound releases the previous
 * player, and onDestroy releases the last one.
 */
package com.cylerix.fconversation.activity.abs

import android.media.MediaPlayer
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cylerix.fconversation.entry.LessonEntry

open class AbsLessonActivity : AbsActivity() {
    /**
     * Null until the first playSound call; it is replaced, never cleared, afterwards.
     */
    private var mediaPlayer: MediaPlayer? = null

    lateinit var lesson: LessonEntry
        private set

    override fun allowsBackNavigation() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadLesson()
    }

    private fun loadLesson() {
        // Throws if the "lesson" extra is missing or not a LessonEntry; must run before
        // setupHeader, which reads lesson.
        lesson = intent.getSerializableExtra("lesson") as LessonEntry
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow enabled in setupHeader closes the screen, and the superclass result is
            // still returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // A sound, looping or not, stops with the screen.
        releasePlayer()
        super.onDestroy()
    }

    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun playSound(sound: String, repeat: Boolean) {
        try {
            releasePlayer()
            mediaPlayer = MediaPlayer()
            // The name is a path under the assets sound folder, so "a.mp3" opens "sound/a.mp3".
            val afd = assets.openFd("sound/$sound")
            mediaPlayer?.apply {
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                // Synchronous prepare, so loading blocks the calling thread.
                prepare()
                setVolume(0.3f, 0.3f)
                isLooping = repeat
                start()
            }
        } catch (e: Exception) {
            // Playback failures are ignored
        }
    }

    fun setupHeader(toolbar: Toolbar, tvTitle: TextView, tvMean: TextView) {
        // Cleared so only tvTitle shows the lesson name.
        toolbar.title = ""
        tvTitle.text = lesson.title
        tvMean.text = lesson.mean
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
        }
    }
}
