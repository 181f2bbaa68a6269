/*
 * Drives PracticeActivity on the first Beginner lesson, where the user rebuilds each sentence by
 * tapping word tiles into blank character tiles. open builds the launch intent from that lesson
 * and its SentenceStore sentences and launches the screen through Host, and close shuts it after
 * each test. The helpers read the answer tiles, tap word tiles by their text, and wait for a
 * sentence's blanks. They also reach the player held privately by AbsLessonActivity to check which
 * packaged sound it started.
 */
package com.cylerix.fconversation

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.TextView
import com.cylerix.fconversation.activity.PracticeActivity
import com.cylerix.fconversation.activity.abs.AbsLessonActivity
import com.cylerix.fconversation.data.SentenceStore
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.layout.CharacterTile
import com.google.android.flexbox.FlexboxLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PracticeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: PracticeActivity

    @After
    fun close() = Host.close()

    @Before
    fun open() {
        Host.reset()
        Host.provideMedia()
        // The sounds lie in the app's package; each is known by where it starts there
        DataSource.setFileDescriptorTransform { _, offset -> "sound at $offset" }
        // The lesson and its loaded sentences both travel as intent extras, so the screen shows
        // the shipped data that StoreTest checks.
        val lesson = StoreProvider.get(app).lessons(LessonLevel.Beginner)[0]
        val intent = Intent(app, PracticeActivity::class.java)
            .putExtra("lesson", lesson)
            .putExtra("sentences", SentenceStore.load(app, lesson))
        activity = Host.launch(PracticeActivity::class.java, intent)
    }

    private fun tiles() = activity.findViewById<FlexboxLayout>(R.id.flexCharacters).let { flex ->
        (0 until flex.childCount).map { flex.getChildAt(it) as CharacterTile }
    }

    /**
     * mediaPlayer is private to AbsLessonActivity, so it is read by reflection; renaming that
     * field breaks this lookup at run time, not at compile time.
     */
    private fun soundPlayer() = AbsLessonActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(activity) as MediaPlayer

    /** The screen's sound player has started the sound [name]. */
    private fun assertSoundStarted(name: String) {
        val player = soundPlayer()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // A packaged sound is matched by its start offset in the app's assets, which the transform
        // set in open turns into the same string key.
        assertEquals(DataSource.toDataSource("sound at " + app.assets.openFd("sound/$name").use { it.startOffset }), shadowOf(player).dataSource)
    }

    /**
     * Joins the tile texts with spaces, so blanks and placed words read as one line.
     */
    private fun answer() = tiles().joinToString(" ") { it.text }

    /**
     * Waits until every tile is blank, one underscore per character with words split by spaces;
     * for example, "Hello," and "my" give "______ __".
     */
    private fun showing(vararg words: String) = Host.waitFor { answer() == words.joinToString(" ") { "_".repeat(it.length) } }

    /**
     * For each word, taps the first word tile with that exact text; a word with no tile makes
     * first throw.
     */
    private fun type(vararg words: String) {
        val flex = activity.findViewById<FlexboxLayout>(R.id.flexWords)
        for (word in words) {
            (0 until flex.childCount).map { flex.getChildAt(it) as TextView }.first { it.text == word }.performClick()
        }
    }

    @Test
    fun sentencesAreRebuiltFromWordTiles() {
        showing("Hello,", "my", "name", "is", "Anna.")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.circleProgress).visibility)
        // A wrong answer empties the wrong tiles and unlocks after 1.5 s with the first tile selected
        type("my", "Hello,", "name", "is", "Anna.")
        // Only the two misplaced words are blanked, while name, is and Anna. stay because they
        // landed in the right slots.
        assertEquals("______ __ name is Anna.", answer())
        assertSoundStarted("wrong.mp3")
        // A tap while the screen is locked changes nothing.
        type("Hello,")
        assertEquals("______ __ name is Anna.", answer())
        // Advancing 1600 ms clears the 1.5 s lock with a little margin.
        Host.advance(1600)
        assertEquals(CharacterTile.statusSelected(), tiles()[0].status)
        // Only the two emptied tiles need filling to complete the sentence.
        type("Hello,", "my")
        assertSoundStarted("right.mp3")
        // The right answer moves on to the next sentence
        showing("Hi", "Anna,", "I", "am", "Tom.")

        // The two taps skip from the second sentence past the third to the last one, "Thanks!".
        activity.findViewById<View>(R.id.btnNext).performClick()
        activity.findViewById<View>(R.id.btnNext).performClick()
        // A sentence with no spaces is rebuilt letter by letter
        showing("T", "h", "a", "n", "k", "s", "!")
        type("T", "h", "a", "n", "k", "s", "!")
        // After the last sentence the replay row appears and Next stays hidden.
        Host.waitFor { activity.findViewById<View>(R.id.lnReplay).visibility == View.VISIBLE }
        assertFalse(activity.findViewById<View>(R.id.btnNext).visibility == View.VISIBLE)

        activity.findViewById<View>(R.id.tvReplay).performClick()
        showing("Hello,", "my", "name", "is", "Anna.")
        // The sound is released with the screen
        val sound = soundPlayer()
        Host.close()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state)
    }

    @Test
    fun loadErrorShowsTheToastAndCloses() {
        // The failure is registered before open runs a second time, so only the screen launched
        // here meets it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/fconversation/1.mp3"), IOException("offline"))
        open()
        Host.waitFor { activity.isFinishing }
        // The toast text must be the screen's download-failure string.
        assertEquals(app.getString(R.string.alert_cant_download_data), ShadowToast.getTextOfLatestToast())
    }
}
