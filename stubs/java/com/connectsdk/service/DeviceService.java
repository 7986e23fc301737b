// Stand-in for the Connect SDK's DeviceService, the base of every service. The devices can't be had, so each
// stand-in service is the same plain media renderer: it keeps the loaded media, the play state and the position
// (advancing with the clock while playing, up to the media's length when that is known), answers each command at
// once and tells its play-state subscribers of every change (stubs/, see README).
package com.connectsdk.service;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceService implements MediaPlayer, MediaControl, VolumeControl {

    public enum PairingType {
        NONE
    }

    private final String friendlyName;
    private final String modelName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayStateListener> subscribers = new CopyOnWriteArrayList<>();
    private MediaInfo media;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long position;
    private long positionTime;
    private long duration;
    private final Runnable finish = () -> setState(PlayStateStatus.Finished, duration);

    protected DeviceService(String friendlyName, String modelName) {
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Subscriptions end with the connection; the media goes on playing.
     */
    public void disconnect() {
        subscribers.clear();
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        media = mediaInfo;
        duration = readDuration(mediaInfo.getUrl());
        setState(PlayStateStatus.Playing, 0);
        listener.onSuccess(new MediaLaunchObject(this));
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (media == null)
            listener.onError(new ServiceCommandError("no media loaded"));
        else
            listener.onSuccess(media);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        setState(PlayStateStatus.Playing, currentPosition());
        listener.onSuccess(null);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        setState(PlayStateStatus.Paused, currentPosition());
        listener.onSuccess(null);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        setState(PlayStateStatus.Idle, 0);
        listener.onSuccess(null);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        listener.onError(new ServiceCommandError("rewind is not supported"));
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        listener.onError(new ServiceCommandError("fast forward is not supported"));
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        setState(state, position);
        listener.onSuccess(null);
    }

    @Override
    public void getPosition(PositionListener listener) {
        listener.onSuccess(currentPosition());
    }

    @Override
    public void getDuration(DurationListener listener) {
        listener.onSuccess(duration);
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        listener.onSuccess(state);
    }

    @Override
    public void subscribePlayState(PlayStateListener listener) {
        subscribers.add(listener);
    }

    /**
     * The renderer's volume never changes, so it is reported once: full.
     */
    @Override
    public void subscribeVolume(VolumeListener listener) {
        listener.onSuccess(1.0f);
    }

    private long currentPosition() {
        if (state != PlayStateStatus.Playing)
            return position;
        long now = position + SystemClock.uptimeMillis() - positionTime;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /**
     * Moves to the state at the position given, schedules the end of a media whose length is known (on the main
     * thread), and tells the subscribers when the state changes.
     */
    private void setState(PlayStateStatus newState, long newPosition) {
        boolean changed = newState != state;
        state = newState;
        position = newPosition;
        positionTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(finish);
        if (state == PlayStateStatus.Playing && duration > 0)
            handler.postDelayed(finish, duration - position);
        if (changed) {
            for (PlayStateListener subscriber : subscribers)
                subscriber.onSuccess(state);
        }
    }

    /**
     * Reads the media's length as a renderer does; 0 (unknown) when the media can't be read.
     */
    public static long readDuration(String url) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url, new HashMap<String, String>());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }
}
