package lib.player;

/**
 * How a playlist plays. Skip amounts are in milliseconds.
 */
public class PlaylistSettings {
    /**
     * 1.0 is normal speed; any other value sends audio to the speed-capable player.
     */
    public float PlayBackSpeed = 1.0f;
    /**
     * When false, nothing plays after the current item finishes.
     */
    public boolean Continuous = true;
    public boolean Shuffle;
    public boolean Repeat;
    /**
     * When false, the next item starts from 0 instead of its stored position.
     */
    public boolean ResumePosition;
    public int SkipBackMs;
    public int SkipForwardMs;
}
