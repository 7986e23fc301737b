/*
 * Extends the local Android media player so that playback goes to a Chromecast device while the
 * VideoCastManager singleton reports a connection, and to the local player otherwise. startPrepare
 * builds a MediaInfo from the current media, loads it on the device, and waits on a task completed
 * either by the load-result callback or by a background timeout. A false outcome starts
 * retryMediaLoad, which reconnects through the static connect and prepares again until the retry
 * budget runs out. A consumer registered once per player turns device status into Player events,
 * and release detaches it. The selected route is held statically for retries and status text.
 */
package lib.player.casting;

import android.support.v7.media.MediaRouter;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import lib.ContentTypeResolver;
import lib.player.AndroidMediaPlayer;
import lib.player.Player;
import lib.player.events.OnCastStartingEvent;
import lib.utils.ThreadUtil;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class ChromecastPlayer extends AndroidMediaPlayer
{
    static String TAG = ChromecastPlayer.class.getSimpleName();
    /**
     * Seconds to wait for a load result. When loadRetries is 1 or less, 10 seconds are added, so
     * the default 10 becomes 20 on the later attempts.
     */
    public static int loadMediaTimeout = 10;
    /**
     * Set by connect and cleared on application disconnect. It is reused by retryMediaLoad and
     * reconnect, and its name appears in the "casting to" message.
     */
    public static MediaRouter.RouteInfo routeInfo = null;

    VideoCastConsumer videoCastConsumer;
    /**
     * A new source is made for each startPrepare. onMediaLoadResult and the timeout task race to
     * complete it, and the isCompleted checks keep it from being completed twice.
     */
    TaskCompletionSource<Boolean> playTask;
    /**
     * Retry budget, decremented before each attempt. Starting at 2, the first retry leaves 1 and
     * proceeds, the second leaves 0 and proceeds, and the third reaches -1, which resets it and
     * reports an error.
     */
    int loadRetries = 2;

    /**
     * startPrepare registers only the first consumer built here, so every status callback for this
     * player comes through one instance.
     */
    VideoCastConsumer getVideoCastConsumer() {
        return new VideoCastConsumerImpl() {
            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                CastingEvents.OnConnection.onNext(null);
                Log.i(TAG, "onApplicationConnected: " + sessionId);

                super.onApplicationConnected(appMetadata, sessionId, wasLaunched);
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                // Once the route is cleared, the "casting to" message falls back to "Chromecast".
                ChromecastPlayer.routeInfo = null;
                CastingEvents.OnDisconnect.onNext(null);
                Log.i(TAG, "onApplicationDisconnected: " + errorCode);
                Player.OnStateChangedEvents.onNext(null);
            }


            @Override
            public void onRemoteMediaPlayerMetadataUpdated() {

            }

            @Override
            public void onFailed(int resourceId, int statusCode) {
                Log.i(TAG, "onFailed: " + CastStatusCodes.getStatusCodeString(statusCode));
            }

            @Override
            public void onRemoteMediaPlayerStatusUpdated() {
                int status = VideoCastManager.getInstance().getPlaybackStatus();
                try {
                    Log.i(TAG, String.format("onRemoteMediaPlayerStatusUpdated: STATUS: %s, %s/%s", status, VideoCastManager.getInstance().getCurrentMediaPosition(), VideoCastManager.getInstance().getMediaDuration()));
                }catch (Exception ignored) {}
                // Buffering changes nothing, but every status, handled or not, ends with the
                // state-changed event below.
                switch(status){
                    case com.google.android.gms.cast.MediaStatus.PLAYER_STATE_BUFFERING:
                        break;
                    case com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PAUSED:
                        // A pause stops progress updates, and playing restarts them after
                        // refreshing the media duration from the device.
                        Player.OnPausedEvents.onNext(media);
                        Player.stopProgressUpdates();
                        break;
                    case com.google.android.gms.cast.MediaStatus.PLAYER_STATE_PLAYING:
                        try {
                            media.duration(VideoCastManager.getInstance().getMediaDuration());
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        Player.SendProgressUpdates();
                        break;
                    case com.google.android.gms.cast.MediaStatus.PLAYER_STATE_IDLE:
                        try {
                            // IDLE counts as completion only while Player still believes it is
                            // playing and the device reports position 0 with a known duration. For
                            // example, idle at 0 of 120000 ms while Playing finishes the media,
                            // whereas idle with duration 0 is ignored.
                            if (Player.state == Player.STATES.Playing &&  VideoCastManager.getInstance().getCurrentMediaPosition() == 0 && VideoCastManager.getInstance().getMediaDuration() > 0){
                                Player.setPlayCompletion();
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        break;
                }

                Player.OnStateChangedEvents.onNext(null);
            }

            @Override
            public void onMediaLoadResult(int statusCode) {
                Log.i(TAG, "onMediaLoadResult: " + CastStatusCodes.getStatusCodeString(statusCode));
                // A false result reaches the continuation set up in startPrepare, which starts
                // retryMediaLoad. A true result only marks the media prepared.
                if (statusCode == CastStatusCodes.SUCCESS){
                    Player.setMediaPrepared(media);
                    if (playTask != null && !playTask.getTask().isCompleted()){
                        playTask.setResult(true);
                    }
                }else{
                    final String error = "error loading media: " + CastStatusCodes.getStatusCodeString(statusCode);
                    Log.e(TAG,error);
                    CastingEvents.OnPlayMessages.onNext(error);
                    if (playTask != null && !playTask.getTask().isCompleted()){
                        playTask.setResult(false);
                    }
                }
            }
        };
    }

    void retryMediaLoad(){

        try {

            // The pre-decrement means the check sees the budget after spending one attempt.
            if (--loadRetries >= 0){
                // connect resolves true when the cast application connects, and false on a route
                // error or after 10 seconds without a connection.
                connect(routeInfo).continueWith(task -> {
                    if (task.getResult()){
                        Log.i(TAG, "RETRY...startPrepare");
                        startPrepare();
                    }else{
                        CastingEvents.OnPlayMessages.onNext("failed connecting");
                        // A failed connect spends another attempt here before recursing, and
                        // retryMediaLoad then decrements again, so one failed connect uses two
                        // units of the budget.
                        if (--loadRetries >= 0){
                            retryMediaLoad();
                        }
                    }
                    return null;
                });
            }else{
                // The budget is reset before reporting the error, so the next media starts with
                // the full two retries.
                loadRetries = 2;
                Player.setError( new Exception("could not load after retries."),media);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // An exception retries directly, without reconnecting first, and still consumes
            // budget.
            if (--loadRetries >= 0){
                retryMediaLoad();
            }
        }
    }

    /**
     * Returns null if building throws, after showing a toast with the message.
     */
    private MediaInfo buildMediaInfo() {
        MediaInfo result = null;
        try {
            // Media Meta
            MediaMetadata meta = new MediaMetadata();
            meta.putString(MediaMetadata.KEY_TITLE, media.title());

            // Without a subtitle, the media carries no tracks. With one, it carries a single
            // WebVTT text track with id 1, which startPrepare activates by passing the id array
            // {1}, so the two ids must match.
            if (media.subTitle() == null){
                result = new MediaInfo.Builder(media.getPlayUri())
                        .setStreamType(ContentTypeResolver.isLiveStream(media.type()) ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(meta).setContentType(media.type()).build();
            }else {
                // CC
                final MediaTrack mediaTrack = new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
                        .setName("English Subtitle")
                        .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                        .setContentId(media.subTitle())
                        .setContentType("text/vtt")
                        .setLanguage("en-US")
                        .build();
                
                result = new MediaInfo.Builder(media.getPlayUri())
                        .setStreamType(ContentTypeResolver.isLiveStream(media.type()) ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(meta)
                        .setMediaTracks(new ArrayList<MediaTrack>() {{add(mediaTrack);}})
                        .setContentType(media.type()).build();
                CastingEvents.OnPlayMessages.onNext("subtitle:" + media.subTitle());
            }

        }catch (Exception ex){
            Utils.toast(Player.Context, "buildMediaInfo: " + ex.getMessage());
        }

        return result;
    }

    @Override
    public void startPrepare() {
        // Without a cast connection, preparation falls back to the local player.
        if (VideoCastManager.getInstance().isConnected()) {
            try {
                EventBus.getDefault().post(new OnCastStartingEvent(media));

                // The consumer is added only once and kept until release, so repeated loads do not
                // stack duplicate callbacks.
                if (videoCastConsumer == null){
                    videoCastConsumer = getVideoCastConsumer();
                    VideoCastManager.getInstance().addVideoCastConsumer(videoCastConsumer);
                }
                playTask = new TaskCompletionSource<>();

                Log.i(TAG, "loadMedia: " + media.id());
                // Both forms autoplay and start at the media position, cast to int milliseconds.
                // The subtitle form also activates track 1.
                if (media.subTitle() == null)
                    VideoCastManager.getInstance().loadMedia(buildMediaInfo(), true, (int) media.position());
                else
                    VideoCastManager.getInstance().loadMedia(buildMediaInfo(), new long[]{1}, true, (int) media.position(), null);

                CastingEvents.OnPlayMessages.onNext("casting to: " + (routeInfo == null ? "Chromecast" : routeInfo.getName()));

                // A watchdog in the background completes playTask with false if neither success
                // nor failure arrives within the timeout chosen from loadRetries.
                bolts.Task.callInBackground(() -> {
                    if (!playTask.getTask().waitForCompletion(loadRetries <= 1 ? loadMediaTimeout + 10 : loadMediaTimeout, TimeUnit.SECONDS)) {
                        Log.i(TAG, "playTask.waitForCompletion: timeout");
                        if (!playTask.getTask().isCompleted()){
                            playTask.setResult(false);
                        }
                    }
                    return null;
                });

                // Any false result, whether a load error or a timeout, goes to retryMediaLoad.
                playTask.getTask().continueWith(task -> {
                    if (!task.getResult()){
                        retryMediaLoad();
                    }
                    return null;
                });
            } catch (Exception ex) {
                Utils.toast(Player.Context, "error casting: " + ex);
                retryMediaLoad();
                Log.e(TAG, ex.getMessage());
            }
        }else{
            super.startPrepare();
        }
    }

    @Override
    public void start(){
        // start, pause, seekTo and stop send the command to the device while connected, and
        // otherwise defer to the local player. Device errors are only logged.
        if (VideoCastManager.getInstance().isConnected()) {
            try {
                VideoCastManager.getInstance().play();
            } catch (Exception e) {
                Log.e(TAG, "ERROR start: " + e.getMessage());
            }
        }else{
            super.start();
        }
    }

    @Override
    public void stop() {
        try {
            if (VideoCastManager.getInstance().isConnected())
            {
                Log.i(TAG, "stop");
                VideoCastManager.getInstance().stop();
            }else{
                super.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reselects the stored route on the main thread. The task becomes true as soon as the
     * selection calls return, not when the cast application actually connects.
     */
    Task<Boolean> reconnect(){
        Utils.toast(Player.Context, "reconnecting...");
        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();

        ThreadUtil.runOnMain(() -> {
            try {
                MediaRouter mediaRouter = MediaRouter.getInstance(Player.Context);
                mediaRouter.unselect(MediaRouter.UNSELECT_REASON_ROUTE_CHANGED);
                mediaRouter.selectRoute(routeInfo);

                VideoCastManager.getInstance().setRouteInfo(routeInfo);
                taskCompletionSource.setResult(true);
            } catch (Exception e) {
                taskCompletionSource.setResult(false);
                Log.e(TAG, "ERROR RECONNECT: " + e.getMessage());
            }
        });

        return taskCompletionSource.getTask();
    }

    public static Task<Boolean> connect(final MediaRouter.RouteInfo routeInfo){
        Log.i(TAG, "connecting chromecast...");
        TaskCompletionSource<Boolean> connectionTask = new TaskCompletionSource<>();
        // A temporary consumer that resolves the connection task when the cast application
        // connects, and then announces the connection.
        VideoCastConsumerImpl videoCastConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationId, boolean wasLaunched) {
                Utils.toast(Player.Context, routeInfo == null ? "connected" : routeInfo.getName() + " connected" );
                Log.i(TAG, "ONAPPLICATIONCONNECTED");
                // The guard is needed because the error path or the 10-second watchdog may already
                // have completed the task.
                if (!connectionTask.getTask().isCompleted()){
                    connectionTask.setResult(true);
                }
                CastingEvents.OnConnection.onNext(null);
                super.onApplicationConnected(appMetadata,applicationId,wasLaunched);
            }
        };

        VideoCastManager.getInstance().addVideoCastConsumer(videoCastConsumer);

        // MediaRouter selection runs on the main thread. Any current session is disconnected
        // before the new route is selected and stored statically.
        ThreadUtil.runOnMain(() -> {

            try {
                VideoCastManager.getInstance().disconnect();
                MediaRouter mediaRouter = MediaRouter.getInstance(Player.Context);
                mediaRouter.unselect(MediaRouter.UNSELECT_REASON_ROUTE_CHANGED);
                mediaRouter.selectRoute(routeInfo);

                ChromecastPlayer.routeInfo = routeInfo;
                VideoCastManager.getInstance().setRouteInfo(routeInfo);
            } catch (Exception e) {
                if (!connectionTask.getTask().isCompleted()){
                    connectionTask.setResult(false);
                }
                Log.e(TAG, "CONNECT: " + e.getMessage());
            }
        });

        Task.callInBackground(() -> {
            // A fixed 10-second wait, independent of loadMediaTimeout. Whether or not the
            // connection succeeded, the temporary consumer is removed afterward.
            Thread.sleep(10000);
            if (!connectionTask.getTask().isCompleted()){
                connectionTask.setResult(false);
                // Only a connection that is still pending when the wait ends publishes
                // OnDisconnect.
                CastingEvents.OnDisconnect.onNext(null);
            }
            VideoCastManager.getInstance().removeVideoCastConsumer(videoCastConsumer);
            Log.i(TAG, " VideoCastManager.getInstance().removeVideoCastConsumer(videoCastConsumer);");
            return null;
        });

        return connectionTask.getTask();
    }

    @Override
    public int getCurrentPosition() {
        // Device position in milliseconds, truncated to int. It stays 0 if reading it throws.
        int result = 0;
        if (VideoCastManager.getInstance().isConnected()){
            try {
                result = (int) VideoCastManager.getInstance().getCurrentMediaPosition();
            }catch (Exception ignored){
            }
        }else{
            result = super.getCurrentPosition();
        }
        return result;
    }

    @Override
    public int getDuration() {
        // If reading the device duration throws, the method falls through to the local player's
        // duration.
        if (VideoCastManager.getInstance().isConnected()){
            try {
                return (int) VideoCastManager.getInstance().getMediaDuration();
            }catch (Exception ex){
                Log.e(TAG, "getDuration: " + ex.getMessage());
            }
        }
        return super.getDuration();
    }


    @Override
    public boolean isRemote() {
        // Reports remote even when no cast connection exists and playback is local.
        return true;
    }

    @Override
    public void pause() {
        if (VideoCastManager.getInstance().isConnected()) {
            try {
                VideoCastManager.getInstance().pause();
            } catch (Exception ex) {
                Log.e(TAG, "pause: " + ex.getMessage());
            }
        }else{
            super.pause();
        }
    }

    @Override
    public void seekTo(int msec) {
        if (VideoCastManager.getInstance().isConnected()) {
            try {
                VideoCastManager.getInstance().seek(msec);
            } catch (Exception ex) {
                Log.e(TAG, "seekTo: " + ex.getMessage());
            }
        }else{
            super.seekTo(msec);
        }
    }

    @Override
    public boolean isPlaying() {
        // While connected, the answer comes from Player.state, which the status callbacks keep
        // current, not from a query to the device.
        return VideoCastManager.getInstance().isConnected() ? (Player.state == Player.STATES.Playing) : super.isPlaying() ;
    }

    @Override
    public void release() {
        Log.i(TAG, "release");

        try {
            // Clearing the field makes the next startPrepare build and register a new consumer.
            VideoCastManager.getInstance().removeVideoCastConsumer(videoCastConsumer);
            videoCastConsumer = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        super.release();
    }
}
