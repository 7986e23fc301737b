package lib.player;

import android.media.MediaPlayer;

/**
 * A screen that shows video on its own surface with a platform MediaPlayer.
 */
public interface IVideoViewContainer {
    MediaPlayer getMediaPlayer();
    void setMediaPlayer(MediaPlayer value);
}
