// Stand-in for the Cast Companion Library's VideoCastManager. A cast receiver can't be had, so the session is a
// plain one: setting a route connects it (the receiver application is there at once), and it keeps the loaded
// media, the player state and the position (advancing with the clock while playing; at the end of a media whose
// length is known the player goes idle at 0, as a receiver does), telling its consumers of each load and status
// change (stubs/, see README).
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;

import com.connectsdk.service.DeviceService;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {
    private static VideoCastManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VideoCastConsumer> consumers = new CopyOnWriteArrayList<>();
    private MediaRouter.RouteInfo routeInfo;
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long positionTime;
    private long duration;
    private final Runnable finish = () -> setState(MediaStatus.PLAYER_STATE_IDLE, 0);

    public static VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (instance == null)
            instance = new VideoCastManager();
        return instance;
    }

    public static VideoCastManager getInstance() {
        return instance;
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    public boolean isConnected() {
        return routeInfo != null;
    }

    public MediaRouter.RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public void setRouteInfo(MediaRouter.RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
        if (routeInfo != null) {
            String sessionId = UUID.randomUUID().toString();
            for (VideoCastConsumer consumer : consumers)
                consumer.onApplicationConnected(new ApplicationMetadata(), sessionId, true);
        }
    }

    /**
     * Ends the session, and with it the receiver's media.
     */
    public void disconnect() {
        handler.removeCallbacks(finish);
        routeInfo = null;
        media = null;
        duration = 0;
        position = 0;
        state = MediaStatus.PLAYER_STATE_IDLE;
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
        loadMedia(media, null, autoPlay, position, null);
    }

    public void loadMedia(MediaInfo media, long[] activeTracks, boolean autoPlay, int position, JSONObject customData) {
        this.media = media;
        duration = DeviceService.readDuration(media.getContentId());
        for (VideoCastConsumer consumer : consumers) {
            consumer.onMediaLoadResult(CastStatusCodes.SUCCESS);
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
        setState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, position);
    }

    public boolean isRemoteMediaPlaying() {
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public MediaInfo getRemoteMediaInformation() {
        return media;
    }

    public int getPlaybackStatus() {
        return state;
    }

    public long getCurrentMediaPosition() {
        if (state != MediaStatus.PLAYER_STATE_PLAYING)
            return position;
        long now = position + SystemClock.uptimeMillis() - positionTime;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getMediaDuration() {
        return duration;
    }

    public void play() {
        setState(MediaStatus.PLAYER_STATE_PLAYING, getCurrentMediaPosition());
    }

    public void pause() {
        setState(MediaStatus.PLAYER_STATE_PAUSED, getCurrentMediaPosition());
    }

    public void stop() {
        setState(MediaStatus.PLAYER_STATE_IDLE, 0);
    }

    public void seek(int position) {
        setState(state, position);
    }

    /**
     * Moves to the state at the position given, schedules the end of a media whose length is known (on the main
     * thread), and sends the consumers a status update.
     */
    private void setState(int newState, long newPosition) {
        state = newState;
        position = newPosition;
        positionTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(finish);
        if (state == MediaStatus.PLAYER_STATE_PLAYING && duration > 0)
            handler.postDelayed(finish, duration - position);
        for (VideoCastConsumer consumer : consumers)
            consumer.onRemoteMediaPlayerStatusUpdated();
    }
}
