/*
 * Runs the whole app under Robolectric with a guest queue kept by a Backend on port 8089 and media
 * served by a local Origin site. It plays the queue through the receiver picker to the devices
 * known to DiscoveryManager, then checks what each device loaded by fetching those URLs from the
 * app's own server on port 8081. setUp points the phone's Wi-Fi at the loopback, lets the shadow
 * decoder accept every source, starts Origin and clears the casting device and media player;
 * tearDown disconnects and stops Origin. Helpers read the picker's rows, query a device through
 * its MediaPlayer and MediaControl capabilities, and read the player bar. Fields of CastUtil,
 * Player and ConnectSdkPlayer are static, so each test sets and resets them.
 */
package lib.player.casting;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rendatro.App;
import com.rendatro.R;
import com.rendatro.activities.MainActivity;
import com.rendatro.db.History;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lib.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import rx.Subscription;

import stubs.backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Casting from the app's start: the guest's queue (on the backend stand-in) is played through the receiver
 * picker to the stand-in devices, whose loaded URLs are fetched from the app's own server.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Holds the files put in queues; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity activity;
    /**
     * A new Origin is started in setUp and stopped in tearDown.
     */
    Origin origin;
    /**
     * The app's server base address. URLs the app gives to devices are expected to begin with it.
     */
    String server;

    /**
     * A web site on this machine for the media found online: its files by path, with ranges.
     */
    static class Origin extends NanoHTTPD {
        /**
         * Content by request path; tests fill this map before starting the app or playing.
         */
        final Map<String, byte[]> files = new HashMap<>();

        Origin() throws Exception {
            // Bound to the loopback on any free port and started at once, so url() can be used
            // right away.
            super(InetAddress.getLoopbackAddress().getHostAddress(), 0);
            start();
        }

        String url(String path) {
            return "http://" + getHostname() + ":" + getListeningPort() + path;
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            byte[] bytes = files.get(uri);
            // The content type comes only from the path's ending. A path such as "/download" gets
            // application/octet-stream.
            String type = uri.endsWith(".mp4") ? "video/mp4" : uri.endsWith(".m3u8") ? "application/x-mpegURL"
                    : uri.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
            // NanoHTTPD stores header names in lower case, so the key is "range".
            String range = session.getHeaders().get("range");
            if (range == null)
                return newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(bytes), bytes.length);
            // Handles "bytes=from-to" with both ends given. For example, "bytes=100-199" on 3000
            // bytes gives from 100, to 199, a length of 199 - 100 + 1 = 100, and "bytes
            // 100-199/3000".
            String[] r = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[1]);
            Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type,
                    new ByteArrayInputStream(bytes, from, to - from + 1), to - from + 1);
            response.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            return response;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The phone's Wi-Fi address is the loopback, so the app's server listens on this machine only.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) App.Context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Built from the loopback and port 8081 to match the address the app's server uses.
        server = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":8081";
        // The phone's decoder accepts every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        origin = new Origin();
        // Cleared so that no device or player from an earlier test carries over.
        CastUtil.currentConnectableDevice = null;
        Player.releaseMediaPlayer();
    }

    @After
    public void tearDown() {
        // Disconnected before the device field is cleared.
        CastUtil.disconnect();
        CastUtil.currentConnectableDevice = null;
        Player.releaseMediaPlayer();
        origin.stop();
    }

    /**
     * Puts the medias (uri, type, title[, subtitle file]) in the guest's queue on the backend, then starts the app.
     */
    void startWithQueue(String[]... medias) throws Exception {
        // One JSON object per media: _id holds the uri, then type, title, and subTitle only when a
        // fourth value is given.
        JsonArray list = new JsonArray();
        for (String[] m : medias) {
            JsonObject media = new JsonObject();
            media.addProperty("_id", m[0]);
            media.addProperty("type", m[1]);
            media.addProperty("title", m[2]);
            if (m.length > 3)
                media.addProperty("subTitle", m[3]);
            list.add(media);
        }
        JsonObject queue = new JsonObject();
        queue.addProperty("_id", "null|QUEUE");
        queue.addProperty("title", "QUEUE");
        queue.add("medias", list);
        // The playlist map is filled under the backend's lock, the same object the backend itself
        // uses.
        Backend backend = Backend.startOn(8089);
        synchronized (backend) {
            backend.playlists.put("null|QUEUE", queue);
        }
        // setup() takes the activity through create, start and resume. The wait below then holds
        // until the queue has loaded with the expected size and first id.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Player.playlist != null && Player.playlist.medias().size() == medias.length
                && Player.playlist.medias().get(0).id().equals(medias[0][0]));
    }

    void playFromQueue(int index) {
        shadowOf(activity).clickMenuItem(R.id.action_queue);
        idle();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler_view);
        // The list is measured and laid out at 1080 × 1920 so its rows exist before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The row's play button opens the receiver picker, which tests then reach through
        // picker().
        list.getChildAt(index).findViewById(R.id.button_play).performClick();
        idle();
    }

    static AlertDialog picker() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> devices(AlertDialog picker) {
        // Each row's title reads as the friendly name and the model on two lines.
        ListView list = (ListView) shadowOf(picker).getView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_title)).getText().toString());
        return shown;
    }

    static void tap(AlertDialog picker, String name) {
        ListView list = (ListView) shadowOf(picker).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((ConnectableDevice) list.getAdapter().getItem(i)).getFriendlyName().equals(name))
                list.performItemClick(null, i, i);
        idle();
    }

    static ConnectableDevice device(String name) {
        // Returns null when no known device has that name.
        for (ConnectableDevice d : DiscoveryManager.getInstance().getAllDevices().values())
            if (d.getFriendlyName().equals(name))
                return d;
        return null;
    }

    /**
     * What the device answers: [loaded URL, play state, position].
     */
    static Object[] onDevice(String name) {
        // The array is read as soon as the calls return, so any entry whose listener has not
        // answered by then stays null.
        Object[] answer = new Object[3];
        device(name).getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
            public void onSuccess(MediaInfo info) { answer[0] = info.getUrl(); }
            public void onError(ServiceCommandError error) { }
        });
        MediaControl control = device(name).getCapability(MediaControl.class);
        control.getPlayState(new MediaControl.PlayStateListener() {
            public void onSuccess(MediaControl.PlayStateStatus state) { answer[1] = state; }
            public void onError(ServiceCommandError error) { }
        });
        control.getPosition(new MediaControl.PositionListener() {
            public void onSuccess(Long position) { answer[2] = position; }
            public void onError(ServiceCommandError error) { }
        });
        return answer;
    }

    String bar(int id) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.player_bar).getView()
                .findViewById(id)).getText().toString();
    }

    void clickBar(int id) {
        activity.getSupportFragmentManager().findFragmentById(R.id.player_bar).getView().findViewById(id).performClick();
        idle();
    }

    File file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * 7);
        return bytes;
    }

    /**
     * The media's length, as a device reads it.
     */
    static void length(String url, long ms) {
        // ShadowMediaMetadataRetriever keys the duration by URL, so it must be registered under
        // exactly the URL the device loads.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
    }

    static byte[] fetch(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            connection.setRequestProperty("Range", range);
        // Any 2xx status passes; 200 and 206 both divide to 2.
        assertEquals(2, connection.getResponseCode() / 100);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Lets the clock run, a second at a time, so the player's progress updates follow.
     */
    static void playFor(long ms) throws Exception {
        // For example, 10000 ms runs 10 rounds of 1000 ms of looper time. The short sleep lets
        // background threads act between rounds.
        for (long t = 0; t < ms; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(30);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times at 100 ms intervals, about 20 seconds, idling the main looper
        // after each sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        // Asserts once more, so a condition still false after the last try fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** A device whose media loads each count once and which refuses them, or (refuse false) never answers. */
    static ConnectableDevice badDevice(int[] loads, boolean refuse) {
        // Only playMedia is overridden. It counts each call and, when refuse is true, answers with
        // an error; otherwise the listener is never called.
        return new ConnectableDevice("127.0.0.97", new com.connectsdk.service.DeviceService("Bad TV", "Renderer") {
            @Override
            public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
                loads[0]++;
                if (refuse)
                    listener.onError(new ServiceCommandError("not media"));
            }
        });
    }

    @Test
    public void aLostOrBadReceiverEndsItsConnectionOrPlayOnceAndANamelessOneIsListed() throws Exception {
        // A Chromecast whose route is gone fails to connect; one that shows no name is listed.
        bolts.Task<Boolean> connect = CastUtil.connect(new ConnectableDevice("127.0.0.99", new com.connectsdk.service.CastService()));
        idle();
        assertEquals(false, connect.getResult());

        // A device service given a null name.
        DiscoveryManager.getInstance().getAllDevices().put("127.0.0.98",
                new ConnectableDevice("127.0.0.98", new com.connectsdk.service.DeviceService(null, "Renderer") { }));
        CastUtil.openReceiverPicker(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        // The seven known devices fill rows 0 to 6, so the added device is row 7. Its missing name
        // shows as "null".
        assertEquals("null\nRenderer", devices(picker()).get(7));

        // A refused load is tried twice more, then reported once; so is one never answered.
        List<Exception> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        lib.player.PlayerBase.OnErrorListener listener = (ex, item) -> errors.add(ex);
        Player.addOnErrorListener(listener);
        com.rendatro.db.Media media = new com.rendatro.db.Media();
        media.uri = origin.url("/movie.mp4");
        // Shortened so the device that never answers fails quickly; restored to 15 in finally.
        ConnectSdkPlayer.loadMediaTimeout = 1;
        try {
            // Errors accumulate across both rounds: 1 after the refusing device and 2 after the
            // silent one.
            for (boolean refuse : new boolean[]{true, false}) {
                int[] loads = new int[1];
                ConnectSdkPlayer.device = badDevice(loads, refuse);
                ConnectSdkPlayer player = new ConnectSdkPlayer();
                player.setMedia(media);
                player.startPrepare();
                // Three loads means the first try plus two retries.
                waitFor(() -> loads[0] == 3 && errors.size() == (refuse ? 1 : 2));
                // After another 1.5 seconds the counts must be unchanged: no further retry or
                // report after the third load.
                Thread.sleep(1500);
                assertEquals(3, loads[0]);
                assertEquals(refuse ? 1 : 2, errors.size());
            }
        } finally {
            ConnectSdkPlayer.loadMediaTimeout = 15;
            Player.removeOnErrorListener(listener);
        }
    }

    @Test
    public void pickerListsRescansPlaysOnPhoneConnectsAndDisconnects() throws Exception {
        File song = file("song.mp3", bytes(100));
        startWithQueue(new String[]{song.getPath(), "audio/mpeg", "Song"});

        playFromQueue(0);
        // Seven rows, each showing the friendly name and the model.
        assertEquals(Arrays.asList("Chromecast\nChromecast", "Fire TV\nFire TV Stick", "Roku\nRoku Express",
                "LG webOS TV\nwebOS TV", "LG Smart TV\nNetcast TV", "DLNA Renderer\nMediaRenderer", "Apple TV\nAppleTV"),
                devices(picker()));
        picker().findViewById(R.id.button_rescan).performClick();
        idle();
        assertEquals("scanning...", ShadowToast.getTextOfLatestToast());
        // A rescan shows its toast and still lists the same seven devices.
        assertEquals(7, devices(picker()).size());

        // The picker's play button plays on the phone, so the player is local and no device is
        // connected.
        picker().findViewById(R.id.button_play).performClick();
        waitFor(() -> Player.IsPlaying(song.getPath()));
        assertFalse(Player.mediaPlayer.isRemote());
        assertFalse(CastUtil.isConnected());

        shadowOf(activity).clickMenuItem(R.id.action_cast);
        idle();
        // Tapping a row connects that device, closes the picker and shows a dialog about the
        // device's limited support.
        tap(picker(), "Roku");
        waitFor(() -> device("Roku").isConnected());
        assertFalse(picker().isShowing());
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                .startsWith("Roku devices currently have limited support"));

        shadowOf(activity).clickMenuItem(R.id.action_cast);
        idle();
        // Disconnect in the picker reopened from the menu ends the connection.
        picker().findViewById(R.id.button_disconnect).performClick();
        idle();
        assertFalse(device("Roku").isConnected());
        assertFalse(CastUtil.isConnected());
    }

    @Test
    public void disconnectInThePickerOfAPlayPlaysNothing() throws Exception {
        File song = file("song.mp3", bytes(100));
        startWithQueue(new String[]{song.getPath(), "audio/mpeg", "Song"});
        List<String> messages = new ArrayList<>();
        // Collects the play messages, and is unsubscribed once the expected one arrives.
        Subscription subscription = CastingEvents.OnPlayMessages.subscribe(messages::add);

        playFromQueue(0);
        // Disconnect in the picker opened by a play must report a failed connection and leave no
        // media player.
        picker().findViewById(R.id.button_disconnect).performClick();
        waitFor(() -> messages.contains("could not connect to receiver"));
        subscription.unsubscribe();
        assertNull(Player.mediaPlayer);
    }

    @Test
    public void castingToDlnaPlaysTheFileAndTheControlsFlowBack() throws Exception {
        byte[] clip = bytes(5000);
        File a = file("a.mp4", clip), b = file("b.mp4", bytes(3000));
        // The device is sent the app's /file address for each local path. Durations of 60 s and 20
        // s are registered under those URLs.
        String urlA = server + "/file?path=" + Uri.encode(a.getPath()), urlB = server + "/file?path=" + Uri.encode(b.getPath());
        length(urlA, 60000);
        length(urlB, 20000);
        startWithQueue(new String[]{a.getPath(), "video/mp4", "Clip A"}, new String[]{b.getPath(), "video/mp4", "Clip B"});

        playFromQueue(0);
        tap(picker(), "DLNA Renderer");
        waitFor(() -> Player.IsPlaying(a.getPath()));
        assertTrue(Player.mediaPlayer instanceof ConnectSdkPlayer);
        assertEquals(urlA, onDevice("DLNA Renderer")[0]);
        // Fetching the loaded URL with "bytes=1000-1999" returns 1000 bytes, indices 1000 to 1999.
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, 2000), fetch(urlA, "bytes=1000-1999"));

        playFor(10000);
        // 60000 ms shows as 01:00. Zero-padded "mm:ss" strings compare in time order, so compareTo
        // checks a position of at least 7 s.
        waitFor(() -> bar(R.id.text_title).equals("Clip A") && bar(R.id.text_duration).equals("01:00")
                && bar(R.id.text_position).compareTo("00:07") >= 0);

        clickBar(R.id.button_pause);
        waitFor(() -> onDevice("DLNA Renderer")[1] == MediaControl.PlayStateStatus.Paused);
        long paused = (long) onDevice("DLNA Renderer")[2];
        // After 10 seconds of clock, the device's position is at least 10000 ms.
        assertTrue(paused >= 10000);
        waitFor(() -> History.getPositions().containsKey(a.getPath()));
        // The saved position lies between 7000 ms and the device's paused position.
        assertTrue(History.getPositions().get(a.getPath()) >= 7000 && History.getPositions().get(a.getPath()) <= paused);

        clickBar(R.id.button_play);
        waitFor(() -> onDevice("DLNA Renderer")[1] == MediaControl.PlayStateStatus.Playing && Player.IsPlaying());
        clickBar(R.id.button_ff);
        // Fast-forward moves the device at least SkipForwardMs past the paused position.
        waitFor(() -> (long) onDevice("DLNA Renderer")[2] >= paused + Player.Settings.SkipForwardMs);

        clickBar(R.id.button_next);
        waitFor(() -> urlB.equals(onDevice("DLNA Renderer")[0]) && Player.IsPlaying(b.getPath()));
        // 21 seconds run past B's 20-second length. The saved position must be exactly the length,
        // and the device goes idle.
        playFor(21000);
        waitFor(() -> Long.valueOf(20000).equals(History.getPositions().get(b.getPath())));
        assertEquals(MediaControl.PlayStateStatus.Idle, onDevice("DLNA Renderer")[1]);
    }

    @Test
    public void castingToChromecastSendsTheSubtitleAndCompletes() throws Exception {
        byte[] movie = bytes(4000), vtt = "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n".getBytes(StandardCharsets.UTF_8);
        origin.files.put("/movie.mp4", movie);
        File subtitle = file("movie.vtt", vtt);
        // The device is sent the origin link through the app's /url address, and its 30-second
        // duration is registered under that proxied URL.
        String link = origin.url("/movie.mp4"), url = server + "/url?path=" + Uri.encode(link);
        length(url, 30000);
        startWithQueue(new String[]{link, "video/mp4", "Movie", subtitle.getPath()});

        playFromQueue(0);
        tap(picker(), "Chromecast");
        waitFor(() -> Player.IsPlaying(link));
        assertTrue(Player.mediaPlayer instanceof ChromecastPlayer);
        com.google.android.gms.cast.MediaInfo loaded = VideoCastManager.getInstance().getRemoteMediaInformation();
        assertEquals(url, loaded.getContentId());
        assertArrayEquals(movie, fetch(url, null));
        // The first media track's content id is the subtitle file as served by the app, and it
        // returns the VTT bytes.
        assertArrayEquals(vtt, fetch(loaded.getMediaTracks().get(0).getContentId(), null));

        // 31 seconds run past the 30-second length. The saved position must equal the length, and
        // playback ends.
        playFor(31000);
        waitFor(() -> Long.valueOf(30000).equals(History.getPositions().get(link)));
        assertFalse(Player.IsPlaying());
    }

    @Test
    public void playThroughPhoneProxiesTheUrlAndTheLiveStream() throws Exception {
        byte[] download = bytes(3000), segment = bytes(2000);
        byte[] playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
        origin.files.put("/download", download);
        origin.files.put("/hls/index.m3u8", playlist);
        origin.files.put("/hls/seg0.ts", segment);
        // "/download" has no known ending, so Origin serves it as application/octet-stream.
        String link = origin.url("/download"), live = origin.url("/hls/index.m3u8");
        startWithQueue(new String[]{link, "video/mp4", "Download"}, new String[]{live, "application/x-mpegURL", "Live"});

        // The site does not call it media, so the play fails and the error sheet offers the phone.
        playFromQueue(0);
        tap(picker(), "DLNA Renderer");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_play_through_phone).performClick();
        // After the phone option is chosen, the device is sent the link through the app's /url
        // address.
        String proxied = server + "/url?path=" + Uri.encode(link);
        waitFor(() -> proxied.equals(onDevice("DLNA Renderer")[0]) && Player.IsPlaying(link));
        // A range through the proxy returns that slice: 100 bytes, indices 100 to 199.
        assertArrayEquals(Arrays.copyOfRange(download, 100, 200), fetch(proxied, "bytes=100-199"));

        // A live stream whose site allows no other origin goes through the phone by itself.
        playFromQueue(1);
        String proxiedLive = server + "/live?path=" + Uri.encode(live);
        waitFor(() -> proxiedLive.equals(onDevice("DLNA Renderer")[0]));
        assertArrayEquals(playlist, fetch(proxiedLive, null));
        // seg0.ts is resolved against the proxied playlist URL the way a player follows a playlist
        // entry, and it must return the origin's segment bytes.
        assertArrayEquals(segment, fetch(new URL(new URL(proxiedLive), "seg0.ts").toString(), null));
    }
}
