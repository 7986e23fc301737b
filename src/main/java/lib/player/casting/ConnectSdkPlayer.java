/*
 * Plays media on a Connect SDK device when the static device field is set; otherwise each playback
 * override except isRemote falls back to the local AndroidMediaPlayer behaviour. connect registers
 * one shared listener and returns a Bolts task that the listener completes with true when the
 * device is ready and with false when the connection fails. When the device is ready it is stored,
 * its play state and volume are subscribed, and CastingEvents.OnConnection fires. startPrepare
 * sends the current media to the device, with a timeout watchdog and a retry counter that
 * reconnect and prepare again on failure. Position and duration queries wait up to 200 ms for the
 * device before falling back to the values held on media.
 */
package lib.player.casting;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.player.AndroidMediaPlayer;
import lib.player.Player;
import lib.utils.Utils;

public class ConnectSdkPlayer extends AndroidMediaPlayer
{
    public ConnectSdkPlayer()
    {
        super();
    }

    static String TAG = ConnectSdkPlayer.class.getSimpleName();
    /**
     * Number of seconds the watchdog in startPrepare waits for playMedia to report before it
     * counts the load as failed; it is static, so every instance shares it.
     */
    public static int loadMediaTimeout = 15; //seconds
    /**
     * Shared by all instances; any non-null value switches every override to the remote path. The
     * shown code sets it only in onDeviceReady, and neither onDeviceDisconnected nor
     * onConnectionFailed clears it.
     */
    public static ConnectableDevice device;
    /**
     * Replaced on each connect call. The listener completes it at most once, and the isCompleted
     * checks stop a second callback for the same attempt from calling setResult again, which Bolts
     * rejects with an IllegalStateException.
     */
    static TaskCompletionSource<Boolean> connectionTaskCompletionSource;
    /**
     * A single static listener serves every connect call, so its callbacks always report to the
     * most recent connectionTaskCompletionSource.
     */
    static ConnectableDeviceListener connectableDeviceListener = new ConnectableDeviceListener()
    {
        @Override
        public void onDeviceReady(ConnectableDevice device)
        {
            Log.i(TAG, "onDeviceReady ");

            Utils.toast(Player.Context, device.getFriendlyName() + " connected");

            // Storing the ready device here is what moves start, pause, seekTo and the queries
            // below onto the device.
            ConnectSdkPlayer.device = device;

            // These subscriptions run each time the device reports ready, so a reconnect from
            // retryMediaLoad subscribes again.
            subscribePlayState(device);
            subscribeVolume(device);

            CastingEvents.OnConnection.onNext(null);

            if (!connectionTaskCompletionSource.getTask().isCompleted())
                connectionTaskCompletionSource.setResult(true);
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device)
        {
            // Only emits the event; the device field keeps pointing at the disconnected device.
            CastingEvents.OnDisconnect.onNext(null);
            Log.i(TAG, "onDeviceDisconnected " + device.getFriendlyName());
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType)
        {
            Log.i(TAG, "onPairingRequired " + device.getFriendlyName());
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed)
        {
            Log.i(TAG, "onCapabilityUpdated " + device.getFriendlyName());
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error)
        {
            Log.i(TAG, "onConnectionFailed " + device.getFriendlyName());

            // A false result tells the caller of connect, such as retryMediaLoad, not to start
            // preparing.
            if (!connectionTaskCompletionSource.getTask().isCompleted())
                connectionTaskCompletionSource.setResult(false);

            CastingEvents.OnDisconnect.onNext(null);

            Utils.toast(Player.Context, "could not connect to " + device.getFriendlyName());
        }
    };

    void toast(String text)
    {
        Utils.toast(Player.Context, text);
    }

    /**
     * Builds the launch description from the inherited media field. If building throws, the error
     * is logged and null is returned, and startPrepare passes that null on to playMedia.
     */
    MediaInfo buildMediaInfo()
    {
        MediaInfo mediaInfo = null;
        try
        {
            mediaInfo = new MediaInfo.Builder(media.getPlayUri(), media.type())
                    .setTitle(media.title())
                    .setDescription(media.description())
                    .build();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "ERROR: buildMediaInfo: " + ex.getMessage());
        }
        return mediaInfo;
    }

    /**
     * Starts an asynchronous connection; the returned task completes only when the shared listener
     * sees the device ready or the connection fail.
     */
    public static Task<Boolean> connect(ConnectableDevice device)
    {
        connectionTaskCompletionSource = new TaskCompletionSource<>();

        // Removing the listener before adding it keeps the same listener instance from being
        // registered twice on one device across repeated connects.
        device.removeListener(connectableDeviceListener);
        device.addListener(connectableDeviceListener);
        device.connect();
        Log.i(TAG, "device.connect();");

        return connectionTaskCompletionSource.getTask();
    }

    int _seekRetries = 1;
    /**
     * Counts the reload attempts that remain. retryMediaLoad decrements it and a successful
     * playMedia resets it to 2.
     */
    int _retries = 2;
    /**
     * Retry loading media when failed for max _retries
     * @return true if can still retry
     */
    boolean retryMediaLoad()
    {
        // The counter is decremented before the check. Starting from 2, the first failure leaves 1
        // and retries, the second leaves 0 and retries, and the third leaves -1 and returns false,
        // so the caller reports the error. The counter keeps falling on later failures until a
        // success resets it.
        boolean canRetry = --_retries >= 0;
        if (canRetry)
        {
            toast("retrying...");
            // Reconnects the current static device and calls startPrepare again only if the
            // connection task yields true; a false result ends the chain without reporting
            // anything.
            ConnectSdkPlayer.connect(device)
                    .continueWith(task ->
                    {
                        boolean result = task.getResult();

                        if (result)
                        {
                            startPrepare();
                        }
                        return null;
                    });
        }
        return canRetry;
    }

    @Override
    public void startPrepare()
    {
        // With no device, preparation is left to the local player.
        if (device != null)
        {
            try
            {
                MediaInfo mediaInfo = buildMediaInfo();
                MediaPlayer player = device.getCapability(MediaPlayer.class);
                // When the device lacks the MediaPlayer capability, nothing is launched and no
                // error is raised.
                if (player != null)
                {
                    Utils.toast(Player.Context, "casting to: " + device.getFriendlyName());

                    // Whichever happens first completes playTask: launch success sets true, a
                    // launch error cancels it, and the watchdog sets false when the timeout
                    // passes.
                    TaskCompletionSource<Boolean> playTask = new TaskCompletionSource<>();

                    // The wait runs on a background thread, so startPrepare returns at once while
                    // the watchdog blocks for up to loadMediaTimeout seconds.
                    Task.callInBackground(() ->
                    {
                        if (!playTask.getTask().waitForCompletion(loadMediaTimeout, TimeUnit.SECONDS))
                        {
                            Log.i(TAG, "playTask.getTask().waitForCompletion");
                            // Checked again because the launch callback can complete the task
                            // between the timeout and this line.
                            if (!playTask.getTask().isCompleted())
                                playTask.setResult(false);
                        }
                        return null;
                    });

                    // The position is taken before launch so the later seek restores where
                    // playback stood when preparation began.
                    int seekPosition = (int) media.position();
                    // In Connect SDK the false argument asks the device not to loop the media.
                    player.playMedia(mediaInfo, false, new MediaPlayer.LaunchListener()
                    {
                        @Override
                        public void onSuccess(MediaPlayer.MediaLaunchObject object)
                        {
                            Log.i(TAG, "startPrepare: player.playMedia: onSuccess");
                            if (!playTask.getTask().isCompleted())
                                playTask.setResult(true);

                            // Only positions above 5000 are restored. For example, a position of
                            // 4000 plays from the start, while 60000 is sought 3000 ms after
                            // launch.
                            if (seekPosition > 5000)
                            {
                                Task.callInBackground(() ->
                                {
                                    // The delay gives the receiver time to start playback before
                                    // the seek command arrives; seekToPosition uses whatever
                                    // device is current at that moment.
                                    Thread.sleep(3000);
                                    seekToPosition(seekPosition);
                                    return null;
                                });
                            }

                            // While casting, progress polls every 3000 ms; seek and position
                            // errors set this back to 5000.
                            Player.ProgressUpdatesInterval = 3000;
                            Player.setMediaPrepared(media);

                            _retries = 2; //reset _retries on success method
                        }

                        @Override
                        public void onError(ServiceCommandError error)
                        {
                            // Cancelling instead of setting false marks the failure as handled
                            // here, so the continuation below does not retry a second time.
                            if (!playTask.getTask().isCompleted())
                                playTask.setCancelled();

                            Log.e(TAG, "ERROR: playMedia " + error.getMessage());

                            // If retries remain, retryMediaLoad reconnects and prepares again;
                            // only when they are spent is the error passed to Player.
                            boolean canRetry = retryMediaLoad();
                            if (!canRetry)
                            {
                                Player.setError(new Exception(error.getMessage()), media);
                            }
                            Player.OnStateChangedEvents.onNext(null);
                        }
                    });

                    // Runs once playTask completes. For example, true from success or a cancel
                    // from onError leaves result true and does nothing, while false from the
                    // watchdog uses one retry or reports "no answer to playMedia".
                    playTask.getTask().continueWith(task ->
                    {
                        // onError cancels the task and retries itself, so false here is the watchdog's.
                        boolean result = task.isCancelled() || task.getResult();
                        if (!result)
                        {
                            //playTask failed

                            //try again
                            if (!retryMediaLoad())
                                Player.setError(new Exception("no answer to playMedia"), media);
                        }
                        return null;
                    });
                }
            }
            catch (Exception ex)
            {
                //try again
                retryMediaLoad();

                // Any exception while setting up the launch also uses one retry; the toast shows
                // whether or not a retry was started.
                Utils.toast(Player.Context, "Exception: " + ex.getMessage());
            }
        }
        else
        {
            super.startPrepare();
        }
    }

    /**
     * Maps device play-state reports onto Player. Playing and Unknown restart progress updates.
     * Finished completes playback only when Player.state is Playing, so a Finished report while
     * paused or idle does not signal completion. Every report, including an error, emits
     * OnStateChangedEvents.
     */
    static void subscribePlayState(ConnectableDevice device)
    {
        MediaControl mediaControl = device.getCapability(MediaControl.class);
        if (mediaControl != null)
        {
            Log.i(TAG, "subscribePlayState");
            mediaControl.subscribePlayState(new MediaControl.PlayStateListener()
            {
                @Override
                public void onSuccess(MediaControl.PlayStateStatus object)
                {
                    Log.i(TAG, "PLAY_STATE: " + object);
                    if (object.equals(MediaControl.PlayStateStatus.Playing) || object.equals(MediaControl.PlayStateStatus.Unknown))
                    {
                        Player.SendProgressUpdates();
                    }
                    else if (MediaControl.PlayStateStatus.Finished.equals(object))
                    {
                        if (Player.state == Player.STATES.Playing)
                            Player.setPlayCompletion();
                    }
                    Player.OnStateChangedEvents.onNext(null);
                }

                @Override
                public void onError(ServiceCommandError error)
                {
                    Log.e(TAG, "ERROR: subscribePlayState: " + error.getMessage());
                    Player.OnStateChangedEvents.onNext(null);
                }
            });
        }
    }

    /**
     * Subscribes to device volume changes; the shown listener only logs the values and errors it
     * receives.
     */
    private static void subscribeVolume(ConnectableDevice device)
    {
        VolumeControl volumeControl = device.getCapability(VolumeControl.class);
        if (volumeControl != null)
        {
            Log.i(TAG, "volumeControl");
            volumeControl.subscribeVolume(new VolumeControl.VolumeListener()
            {
                @Override
                public void onSuccess(Float object)
                {
                    Log.i(TAG, "subscribeVolume: onSuccess " + object);
                }

                @Override
                public void onError(ServiceCommandError error)
                {
                    Log.i(TAG, "subscribeVolume: onError" + error);
                }
            });
        }
    }


    /**
     * A static seek used after launch to restore the start position. On failure it resets the
     * progress interval and shows a toast, and unlike seekTo it tries no fast-forward or rewind
     * fallback.
     */
    static void seekToPosition(int value)
    {
        if (device != null)
        {
            MediaControl control = device.getCapability(MediaControl.class);
            if (control != null)
            {
                Log.i(TAG, "seekToPosition: " + value);
                control.seek(value, new ResponseListener<Object>()
                {
                    @Override
                    public void onSuccess(Object object)
                    {

                    }

                    @Override
                    public void onError(ServiceCommandError error)
                    {
                        //reset progress interval
                        Player.ProgressUpdatesInterval = 5000;

                        Utils.toast(Player.Context, "could not seek for " + device.getFriendlyName());
                    }
                });
            }
        }
    }

    /**
     * Seeks on the device when one is set. If the seek fails, it guesses the direction by
     * comparing the target with media.position() and falls back to fast-forward or rewind, then
     * resumes play.
     */
    @Override
    public void seekTo(int value)
    {
        if (device == null)
        {
            super.seekTo(value);
        }
        else
        {
            MediaControl control = device.getCapability(MediaControl.class);
            if (control != null)
            {
                Log.i(TAG, "seekTo: " + value);
                control.seek(value, new ResponseListener<Object>()
                {
                    @Override
                    public void onSuccess(Object object)
                    {

                    }

                    @Override
                    public void onError(ServiceCommandError error)
                    {
                        //reset progress interval
                        Player.ProgressUpdatesInterval = 5000;

                        Utils.toast(Player.Context, "could not seek for " + device.getFriendlyName());

                        // For example, a target of 120000 against a position of 30000
                        // fast-forwards; a target of 10000 against the same position rewinds.
                        if (value > media.position())
                        {
                            //probably seeking forward
                            control.fastForward(new ResponseListener<Object>()
                            {
                                @Override
                                public void onSuccess(Object object)
                                {
                                    // The 3000 ms pause runs on a background thread so the
                                    // callback thread is not held; play is then sent with no
                                    // listener, so its outcome is ignored.
                                    Task.callInBackground(() ->
                                    {
                                        Thread.sleep(3000);
                                        control.play(null);
                                        return null;
                                    });
                                }

                                @Override
                                public void onError(ServiceCommandError error)
                                {

                                }
                            });
                        }
                        else
                        {
                            //probably seeking backward
                            control.rewind(new ResponseListener<Object>()
                            {
                                @Override
                                public void onSuccess(Object object)
                                {
                                    Task.callInBackground(() ->
                                    {
                                        Thread.sleep(3000);
                                        control.play(null);
                                        return null;
                                    });
                                }

                                @Override
                                public void onError(ServiceCommandError error)
                                {

                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Blocks the caller for up to 200 ms while the device answers, so it should not be called
     * where such a delay matters.
     */
    @Override
    public int getCurrentPosition()
    {
        if (device == null)
        {
            return super.getCurrentPosition();
        }
        else
        {
            TaskCompletionSource<Long> completionSource = new TaskCompletionSource<>();
            MediaControl control = device.getCapability(MediaControl.class);
            if (control != null)
            {
                control.getPosition(new MediaControl.PositionListener()
                {
                    @Override
                    public void onError(ServiceCommandError error)
                    {
                        // A failed position query stops progress polling and completes the wait
                        // with 0, so a caller inside the 200 ms window gets 0 instead of the
                        // cached position.
                        Player.stopProgressUpdates();
                        toast("could not get play position: " + (device==null ? "" : device.getFriendlyName()));

                        //reset progress interval
                        Player.ProgressUpdatesInterval = 5000;

                        if (!completionSource.getTask().isCompleted())
                            completionSource.setResult(0L);
                    }

                    @Override
                    public void onSuccess(Long object)
                    {
                        if (!completionSource.getTask().isCompleted())
                        {
                            if (object == null)
                                object = 0L;
                            completionSource.setResult(object);
                        }
                    }
                });
            }

            try
            {
                // If the device answers after 200 ms, its value is dropped and the position held
                // on media is returned instead.
                boolean finished = completionSource.getTask().waitForCompletion(200, TimeUnit.MILLISECONDS);
                if (finished)
                    return completionSource.getTask().getResult().intValue();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            return media==null ? 0 : (int) media.position();
        }
    }

    @Override
    public int getDuration()
    {
        // The value -1 survives only when an exception escapes the branches below.
        int duration = -1;
        try
        {
            if (device == null)
            {
                duration = super.getDuration();
            }
            else
            {
                TaskCompletionSource<Long> completionSource = new TaskCompletionSource<>();
                MediaControl control = device.getCapability(MediaControl.class);
                if (control != null)
                {
                    control.getDuration(new MediaControl.DurationListener()
                    {
                        @Override
                        public void onSuccess(Long object)
                        {
                            // A null duration from the device is treated as 0.
                            if (object == null)
                                object = 0L;
                            completionSource.setResult(object);
                        }

                        @Override
                        public void onError(ServiceCommandError error)
                        {
                            // An error stops progress polling and reports 0 as the duration.
                            Player.stopProgressUpdates();
                            completionSource.setResult(0L);
                        }
                    });
                }
                try
                {
                    boolean finished = completionSource.getTask().waitForCompletion(200, TimeUnit.MILLISECONDS);
                    if (finished)
                        return completionSource.getTask().getResult().intValue();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // The fallback when the device has no MediaControl capability or takes longer than
                // 200 ms to answer.
                duration = media==null ? 0 : (int)media.duration();
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return duration;
    }

    /**
     * On a device, this reflects the last state Player recorded, which the play-state subscription
     * keeps current, instead of asking the device.
     */
    @Override
    public boolean isPlaying()
    {
        if (device == null)
            return super.isPlaying();

        return Player.state == Player.STATES.Playing;
    }

    /**
     * Resumes playback on the device; errors are shown as a toast, while pause and stop ignore
     * theirs.
     */
    @Override
    public void start()
    {
        if (device == null)
            super.start();
        else
        {
            MediaControl control = device.getCapability(MediaControl.class);
            if (control != null)
            {
                control.play(new ResponseListener<Object>()
                {
                    @Override
                    public void onSuccess(Object object)
                    {
                    }

                    @Override
                    public void onError(ServiceCommandError error)
                    {
                        toast("Error start: " + error.getMessage());
                    }
                });
            }
        }
    }

    @Override
    public void pause()
    {
        if (device == null)
            super.pause();
        else
        {
            MediaControl control = device.getCapability(MediaControl.class);
            if (control != null)
            {
                control.pause(new ResponseListener<Object>()
                {
                    @Override
                    public void onSuccess(Object object)
                    {
                    }

                    @Override
                    public void onError(ServiceCommandError error)
                    {
                    }
                });
            }
        }
    }

    @Override
    public void stop()
    {
        if (device == null)
            super.stop();
        else
        {
            // Any exception from the capability lookup or the stop command is discarded.
            try
            {
                MediaControl control = device.getCapability(MediaControl.class);
                if (control != null)
                {
                    control.stop(new ResponseListener<Object>()
                    {
                        @Override
                        public void onSuccess(Object object)
                        {
                        }

                        @Override
                        public void onError(ServiceCommandError error)
                        {
                        }
                    });
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Returns true even when no device is set and the calls fall back to local playback.
     */
    @Override
    public boolean isRemote()
    {
        return true;
    }
}
