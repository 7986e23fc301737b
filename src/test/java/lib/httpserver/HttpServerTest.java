package lib.httpserver;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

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
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 13);
        File file = folder.newFile("clip.mp4");
        Files.write(file.toPath(), bytes);
        HttpServer server = new HttpServer(InetAddress.getLoopbackAddress().getHostAddress(), 0);
        String url = "http://" + server.getHostname() + ":" + server.getListeningPort() + "/file?path=";
        try {
            assertArrayEquals(bytes, fetch(url + Uri.encode(file.getPath()), null, 200));
            assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), fetch(url + Uri.encode(file.getPath()), "bytes=10-19", 206));
            assertArrayEquals(Arrays.copyOfRange(bytes, 2990, 3000), fetch(url + Uri.encode(file.getPath()), "bytes=2990-", 206));
            fetch(url + Uri.encode(file.getPath()), "bytes=3000-", 416);
            fetch(url + Uri.encode(file.getPath() + ".missing"), null, 500);
        } finally {
            server.stop();
        }
    }

    static byte[] fetch(String url, String range, int code) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            connection.setRequestProperty("Range", range);
        assertEquals(code, connection.getResponseCode());
        if (code >= 400)
            return null;
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
