/*
 * Adapts Android's MediaPlayer to MediaPlayerInterface as a local player: most interface methods
 * are met by MediaPlayer's own inherited public methods, completion callbacks are adapted, and
 * video items may go to a separate activity instead of being prepared here.
 */
package lib.player;

import android.content.Intent;
import android.media.MediaPlayer;

import lib.ContentTypeResolver;

public class AndroidMediaPlayer extends MediaPlayer implements MediaPlayerInterface {

    public IMedia media;

    public void setMedia(IMedia media) {
        this.media = media;
    }

    @Override
    public void setPlaybackSpeed(float tempo) {
    }

    @Override
    public boolean isRemote() {
        return false;
    }


    @Override
    public void setOnCompletionListener(final MediaPlayerInterface.OnCompletionListener listener) {
        // Wraps the argument-free listener so MediaPlayer's callback, which passes the player,
        // still reaches it.
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    @Override
    public void startPrepare() {

        // When a container class is set, media must already be set through setMedia; NEW_TASK lets
        // the launch work from a context that is not an Activity.
        if (Player.VideoViewContainerClass != null && ContentTypeResolver.isVideo(media.type())) {
            Intent intent = new Intent(Player.Context, Player.VideoViewContainerClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Player.Context.startActivity(intent);
        }
        else
            this.prepareAsync();
    }
}
