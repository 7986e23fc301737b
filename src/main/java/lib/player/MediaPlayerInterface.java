/*
 * Common contract the player code drives for both local and remote playback; its methods copy
 * MediaPlayer's names and signatures so a MediaPlayer subclass inherits most of them, while
 * isRemote, setPlaybackSpeed, setMedia and startPrepare are the additions.
 */
package lib.player;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public interface MediaPlayerInterface {
    public interface OnCompletionListener {
        void onCompletion();
    }

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
    void setOnErrorListener(MediaPlayer.OnErrorListener listener);
    /**
     * Overload taking the argument-free listener; AndroidMediaPlayer wraps it in MediaPlayer's own
     * completion listener.
     */
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
    void setDataSource(String uriStr) throws IOException;
    void prepare() throws IOException;
    void prepareAsync();
    void setAudioStreamType(int streamType);
    int getCurrentPosition();
    void setVolume(float leftVolume, float rightVolume);
    void seekTo(int position);
    boolean isPlaying();
    int getDuration();
    void pause();
    void start();
    void stop();
    void release();
    void reset();

    boolean isRemote();
    void setPlaybackSpeed(float speed);
    void setMedia(IMedia media);
    /**
     * In AndroidMediaPlayer this either prepares asynchronously or launches a video activity,
     * reading the media given to setMedia.
     */
    void startPrepare();

    void setWakeMode(Context context, int local);
}
