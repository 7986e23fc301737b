/*
 * Runs playback as an Android started service that owns the media session, audio focus and the
 * foreground notification. initialize stores a context and startService launches the service;
 * onCreate records Instance, subscribes to Player state and preparing events and sets up the
 * session. Each event calls updateNotification, which builds a notification in the background,
 * puts the service in the foreground and drops back out of it while paused. Notification buttons
 * arrive at onStartCommand as key codes and become Player calls; StopService tears everything down
 * under the class lock updateNotification also takes.
 */
package lib.player;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import bolts.Task;

import java.util.concurrent.Callable;

import lib.utils.Thumbnail;
import lib.utils.Utils;

import rx.subscriptions.CompositeSubscription;

public class PlayerService extends Service {

    public static Class<?> PendingIntentActivity = null;
    /**
     * Set by initialize; startService does nothing until it is.
     */
    static Context _context;
    /**
     * Set in onCreate and cleared only by StopService; updateNotification and isRunning read it.
     */
    public static PlayerService Instance = null;
    private static final String TAG = PlayerService.class.getSimpleName();
    static MediaSessionCompat _mediaSession;
    CompositeSubscription compositeSubscription;
    // Kept so onDestroy abandons the same focus request that setupMediaSession made.
    AudioManager.OnAudioFocusChangeListener _onAudioFocusChange = focusChange -> {

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    public static void initialize(Context context) {
        _context = context;
    }

    public static void startService() {
        Log.i(TAG, "startService()");

        if (_context != null) {
            Intent intent = new Intent(_context, PlayerService.class);
            // onStartCommand switches on the action string, and a switch on a null String throws
            // NullPointerException; the empty action is non-null and falls to the default branch.
            intent.setAction("");
            _context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        compositeSubscription = new CompositeSubscription();
        // Every state change or preparing event rebuilds the notification. These subscriptions, the
        // media session and its audio focus are released in onDestroy.
        compositeSubscription.add(Player.OnStateChangedEvents.subscribe(o -> updateNotification()));
        compositeSubscription.add(Player.OnPreparingEvents.subscribe(o -> updateNotification()));

        setupMediaSession();
        Log.i(TAG, "onCreate");
    }

    void setupMediaSession() {
        try {
            _mediaSession = new MediaSessionCompat(this, "MediaSessionCompat");
            // Claims media button and transport control handling, then starts out paused at
            // position 0 with only play/pause offered.
            _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            _mediaSession.setCallback(new MediaSessionCallback());
            _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.requestAudioFocus(_onAudioFocusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            _mediaSession.setActive(true);
        } catch (Exception ex) {
            Utils.toast(_context, ex.getMessage());
        }
    }

    /**
     * Marks the session active and reports playing at speed 1 or paused at speed 0, both at
     * position 0; does nothing before setupMediaSession or after onDestroy releases the session.
     */
    public void setMediaSessionState(boolean play) {
        try {
            if (_mediaSession != null) {
                _mediaSession.setActive(true);
                if (play)
                    _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
                else
                    _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                            .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
            }
        } catch (Exception ex) {
            Utils.toast(_context, ex.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // A null intent, as on a sticky restart, skips all handling and returns
        // START_REDELIVER_INTENT.
        if (intent != null) {
            String action = intent.getAction();

            switch (action) {
                case Intent.ACTION_MEDIA_BUTTON:
                    // A missing extra gives -1, which matches no case; control then falls out of
                    // the inner switch into the outer default, and the method returns
                    // START_REDELIVER_INTENT.
                    int keyCode = intent.getIntExtra(Intent.EXTRA_KEY_EVENT, -1);
                    Log.i(TAG, "handling keyCode: " + keyCode);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Utils.toast(_context, "starting playback...");
                            Player.PlayNext();
                            return START_STICKY;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Utils.toast(_context, "starting playback...");
                            Player.PlayPrev();
                            return START_STICKY;
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                            Player.Forward();
                            return START_STICKY;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            Player.Rewind();
                            return START_STICKY;
                        // All four codes toggle on the current state, so KEYCODE_MEDIA_PLAY from
                        // the notification pauses when already playing.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            if (Player.IsPlaying()) {
                                Player.pause();
                                // Pause and stop return START_NOT_STICKY, so the system does not
                                // recreate the service after killing it; the other commands return
                                // START_STICKY.
                                return START_NOT_STICKY;
                            } else {
                                Player.Play();
                                Utils.toast(_context, "starting playback...");
                                return START_STICKY;
                            }
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_CLOSE:
                            StopService();
                            return START_NOT_STICKY;
                    }
                default:
                    break;

            }
        }
        return START_REDELIVER_INTENT;
    }



    public static void updateNotification() {
        Task.callInBackground(() -> {
            // Instance is read once into a local so the check under the lock can tell whether
            // StopService, or a newer service, replaced it while the thumbnail and notification
            // were built on this background thread.
            PlayerService service = Instance;
            if (service != null) {
                IMedia media = Player.GetCurrentMedia();
                // With no current media nothing is posted.
                if (media != null) {
                    Bitmap bitmap = Thumbnail.bitmap(service, media.thumbnail(), R.drawable.ic_item, 100, 100);

                    Notification notification = PlayerNotification2.createNotification(service, bitmap, media);
                    // Under StopService's lock, and only while this service is still the running
                    // one, so a stopped service is not put back into the foreground.
                    synchronized (PlayerService.class) {
                        if (Instance != service)
                            return null;
                        // PlayerNotification2.cancel cancels this same id, so it removes
                        // this notification too.
                        service.startForeground(PlayerNotification2.NOTIFICATION_ID, notification);

                        // Keep the notification but let the service leave the foreground while paused.
                        if (!Player.IsPlaying())
                            stopForeground();
                    }
                }
            }
            return null;
        });
    }

    /**
     * false detaches the service from the foreground but leaves the notification posted;
     * StopService passes true to remove it.
     */
    public static void stopForeground() {
        if (Instance != null)
            Instance.stopForeground(false);
    }


    private void startForegroundAndNotification() {
        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                Thread.sleep(2000);
                return null;
            }
        });
    }

    @Override
    public void onLowMemory() {

        Log.i(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        try {
            // Runs twice when StopService calls it before the system does; unsubscribe and
            // abandonAudioFocus simply repeat, and the null check below skips the session.
            compositeSubscription.unsubscribe();
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(_onAudioFocusChange);
            // StopService calls onDestroy before the system does, so the session is released once.
            if (_mediaSession != null) {
                _mediaSession.release();
                _mediaSession = null;
            }
            Log.i(TAG, "onDestroy");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Synchronized on PlayerService.class, the lock updateNotification takes. Steps run in order:
     * stop playback and the sleep timer, remove the foreground notification, stop and destroy the
     * service, then clear Instance so any in-flight updateNotification sees the change and returns
     * without posting.
     */
    public static synchronized void StopService() {
        Log.i(TAG, "StopService()");

        Player.Stop();
        SleepTimer.clearTimer();

        if (Instance != null) {
            Instance.stopForeground(true);

            Instance.stopSelf();
            Instance.onDestroy();
            Instance = null;
        }
        // Runs even when no service instance exists, so the notification under NOTIFICATION_ID is
        // removed either way.
        PlayerNotification2.cancel();
    }
    /**
     * True from onCreate until StopService clears Instance.
     */
    public static boolean isRunning() {
        return Instance !=null ;
    }

}
