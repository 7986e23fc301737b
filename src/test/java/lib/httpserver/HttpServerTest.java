/*
 * Checks the app's HttpServer over real HTTP connections on the loopback address. The first test
 * writes a 3000-byte file and sets it as the player's media through the static Player.media. It
 * then checks full, ranged, over-long and out-of-range requests to /file, that no descriptor on
 * the file stays open, and that paths other than the played one get 500. The second test relays a
 * chunked playlist through /live and checks that /url refuses an address the player is not
 * playing. Both tests share Player.media, so each one clears it and stops its servers in finally.
 */
package lib.httpserver;

import android.net.Uri;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import lib.player.MediaBase;
import lib.player.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileServesTheRangeAskedAndRefusesWhatItCannot() throws Exception {
        // Each byte is (byte) (i * 13), so neighbouring slices differ and a range shifted by even
        // one byte fails assertArrayEquals; for example, byte 10 is 130, stored as -126.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 13);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), bytes);
        // Port 0 asks for any free port, and getListeningPort reads back the one chosen to build
        // the URL.
        HttpServer server = new HttpServer(InetAddress.getLoopbackAddress().getHostAddress(), 0);
        String url = "http://" + server.getHostname() + ":" + server.getListeningPort() + "/file?path=";
        try {
            // The media is set before any request, because the served path is checked against the
            // player's media id.
            playing(file.getPath());
            // Uri.encode escapes the path's slashes, so the whole path stays one query value.
            assertArrayEquals(bytes, fetch(url + Uri.encode(file.getPath()), null, 200));
            // Both ends of a range are inclusive: "bytes=10-19" is 10 bytes, indices 10 to 19,
            // which is copyOfRange(bytes, 10, 20), sent with 206.
            assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), fetch(url + Uri.encode(file.getPath()), "bytes=10-19", 206));
            // An open end runs to the last byte, so 2990 to 2999 is 10 bytes.
            assertArrayEquals(Arrays.copyOfRange(bytes, 2990, 3000), fetch(url + Uri.encode(file.getPath()), "bytes=2990-", 206));
            // An end past the file's is its last byte.
            HttpURLConnection past = (HttpURLConnection) new URL(url + Uri.encode(file.getPath())).openConnection();
            past.setRequestProperty("Range", "bytes=2990-5000");
            // getHeaderField sends the request. The end 5000 is clamped to 2999, giving a length
            // of 2999 - 2990 + 1 = 10.
            assertEquals("bytes 2990-2999/3000", past.getHeaderField("Content-Range"));
            assertEquals(10, past.getContentLengthLong());
            past.disconnect();
            // A start of 3000 lies past the last index, 2999, so the answer is 416, and fetch
            // returns before reading any body.
            fetch(url + Uri.encode(file.getPath()), "bytes=3000-", 416);
            // Each answer leaves no file open once sent.
            for (int i = 0; i < 20 && opened(file) > 0; i++)
                Thread.sleep(100);
            // The loop above gives the server up to 20 × 100 ms to close the file after the
            // response, since closing may happen after the client has read everything.
            assertEquals(0, opened(file));
            // A file the player does not play is not served.
            fetch(url + Uri.encode(folder.newFile("other.mp4").getPath()), null, 500);
            // The media id now matches the request, so this 500 comes from the file not existing,
            // not from a mismatched path.
            playing(file.getPath() + ".missing");
            fetch(url + Uri.encode(file.getPath() + ".missing"), null, 500);
        } finally {
            // Player.media is static, so it is cleared even when an assertion fails.
            Player.media = null;
            server.stop();
        }
    }

    @Test
    public void aLiveStreamSentInChunksIsRelayedAndNothingElse() throws Exception {
        byte[] playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        NanoHTTPD origin = new NanoHTTPD(host, 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // A chunked response carries no Content-Length, so the relay has to read the
                // origin's stream to its end.
                return newChunkedResponse(Response.Status.OK, "application/x-mpegURL", new ByteArrayInputStream(playlist));
            }
        };
        origin.start();
        HttpServer server = new HttpServer(host, 0);
        String live = "http://" + host + ":" + origin.getListeningPort() + "/hls/index.m3u8", url = "http://" + host + ":" + server.getListeningPort();
        try {
            playing(live);
            // The relayed body must equal the origin's playlist byte for byte.
            assertArrayEquals(playlist, fetch(url + "/live?path=" + Uri.encode(live), null, 200));
            // The server fetches only what the player plays, not another address.
            fetch(url + "/url?path=" + Uri.encode(live + "?another"), null, 500);
        } finally {
            Player.media = null;
            server.stop();
            origin.stop();
        }
    }

    /** The player's media is the one with the given uri. */
    static void playing(String uri) {
        Player.media = new MediaBase();
        Player.media.id(uri);
    }

    /** How many of this process's descriptors are open on the file. */
    static long opened(File file) throws Exception {
        // toRealPath resolves links, so the path compares equal to the targets read from /proc.
        Path path = file.toPath().toRealPath();
        // On Linux, /proc/self/fd holds one symbolic link per open descriptor. The directory
        // stream is closed by try-with-resources.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading its link; it then counts
                    // as not open.
                    return false;
                }
            }).count();
        }
    }

    static byte[] fetch(String url, String range, int code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            connection.setRequestProperty("Range", range);
        assertEquals(code, connection.getResponseCode());
        // For statuses of 400 and above, HttpURLConnection.getInputStream throws, so only the
        // status is checked and null is returned.
        if (code >= 400)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
