/*
 * Plays a level's lessons one after another with MediaPlayer and reports each change to the
 * screens through local broadcasts. The single field state is a small state machine: UI
 * broadcasts, phone-call changes, headphone unplugs, track completion and transient audio-focus
 * loss are turned into PlaybackAction values and passed to processAction, which chooses to start,
 * pause, prepare or skip by looking at state. prepareTrack builds a new player for
 * playlist.currentLesson and prepares it asynchronously. onPrepared then starts playback, and
 * onCompletion moves to the next lesson. The START_SERVICE intent must deliver the level before
 * initializeService builds the playlist, and no action that touches the playlist may run before
 * that.
 */
package com.cylerix.fconversation.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.support.v4.media.session.MediaControllerCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerix.fconversation.R
import com.cylerix.fconversation.activity.abs.AbsAdsActivity
import com.cylerix.fconversation.common.Cons
import com.cylerix.fconversation.entry.LessonEntry
import com.cylerix.fconversation.entry.LessonLevel
import com.cylerix.fconversation.playlist.PlaybackModes

import org.jetbrains.anko.doAsync

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * The service registers itself as the player's prepared, error and completion listener and as the
 * audio-focus listener, so those callbacks all read and write the same state field.
 */
class MediaPlayerService : Service(),
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    AudioManager.OnAudioFocusChangeListener {

    /**
     * Each intentAction string is used in two ways: as the ACTION extra read from incoming UI
     * broadcasts, and as the ACTION extra of outgoing state reports. PREPARING, INITIALIZED,
     * ERROR, END and PROGRESS are only ever sent.
     */
    enum class PlaybackAction(val intentAction: String) {
        PLAY("${Cons.actionPrefix()}.PLAY"),
        START("${Cons.actionPrefix()}.START"),
        RESUME("${Cons.actionPrefix()}.RESUME"),
        PAUSE("${Cons.actionPrefix()}.PAUSE"),
        PAUSE_AND_REMOVE_NOTIFICATION("${Cons.actionPrefix()}.PAUSE_AND_REMOVE_NOTIFICATION"),
        PREVIOUS("${Cons.actionPrefix()}.PREVIOUS"),
        NEXT("${Cons.actionPrefix()}.NEXT"),
        NEXT_FORCE("${Cons.actionPrefix()}.NEXT_FORCE"),
        STOP("${Cons.actionPrefix()}.STOP"),
        SELECTED("${Cons.actionPrefix()}.SELECTED"),
        NOISE("${Cons.actionPrefix()}.NOISE"),
        PREPARING("${Cons.actionPrefix()}.PREPARING"),
        INITIALIZED("${Cons.actionPrefix()}.INITIALIZED"),
        ERROR("${Cons.actionPrefix()}.ERROR"),
        END("${Cons.actionPrefix()}.END"),
        PROGRESS("${Cons.actionPrefix()}.PROGRESS"),
        SHUFFLE("${Cons.actionPrefix()}.SHUFFLE")
    }

    enum class ServiceCommand(val commandName: String) {
        START_SERVICE("START_SERVICE"),
    }

    /**
     * SKIPP is a short-lived state that NEXT, NEXT_FORCE, PREVIOUS and SELECTED set just before
     * calling PLAY. Because it matches none of the states that PLAY resumes or ignores, the track
     * is always prepared again. NOISED marks a pause caused by the system rather than the user.
     */
    enum class PlaybackState {
        NONE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        ERROR,
        END,
        STOPPED,
        NOISED,
        RELEASED,
        LOSS,
        SKIPP,
        INITIALIZED
    }

    enum class ExtraKey(val extraName: String) {
        ACTION("ACTION"),
        LESSON("LESSON"),
        LEVEL("LEVEL"),
        PERCENT("PERCENT"),
    }

    /**
     * The notification builder and the notification channel must use the same id, so both read it
     * from this field.
     */
    private val channelId = "my_channel_01"
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): MediaPlayerService = this@MediaPlayerService
    }

    /**
     * Returns an empty list until initializeService's background block has assigned playlist.
     */
    fun getLessons(): ArrayList<LessonEntry> = if (!::playlist.isInitialized) arrayListOf() else playlist.lessons

    fun getPlaybackState() = state

    private lateinit var telephonyManager: TelephonyManager
    private lateinit var phoneStateListener: PhoneStateListener

    private var audioManager: AudioManager? = null
    private lateinit var playControllerBroadcastReceiver: BroadcastReceiver
    private lateinit var becomingNoisyReceiver: BroadcastReceiver

    /**
     * This field is written on the main thread and also from the doAsync block in
     * initializeService.
     */
    private var state = PlaybackState.NONE

    private var transportControls: MediaControllerCompat.TransportControls? = null
    /**
     * Assigned only in initializeService. Actions that reach it (skips, SHUFFLE, broadcasts while
     * PLAYING or PREPARING) need that to have happened first.
     */
    private lateinit var playlist: PlaybackModes
    private var progressTimer: Timer? = null

    /**
     * Set only from the START_SERVICE intent and read by initializeService, so that intent has to
     * come first.
     */
    private lateinit var level: LessonLevel

    /**
     * A new instance replaces this one on every prepareTrack. Once the old one has been freed,
     * state RELEASED is what prevents it from being stopped or released a second time.
     */
    private lateinit var mediaPlayer: MediaPlayer
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onPrepared(mp: MediaPlayer) {
        // The completion listener is attached only after a successful prepare. With onError
        // returning false, MediaPlayer would otherwise report completion for a track that failed
        // while preparing.
        mediaPlayer.setOnCompletionListener(this@MediaPlayerService)
        // A PAUSE that arrived while preparing leaves state PAUSED, so the finished preparation
        // does not auto-start the track; PLAY starts it later.
        if (state == PlaybackState.PAUSED) return
        state = PlaybackState.PREPARED
        startPlayback()
    }

    /**
     * The LEVEL extra is cast without a null check, so a START_SERVICE intent must carry a
     * LessonLevel. START_NOT_STICKY means the system does not restart the service after killing
     * it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.action == ServiceCommand.START_SERVICE.commandName) {
            level = intent.getSerializableExtra(ExtraKey.LEVEL.extraName) as LessonLevel
        } else {
            handleTransportIntent(intent)
        }
        return START_NOT_STICKY
    }

    /**
     * Ducking drops the volume to 0.1, and GAIN sets it back to full. A transient loss pauses as
     * NOISED so that GAIN can resume it. A permanent loss releases the player and leaves state
     * LOSS, so the next PLAY asks for focus again.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (state == PlaybackState.PLAYING) mediaPlayer.setVolume(1.0f, 1.0f)
                if (state == PlaybackState.NOISED) processAction(PlaybackAction.RESUME)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (state == PlaybackState.PLAYING) mediaPlayer.setVolume(0.1f, 0.1f)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (state == PlaybackState.PLAYING) {
                    processAction(PlaybackAction.NOISE)
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                abortPlayback(true)
            }
        }
    }

    /**
     * Intent actions are compared without regard to case. Nothing happens when the intent has no
     * action or transportControls is null.
     */
    private fun handleTransportIntent(intent: Intent) {
        val action = intent.action ?: return
        val controls = transportControls ?: return

        if (action.equals(PlaybackAction.PLAY.intentAction, true)) {
            controls.play()
        } else if (action.equals(PlaybackAction.PAUSE.intentAction, true)) {
            controls.pause()
        } else if (action.equals(PlaybackAction.NEXT.intentAction, true)) {
            controls.skipToNext()
        } else if (action.equals(PlaybackAction.PREVIOUS.intentAction, true)) {
            controls.skipToPrevious()
        } else if (action.equals(PlaybackAction.STOP.intentAction, true)) {
            controls.stop()
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the old one is cancelled and a new one is
     * created. The first tick is immediate, and later ticks come every 300 ms.
     */
    private fun startProgressTimer() {
        cancelProgressTimer()
        progressTimer = Timer()
        progressTimer?.schedule(ProgressTask(), 0, 300)
    }

    /**
     * Freeing the previous player first means at most one player holds resources. With no current
     * lesson the playlist is treated as finished, which reports END.
     */
    private fun prepareTrack(index: Int = 0) {
        // Reset media player
        releasePlayer()
        if (playlist.currentLesson == null) {
            onPlaylistEnded()
            return
        }

        state = PlaybackState.PREPARING
        broadcastState()

        try {
            mediaPlayer = MediaPlayer()

            mediaPlayer.reset()
            mediaPlayer.setOnErrorListener(this)

            // Prepare asynchronously
            mediaPlayer.setOnPreparedListener(this)

            // Take a track from server/cache
            val track = playlist.currentLesson!!
            // A downloaded copy at the lesson's local path is used when it exists; otherwise the
            // lesson is streamed from audioUrl.
            mediaPlayer.setDataSource(if (File(track.getLocalPath(this)).exists()) track.getLocalPath(this) else track.audioUrl)

            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            abortPlayback()
            e.printStackTrace()
        }
    }

    private fun cancelProgressTimer() {
        progressTimer?.cancel()
    }

    /**
     * The final 100 percent goes out while state is still PLAYING. Without that state
     * broadcastState would not send progress. NEXT then lets PlaybackModes choose the following
     * lesson without forcing it.
     */
    override fun onCompletion(mp: MediaPlayer) {
        broadcastState(100)
        cancelProgressTimer()
        AbsAdsActivity.setAudioPlaying(false)
        processAction(PlaybackAction.NEXT)
    }

    /**
     * Sets ERROR, reports it, then frees the player. Returning false tells MediaPlayer the error
     * was not handled.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        abortPlayback()
        return false
    }

    /**
     * The foreground notification is posted before the listeners are registered, so the service is
     * in the foreground before any callback can start playback.
     */
    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
        registerListeners()
    }

    /**
     * The player is freed first, so no callback from the telephony, noisy or UI listeners can
     * reach a player that is being torn down.
     */
    override fun onDestroy() {
        releasePlayer()
        unregisterListeners()
        abandonAudioFocus()
        super.onDestroy()
    }

    /**
     * Used when a notification-driven pause hits a player that is still preparing. The player is
     * released directly, so a later releasePlayer sees STOPPED; its reset and release then run
     * inside try blocks on a player that is already freed.
     */
    private fun stopAndRelease() {
        mediaPlayer.release()
        state = PlaybackState.STOPPED
        broadcastState()
        cancelProgressTimer()
    }

    /**
     * pNoisy picks NOISED, which RESUME and a focus GAIN restart, over PAUSED, which only an
     * explicit PLAY restarts.
     */
    private fun pausePlayback(pNotification: Boolean = false, pNoisy: Boolean = false) {
        // A player still preparing cannot pause; the PAUSED state alone keeps onPrepared from
        // starting it.
        if (state != PlaybackState.PREPARING) mediaPlayer.pause()
        state = if (pNoisy) PlaybackState.NOISED else PlaybackState.PAUSED
        broadcastState()
        cancelProgressTimer()
    }

    /**
     * The volume is set back to full on every start, which undoes any earlier ducking.
     */
    private fun startPlayback() {
        mediaPlayer.setVolume(1.0f, 1.0f)

        mediaPlayer.start()
        state = PlaybackState.PLAYING

        broadcastState()
        startProgressTimer()
    }

    /**
     * The state is reported before releasePlayer runs, because releasePlayer overwrites it with
     * RELEASED. Neither ERROR nor LOSS is PLAYING, so the player is reset and released without
     * being stopped.
     */
    private fun abortPlayback(pLoss: Boolean = false) {
        state = if (pLoss) PlaybackState.LOSS else PlaybackState.ERROR
        broadcastState()
        releasePlayer()
        // LOSS outlasts the release, so PLAY and RESUME ask for focus again.
        if (pLoss) state = PlaybackState.LOSS
    }

    /**
     * NONE means no player has been created yet, and RELEASED means the current one is already
     * freed. Both cases return early. The progress timer is cancelled in either case.
     */
    private fun releasePlayer() {
        cancelProgressTimer()

        if (state == PlaybackState.NONE || state == PlaybackState.RELEASED)
            return

        // stop is called only from PLAYING. From any other live state, including SKIPP while a
        // track was playing, the player goes straight to reset and release.
        if (state == PlaybackState.PLAYING)
            mediaPlayer.stop()

        if (::mediaPlayer.isInitialized && state != PlaybackState.RELEASED) {
            try {
                mediaPlayer.reset()
            } catch (e: Exception) {
            }

            try {
                mediaPlayer.release()
            } catch (e: Exception) {
            }
        }
        state = PlaybackState.RELEASED
    }

    /**
     * Runs on the Timer's own thread and does no work beyond posting a message.
     */
    private inner class ProgressTask : TimerTask() {
        override fun run() {
            // The message is queued on the main looper, so the handler reads the player on the
            // thread that releases and replaces it.
            handler.sendMessage(Message())
        }
    }


    /**
     * The handler is created while the service object is built on the main thread, so messages are
     * handled there. Integer math gives, for example, 45000 ms of 180000 ms as 45000*100/180000 =
     * 25. Durations of zero or less send nothing. The Int product stays in range only for
     * positions below 21,474,837 ms.
     */
    private val handler: Handler = Handler(Handler.Callback {
        if (state == PlaybackState.PLAYING) {
            val duration = mediaPlayer.duration
            if (duration > 0) {
                broadcastState(mediaPlayer.currentPosition * 100 / duration)
            }
        }
        false
    })

    /**
     * Ringing or an active call pauses only PLAYING audio, as NOISED. When the call ends, RESUME
     * restarts only that NOISED audio.
     */
    private fun registerListeners() {
        // Complete/Canceled call
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> processAction(
                        PlaybackAction.NOISE
                    )
                    TelephonyManager.CALL_STATE_IDLE -> processAction(PlaybackAction.RESUME)
                    else -> Unit
                }
            }
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        // UI button event
        playControllerBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.getStringExtra(ExtraKey.ACTION.extraName)
                when (action) {
                    PlaybackAction.PLAY.intentAction -> processAction(PlaybackAction.PLAY)
                    PlaybackAction.PAUSE.intentAction -> processAction(PlaybackAction.PAUSE)
                    PlaybackAction.PAUSE_AND_REMOVE_NOTIFICATION.intentAction -> processAction(
                        PlaybackAction.PAUSE_AND_REMOVE_NOTIFICATION
                    )
                    PlaybackAction.NEXT.intentAction -> processAction(PlaybackAction.NEXT_FORCE)
                    PlaybackAction.PREVIOUS.intentAction -> processAction(PlaybackAction.PREVIOUS)
                    PlaybackAction.SELECTED.intentAction -> processAction(
                        PlaybackAction.SELECTED,
                        intent!!.getSerializableExtra(ExtraKey.LESSON.extraName) as LessonEntry
                    )
                    PlaybackAction.STOP.intentAction -> processAction(PlaybackAction.STOP)
                    PlaybackAction.SHUFFLE.intentAction -> playlist.shuffle()
                    else -> Unit
                }
            }
        }

        // Ear phone off event
        becomingNoisyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                processAction(PlaybackAction.NOISE)
            }
        }
        registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        // Commands from screens come in on this local action. Reports go back out on
        // "ACTION_FILTER_TO_ACTIVITY" in broadcastState.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(playControllerBroadcastReceiver, IntentFilter("ACTION_FILTER_FROM_ACTIVITY"))
    }

    /**
     * Returns LOSS when focus could not be regained and NONE otherwise. No caller in this class
     * reads the result.
     */
    private fun processAction(pAction: PlaybackAction, pLesson: LessonEntry? = null): PlaybackState {
        when (pAction) {
            PlaybackAction.RESUME -> {
                // From LOSS, a refused focus request keeps LOSS. If focus is granted, RESUME still
                // does nothing, because state is LOSS rather than NOISED.
                if (state == PlaybackState.LOSS && !requestAudioFocus()) {
                    abortPlayback(true)
                    return PlaybackState.LOSS
                }
                // RESUME restarts only NOISED playback. A call ending leaves a user pause paused.
                if (state == PlaybackState.NOISED) {
                    startPlayback()
                }
            }
            PlaybackAction.START -> {
                if (state == PlaybackState.PREPARED)
                    startPlayback()
            }
            PlaybackAction.PLAY -> {
                // From LOSS with focus granted, the state is neither a resumable nor a busy state,
                // so the else branch prepares the current lesson again.
                if (state == PlaybackState.LOSS && !requestAudioFocus()) {
                    abortPlayback(true)
                    return PlaybackState.LOSS
                }
                // Paused, prepared and noise-paused players already hold a prepared track and just
                // start. PREPARING and PLAYING are left alone, and every other state prepares the
                // current lesson.
                if (state == PlaybackState.PAUSED || state == PlaybackState.PREPARED || state == PlaybackState.NOISED) {
                    startPlayback()
                } else if (state != PlaybackState.PREPARING && state != PlaybackState.PLAYING) {
                    prepareTrack()
                }
            }
            // A pause during PREPARING only sets PAUSED. onPrepared then returns without starting,
            // and a later PLAY starts the prepared player.
            PlaybackAction.PAUSE -> if (state == PlaybackState.PLAYING || state == PlaybackState.PREPARING) pausePlayback()

            // After the first branch pauses, state is PAUSED, so at most one of the two branches
            // runs for a single call.
            PlaybackAction.PAUSE_AND_REMOVE_NOTIFICATION -> {
                if (state == PlaybackState.PLAYING)
                    pausePlayback(true)
                if (state == PlaybackState.PREPARING)
                    stopAndRelease()
            }

            PlaybackAction.NOISE -> if (state == PlaybackState.PLAYING) {
                pausePlayback(pNoisy = true)
            }

            // This leaves state RELEASED, so the next PLAY prepares the current lesson from the
            // start.
            PlaybackAction.STOP -> releasePlayer()

            // Setting SKIPP before PLAY makes PLAY prepare the new current lesson even if the old
            // one was PLAYING or PAUSED.
            PlaybackAction.NEXT -> {
                playlist.next()
                this.state = PlaybackState.SKIPP
                processAction(PlaybackAction.PLAY)
            }

            PlaybackAction.NEXT_FORCE -> {
                playlist.next(pForceNext = true)
                state = PlaybackState.SKIPP
                processAction(PlaybackAction.PLAY)
            }

            PlaybackAction.PREVIOUS -> {
                playlist.previous()
                state = PlaybackState.SKIPP
                processAction(PlaybackAction.PLAY)
            }

            // A SELECTED action without a lesson is ignored.
            PlaybackAction.SELECTED -> if (pLesson != null) {
                playlist.select(pLesson)
                state = PlaybackState.SKIPP
                processAction(PlaybackAction.PLAY)
            }
            else -> Unit
        }
        return PlaybackState.NONE
    }

    private fun unregisterListeners() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        unregisterReceiver(becomingNoisyReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playControllerBroadcastReceiver)
    }

    /**
     * A negative pProgress, the default, reports a state change, and 0 or more reports a PROGRESS
     * percentage. While PLAYING with no current lesson, nothing is sent. States with no branch
     * here still send an intent, but with no ACTION extra.
     */
    private fun broadcastState(pProgress: Int = -1) {
        AbsAdsActivity.setAudioPlaying(state == PlaybackState.PLAYING)
        val intent = Intent("ACTION_FILTER_TO_ACTIVITY")
        when (state) {
            PlaybackState.PLAYING -> {
                if (pProgress >= 0) {
                    intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PROGRESS.intentAction)
                    intent.putExtra(ExtraKey.PERCENT.extraName, pProgress)
                } else {
                    intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PLAY.intentAction)
                }
                intent.putExtra(ExtraKey.LESSON.extraName, playlist.currentLesson ?: return)
            }
            PlaybackState.PAUSED -> intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PAUSE.intentAction)
            PlaybackState.INITIALIZED -> intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.INITIALIZED.intentAction)
            PlaybackState.PREPARING -> {
                intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.PREPARING.intentAction)
                intent.putExtra(ExtraKey.LESSON.extraName, playlist.currentLesson)
            }
            PlaybackState.LOSS, PlaybackState.ERROR -> intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.ERROR.intentAction)
            PlaybackState.END -> intent.putExtra(ExtraKey.ACTION.extraName, PlaybackAction.END.intentAction)
            else -> Unit
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * END is reported before the playlist is told it has ended.
     */
    private fun onPlaylistEnded() {
        state = PlaybackState.END
        broadcastState()
        playlist.onEnded()
    }

    /**
     * Runs only on Android O and later, where a channel must exist before the notification is
     * shown. On earlier versions the service does not call startForeground. The channel is low
     * importance, with no sound, vibration or badge.
     */
    private fun startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
            notificationBuilder.setOngoing(true)
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
            notificationBuilder.setPriority(Notification.PRIORITY_MIN)
            notificationBuilder.setCategory("service")
            val notification = notificationBuilder.build()
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The user-visible name of the channel.
            val name = "my_channel"
            // The user-visible description of the channel.
            val description = "This is my channel"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(channelId, name, importance)
            // Configure the notification channel.
            mChannel.description = description
            mChannel.enableLights(true)
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.lightColor = Color.RED
            mChannel.setSound(null, null)
            mChannel.enableVibration(false)
            mChannel.setShowBadge(false)
            notificationManager.createNotificationChannel(mChannel)
            startForeground(101, notification)
        }
    }

    /**
     * Keeps the AudioManager in a field so abandonAudioFocus can use it later. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts as success, so a delayed grant returns false even though
     * delayed gain is accepted.
     */
    private fun requestAudioFocus(): Boolean {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val result: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager!!.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            )
        } else {
            audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Returns false without calling the system when focus was never requested.
     */
    private fun abandonAudioFocus(): Boolean {
        if (audioManager == null) return false
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager!!.abandonAudioFocusRequest(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
            )
        } else {
            audioManager!!.abandonAudioFocus(this)
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Runs at most once after playlist is assigned. Building the playlist and requesting focus
     * happen on a background thread. A refused focus request ends in ERROR; otherwise INITIALIZED
     * is broadcast.
     */
    fun initializeService() {
        if (::playlist.isInitialized) return
        doAsync {
            playlist = PlaybackModes(this@MediaPlayerService, level)

            if (!requestAudioFocus()) {
                abortPlayback()
                return@doAsync
            }
            state = PlaybackState.INITIALIZED
            broadcastState()
        }
    }
}
