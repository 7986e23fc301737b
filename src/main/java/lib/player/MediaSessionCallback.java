/*
 * Turns hardware and headset media-button presses sent to a media session into calls on the static
 * Player controls. Non-button intents and intents without a key event go straight to the base
 * class, and every path returns the base class result.
 */
package lib.player;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class MediaSessionCallback extends MediaSessionCompat.Callback {
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        String intentAction = mediaButtonEvent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
        int keycode = event.getKeyCode();
        int action = event.getAction();

        // Acting only on the first key-down keeps a held button or the matching key-up from firing
        // the action again.
        if(event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
            switch (keycode) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Player.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Player.Play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The play/pause key and a headset hook toggle by asking Player.IsPlaying first.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (Player.IsPlaying())
                        Player.pause();
                    else
                        Player.Play();
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Player.Stop();
                    break;
                // Next and fast-forward both map to Forward, previous and rewind both to Rewind;
                // any other key is ignored.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Player.Forward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Player.Rewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Player.Rewind();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Player.Forward();
                    break;
            }
        }
        return super.onMediaButtonEvent(mediaButtonEvent);
    }
}
