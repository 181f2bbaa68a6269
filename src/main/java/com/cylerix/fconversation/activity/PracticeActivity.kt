/*
 * Runs a sentence-by-sentence listening drill over one lesson's audio track. Sentences come from
 * an intent extra, the MediaPlayer is prepared in the background, and onPrepared opens the first
 * sentence through advanceSentence, which rebuilds the tiles and calls startPlayback. During
 * playback a Timer posts every 50 ms to the handler, which moves the progress ring and stops at
 * the sentence end. Tile input arrives through onCharacterSelected and onCharacterTyped. When
 * every tile is filled, evaluateAnswer locks input and then either advances or reopens the
 * sentence for a retry.
 */
package com.cylerix.fconversation.activity

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import at.grabner.circleprogress.CircleProgressView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.AdView
import com.cylerix.fconversation.R
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.activity.abs.AbsLessonActivity
import com.cylerix.fconversation.entry.SentenceEntry
import com.cylerix.fconversation.listener.CharacterInputListener
import com.cylerix.fconversation.listener.CharacterSelectListener
import com.cylerix.fconversation.layout.CharacterTile
import com.cylerix.fconversation.layout.WordTile
import com.cylerix.fconversation.widget.AutoResizeWithFontTextView
import com.cylerix.fconversation.widget.TextViewCustomFont
import com.cylerix.fconversation.widget.TouchableImageView

import org.jetbrains.anko.doAsync

import java.io.File
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class PracticeActivity : AbsLessonActivity(), MediaPlayer.OnPreparedListener, CharacterInputListener, CharacterSelectListener, MediaPlayer.OnErrorListener {

    /**
     * Created on a background thread in prepareMediaPlayer, so it may still be uninitialized when
     * onDestroy runs.
     */
    private lateinit var mediaPlayer: MediaPlayer
    /**
     * A fresh Timer is made on each startPlayback, and stopPlayback cancels the current one.
     */
    private var timer: Timer? = null
    /**
     * Set only by onPrepared; the play button ignores taps until it is true, and stopPlayback
     * pauses the player only once it is.
     */
    private var prepared = false
    private var playing = false
    /**
     * Set to -1 before advanceSentence so the increment lands on 0; it reaches sentences.size
     * after the last sentence, which the handler, the fade callback and startPlayback check before
     * indexing.
     */
    private var sentenceIndex = 0
    /**
     * True from evaluateAnswer until the next sentence is built or the retry delay ends; both tile
     * callbacks return early while it is set.
     */
    private var inputLocked = false
    private var combo = 0
    private lateinit var sentences: List<SentenceEntry>
    /**
     * One tile per piece of the current sentence, in sentence order; rebuilt in advanceSentence
     * and judged as a whole by CharacterTile.isAnswerCorrect.
     */
    private lateinit var characters: MutableList<CharacterTile>

    /**
     * Must be assigned by initHandler before playback starts, since PlaybackTimerTask sends to it.
     */
    lateinit var handler: Handler

    private var multiCharSeen = false

    /**
     * Moves the single highlight to the tapped tile by clearing all others first; ignored while an
     * answer is being judged.
     */
    override fun onCharacterSelected(character: CharacterTile) {
        if (inputLocked) return
        characters.forEach { it.highlight(false) }
        character.highlight(true)
    }

    override fun onCharacterTyped(character: String) {
        if (inputLocked) return
        playSound("click.mp3", false)
        // The target is the first selected tile, else the first editable or unfilled one; if
        // neither exists, every tile is already filled, so the answer is judged directly.
        val lastTouched = characters.firstOrNull { it.status == CharacterTile.statusSelected() }
            ?: characters.firstOrNull { it.status == CharacterTile.statusEditable() || !it.isFilled() }
        if (lastTouched == null) {
            evaluateAnswer()
            return
        }
        lastTouched.fill(character)
        if (!inputLocked && characters.size > 1 && !multiCharSeen) {
            multiCharSeen = true
        }
        // Move the selection to the next unfilled tile, wrapping around
        var next: CharacterTile? = null
        // The search starts at the tile just filled: with four tiles and the filled one at index
        // 2, indices 2, 3, 0, 1 are tried in that order.
        for (j in characters.indices) {
            val i = (characters.indexOf(lastTouched) + j) % characters.size
            if (characters[i].isFilled()) {
                continue
            }
            next = characters[i]
            break
        }
        // No unfilled tile left means the answer is complete.
        if (next == null) {
            evaluateAnswer()
            return
        }
        onCharacterSelected(next)
    }

    /**
     * Runs on the Timer's own thread and only forwards the player position; all view work happens
     * in the handler.
     */
    private inner class PlaybackTimerTask : TimerTask() {
        override fun run() {
            if (!isActivityAlive()) {
                return
            }
            val m = Message()
            m.arg1 = mediaPlayer.currentPosition
            // The message is queued on the handler's looper, so handleMessage runs on the UI thread.
            handler.sendMessage(m)
        }
    }

    override fun allowsBackNavigation(): Boolean {
        return true
    }

    /**
     * Locks input before judging so taps during the feedback delay are ignored. A correct answer
     * moves on after 500 ms, and advanceSentence unlocks once the next sentence is built; a wrong
     * one waits 1500 ms, then highlights the first tile and unlocks.
     */
    private fun evaluateAnswer() {
        inputLocked = true
        if (CharacterTile.isAnswerCorrect(characters)) {
            playSound("right.mp3", false)
            Handler().postDelayed({ advanceSentence() }, 500)
        } else {
            playSound("wrong.mp3", false)
            Handler().postDelayed(
                {
                    characters[0].highlight(true)
                    inputLocked = false
                },
                1500,
            )
        }
    }

    /**
     * Shown after the last sentence: hides navigation, fades the lesson area out over 300 ms, then
     * empties both tile rows and fades the replay panel in.
     */
    private fun showReplayPanel() {
        findViewById<TouchableImageView>(R.id.btnPrev).visibility = View.INVISIBLE
        findViewById<TouchableImageView>(R.id.btnNext).visibility = View.INVISIBLE
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 300
        anim.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) { }
                override fun onAnimationRepeat(p0: Animation?) { }
                override fun onAnimationEnd(p0: Animation?) {
                    if (!isActivityAlive()) {
                        return
                    }
                    findViewById<FlexboxLayout>(R.id.flexCharacters).removeAllViews()
                    findViewById<FlexboxLayout>(R.id.flexWords).removeAllViews()
                    val anim2 = AlphaAnimation(0.0f, 1.0f)
                    anim2.duration = 300
                    findViewById<LinearLayout>(R.id.lnReplay).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.lnReplay).startAnimation(anim2)
                    findViewById<LinearLayout>(R.id.lnContainer).visibility = View.INVISIBLE
                }
            },
        )
        findViewById<LinearLayout>(R.id.lnContainer).startAnimation(anim)
    }

    /**
     * Reads the sentence list from the intent, then starts audio preparation, whose success is
     * reported through onPrepared.
     */
    private fun loadSentences() {
        sentences = intent.getSerializableExtra("sentences") as List<SentenceEntry>
        loadAudio()
    }

    /**
     * Builds the handler that turns timer ticks into progress updates and sentence-end stops; it
     * also clears prepared so play taps wait for the player.
     */
    private fun initHandler() {
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (isFinishing || isDestroyed || !isActivityAlive()) {
                    return
                }
                val sentence = sentenceIndex
                // Sentence times are stored in tenths of a second
                if (mediaPlayer.isPlaying && sentence < sentences.size) {
                    // Positions are in milliseconds and start/end in tenths, so position / 100
                    // converts units: start 20, end 50 and position 3500 give (35 - 20) * 100 / 30
                    // = 50 percent.
                    findViewById<CircleProgressView>(R.id.circleProgress).setValue(((mediaPlayer.currentPosition / 100 - sentences[sentence].start) * 100f / (sentences[sentence].end - sentences[sentence].start)))
                }
                // With end 50, playback stops once the position reaches 5000 ms.
                if (sentence < sentences.size && mediaPlayer.currentPosition >= sentences[sentence].end * 100) {
                    stopPlayback()
                    // combo counts sentences played to their end. From the fifth on, each end asks
                    // showInterstitialAd on the UI thread and clears the count when it returns true.
                    if (combo >= 5) {
                        runOnUiThread {
                            if (showInterstitialAd(false)) {
                                combo = 0
                            }
                        }
                    }
                    // handleMessage already runs on the UI thread, so the runOnUiThread block
                    // finishes before this increment. The check first passes at the sixth end, and
                    // after a shown ad combo goes from 0 to 1, passing again five ends later.
                    combo++
                }
            }
        }
        prepared = false
    }

    /**
     * Builds and prepares the player inside doAsync, preferring the file at the lesson's local
     * path and falling back to the lesson's audio URL. Any exception during setup shows an error
     * toast and closes the screen.
     */
    private fun prepareMediaPlayer() {
        doAsync {
            try {
                mediaPlayer = MediaPlayer()
                mediaPlayer.setOnPreparedListener(this@PracticeActivity)
                mediaPlayer.setOnErrorListener(this@PracticeActivity)
                val uri =
                    if (File(lesson.getLocalPath(this@PracticeActivity)).exists()) {
                        lesson.getLocalPath(this@PracticeActivity)
                    } else {
                        lesson.audioUrl
                    }
                mediaPlayer.setDataSource(uri)
                // prepare() blocks until the source is ready, which is why this runs off the UI
                // thread.
                mediaPlayer.prepare()
            } catch (e: Exception) {
                showLoadErrorAndFinish()
            }
        }
    }

    /**
     * Goes through runOnUiThread because it is called from the doAsync worker.
     */
    private fun showLoadErrorAndFinish() = runOnUiThread {
        Toast.makeText(this@PracticeActivity, R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Moves to the next sentence and rebuilds the exercise behind a 300 ms fade-out and fade-in.
     * Callers steer it by setting sentenceIndex first: -1 to start from sentence 0, or minus two
     * to step back one.
     */
    private fun advanceSentence() {
        if (!isActivityAlive()) {
            return
        }
        sentenceIndex++
        findViewById<TouchableImageView>(R.id.btnPrev).visibility = if (sentenceIndex == 0) View.INVISIBLE else View.VISIBLE
        findViewById<TouchableImageView>(R.id.btnNext).visibility =
            View.VISIBLE
        // Past the last sentence, the replay panel replaces the exercise.
        if (sentenceIndex >= sentences.size) {
            showReplayPanel()
            return
        }
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 300
        anim.setAnimationListener(
            object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) { }
                override fun onAnimationRepeat(p0: Animation?) { }
                override fun onAnimationEnd(p0: Animation?) {
                    // Rechecked because sentenceIndex can change during the 300 ms fade, for
                    // instance through another tap on the next button.
                    if (!isActivityAlive() || (sentenceIndex >= sentences.size)) {
                        return
                    }
                    val sentence = sentences[sentenceIndex]
                    startPlayback()
                    val sentenceText = sentence.text
                    val words = arrayListOf<String>()
                    words.addAll(splitWords(sentenceText))
                    characters = ArrayList()
                    val wholeWords = ArrayList<String>()
                    findViewById<FlexboxLayout>(R.id.flexCharacters).removeAllViews()
                    findViewById<FlexboxLayout>(R.id.flexWords).removeAllViews()
                    for (w in words) {
                        val tv = CharacterTile(this@PracticeActivity, w, this@PracticeActivity, sentenceText.indexOf(" ") > 0)
                        characters.add(tv)

                        findViewById<FlexboxLayout>(R.id.flexCharacters).addView(tv)
                        wholeWords.add(w)
                    }
                    // Choices are shuffled and deduplicated, so "a b a" gives three answer tiles
                    // but only two word tiles, a and b, in random order.
                    wholeWords.shuffle()
                    for (w in wholeWords.distinct()) {
                        findViewById<FlexboxLayout>(R.id.flexWords).addView(WordTile(this@PracticeActivity, w, this@PracticeActivity))
                    }

                    val anim2 = AlphaAnimation(0.0f, 1.0f)
                    anim2.duration = 300
                    findViewById<LinearLayout>(R.id.lnContainer).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.lnContainer).startAnimation(anim2)

                    // Unlocks input only after the new tiles exist, which also ends the lock set
                    // by a correct answer.
                    inputLocked = false
                }
            },
        )
        findViewById<LinearLayout>(R.id.lnContainer).startAnimation(anim)
    }

    /**
     * Runs through runOnUiThread so it can be called from any thread. It cancels the poller,
     * pauses the player only when it is prepared and playing, and resets the button and progress
     * ring.
     */
    private fun stopPlayback() {
        runOnUiThread {
            if (!isActivityAlive()) {
                return@runOnUiThread
            }
            timer?.cancel()
            if (prepared && mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
            findViewById<TouchableImageView>(R.id.btnPlay).setImageResource(R.drawable.ic_play_main)
            findViewById<CircleProgressView>(R.id.circleProgress).setValue(0f)
            findViewById<CircleProgressView>(R.id.circleProgress).visibility = View.INVISIBLE
            playing = false
        }
    }

    /**
     * Stops first so the old timer is cancelled. Both blocks go through runOnUiThread in call
     * order, so the stop completes before the restart.
     */
    private fun startPlayback() {
        stopPlayback()
        runOnUiThread {
            if (sentenceIndex >= sentences.size || !isActivityAlive()) {
                return@runOnUiThread
            }
            findViewById<FrameLayout>(R.id.flPlay).visibility = View.VISIBLE
            findViewById<TouchableImageView>(R.id.btnPlay).setImageResource(R.drawable.ic_pause_media)
            findViewById<CircleProgressView>(R.id.circleProgress).setValue(0f)
            findViewById<CircleProgressView>(R.id.circleProgress).visibility = View.VISIBLE

            val sentence = sentences[sentenceIndex]
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
            // Start times are in tenths of a second, so start 35 seeks to 3500 ms.
            mediaPlayer.seekTo(sentence.start * 100)
            // The player starts 300 ms after the seek; an exception from start is dropped, and the
            // timer still runs.
            Handler().postDelayed(
                {
                    try {
                        if (isActivityAlive()) {
                            mediaPlayer.start()
                        }
                    } catch (e: Exception) {
                    }
                },
                300,
            )
            // Polls every 50 ms starting at once, until stopPlayback cancels it.
            timer = Timer()
            timer?.schedule(PlaybackTimerTask(), 0, 50)
            playing = true
        }
    }

    private fun loadAudio() {
        prepareMediaPlayer()
    }

    /**
     * Wires the header, ads and buttons, and starts sentence loading, which in turn starts audio
     * preparation.
     */
    private fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val title = findViewById<AutoResizeWithFontTextView>(R.id.tvTitle)
        val subtitle = findViewById<AutoResizeWithFontTextView>(R.id.tvMean)
        setupHeader(toolbar, title, subtitle)

        setupAds()

        loadSentences()

        findViewById<TouchableImageView>(R.id.btnPlay).setOnClickListener {
            if (prepared) {
                if (playing) {
                    stopPlayback()
                } else {
                    startPlayback()
                }
            }
        }

        findViewById<TextViewCustomFont>(R.id.tvReplay).setOnClickListener {
            val anim = AlphaAnimation(1.0f, 0.0f)
            anim.duration = 300
            anim.setAnimationListener(
                object : Animation.AnimationListener {
                    override fun onAnimationStart(p0: Animation?) {}
                    override fun onAnimationRepeat(p0: Animation?) {}
                    override fun onAnimationEnd(p0: Animation?) {
                        findViewById<LinearLayout>(R.id.lnReplay).visibility = View.INVISIBLE
                        // Set to -1 so advanceSentence lands on sentence 0 again.
                        sentenceIndex = -1
                        advanceSentence()
                    }
                },
            )
            findViewById<LinearLayout>(R.id.lnReplay).startAnimation(anim)
        }

        findViewById<TouchableImageView>(R.id.btnNext).setOnClickListener {
            advanceSentence()
        }

        findViewById<TouchableImageView>(R.id.btnPrev).setOnClickListener {
            if (sentenceIndex == 0) {
                return@setOnClickListener
            }
            // Goes down by two because advanceSentence adds one, so from index 3 this shows
            // sentence 2.
            sentenceIndex -= 2
            advanceSentence()
        }
    }

    // Sentences without spaces are split into single characters, others into words
    private fun splitWords(sentence: String): List<String> {
        val words = arrayListOf<String>()
        val symbols =
            if (sentence.indexOf(" ") < 0) {
                sentence.toCharArray().toList()
            } else {
                sentence.split(" ")
            }
        for (s in symbols) {
            words.add(s.toString())
        }
        return words
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_practice)

        // The handler must exist before setupViews begins loading, because the playback that
        // follows sends to it.
        initHandler()
        setupViews()
    }

    /**
     * Marks the player usable, hides the loading bar and opens sentence 0 by running
     * advanceSentence from -1.
     */
    override fun onPrepared(mp: MediaPlayer) {
        prepared = true
        runOnUiThread {
            findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
            sentenceIndex = -1
            advanceSentence()
        }
    }

    override fun onPause() {
        stopPlayback()
        super.onPause()
    }

    override fun onDestroy() {
        // The player is assigned in a background task, so it may not exist yet. Reset and release
        // each sit in their own try, so a failing reset still lets release run.
        if (::mediaPlayer.isInitialized) {
            try {
                mediaPlayer.reset()
            } catch (e: Exception) {
            }
            try {
                mediaPlayer.release()
            } catch (e: Exception) {
            }
        }
        AbsAdsActivity.setLessonActive(false)
        super.onDestroy()
    }

    /**
     * Returning false leaves the error unhandled, so MediaPlayer goes on to its completion
     * listener, and none is set here.
     */
    override fun onError(p0: MediaPlayer?, p1: Int, p2: Int): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun getAdView(): AdView {
        return findViewById(R.id.adView)
    }
}
