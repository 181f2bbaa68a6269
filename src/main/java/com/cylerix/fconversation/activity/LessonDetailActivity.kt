/*
 * Shows one lesson: it plays the lesson's audio with a MediaPlayer, lists its sentences in an
 * adapter chosen by lesson level, and highlights the sentence at the playhead. Audio is prepared
 * on a background thread, from a local file when one exists and otherwise from the lesson URL.
 * onPrepared then applies the seek position taken from the intent and starts playback. While audio
 * plays, a java.util.Timer task posts the player position to mHandler, which either follows the
 * whole lesson or stops at the end of one tapped sentence, depending on currentPlayingSentence.
 * isPrepared gates the player calls made from the controls.
 */
package com.cylerix.fconversation.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cylerix.fconversation.R
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.activity.abs.AbsLessonActivity
import com.cylerix.fconversation.adapter.DialogueAdapter
import com.cylerix.fconversation.adapter.PhraseAdapter
import com.cylerix.fconversation.adapter.StoryAdapter
import com.cylerix.fconversation.data.SentenceStore
import com.cylerix.fconversation.database.StoreProvider
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.entry.NativeAdItem
import com.cylerix.fconversation.entry.SentenceEntry
import com.cylerix.fconversation.listener.SentenceListener
import com.cylerix.fconversation.util.prefs.ViewPrefs
import com.cylerix.fconversation.widget.AutoResizeWithFontTextView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * The activity is its own prepared and error listener for every MediaPlayer it creates. It is also
 * the SentenceListener handed to each adapter, so taps on rows come back as playSentence and
 * scrollToSentence.
 */
class LessonDetailActivity : AbsLessonActivity(), MediaPlayer.OnPreparedListener, SentenceListener, MediaPlayer.OnErrorListener {
    private var adapter: RecyclerView.Adapter<*>? = null
    private var sentences: List<SentenceEntry>? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only in onPrepared and reset in setupListeners. While it is false, the play button
     * retries loading, and seeking, the speed button and playSentence do nothing.
     */
    private var isPrepared = false
    /**
     * Set by onError and never cleared, so after any player error the completion listener no
     * longer rewinds or turns on auto-play.
     */
    private var hasError = false
    private var timer: Timer? = null
    /**
     * When non-null, the player is playing just this sentence: mHandler pauses at its end and
     * leaves the seek bar alone. When null, the whole lesson is playing or the player is idle.
     */
    var currentPlayingSentence: SentenceEntry? = null
    private var lessonDetailAdsHandler: LessonDetailAdsHandler? = null
    /**
     * Start position in milliseconds, read from the "seek" intent extra (default 0). onPrepared
     * applies it through the seek bar progress.
     */
    private var seekPosition = 0

    /**
     * Created in setupListeners during onCreate, so it handles messages on the main thread. Timer
     * threads post positions to it through PlaybackTimerTask.
     */
    lateinit var mHandler: Handler

    /**
     * Supplies the banner view to the ads base class.
     */
    override fun getAdView(): AdView {
        return findViewById(R.id.adView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_detail)
        // Listeners go first because they create mHandler and the first Timer, which playback
        // started from setupViews relies on.
        setupListeners()
        setupViews()
    }

    // setup views
    private fun setupViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = findViewById<AutoResizeWithFontTextView>(R.id.tvTitle)
        val tvMean = findViewById<AutoResizeWithFontTextView>(R.id.tvMean)
        setupHeader(toolbar, tvTitle, tvMean)
        setupAds()
        setupPlayerControls()

        // Audio loading starts at once, so the lesson plays without a tap as soon as it is
        // prepared.
        startPlayer()

        loadSentences()
        setupOptionButtons()

        //start practice
        val practiceButton = findViewById<FloatingActionButton>(R.id.btnPractice)
        // Taps are ignored until loadSentences has filled the list. The list is passed on as an
        // ArrayList, which is the type the cast requires.
        practiceButton.setOnClickListener {
            if (sentences == null) {
                return@setOnClickListener
            }

            val intent = Intent(this@LessonDetailActivity, PracticeActivity::class.java)
            intent.putExtra("lesson", lesson)
            intent.putExtra("sentences", sentences as ArrayList<SentenceEntry>)
            startActivity(intent)
        }
    }

    private fun setupListeners() {

        seekPosition = intent.getIntExtra("seek", 0)
        // msg.arg1 is the player position in milliseconds, and sentence bounds are stored in
        // tenths of a second. For example, with end = 52, a sentence playing from 3500 ms pauses
        // at the first poll at or after 5200 ms; highlightSentence(-1) then clears the highlight.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                try {
                    if (!isActivityAlive()) {
                        return
                    }
                    if (currentPlayingSentence != null) {
                        if (msg.arg1 >= currentPlayingSentence!!.end * 100) {
                            mediaPlayer!!.pause()
                            currentPlayingSentence = null
                            highlightSentence(-1)
                        } else {
                            highlightSentence(msg.arg1)
                        }
                    } else {
                        // In whole-lesson mode the seek bar tracks the position in milliseconds,
                        // which matches its max set from the duration. Positions posted after a
                        // pause are ignored.
                        if (mediaPlayer!!.isPlaying) {
                            val seekBar = findViewById<SeekBar>(R.id.seekBar)
                            seekBar.progress = msg.arg1
                            highlightSentence(msg.arg1)
                        }
                    }
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }

            }
        }
        isPrepared = false
        timer = Timer()

        refreshFavoriteButton()
        refreshCompletedButton()

        val favoriteButton = findViewById<ImageView>(R.id.btnFavorite)
        // Each toggle flips the flag in memory, redraws the icon and writes the new value on a
        // background thread. The toast appears only when the flag is switched on.
        favoriteButton.setOnClickListener {
            lesson.isFavorite = !lesson.isFavorite
            refreshFavoriteButton()
            if (lesson.isFavorite) {
                Toast.makeText(this@LessonDetailActivity, R.string.text_done_marked, Toast.LENGTH_SHORT).show()
            }
            doAsync {
                StoreProvider.get(this@LessonDetailActivity).updateStatus(lesson.id, 1, 1, lesson.isFavorite)
            }
        }

        val completeButton = findViewById<ImageView>(R.id.btnComplete)
        completeButton.setOnClickListener {
            lesson.isCompleted = !lesson.isCompleted
            refreshCompletedButton()
            if (lesson.isCompleted) {
                Toast.makeText(this@LessonDetailActivity, R.string.text_done_completed, Toast.LENGTH_SHORT).show()
            }
            doAsync {
                StoreProvider.get(this@LessonDetailActivity).updateStatus(lesson.id, 1, 2, lesson.isCompleted)
            }
        }

    }

    /**
     * A premium lesson seen by a non-premium user hides the button instead of showing its state;
     * the complete button below follows the same rule.
     */
    private fun refreshFavoriteButton() {
        if (lesson.isPremium && !isPremiumUser()) {
            val favoriteButton = findViewById<ImageView>(R.id.btnFavorite)
            favoriteButton.visibility = View.INVISIBLE
        } else {
            val favoriteButton = findViewById<ImageView>(R.id.btnFavorite)
            favoriteButton.setImageResource(if (lesson.isFavorite) R.drawable.ic_favorite_active else R.drawable.ic_favorite)
        }
    }

    private fun refreshCompletedButton() {
        if (lesson.isPremium && !isPremiumUser()) {
            val completeButton = findViewById<ImageView>(R.id.btnComplete)
            completeButton.visibility = View.INVISIBLE
        } else {
            val completeButton = findViewById<ImageView>(R.id.btnComplete)
            completeButton.setImageResource(if (lesson.isCompleted) R.drawable.ic_completed else R.drawable.ic_complete)
        }
    }

    /**
     * The seek bar works in milliseconds. Only user drags seek the player, so progress set from
     * mHandler does not feed back into seekTo.
     */
    private fun setupPlayerControls() {
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (isPrepared && fromUser) {
                    mediaPlayer!!.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        val playButton = findViewById<ImageView>(R.id.playButton)
        // Before prepare succeeds, a tap retries loading. That is the path left open by
        // showLoadErrorMessage.
        playButton.setOnClickListener {
            if (!isPrepared) {
                startPlayer()
                return@setOnClickListener
            }

            // Only whole-lesson playback is paused here. When a single sentence is playing, or the
            // player is paused, the tap resumes the whole lesson from the seek bar position.
            if (mediaPlayer!!.isPlaying && currentPlayingSentence == null) {

                //pause
                mediaPlayer!!.pause()
                playButton.setImageResource(R.drawable.ic_play_media)
                timer!!.cancel()

                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                startPlayback()
            }
        }
    }

    /**
     * Plays the whole lesson from the seek bar progress. That progress is where single-sentence
     * playback leaves off too, since that mode never moves the bar.
     */
    fun startPlayback() {
        if (!isActivityAlive()) {
            return
        }
        // Clearing the sentence switches mHandler to whole-lesson mode before the first position
        // arrives.
        currentPlayingSentence = null
        mediaPlayer!!.seekTo(findViewById<SeekBar>(R.id.seekBar).progress)
        mediaPlayer!!.start()

        findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.ic_pause_media)

        // A new Timer is needed because the previous one may already be cancelled. A running one is
        // cancelled first, so that only one polls.
        timer?.cancel()
        timer = Timer()
        // Polls every 300 ms, coarser than the 50 ms used for single sentences. The window stays
        // awake until a pause, completion or onPause clears the flag.
        timer!!.schedule(PlaybackTimerTask(), 0, 300)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The spinner replaces the play button until onPrepared or showLoadErrorMessage swaps them
     * back.
     */
    private fun startPlayer() {
        findViewById<ProgressBar>(R.id.pb).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.playButton).visibility = View.INVISIBLE
        doAsync {
            try {
                // A retry after a load error releases the failed player first.
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setOnPreparedListener(this@LessonDetailActivity)
                mediaPlayer!!.setOnErrorListener(this@LessonDetailActivity)

                // A local copy of the audio takes priority over streaming from lesson.audioUrl.
                if (File(lesson.getLocalPath(this@LessonDetailActivity)).exists()) {
                    mediaPlayer!!.setDataSource(lesson.getLocalPath(this@LessonDetailActivity))
                } else {
                    mediaPlayer!!.setDataSource(lesson.audioUrl)
                }
                // prepare() blocks this background thread until the source is ready. The prepared
                // listener set above is what carries on to playback.
                mediaPlayer!!.prepare()

                val seekBar = findViewById<SeekBar>(R.id.seekBar)
                seekBar.max = mediaPlayer!!.duration
            } catch (exc: Exception) {
                // Any failure, such as a missing file or network error, shows the play button
                // again so a tap can retry.
                showLoadErrorMessage()
            }

        }
    }

    /**
     * The shimmer placeholder shows while SentenceStore loads on a background thread. The real
     * adapter is built on the UI thread.
     */
    private fun loadSentences() {
        findViewById<ShimmerRecyclerView>(R.id.shimmerView).showShimmerAdapter()

        doAsync {

            sentences = SentenceStore.load(this@LessonDetailActivity, lesson)

            uiThread {
                setupRecyclerView()
            }
        }
    }

    private fun showLoadErrorMessage() {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.pb).visibility = View.INVISIBLE
            val playButton = findViewById<ImageView>(R.id.playButton)
            playButton.visibility = View.VISIBLE
            Toast.makeText(this@LessonDetailActivity, R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Phrase lessons use PhraseAdapter, Story and News use StoryAdapter, and every other level
     * uses DialogueAdapter. Each one must implement LessonDetailAdsHandler and
     * SentenceHighlightHandler for the casts below and in highlightSentence.
     */
    private fun setupRecyclerView() {
        findViewById<ShimmerRecyclerView>(R.id.shimmerView).hideShimmerAdapter()

        val recyclerView = findViewById<RecyclerView>(R.id.rcv)
        recyclerView.layoutManager = LinearLayoutManager(this@LessonDetailActivity)

        //setup
        adapter = when {
            lesson.level == LessonLevel.Phrase.value -> PhraseAdapter(this@LessonDetailActivity, sentences as ArrayList<SentenceEntry>, this@LessonDetailActivity)
            lesson.level == LessonLevel.Story.value || lesson.level == LessonLevel.News.value ->
                StoryAdapter(this@LessonDetailActivity, sentences as ArrayList<SentenceEntry>, this@LessonDetailActivity)
            else -> DialogueAdapter(this@LessonDetailActivity, sentences as ArrayList<SentenceEntry>, this@LessonDetailActivity)
        }

        //disable animation
        val animator = findViewById<RecyclerView>(R.id.rcv).itemAnimator
        (animator as SimpleItemAnimator).supportsChangeAnimations = false

        lessonDetailAdsHandler = adapter as LessonDetailAdsHandler
        recyclerView.adapter = adapter

        // One native ad is allowed per six sentences, rounded: 20 sentences give 3.33, so 3; 9
        // give 1.5, so 2. An empty list sets no limit.
        if (!sentences!!.isEmpty()) {
            setMaxAdCount((sentences!!.size.toFloat() / 6).roundToInt())
        }
    }

    /**
     * Turns a position in milliseconds into tenths of a second for the adapter. For example, 12345
     * ms highlights 123, and -1 stays -1 because floorDiv rounds down.
     */
    private fun highlightSentence(index: Int) {
        if (adapter != null) {
            (adapter as SentenceHighlightHandler).highlight(Math.floorDiv(index, 100))
        }
    }

    /**
     * If the whole lesson is playing, this only jumps to the sentence and playback carries on in
     * whole-lesson mode. Otherwise the sentence becomes current and plays on its own, starting
     * once the seek completes. A start of 35 seeks to 3500 ms.
     */
    override fun playSentence(sentence: SentenceEntry) {
        if (mediaPlayer == null || !isPrepared) {
            return
        }
        if (!mediaPlayer!!.isPlaying || currentPlayingSentence != null) {
            currentPlayingSentence = sentence

            // The listener removes itself on first call. It then waits 200 ms on the calling
            // thread, starts the player and polls every 50 ms, so the end check in mHandler misses
            // the end by at most about that much.
            mediaPlayer!!.setOnSeekCompleteListener(object : MediaPlayer.OnSeekCompleteListener {
                override fun onSeekComplete(mp: MediaPlayer) {
                    // Only the seek asked for here starts the sentence; later seeks leave it be.
                    mp.setOnSeekCompleteListener(null)
                    SystemClock.sleep(200)
                    mediaPlayer!!.start()

                    // A cancelled java.util.Timer cannot be scheduled again, so each start needs a
                    // new one. The previous one is cancelled first, so that it stops polling.
                    timer?.cancel()
                    timer = Timer()
                    timer!!.schedule(PlaybackTimerTask(), 0, 50)
                }
            })
        }

        mediaPlayer!!.seekTo(sentence.start * 100)
    }

    /**
     * The adapter maps the sentence to a list position, which may differ from its index once
     * native ads are inserted. The call is skipped until sentences are loaded.
     */
    override fun scrollToSentence(sentence: SentenceEntry) {
        if (sentences == null) {
            return
        }
        val position = lessonDetailAdsHandler!!.findSentencePosition(sentence, true)
        findViewById<RecyclerView>(R.id.rcv).smoothScrollToPosition(position)
    }

    @SuppressLint("NewApi")
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        if (!isActivityAlive()) {
            return
        }
        // Playback speed can be set only on API 23 and up: 0.7 in lower mode, otherwise 1.0. The
        // start and pause leave the player paused with the new speed applied, and failures are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val speed = if (ViewPrefs.isLowerMode(this)) 0.7f else 1.0f
                mediaPlayer?.playbackParams = mediaPlayer!!.playbackParams.setSpeed(speed)
                mediaPlayer!!.start()
                mediaPlayer.pause()
                if (ViewPrefs.isLowerMode(this)) {
                    Toast.makeText(this, R.string.text_lower_mode_is_enabled, Toast.LENGTH_LONG).show()
                }
            } catch (ignored: Exception) {}
        }

        // The flag and views are set through runOnUiThread, so the main thread sees them
        // consistently with the controls that read them.
        runOnUiThread {
            isPrepared = true
            findViewById<ProgressBar>(R.id.pb).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.playButton).visibility = View.VISIBLE
        }

        // On completion the UI is reset and polling stops. Without a prior error the player
        // rewinds to 0 and auto-play is enabled. Because onError returns false, MediaPlayer also
        // calls this listener after an error, and hasError skips the rewind.
        mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                //reset buttons
                if (!isActivityAlive()) {
                    return
                }
                findViewById<ImageView>(R.id.playButton).setImageResource(R.drawable.ic_play_media)
                timer!!.cancel()

                findViewById<SeekBar>(R.id.seekBar).progress = 0
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                if (!hasError) {
                    mp!!.seekTo(0)
                    setAutoPlay(true)
                }
            }
        })

        // Setting the progress before startPlayback makes playback begin at the intent's "seek"
        // position.
        findViewById<SeekBar>(R.id.seekBar).progress = seekPosition
        startPlayback()
    }

    /**
     * Polling stops first so no timer reads a released player. A player still loading is released,
     * which leaves isPrepared false so the play button reloads it; a prepared player is only
     * paused and keeps its position.
     */
    override fun onPause() {
        // pause the player
        timer?.cancel()

        val player = mediaPlayer
        if (!isPrepared) {
            player?.release()
        } else {
            player?.pause()
        }

        val playButton = findViewById<ImageView>(R.id.playButton)
        playButton.setImageResource(R.drawable.ic_play_media)
        findViewById<ProgressBar>(R.id.pb).visibility = View.INVISIBLE
        playButton.visibility = View.VISIBLE
        // Dropping the sentence keeps mHandler from pausing at a stale sentence end after
        // returning.
        currentPlayingSentence = null

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        super.onPause()
    }

    /**
     * reset runs only on a prepared player, and both steps ignore exceptions so teardown always
     * reaches super.onDestroy.
     */
    override fun onDestroy() {
        if (mediaPlayer != null) {
            try {
                if (isPrepared) {
                    mediaPlayer?.reset()
                }
            } catch (ignored: Exception) {}

            try {
                mediaPlayer?.release()
            } catch (ignored: Exception) {}
        }

        AbsAdsActivity.setAdsActive(false)
        super.onDestroy()
    }

    /**
     * Returning false marks the error as not handled, so MediaPlayer goes on to the completion
     * listener, which reads hasError.
     */
    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        hasError = true
        return false
    }

    /**
     * The three filter buttons each flip one ViewPrefs flag and redraw the list and button tints.
     * The speed row is shown only on API 23 and up, where PlaybackParams exist.
     */
    @SuppressLint("NewApi")
    private fun setupOptionButtons() {
        val filterOneButton = findViewById<FloatingActionButton>(R.id.btnFilterOne)
        filterOneButton.setOnClickListener {
            ViewPrefs.setFilterOne(this@LessonDetailActivity, !ViewPrefs.isFilterOne(this@LessonDetailActivity))
            updateFilterColorsOfButtons()
        }

        val filterTwoButton = findViewById<FloatingActionButton>(R.id.btnFilterTwo)
        filterTwoButton.setOnClickListener {
            ViewPrefs.setFilterTwo(this@LessonDetailActivity, !ViewPrefs.isFilterTwo(this@LessonDetailActivity))
            updateFilterColorsOfButtons()
        }

        val filterThreeButton = findViewById<FloatingActionButton>(R.id.btnFilterThree)
        filterThreeButton.setOnClickListener {
            ViewPrefs.setFilterThree(this@LessonDetailActivity, !ViewPrefs.isFilterThree(this@LessonDetailActivity))
            updateFilterColorsOfButtons()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<LinearLayout>(R.id.lnSpeed).visibility = View.VISIBLE
        }

        val speedButton = findViewById<FloatingActionButton>(R.id.btnSpeed)
        // The lower-mode preference changes only once the player is prepared. The new speed is
        // applied right away, and a paused player is started and paused again so it stays paused.
        speedButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!isPrepared) {
                        return@setOnClickListener
                    }
                    ViewPrefs.setLowerMode(this@LessonDetailActivity, !ViewPrefs.isLowerMode(this@LessonDetailActivity))

                    val shouldPause = !mediaPlayer!!.isPlaying
                    val speed = if (ViewPrefs.isLowerMode(this@LessonDetailActivity)) 0.7f else 1.0f
                    mediaPlayer!!.playbackParams = mediaPlayer!!.playbackParams.setSpeed(speed)
                    if (shouldPause) {
                        mediaPlayer!!.start()
                        mediaPlayer!!.pause()
                    }

                    if (ViewPrefs.isLowerMode(this@LessonDetailActivity)) {
                        Toast.makeText(this@LessonDetailActivity, R.string.text_lower_mode_is_enabled, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@LessonDetailActivity, R.string.text_lower_mode_is_disabled, Toast.LENGTH_LONG).show()
                    }

                    updateFilterColorsOfButtons()
                } catch (exc: Exception) {
                }
            }
        }

        updateFilterColorsOfButtons()
    }

    /**
     * notifyDataSetChanged rebinds every row so the adapters can apply the current filter
     * preferences. Each button is tinted with the primary color when its flag is on and dark grey
     * when off.
     */
    private fun updateFilterColorsOfButtons() {
        adapter?.notifyDataSetChanged()

        findViewById<FloatingActionButton>(R.id.btnFilterOne).setColorFilter(ContextCompat.getColor(this@LessonDetailActivity,
                if (ViewPrefs.isFilterOne(this@LessonDetailActivity)) R.color.colorPrimary else R.color.md_grey_800))

        findViewById<FloatingActionButton>(R.id.btnFilterTwo).setColorFilter(ContextCompat.getColor(this@LessonDetailActivity,
                if (ViewPrefs.isFilterTwo(this@LessonDetailActivity)) R.color.colorPrimary else R.color.md_grey_800))

        findViewById<FloatingActionButton>(R.id.btnSpeed).setColorFilter(ContextCompat.getColor(this@LessonDetailActivity,
                if (ViewPrefs.isLowerMode(this@LessonDetailActivity)) R.color.colorPrimary else R.color.md_grey_800))

        findViewById<FloatingActionButton>(R.id.btnFilterThree).setColorFilter(ContextCompat.getColor(this@LessonDetailActivity,
                if (ViewPrefs.isFilterThree(this@LessonDetailActivity)) R.color.colorPrimary else R.color.md_grey_800))
    }

    /**
     * Runs on the Timer thread and only reads the player position; every view update happens in
     * mHandler on the main thread.
     */
    private inner class PlaybackTimerTask : TimerTask() {
        override fun run() {
            if (!isActivityAlive()) {
                return
            }
            val msg = Message()
            msg.arg1 = mediaPlayer!!.currentPosition
            mHandler.sendMessage(msg)
        }
    }

    /**
     * An empty ad list shows the fallback ads instead. Otherwise the ads are wrapped as
     * NativeAdItem and handed to the adapter to place among the sentences.
     */
    override fun onNativeAdsLoaded(nativeAds: ArrayList<UnifiedNativeAd>) {
        if (nativeAds.size == 0) {
            showFallbackAds()
        } else {
            lessonDetailAdsHandler!!.loadNativeAds(NativeAdItem.from(nativeAds))
        }
    }

    override fun allowsBackNavigation(): Boolean {
        return true
    }

    /**
     * The toolbar's home arrow closes the activity; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
            when (item.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    /**
     * Implemented by the sentence adapters: it places native ads in the list and maps a sentence
     * to its row position for scrolling.
     */
    interface LessonDetailAdsHandler {
        fun loadNativeAds(nativeAds: ArrayList<NativeAdItem>)

        fun findSentencePosition(sentence: SentenceEntry, animate: Boolean): Int
    }

    /**
     * Implemented by the sentence adapters: highlight receives a position in tenths of a second,
     * or -1 to clear.
     */
    interface SentenceHighlightHandler {
        fun highlight(index: Int)
    }
}
