/*
 * Chooses a player for an item by fixed precedence: a Gutenberg id gets a text player, then a
 * connected Chromecast wins, then any connected Connect SDK device, and otherwise a local player
 * is made. Among local players the speed-capable one is used only for non-video items where a
 * speed other than 1.0 can still matter.
 */
package lib.player;

import android.os.Build;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.ContentTypeResolver;
import lib.player.casting.ChromecastPlayer;
import lib.player.casting.ConnectSdkPlayer;
import lib.player.speedplayer.CustomMediaPlayer;

public class MediaPlayerFactory {

    public static MediaPlayerInterface createMediaPlayer(IMedia item, PlaylistSettings settings){
        MediaPlayerInterface res = null;

        // Checked first, so a Gutenberg book never goes to a cast device; the item's id must be
        // non-null here.
        if(item.id().startsWith("http://gutenberg")) {
            res = new TextPlayer();
        }
        else if(isChromecastConnected()) {
            res = new ChromecastPlayer();
        }
        else if(isConnectSdkConnected()){
            res = new ConnectSdkPlayer();
        }
        else{
            boolean alow_speed = false;

            if(!ContentTypeResolver.isVideo(item.type())){
                long duration = item.duration();
                long pos = item.position();

                // Remaining time is whole seconds by integer division: duration 10000 and position
                // 5000 at speed 1.5 give 5 > 2.5, so speed is allowed, while 2500 ms left gives 2,
                // which is not. Duration and position both 0 also allow it.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && (settings.PlayBackSpeed != 1.0)
                        && (duration == 0 && pos == 0 || (duration - pos) / 1000 > settings.PlayBackSpeed + 1))
                    alow_speed = true;
            }

            res = alow_speed ? new CustomMediaPlayer() : new AndroidMediaPlayer();
        }

        return res;
    }

    static boolean isChromecastConnected() {
        return VideoCastManager.getInstance() != null && VideoCastManager.getInstance().isConnected();
    }

    static boolean isConnectSdkConnected() {
        // Any exception while listing devices counts as not connected.
        try {
            Set<Map.Entry<String, ConnectableDevice>> deviceSet = DiscoveryManager.getInstance().getAllDevices().entrySet();
            Iterator<Map.Entry<String, ConnectableDevice>> deviceIterator = deviceSet.iterator();
            while (deviceIterator.hasNext()) {
                Map.Entry<String, ConnectableDevice> mapEntry = deviceIterator.next();
                ConnectableDevice device = mapEntry.getValue();
                if(device.isConnected())
                    return true;
            }
        } catch (Exception ignored){
        }

        return false;
    }
}
