/*
 * Shows the lessons of one level, starts and binds a media player service that holds them, and
 * drives playback through local broadcasts. Commands go out on "ACTION_FILTER_FROM_ACTIVITY"
 * intents, and state comes back on "ACTION_FILTER_TO_ACTIVITY" to a receiver that is registered
 * only between onResume and onPause. The list is built once the service reports INITIALIZED, or is
 * found initialized on resume, and populateList creates the adapter that most later handlers
 * depend on. Ads are layered on top: native ads are inserted into the list, an interstitial can
 * follow completed lessons, and a rewarded-ad dialog gates locked lessons.
 */
package com.cylerix.fconversation.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.cylerix.fconversation.R
import com.cylerix.fconversation.activity.abs.AbsActivity
import com.cylerix.fconversation.activity.abs.AbsAdsActivity.AdCompletionListener
import com.cylerix.fconversation.adapter.LessonListAdapter
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonMapper
import com.cylerix.fconversation.entry.LessonLevel as Level
import com.cylerix.fconversation.entry.LevelTitles
import com.cylerix.fconversation.layout.AdDialogView
import com.cylerix.fconversation.service.MediaPlayerService
import com.cylerix.fconversation.service.MediaPlayerService.ExtraKey
import com.cylerix.fconversation.service.MediaPlayerService.PlaybackState
import com.cylerix.fconversation.service.MediaPlayerService.PlaybackAction
import com.cylerix.fconversation.service.MediaPlayerService.ServiceCommand
import com.cylerix.fconversation.playlist.PlaybackModes
import com.cylerix.fconversation.widget.TextViewCustomFont
import com.cylerix.fconversation.widget.TouchableImageView
import kotlin.math.roundToInt

class LessonActivity : AbsActivity(), LessonListAdapter.OnLessonSelectedListener, AdDialogView.AdDialogListener {

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected, and also saved and
     * restored with instance state, so a restored value can be true before this instance's own
     * connection has delivered player.
     */
    private var serviceBound: Boolean = false
    /**
     * Read from the "level" extra in onCreate; later code dereferences it with !!, so it must be
     * present.
     */
    private var level: Level? = null
    private var adapter: LessonListAdapter? = null
    /**
     * The service instance taken from its local binder; it stays null until the connection
     * arrives.
     */
    private var player: MediaPlayerService? = null
    /**
     * Keeps the last ad dialog so dismiss() can close it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Counts lessons that reached 100% since the last interstitial; it is reset only when an
     * interstitial is actually shown.
     */
    private var completedCount: Int = 0
    private var pendingExit: Boolean = false

    // Monitor connection with the service
    private val serviceConnection = object : ServiceConnection {
        // The cast expects the service to return its LocalBinder; initializeService runs on every
        // connection, before the bound flag is set.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as MediaPlayerService.LocalBinder
            player = binder.getService()
            player!!.initializeService()
            setServiceBound(true)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            setServiceBound(false)
        }
    }

    fun setServiceBound(bound: Boolean) {
        serviceBound = bound
    }

    override fun isNativeAdEnabled(): Boolean = false

    override fun getAdView(): AdView =
        findViewById(R.id.adView)

    /**
     * Ad requests on this screen are answered with a rewarded ad, and the listener is passed
     * through so the caller can resume after the reward.
     */
    override fun requestAd(completionListener: AdCompletionListener) {
        showRewardedAd(completionListener)
    }

    /**
     * Also strips the ad rows from the list; the adapter is dereferenced with !!, so it must
     * already exist when this runs.
     */
    override fun hideAds() {
        super.hideAds()
        adapter!!.removeAds()
        val adViewLayout = findViewById<ViewGroup>(R.id.adView)
        adViewLayout.visibility = View.GONE
    }

    /**
     * Dispatches on the ACTION extra, and each branch mirrors one playback state in the play
     * button, the spinner and the list row.
     */
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra(ExtraKey.ACTION.extraName)
            // While preparing, the spinner replaces the play button, and progress -1 marks the
            // lesson row as loading.
            if (action == PlaybackAction.PREPARING.intentAction) {
                val progressBar = findViewById<ProgressBar>(R.id.pb)
                progressBar.visibility = View.VISIBLE
                val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
                playPause.visibility = View.INVISIBLE
                if (adapter != null) {
                    val lesson = intent.getSerializableExtra(ExtraKey.LESSON.extraName) as LessonEntry
                    adapter!!.updateProgress(-1, lesson)
                }
            } else if (action == PlaybackAction.PLAY.intentAction) {
                // Without an adapter there is no row to update or scroll to, so the whole PLAY
                // update is skipped, including the button icon.
                if (adapter == null) {
                    return
                }
                val progressBar = findViewById<ProgressBar>(R.id.pb)
                progressBar.visibility = View.GONE
                val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
                playPause.visibility = View.VISIBLE
                playPause.setImageResource(R.drawable.ic_pause_media)
                val lesson = intent.getSerializableExtra(ExtraKey.LESSON.extraName) as LessonEntry
                val listView = findViewById<RecyclerView>(R.id.rcv)
                // Scrolls to the row of the lesson that started, then sets its progress to 0.
                val position = adapter!!.findPosition(lesson, true)
                listView.scrollToPosition(position)
                adapter!!.updateProgress(0, lesson)
            } else if (action == PlaybackAction.PAUSE.intentAction) {
                val progressBar = findViewById<ProgressBar>(R.id.pb)
                progressBar.visibility = View.GONE
                val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
                playPause.visibility = View.VISIBLE
                playPause.setImageResource(R.drawable.ic_play_media)
            } else if (action == PlaybackAction.INITIALIZED.intentAction) {
                // INITIALIZED means the service has loaded its lessons, so the list can now be
                // built from getLessons.
                populateList()
            } else if (action == PlaybackAction.PROGRESS.intentAction) {
                if (adapter == null) {
                    return
                }
                val lesson = intent.getSerializableExtra(ExtraKey.LESSON.extraName) as LessonEntry
                // PERCENT is read as a serializable and cast to Int, so the sender must put an Int
                // value.
                val percent = intent.getSerializableExtra(ExtraKey.PERCENT.extraName) as Int
                adapter!!.updateProgress(percent, lesson)
                // Finished lessons are counted only while ads may be shown. Example: the third
                // lesson reaching 100 makes completedCount 3 and tries an interstitial; if
                // showInterstitialAd returns false, the count stays at 3 and the next completion
                // tries again.
                if (percent == 100 && canShowAds()) {
                    completedCount++
                    if (completedCount >= 3) {
                        val shouldRequest = showInterstitialAd(false)
                        if (shouldRequest) {
                            completedCount = 0
                            // Playback is paused through the service before the interstitial takes
                            // the screen.
                            val pauseIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
                            pauseIntent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PAUSE.intentAction)
                            LocalBroadcastManager.getInstance(this@LessonActivity)
                                .sendBroadcast(pauseIntent)
                            pendingExit = true
                        }
                    }
                }
            } else if (action == PlaybackAction.ERROR.intentAction) {
                // A download error first returns the controls to idle, then shows a toast.
                showDownloadError()
            } else if (action == PlaybackAction.END.intentAction) {
                // END returns the controls to the idle play state and clears the playing row.
                resetPlayback()
            }
        }
    }

    override fun dismiss() {
        // Any exception from dismissing is caught and printed, so a dialog in a bad window state
        // does not crash the activity.
        try {
            if (alertDialog != null && alertDialog!!.isShowing) {
                alertDialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist)
        // Must run before setupToolbar, which reads level for the title; it also starts and binds
        // the service.
        readLevelFromIntent()
        setupToolbar()
        setupAds()
    }

    /**
     * Unbinds what onCreate bound, and stops the service only if it connected. The started service
     * would otherwise outlive the binding.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConnection)
        if (serviceBound && player != null) {
            player!!.stopSelf()
        }
    }

    override fun onPause() {
        super.onPause()
        // While the activity is paused, broadcasts from the service are not received; onResume
        // reads the state back from the service directly.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onNativeAdsLoaded(nativeAds: ArrayList<UnifiedNativeAd>) {
        if (isAdFree()) return
        // An empty result falls back to other ads; otherwise the native ads are mapped to list
        // entries. The adapter must exist here.
        if (nativeAds.size == 0) {
            showFallbackAds()
        } else {
            adapter!!.addAds(LessonMapper.fromNativeAds(nativeAds))
        }
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadcastReceiver, IntentFilter("ACTION_FILTER_TO_ACTIVITY"))

        // The button state is read from the service itself, because updates sent while paused were
        // not received.
        updatePlayState()
        // An INITIALIZED event sent while paused was missed, so the list is filled here.
        if (adapter == null && player?.getPlaybackState() == PlaybackState.INITIALIZED) populateList()

        if (adapter != null) {
            // Rebinds every row so progress or ad changes made while paused show up.
            adapter!!.notifyDataSetChanged()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // The bound flag is saved under "ServiceState" and read back in onRestoreInstanceState.
        outState.putBoolean("ServiceState", serviceBound)
        super.onSaveInstanceState(outState)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        serviceBound = savedInstanceState.getBoolean("ServiceState")
    }

    private fun readLevelFromIntent() {
        // The cast throws if the "level" extra is missing or of another type. The shimmer
        // placeholder stays visible until populateList hides it.
        level = intent.getSerializableExtra("level") as Level
        val recyclerView = findViewById<ShimmerRecyclerView>(R.id.shimmerRecyclerView)
        recyclerView.showShimmerAdapter()
        startPlayerService()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onLessonSelected(item: LessonEntry) {
        // Sends SELECTED with the lesson to the service and marks its row as loading right away,
        // before any PREPARING broadcast arrives.
        val intent = Intent("ACTION_FILTER_FROM_ACTIVITY")
        intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.SELECTED.intentAction)
        intent.putExtra(ExtraKey.LESSON.extraName, item)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        adapter!!.updateProgress(-1, item)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        val toolbarTitle = findViewById<TextViewCustomFont>(R.id.tvTitle)
        // level is non-null here only because onCreate runs readLevelFromIntent first.
        toolbarTitle.text = LevelTitles.Formatter.getTitle(this, level!!)
        this.setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * Called from populateList, after the service has connected, since the play/pause click
     * dereferences player.
     */
    private fun setupControls() {
        val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
        playPause.setOnClickListener {
            // The action follows the service's current state rather than the icon: PLAYING sends
            // PAUSE, and any other state sends PLAY.
            val playPauseAction: String? = if (player!!.getPlaybackState() == PlaybackState.PLAYING) {
                PlaybackAction.PAUSE.intentAction
            } else {
                PlaybackAction.PLAY.intentAction
            }
            val intent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            intent.putExtra(ExtraKey.ACTION.extraName, playPauseAction)
            LocalBroadcastManager.getInstance(this@LessonActivity).sendBroadcast(intent)
        }

        val next = findViewById<TouchableImageView>(R.id.btnNext)
        next.setOnClickListener {
            val intent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.NEXT.intentAction)
            LocalBroadcastManager.getInstance(this@LessonActivity).sendBroadcast(intent)
        }

        val previous = findViewById<TouchableImageView>(R.id.btnPrevious)
        previous.setOnClickListener {
            val intent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PREVIOUS.intentAction)
            LocalBroadcastManager.getInstance(this@LessonActivity).sendBroadcast(intent)
        }

        val shuffle = findViewById<ImageView>(R.id.btnShuffle)
        shuffle.setOnClickListener {
            // The stored mode is toggled first and the icon is tinted from the new value, primary
            // color when on and grey when off; the service then gets a SHUFFLE notice. Repeat
            // below is only stored and tinted, with no broadcast.
            PlaybackModes.toggleShuffle(this@LessonActivity)
            val iconTintRes = if (PlaybackModes.isShuffleOn(this@LessonActivity)) R.color.colorPrimary else R.color.md_grey_500
            findViewById<ImageView>(R.id.btnShuffle)
                    .setColorFilter(ContextCompat.getColor(this@LessonActivity, iconTintRes))

            val shuffleIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
            shuffleIntent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.SHUFFLE.intentAction)
            LocalBroadcastManager.getInstance(this@LessonActivity).sendBroadcast(shuffleIntent)
        }

        val loopMode = findViewById<ImageView>(R.id.btnRepeat)
        loopMode.setOnClickListener {
            PlaybackModes.toggleRepeat(this@LessonActivity)
            val iconTintRes =
                    if (PlaybackModes.isRepeatOn(this@LessonActivity)) R.color.colorPrimary else R.color.md_grey_500
            findViewById<ImageView>(R.id.btnRepeat)
                    .setColorFilter(ContextCompat.getColor(this@LessonActivity, iconTintRes))
        }
    }

    private fun showDownloadError() {
        resetPlayback()
        Toast.makeText(this, R.string.alert_cant_download_data, Toast.LENGTH_LONG).show()
    }

    private fun showEmptyListDialog() {
        // An empty Favorite level is a normal state and gets a dialog that goes back; for any
        // other level an empty list is treated as a load failure and the activity finishes.
        if (level!! == Level.Favorite) {
            val alert = AlertDialog.Builder(this)
            alert.setTitle(R.string.title_empty_list)
            alert.setMessage(R.string.text_favorite_lesson_empty)
            alert.setCancelable(false)
            alert.setPositiveButton(R.string.btn_OK) { _, _ -> onBackPressed() }
            alert.show()
        } else {
            Toast.makeText(this, R.string.text_alert_init_data_fail, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Idle state: spinner hidden, play icon shown, and -1 clears the playing row if the list
     * exists.
     */
    private fun resetPlayback() {
        val progressBar = findViewById<ProgressBar>(R.id.pb)
        progressBar.visibility = View.GONE
        val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
        playPause.visibility = View.VISIBLE
        playPause.setImageResource(R.drawable.ic_play_media)
        adapter?.setPlayingPosition(-1)
    }

    private fun populateList() {
        val shimmerRecyclerview = findViewById<ShimmerRecyclerView>(R.id.shimmerRecyclerView)
        // The shimmer is hidden before the empty check, so the empty case does not leave the
        // placeholder on screen.
        shimmerRecyclerview.hideShimmerAdapter()
        val lessons = player!!.getLessons()
        if (lessons.isEmpty()) {
            showEmptyListDialog()
            return
        }

        val recyclerView = findViewById<RecyclerView>(R.id.rcv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = LessonListAdapter(this, LessonMapper.fromLessons(lessons), !this.isAdFree(), this)
        recyclerView.adapter = adapter
        setupControls()
        if (lessons.size > 0) {
            // one ad per ten lessons
            val adsMaxCount = lessons.size.toFloat() / 10
            this.setMaxAdCount(adsMaxCount.roundToInt())
        }
        if (!this.isAdFree()) {
            this.loadNativeAds()
        }
    }

    /**
     * Returns early until the service is connected, then maps PLAYING to the pause icon, PREPARING
     * to the spinner, and any other state to the idle controls.
     */
    private fun updatePlayState() {
        if (!serviceBound || player == null) {
            return
        }

        if (player!!.getPlaybackState() == PlaybackState.PLAYING) {
            val progressBar = findViewById<ProgressBar>(R.id.pb)
            progressBar.visibility = View.GONE
            val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
            playPause.visibility = View.VISIBLE
            playPause.setImageResource(R.drawable.ic_pause_media)
        } else if (player!!.getPlaybackState() == PlaybackState.PREPARING) {
            val progressBar = findViewById<ProgressBar>(R.id.pb)
            progressBar.visibility = View.VISIBLE
            val playPause = findViewById<TouchableImageView>(R.id.ivPlay)
            playPause.visibility = View.INVISIBLE
            adapter?.setPlayingPosition(-1)
        } else {
            resetPlayback()
        }
    }

    /**
     * The service is started with START_SERVICE and the level, as a foreground service on Android
     * O and later, and is then bound with BIND_AUTO_CREATE so onServiceConnected delivers the
     * instance.
     */
    private fun startPlayerService() {
        if (!serviceBound) {
            val intent = Intent(this, MediaPlayerService::class.java)
            intent.putExtra(ExtraKey.LEVEL.extraName, level!!)
            intent.action = ServiceCommand.START_SERVICE.commandName
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onLessonClicked(lesson: LessonEntry) {
        // A locked lesson without ad-free status or an earned reward opens the ad dialog, and on
        // completion this method calls itself again, which passes once isRewardEarned is true.
        // Otherwise it opens the detail screen and tells the service to pause and drop its
        // notification.
        if (lesson.isLocked() && !isAdFree() && !isRewardEarned()) {
            showAdDialog(object : AdCompletionListener {
                override fun onComplete() {
                    onLessonClicked(lesson)
                }
            })
            return
        }
        val intent = Intent(this, LessonDetailActivity::class.java)
        intent.putExtra("lesson", lesson)
        intent.putExtra("isPlaying", false)
        startActivity(intent)
        val pauseIntent = Intent("ACTION_FILTER_FROM_ACTIVITY")
        pauseIntent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PAUSE_AND_REMOVE_NOTIFICATION.intentAction)
        pauseIntent.putExtra(ExtraKey.LESSON.extraName, lesson)
        LocalBroadcastManager.getInstance(this).sendBroadcast(pauseIntent)
    }

    private fun showAdDialog(listener: AdCompletionListener) {
        val builder = AlertDialog.Builder(this)
        builder.setView(AdDialogView(this, this, rewardedAd(), listener))
        alertDialog = builder.create()
        val window = alertDialog!!.window
        // A transparent window background lets the AdDialogView layout show as drawn; the dialog
        // is stored so dismiss() can close it.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog!!.show()
    }
}
