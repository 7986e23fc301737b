package lib.player.speedplayer;

import android.media.PlaybackParams;

import lib.player.AndroidMediaPlayer;

/**
 * The local player with a working speed: the speed goes to the platform player's PlaybackParams.
 */
public class CustomMediaPlayer extends AndroidMediaPlayer {

    float _speed = 1.0f;

    /**
     * The speed is often set before a data source exists, so it is kept and applied by start().
     * Setting it while playing changes it at once.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        _speed = speed;
        if (isPlaying())
            setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void start() {
        super.start();
        setPlaybackParams(new PlaybackParams().setSpeed(_speed));
    }
}
