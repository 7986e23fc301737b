/*
 * Drives one shared media player over a playlist from static entry points, keeping all state in
 * static fields read by several threads. Commands such as Play, PlayNext and SyncCurrentMedia are
 * wrapped in a message and posted to a handler thread started on demand, where one instance runs
 * them in order; Stop, Seek, pauseAsync and SetCurrentPlaylist run as background tasks instead.
 * Playing an item releases the old player, builds a new one, prepares it, and once prepared seeks
 * to the item's saved position and starts. A repeating progress loop then writes the position back
 * into the item and publishes it. Completion, error and audio-focus callbacks land on the same
 * instance and advance the playlist, retry, or record the error and state.
 */
package lib.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;

import lib.player.speedplayer.CustomMediaPlayer;
import lib.utils.Utils;

import rx.subjects.PublishSubject;

/**
 * A single instance, created by initialize, serves as the listener for every player it builds and
 * as the target of the handler's commands, so initialize must run before any command or static
 * play call.
 */
public class Player extends PlayerBase implements MediaPlayer.OnCompletionListener, MediaPlayerInterface.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = Player.class.getSimpleName();

    /**
     * Null until a playlist has been set or a play has begun; SetCurrentPlaylist resets it to
     * null.
     */
    public static STATES state;
    /**
     * The one player in use; releaseMediaPlayer nulls it, and the next play builds a fresh one
     * through the factory.
     */
    public static MediaPlayerInterface mediaPlayer;
    /**
     * Pending Play(media) tasks keyed by their own hash code; the handler removes and completes
     * each one after it runs the play.
     */
    public static HashMap<Integer, TaskCompletionSource> playTasks = new HashMap<>();
    public static IPlaylist playlist;
    public static PlaylistSettings Settings = new PlaylistSettings();
    public static Context Context;
    /**
     * Milliseconds between two runs of the progress loop.
     */
    public static int ProgressUpdatesInterval = 1000;
    public static PublishSubject<IMedia> ProgressEvents = PublishSubject.create();
    /**
     * The item currently bound to the player, as opposed to the item at the playlist index; it is
     * cleared on every release and set again only after a player has been built or prepared for
     * it.
     */
    public static IMedia media;
    public static Class VideoViewContainerClass;
    /**
     * Early-completion retries left; onCompletion lowers it and resets it to 1 only after a real
     * completion.
     */
    static int _onCompleteRetries = 1;
    static Task _playTask;
    static Intent _broadcastIntent;
    /**
     * Handler of the running progress loop, or null when none runs; it is swapped and cleared
     * under the Player.class lock.
     */
    static Handler _progressHandler;
    static HandlerThread _thread;
    static WifiManager.WifiLock _wifiLock;
    private static Looper _serviceLooper;
    private static ServiceHandler _serviceHandler;
    private static Player _instance;
    /**
     * Runs on the looper of the thread that created _progressHandler and reposts itself, so one
     * run per interval continues until stopProgressUpdates clears the handler.
     */
    private static Runnable _sendProgressUpdates = new Runnable() {
        @Override
        public void run() {
            IMedia m = Player.GetCurrentMedia();
            if (m != null) {
                int pos = Player.getCurrentPosition();
                // A position of 0 is not written back, so a player that reports 0 before it starts
                // does not wipe the saved resume point.
                if (pos > 0)
                    m.position(pos);

                Player.ProgressEvents.onNext(m);
            }

            // Checked and reposted under the lock stopProgressUpdates() takes, so a stop from
            // another thread cannot null the handler in between or be undone by a repost.
            synchronized (Player.class) {
                if (Player._progressHandler != null)
                    Player._progressHandler.postDelayed(this, Player.ProgressUpdatesInterval);
            }
        }
    };

    /**
     * Only the first call creates the instance; later calls just replace the context used for wake
     * mode, the Wi-Fi lock and toasts.
     */
    public static void initialize(Context context) {
        if (_instance == null)
            _instance = new Player();

        Context = context;
    }

    /**
     * The thread's looper serialises all commands, so two commands never run on the player at the
     * same time.
     */
    private static void initLooper() {
        _thread = new HandlerThread("player-looper", Thread.NORM_PRIORITY);
        _thread.start();

        _serviceLooper = _thread.getLooper();
        _serviceHandler = new ServiceHandler(_serviceLooper);
    }

    static void sendCommand(Command command) {
        sendCommand(command, null);
    }

    private static <T> void sendCommand(Command command, T value) {
        sendCommand(command, value, 0);
    }

    /**
     * Starts the command thread and the player service on first use, or again after quitLooper has
     * cleared them, then queues the command; any failure, such as a missing instance, is only
     * logged and the command is lost.
     */
    private static <T> void sendCommand(Command command, T value, int hashCode) {
        try {
            if (_thread == null)
                initLooper();

            if (PlayerService.Instance == null)
                PlayerService.startService();

            CommandMessage cmd = new CommandMessage(command);
            cmd.val = value;
            cmd.hashCode = hashCode;
            Message message = _serviceHandler.obtainMessage();
            message.obj = cmd;
            _serviceHandler.sendMessage(message);
        } catch (Exception ex) {
            Log.e(TAG, "ERROR: " + ex.getMessage());
        }
    }

    public static void SendProgressUpdates() {
        sendCommand(Command.SendProgressUpdates, null);
    }

    /**
     * Runs on the command thread, so the new Handler binds to that thread's looper and the
     * progress loop runs there; the old loop is stopped first so only one loop posts at a time.
     */
    private void sendProgressUpdates() {
        stopProgressUpdates();

        _progressHandler = new Handler();
        _progressHandler.postDelayed(_sendProgressUpdates, 0);

        if (media != null && mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            // Non-positive durations, reported while the player is not ready, are ignored so a
            // known duration is not overwritten.
            if (duration > 0)
                media.duration(duration);
        }

        Log.i(TAG, "sendProgressUpdates");
    }

    /**
     * When no loop is running, _progressHandler is null and the removal throws; the exception is
     * swallowed, so the call simply does nothing.
     */
    public static synchronized void stopProgressUpdates() {
        try {
            _progressHandler.removeCallbacks(_sendProgressUpdates);
            _progressHandler = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Accepts a player only while none is held; once one is set, it is replaced only after
     * releaseMediaPlayer has cleared it.
     */
    public static void setMediaPlayer(MediaPlayerInterface mediaPlayer) throws Exception {
        if (Player.mediaPlayer != null)
            throw new Exception("Player.mediaPlayer already set!");

        Player.mediaPlayer = mediaPlayer;
    }

    /**
     * Returns true only when a player is bound to the item with listeners, data source and wake
     * mode set; on any failure setError releases everything and marks the state Errored. Preparing
     * is left to the caller.
     */
    private boolean initMediaPlayer(IMedia media) {
        logInfo(String.format("initMediaPlayer: %s/%s, %s", media.position(), media.duration(), media.title()));
        try {
            // Cleared first, so until this call succeeds no item counts as bound to a player.
            this.media = null;
            // The playlist index follows the item, and becomes -1 when the item is not in the
            // playlist.
            playlist.ix(GetMediaIndex(media));

            String playUri = media.getPlayUri();

            if (playUri != null) {
                // A player still held is reused rather than rebuilt; play releases first, but
                // PlayVideo and the audio-focus path do not.
                if (mediaPlayer == null)
                    mediaPlayer = MediaPlayerFactory.createMediaPlayer(media, Settings);

                logInfo("MediaPlayerFactory: " + mediaPlayer.toString());

                // The speed-capable player gets the current speed and the interface's completion
                // listener; any other player gets the platform listener, so both overloads of
                // onCompletion are used.
                if (mediaPlayer instanceof CustomMediaPlayer) {
                    mediaPlayer.setPlaybackSpeed(Settings.PlayBackSpeed);
                    mediaPlayer.setOnCompletionListener((MediaPlayerInterface.OnCompletionListener) this);
                } else
                    mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) this);

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setMedia(media);
                mediaPlayer.setDataSource(playUri);
                // When preparation ends, the player seeks and starts from the prepared callback; a
                // failure there is reported to the error listeners and logged, not passed to
                // setError.
                mediaPlayer.setOnPreparedListener((player) -> {
                    try {
                        onMediaPrepared(media);
                    } catch (Exception ex) {
                        notifyOnErrorListeners(ex, media);
                        logException(ex);
                    }
                });
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setWakeMode(Context, PowerManager.PARTIAL_WAKE_LOCK);

                acquireWifiLock();

                if (mediaPlayer != null) {
                    this.media = media;
                    return true;
                } else
                    setError(new Exception("Could not initialize: " + playUri), media);
            } else
                setError(new Exception("Uri NULL!"), media);
        } catch (Exception ex) {
            setError(ex, media);
        }

        return false;
    }

    /**
     * Seeks before starting so playback resumes at the item's saved position; a fresh item with
     * position 0 starts from the beginning.
     */
    static void onMediaPrepared(IMedia media) {
        try {
            Log.i(TAG, String.format("onMediaPrepared: %s/%s, %s", media.position(), media.duration(), media.title()));

            mediaPlayer.seekTo((int) media.position());
            mediaPlayer.start();
            logInfo("Started");

            setMediaPrepared(media);
        } catch (Exception ex) {
            Utils.toast(Context, "onMediaPrepared: " + ex.getMessage());
            logException(ex);
        }
    }

    public static void setMediaPrepared(IMedia media) {
        Log.i(TAG, String.format("setMediaPrepared: %s/%s, %s", media.position(), media.duration(), media.title()));

        // SendProgressUpdates only queues a command, so the progress loop starts later on the
        // command thread, after this method returns.
        state = STATES.Playing;

        SendProgressUpdates();

        Player.media = media;

        // The listeners read the media at once, so it carries the known duration before they are
        // told.
        int duration = getDuration();
        if (duration > 0)
            media.duration(duration);

        int ix = GetMediaIndex(media);
        if (ix >= 0)
            playlist.ix(ix);

        _instance.notifyOnPreparedListeners(media);
        OnStateChangedEvents.onNext(null);
    }

    /**
     * A speed-capable player changes speed in place; any other player applies the new setting only
     * by a full stop and replay, and only while it is playing.
     */
    public static void SetPlaybackSpeed(float speed) {
        if (mediaPlayer != null) {
            logInfo("SetPlaybackSpeed(): " + speed);
            Settings.PlayBackSpeed = speed;

            if (mediaPlayer instanceof CustomMediaPlayer)
                mediaPlayer.setPlaybackSpeed(Settings.PlayBackSpeed);
            else {
                if (_instance != null && IsPlaying()) {
                    // stop saves the position and releases the player, which clears the bound
                    // item, so play() restarts the item at the playlist index from that saved
                    // position.
                    _instance.stop();

                    _instance.play();
                }
            }
        }
    }

    /**
     * The playlist swap, release and state reset run on a background task, so the old player may
     * still be held right after this returns.
     */
    public static Task SetCurrentPlaylist(final @NonNull IPlaylist playlist) {
        logInfo("SetCurrentPlaylist(): " + playlist.id());

        return Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Player.playlist = playlist;

                releaseMediaPlayer();
                state = null;

                notifyOnPlaylistChangedListeners();
                return null;
            }
        });
    }

    public static void SyncCurrentMedia(String id) {
        sendCommand(Command.SyncCurrentMedia, id);
    }

    /**
     * Binds a player to the item with the given id and marks it Playing without starting
     * preparation, then notifies state listeners. Returns true whenever a playlist is set, even
     * when no item matches.
     */
    static boolean syncCurrentMedia(String id) {
        if (playlist == null)
            return false;

        for (IMedia m : playlist.medias()) {
            if (m.id().equals(id)) {
                // Set before initMediaPlayer, which clears it and sets it again only on success;
                // on failure setError also leaves it null.
                media = m;

                if (_instance.initMediaPlayer(m)) {
                    SendProgressUpdates();
                    state = STATES.Playing;
                }

                playlist.ix(GetMediaIndex(m));
            }
        }

        OnStateChangedEvents.onNext(null);

        return true;
    }

    /**
     * Only moves the playlist index to the first item with that id; the player and the bound item
     * are left as they are.
     */
    public static boolean setCurrentMedia(String mediaId) {
        if (mediaId == null || playlist == null)
            return false;

        for (int i = 0; i < playlist.medias().size(); i++) {
            if (mediaId.equals(playlist.medias().get(i).id())) {
                playlist.ix(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the item bound to the player, else falls back to the item at the playlist index;
     * returns null for an empty playlist, an index out of range, or any exception, which is
     * logged.
     */
    public static IMedia GetCurrentMedia() {
        try {
            if (media != null)
                return media;

            int ix;
            if (playlist != null && playlist.medias() != null && playlist.medias().size() > 0) {
                ix = playlist.ix();

                if (ix >= 0 && ix < playlist.medias().size())
                    return playlist.medias().get(ix);

            }
        } catch (Exception ex) {
            logException(ex);
        }

        return null;
    }

    public static IMedia GetMediaByIndex(int ix) {
        return playlist != null && playlist.medias().size() > 0 && ix >= 0 && ix < playlist.medias().size() ? playlist.medias().get(ix) : null;
    }

    /**
     * Items are matched by id, not by reference, so a copy of an item still finds its place;
     * returns -1 when nothing matches or either side is null.
     */
    public static int GetMediaIndex(IMedia media) {
        if (playlist != null && media != null) {
            for (int i = 0; i < playlist.medias().size(); i++) {
                if (playlist.medias().get(i).id().equals(media.id()))
                    return i;
            }
        }

        return -1;
    }

    private boolean tryStart() {
        logInfo("tryStart()");

        if (mediaPlayer != null)
            try {
                mediaPlayer.start();
                return true;
            } catch (Exception ex) {
                logException(ex);
            }

        return false;
    }

    public static void Play() {
        sendCommand(Command.Play);
    }

    /**
     * When the same item is paused on a held player and restarting it succeeds, this returns a
     * task already completed with false, and no command is sent. Otherwise the command thread is
     * quit, so sendCommand builds a new one and the play runs there.
     */
    public static Task<Boolean> Play(IMedia media) {
        if (_instance.shouldResume(media) && _instance.resume())
            return Task.forResult(false);

        _instance.quitLooper();
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        playTasks.put(taskCompletionSource.hashCode(), taskCompletionSource);

        sendCommand(Command.Play, media, taskCompletionSource.hashCode());
        return taskCompletionSource.getTask();
    }

    private void play() {
        Log.i(TAG, "play()");
        // Restarts a paused player in place; otherwise, and whenever restarting fails, it plays
        // the current item from scratch.
        if (media != null && state == STATES.Paused && _instance.resume())
            return;

        play(GetCurrentMedia());
    }

    /**
     * Always stops the progress loop and releases the old player before building a new one, so a
     * previous item's player never keeps running. The media session is marked active even when
     * setup fails.
     */
    private void play(IMedia media) {
        if (media != null) {
            logInfo(String.format("play(media): %s/%s, %s, %s", media.position(), media.duration(), media.title(), media.getPlayUri()));
            stopProgressUpdates();

            releaseMediaPlayer();
            state = STATES.Preparing;
            OnPreparingEvents.onNext(media);
            if (_instance.initMediaPlayer(media))
                mediaPlayer.startPrepare();

            setMediaSessionState(true);
        }
    }

    public static void movePrev() {
        logInfo("movePrev()");
        // A held player is released, its position saved first, so neither it nor the progress
        // loop writes its position into the newly selected item. One still preparing is left.
        if (state != STATES.Preparing) {
            stopProgressUpdates();
            setMediaPosition();
            releaseMediaPlayer();
        }
        media = null;

        // With zero or one item the index is left as it is and no state event is sent. The index
        // wraps from the first item to the last, for example from 0 to 2 in a list of three.
        if (playlist != null && playlist.medias().size() > 1) {
            int ix;
            if (playlist.ix() == 0)
                ix = playlist.medias().size() - 1;
            else
                ix = playlist.ix() - 1;

            playlist.ix(ix);
        } else
            return;

        OnStateChangedEvents.onNext(null);
    }

    public static void moveNext() {
        logInfo("moveNext()");
        // A held player is released, its position saved first, so neither it nor the progress
        // loop writes its position into the newly selected item. One still preparing is left.
        if (state != STATES.Preparing) {
            stopProgressUpdates();
            setMediaPosition();
            releaseMediaPlayer();
        }
        media = null;

        // Wraps past the end: with three items, index 2 becomes (2 + 1) % 3 = 0, and a single item
        // stays at 0.
        if (playlist != null && playlist.medias().size() > 0) {
            int ix = (playlist.ix() + 1) % playlist.medias().size();
            playlist.ix(ix);
        } else
            return;

        OnStateChangedEvents.onNext(null);
    }

    public static void PlayPrev() {
        logInfo("PlayPrev()");
        sendCommand(Command.PlayPrev);
    }

    /**
     * Needs at least two items; the player is released first, so with fewer it ends with no player
     * and no event. play() then starts the item at the new index, since the release has cleared
     * the bound item.
     */
    public void playPrev() {
        logInfo("playPrev()");
        if (_instance != null) {
            releaseMediaPlayer();
            try {
                if (playlist == null || playlist.medias().size() <= 1)
                    return;

                if (playlist.ix() == 0)
                    playlist.ix(playlist.medias().size() - 1);
                else
                    playlist.ix(playlist.ix() - 1);

                _instance.play();
            } catch (Exception ex) {
                setError(ex, media);
            }
        }
    }

    public static void PlayNext() {
        logInfo("PlayNext()");
        sendCommand(Command.PlayNext);
    }

    /**
     * Advances only when Continuous is set; otherwise it just releases the player. Shuffle picks
     * any index at random, possibly the current one, and restarts that item at 0. Without shuffle
     * it takes the next item that is not complete and stops when there is none.
     */
    private void playNext() {
        int nextIx;

        logInfo("begin playNext()");

        releaseMediaPlayer();

        if (playlist == null)
            return;

        if (Settings.Continuous) {
            if (Settings.Shuffle && playlist.medias().size() > 1) {
                logInfo("shuffling");
                playlist.ix(new Random().nextInt(playlist.medias().size()));
                GetCurrentMedia().position(0);
            } else {
                nextIx = findNextUnPlayedIx();
                if (nextIx < 0)
                    return;

                playlist.ix(nextIx);
            }

            IMedia media = GetMediaByIndex(playlist.ix());
            if (media != null) {
                if (!Settings.ResumePosition)
                    media.position(0);

                logInfo("playNext: " + media.title());
                play(media);
            } else
                OnStateChangedEvents.onNext(null);
        }
    }

    /**
     * A resume needs a paused state, a held player and the same item id as the bound item; the
     * argument must be non-null.
     */
    private boolean shouldResume(IMedia media) {
        boolean canResume = state == STATES.Paused
                && mediaPlayer != null
                && Player.media != null
                && media.id().equals(Player.media.id());

        logInfo("shouldResume(): " + canResume + " : " + media.title());

        return canResume;
    }

    /**
     * With Repeat, the search wraps through the whole list and checks the current item last: with
     * four items at index 2 it checks 3, 0, 1 and then 2. Without Repeat, it checks only the items
     * after the current one. Returns -1 when all the checked items are complete.
     */
    private int findNextUnPlayedIx() {
        int ix = -1;

        if (playlist != null && playlist.medias().size() > 0) {
            int count = playlist.medias().size();

            if (Settings.Repeat) {
                for (int i = 0; i < count; i++) {
                    int next = (playlist.ix() + i + 1) % count;
                    if (!IsMediaComplete(playlist.medias().get(next))) {
                        ix = next;
                        break;
                    }
                }
            } else
                for (int i = playlist.ix() + 1; i < count; i++) {
                    if (!IsMediaComplete(playlist.medias().get(i))) {
                        ix = i;
                        break;
                    }
                }
        }

        logInfo("findNextUnPlayedIx(): " + ix);
        return ix;
    }

    public static void pauseAsync() {
        Task.callInBackground(() -> {
            pause();
            return null;
        });
    }

    /**
     * Marks the state Paused even when no player is held, and leaves the player itself allocated
     * so resume can restart it.
     */
    public static void pause() {
        logInfo("pausing");

        try {
            if (mediaPlayer != null)
                mediaPlayer.pause();

            state = STATES.Paused;

            OnPausedEvents.onNext(media);
            OnStateChangedEvents.onNext(null);

            stopProgressUpdates();
            PlayerService.stopForeground();
            _instance.setMediaSessionState(false);
        } catch (Exception ex) {
            logInfo(ex);
        }
    }

    public static Task Stop() {
        return Task.callInBackground(() -> {
            if (_instance != null)
                _instance.stop();

            return null;
        });
    }

    /**
     * Saves the position before releasing, since the release clears the bound item and the player
     * the position is read from. Stopped is set in the finally block, so it holds even when a step
     * fails.
     */
    private void stop() {
        logInfo("stopping");
        stopProgressUpdates();
        setMediaPosition();

        try {
            releaseMediaPlayer();

            OnStateChangedEvents.onNext(null);

            quitLooper();

            releaseWifiLock();

            Log.i(Player.class.getSimpleName(), "stopped");
        } catch (Exception ex) {
            logException(ex);
        } finally {
            state = STATES.Stopped;
        }
    }

    /**
     * Quitting the looper drops any commands still queued; clearing the fields lets the next
     * sendCommand start a new thread and handler.
     */
    private void quitLooper() {
        _serviceHandler = null;
        if (_serviceLooper != null) {
            _serviceLooper.quit();
            _serviceLooper = null;
        }

        if (_thread != null) {
            _thread.quit();
            _thread = null;
        }
    }

    /**
     * Returns false when no player is held or starting it throws, and then changes no state.
     */
    private boolean resume() {
        boolean resumed = true;
        logInfo("resuming");

        if (tryStart()) {
            state = STATES.Playing;
            SendProgressUpdates();

            OnStateChangedEvents.onNext(null);

            setMediaSessionState(true);
        } else
            resumed = false;

        return resumed;
    }

    /**
     * Builds or reuses the player for the item and starts preparing it without first releasing the
     * old player or changing the state.
     */
    public static void PlayVideo(IMedia media) {
        if (_instance.initMediaPlayer(media))
            mediaPlayer.startPrepare();
    }

    private void playAudio(IMedia media) {
        try {
            logInfo(String.format("begin playAudio(%s)", media.getPlayUri()));
            if (initMediaPlayer(media))
                mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            if (ex != null)
                setError(ex, media);
        }
    }

    /**
     * Counts an item as complete when it is within 5000 ms of its end. For example, position
     * 176000 of a 180000 duration leaves 4000, so it is complete. A zero position or an unknown
     * duration always counts as not complete.
     */
    public static boolean IsMediaComplete(IMedia m) {
        boolean complete = false;

        if (m != null && m.position() > 0 && m.duration() > 0) {
            complete = m.duration() - m.position() <= 5000;
        }

        if (complete)
            logInfo(String.format("IsMediaComplete: %s/%s %s", m.position(), m.duration(), m.title()));

        return complete;
    }

    public static void Rewind() {
        if (playlist == null)
            return;

        // Offsets are applied to the player's live position, which is 0 when no player is held.
        Seek(getCurrentPosition() - Settings.SkipBackMs);
    }

    public static void Forward() {
        if (playlist == null) return;

        Seek(getCurrentPosition() + Settings.SkipForwardMs);
    }

    /**
     * Runs on a background task and seeks only when both a player and a current item exist; it
     * does not write the position into the item.
     */
    public static void Seek(final long position) {
        Task.callInBackground(() -> {
            if (mediaPlayer != null) {
                IMedia media = GetCurrentMedia();

                if (media != null) {
                    try {
                        Log.i(TAG, "Seek: " + position);
                        mediaPlayer.seekTo((int) position);
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
            }

            return null;
        });
    }

    public static void setVolume(int volume) {
        if (mediaPlayer != null) {
            Log.i(TAG, "setVolume: " + volume);
            // Maps volume 0 to 49 onto a logarithmic gain: 0 gives log(50)/log(50) = 1, so gain 0;
            // 25 gives about 0.82, so gain about 0.18; 49 gives log(1) = 0, so gain 1.
            int max_volume = 50;
            float log_volume = (float) (Math.log(max_volume - volume) / Math.log(max_volume));
            mediaPlayer.setVolume(1 - log_volume, 1 - log_volume);
        }
    }

    /**
     * Only moves the saved position forward, so a player that has just reset to a lower value
     * cannot rewind the resume point; a known duration is always refreshed.
     */
    private static void setMediaPosition() {
        try {
            IMedia m = GetCurrentMedia();
            if (m != null && mediaPlayer != null) {
                int pos = getCurrentPosition();
                if (pos > m.position())
                    m.position(pos);

                int duration = mediaPlayer.getDuration();
                if (duration > 0)
                    m.duration(duration);

                logInfo(String.format("setMediaPosition: %s/%s", m.position(), m.duration()));
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Returns the saved position after moving it forward to the player's position when that lies
     * within the duration. For example, saved 30000 with player 32000 and duration 60000 gives
     * 32000. Returns -1 when there is no current item.
     */
    public static long GetCurrentPosition() {
        IMedia media = GetCurrentMedia();
        if (media == null)
            return -1;

        if (media != null && mediaPlayer != null)
            try {
                int pos = getCurrentPosition();
                if (pos > media.position() && pos <= media.duration())
                    media.position(pos);
            } catch (Exception ex) {
                logException(ex);
            }

        return media.position();
    }

    /**
     * Returns 0 when no player is held or the player throws, so callers cannot tell that case from
     * the true start.
     */
    public static int getCurrentPosition() {
        if (mediaPlayer != null)
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception ex) {
                logInfo(ex);
            }

        return 0;
    }

    public static int getDuration() {
        if (mediaPlayer != null)
            try {
                return mediaPlayer.getDuration();
            } catch (Exception ex) {
                logInfo(ex);
            }

        return 0;
    }

    public static boolean IsPreparing() {
        return state == STATES.Preparing;
    }

    public static boolean IsPlaying() {
        boolean playing = false;
        try {
            playing = mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception ex) {
            logInfo(ex);
        }

        return playing;
    }

    /**
     * Checks the item at the playlist index, which may differ from the item bound to the player.
     */
    public static boolean isQueued(String mediaId) {
        if (playlist == null)
            return false;

        IMedia m = GetMediaByIndex(playlist.ix());
        if (m != null)
            return m.id().equals(mediaId);

        return false;
    }

    public static boolean IsPlaying(String mediaId) {
        return media != null && media.id().equals(mediaId) && IsPlaying();
    }

    /**
     * Stopped is set at once, on the calling thread, while the release and events follow on a
     * background task.
     */
    public static void CancelCommand() {
        state = STATES.Stopped;
        try {
            Task.callInBackground(() -> {
                releaseMediaPlayer();
                OnCanceledEvents.onNext(media);
                OnStateChangedEvents.onNext(null);
                logInfo("command canceled");
                return null;
            });

        } catch (Exception ex) {
            logInfo(ex);
        }
    }

    /**
     * Clears the bound item first, even when no player is held. Listeners are detached before the
     * release so a late prepared or error callback cannot act on the freed player. A failure to
     * stop is ignored so the release still happens.
     */
    public static void releaseMediaPlayer() {
        Log.i(TAG, "releaseMediaPlayer");
        media = null;

        try {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception ex) {
                }

                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static void setPlayCompletion() {
        Log.i(TAG, "setPlayCompletion");

        if (_instance != null)
            _instance.onCompletion();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.i(TAG, "onCompletion(MediaPlayer mediaPlayer )");
        onCompletion();
    }

    @Override
    public void onCompletion() {
        if (this.media != null) {
            Log.i(TAG, String.format("onCompletion: %s/%s %s", this.media.position(), this.media.duration(), this.media.title()));

            boolean isComplete = IsMediaComplete(this.media);

            if (isComplete) {
                Player._onCompleteRetries = 1;
                IMedia completeMedia = this.media;

                if (this.media.duration() > 0)
                    this.media.position(this.media.duration());

                if (Settings.Continuous)
                    playNext();

                stopProgressUpdates();

                notifyOnPlayCompleteListeners(completeMedia);
            } else {
                _onCompleteRetries--;
                if (_onCompleteRetries >= 0)
                    play(this.media);
            }

            OnStateChangedEvents.onNext(null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean handled = false;
        // A local player is released before the error is reported, for the media that failed. A
        // remote player is left alone and its error is treated as handled.
        boolean local = mediaPlayer != null && !mediaPlayer.isRemote();
        IMedia failed = media;
        if (local)
            releaseMediaPlayer();

        String error = String.format("mediaPlayer.onError: arg1=%s, arg2=%s", what, extra);
        logInfo(error);
        // Code -38 is logged and treated as handled without any error report.
        if (what != -38 && local)
            setError(new Exception(error), failed);
        else
            handled = true;

        return handled;
    }

    /**
     * Errored is what the Play command checks to complete a pending Play(media) task with false.
     */
    public static void setError(Exception ex, IMedia media) {
        Log.i(TAG, "setError");

        releaseMediaPlayer();
        stopProgressUpdates();
        state = STATES.Errored;

        notifyOnErrorListeners(ex, media);
        OnStateChangedEvents.onNext(null);

        logException(ex);
    }

    /**
     * Any earlier lock is released first so that only one lock is held.
     */
    static void acquireWifiLock() {
        try {
            releaseWifiLock();
            _wifiLock = ((WifiManager) Player.Context.getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "_wifiLock");
            _wifiLock.acquire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void releaseWifiLock() {
        try {
            if (_wifiLock != null)
                _wifiLock.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                try {
                    logInfo("AUDIOFOCUS_GAIN");
                    if (mediaPlayer == null) {
                        if (initMediaPlayer(GetCurrentMedia()))
                            mediaPlayer.prepareAsync();
                    } else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                    // Full volume is restored whichever branch ran.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } catch (Exception ex) {
                    logException(ex);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                try {
                    logInfo("AUDIOFOCUS_LOSS");
                    stopProgressUpdates();
                    setMediaPosition();
                    // The position is saved first, because the player it is read from is released
                    // next.
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    releaseWifiLock();
                    state = STATES.Stopped;
                    OnStateChangedEvents.onNext(null);
                } catch (Exception ex) {
                    logException(ex);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                try {
                    logInfo("AUDIOFOCUS_LOSS_TRANSIENT");
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                } catch (Exception ex) {
                    logException(ex);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                try {
                    logInfo("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                } catch (Exception ex) {
                    logException(ex);
                }
                break;
        }
    }

    /**
     * Only Play, PlayAsVideo, Pause, PlayPrev, PlayNext, Stop, SyncCurrentMedia and
     * SendProgressUpdates have an action in the handler; PlayInList and PlaySingle are accepted
     * and do nothing.
     */
    enum Command {
        Play,
        PlayInList,
        PlaySingle,
        PlayAsVideo,
        Pause,
        PlayPrev,
        PlayNext,
        Stop,
        SendProgressUpdates,
        SyncCurrentMedia
    }

    public enum STATES {
        Queued,
        Preparing,
        Playing,
        Paused,
        Stopped,
        Errored
    }

    /**
     * Carries one command to the handler thread; hashCode is the key of the matching entry in
     * playTasks, or 0 when there is none.
     */
    static class CommandMessage<T> {
        Command cmd;
        public T val;
        public int hashCode;

        public CommandMessage(Command cmd) {
            this.cmd = cmd;
        }

        public CommandMessage(Command cmd, T val) {
            this.cmd = cmd;
            this.val = val;
        }
    }

    /**
     * Runs on the player-looper thread and handles one command at a time, in the order posted.
     * Exceptions are only logged, so a failed command leaves any pending Play task incomplete.
     */
    private static final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CommandMessage cmd = (CommandMessage) msg.obj;

                Log.i(TAG, "CMD: " + cmd.cmd + " VAL: " + cmd.val);

                switch (cmd.cmd) {
                    case Play:
                        // A Play without an item resumes or plays the current item and completes
                        // no task.
                        if (cmd.val == null)
                            Player._instance.play();
                        else {
                            Player._instance.play((IMedia) cmd.val);
                            // Completes the task Play(media) returned: false when the play failed.
                            TaskCompletionSource task = Player.playTasks.remove(cmd.hashCode);
                            if (task != null)
                                task.trySetResult(Player.state != STATES.Errored);
                            return;
                        }
                        break;
                    case PlayInList:
                        break;
                    case PlaySingle:
                        break;
                    case PlayAsVideo:
                        Player.PlayVideo((IMedia) cmd.val);
                        return;
                    case Pause:
                        // Hands the pause to a background task, so it runs outside the command
                        // order.
                        Player.pauseAsync();
                        return;
                    case PlayPrev:
                        Player._instance.playPrev();
                        return;
                    case PlayNext:
                        Player._instance.playNext();
                        return;
                    case Stop:
                        Player.Stop();
                        return;
                    case SyncCurrentMedia:
                        Player._instance.syncCurrentMedia((String) cmd.val);
                        // Restarts the progress loop on this thread right after the sync.
                        Player._instance.sendProgressUpdates();
                        break;
                    case SendProgressUpdates:
                        Player._instance.sendProgressUpdates();
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "ERROR ServiceHandler: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            }
        }
    }
}
