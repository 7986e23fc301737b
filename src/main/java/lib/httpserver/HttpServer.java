/*
 * Runs an embedded NanoHTTPD server that relays media. /file serves a local file with byte-range
 * support, /url proxies a remote address and forwards the client's range header, and any other
 * path is treated as an HLS request. Each handler first checks the requested path with isHandedOut
 * against the player's current and queued media and their subtitle paths, and returns null if it
 * does not match. The constructor starts listening immediately and creates the shared
 * OkHttpClient. HLS requests share static state: a request carrying a full URL stores its
 * directory as the base, and later relative segment requests are resolved against it, so the
 * playlist must be fetched before its segments.
 */
package lib.httpserver;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.player.IMedia;
import lib.player.Player;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpServer extends NanoHTTPD {
    public static final String
            TAG = HttpServer.class.getSimpleName();

    /**
     * It is assigned only after start succeeds. Because it is static, every instance uses the
     * client created last.
     */
    static OkHttpClient _okHttpClient;

    public HttpServer(String ip, int port) {
        super(ip, port);

        try {
            // The second argument false makes the listener thread non-daemon.
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            _okHttpClient = new OkHttpClient();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
        Log.i(TAG, String.format("Server Running: http://%s:%s", ip, port));
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The response stays null when a handler throws or rejects the path. Every exception is
        // logged here and not rethrown.
        Response r = null;

        try {
            Log.i(TAG, "HTTP_SERVER: " + session.getUri() + " " + session.getQueryParameterString());
            // Routing looks only at the URI path. Each handler reads the target from the query
            // parameter path.
            switch (session.getUri()) {
                case "/file":
                    Log.i(TAG, "HTTP_SERVER: handleFile");
                    r = handleFile(session);
                    break;
                case "/url":
                    Log.i(TAG, "HTTP_SERVER: handleRangeRequest");
                    r = handleRangeRequest(session);
                    break;
                default:
                    Log.i(TAG, "HTTP_SERVER: handleLiveStream");
                    r = handleLiveStream(session); //hls
            }
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());
        }

        return r;
    }

    Response handleRangeRequest(IHTTPSession session) throws IOException {
        String ref = session.getParms().get("path");
        if (!isHandedOut(ref))
            return null;

        Request request = new Request.Builder()
                .url(ref)
                .build();

        // NanoHTTPD stores header names in lower case, so the lookup uses "range".
        String range = session.getHeaders().get("range");
        if (range != null) {
            request = request.newBuilder()
                    .addHeader("range", range)
                    .build();
        }

        // This call blocks on the server's request thread. The upstream body stream is handed to
        // the response and read as the client consumes it.
        okhttp3.Response response = _okHttpClient.newCall(request).execute();
        String mime = response.header("content-type");
        String contentLength = response.header("content-length");

        // The status is 206 whatever the upstream status was, and the upstream content type and,
        // if present, its length are copied over.
        Response responseOut = newChunkedResponse(Response.Status.PARTIAL_CONTENT, mime, response.body().byteStream());
        if (contentLength != null)
            responseOut.addHeader("Content-Length", contentLength);
        responseOut.addHeader("Accept-Ranges", "bytes");
        responseOut.addHeader("access-control-allow-origin", "*");

        return responseOut;
    }

    /**
     * Fetches the address in full and relays it with a fixed length. It serves HLS playlists and
     * segments for handleLiveStream.
     */
    Response handleFixLengthRequest(String ref) throws IOException {
        Request request = new Request.Builder()
                .url(ref)
                .build();
        okhttp3.Response response = _okHttpClient.newCall(request).execute();

        String mime = response.header("content-type");
        String contentLength = response.header("content-length");
        // A body sent in chunks has no length (-1), and goes on in chunks.
        Response responseOut = newFixedLengthResponse(Response.Status.OK, mime, response.body().byteStream(), response.body().contentLength());
        if (contentLength != null)
            responseOut.addHeader("Content-Length", contentLength);
        responseOut.addHeader("access-control-allow-origin", "*");

        return responseOut;
    }

    //For HLS
    static String _currentLiveStreamBaseUrl;

    /**
     * A path that is a valid URL must be handed out. Other requests, such as segment names
     * relative to a playlist, are resolved against the stored base.
     */
    Response handleLiveStream(IHTTPSession session) throws IOException {
        Map<String, String> parms = session.getParms();
        if (URLUtil.isValidUrl(parms.get("path")) && !isHandedOut(parms.get("path")))
            return null;
        String ref = getLiveStreamPath(session);

        return handleFixLengthRequest(ref);
    }

    /**
     * Takes a live stream path and either builds a new valid base path or appends it if one already exists
     *
     * @param session Incoming request
     */
    String getLiveStreamPath(IHTTPSession session) {
        String ref = session.getParms().get("path");
        if (URLUtil.isValidUrl(ref)) {
            Uri uri = Uri.parse(ref);
            _currentLiveStreamBaseUrl = String.format("%s://%s%s", uri.getScheme(), uri.getAuthority(), uri.getPath());
            _currentLiveStreamBaseUrl = _currentLiveStreamBaseUrl.substring(0, _currentLiveStreamBaseUrl.lastIndexOf("/"));
        } else {
            ref = _currentLiveStreamBaseUrl + session.getUri() + "?" + session.getQueryParameterString();
        }

        return ref;
    }

    Response handleFile(IHTTPSession session) {
        Response response = null;
        Map<String, String> parms = session.getParms();
        String filePath = parms.get("path");
        if (!isHandedOut(filePath))
            return response;
        // The stream is opened before the existence check. A missing file leaves fis null, and
        // null is returned just below.
        File file = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (!file.exists()) {
            return response;
        }

        // The MIME type comes from the file extension. The ETag below is the hex hash of path,
        // modification time and length, so it changes when the file is rewritten or resized.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimetype = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
                .getFileExtensionFromUrl(file.getAbsolutePath()));

        // Calculate etag
        String etag = Integer
                .toHexString((file.getAbsolutePath() + file.lastModified() + ""
                        + file.length()).hashCode());

        // Support (simple) skipping:
        long startFrom = 0;
        // An end of -1 means the range runs to the last byte of the file.
        long endAt = -1;
        String range = session.getHeaders().get("range");
        if (range != null) {
            if (range.startsWith("bytes=")) {
                range = range.substring("bytes=".length());
                int minus = range.indexOf('-');
                try {
                    // Example: "bytes=100-" sets startFrom to 100, and parsing the empty end
                    // throws, so endAt stays -1. "bytes=-500" has its dash at index 0, so nothing
                    // is parsed and the whole file is sent as a 206.
                    if (minus > 0) {
                        startFrom = Long.parseLong(range.substring(0, minus));
                        endAt = Long.parseLong(range.substring(minus + 1));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // Change return code and add Content-Range header when skipping is
        // requested
        long fileLen = file.length();
        // Any range header, even one without the bytes= prefix, leads to a 206 or 416 answer.
        if (range != null && startFrom >= 0) {
            if (startFrom >= fileLen) {
                // The already opened stream becomes the body of the 416 answer.
                response = createResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, fis);
                response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                response.addHeader("ETag", etag);
            } else {
                // Example: with fileLen 1000 and "bytes=100-", endAt becomes 999, newLen 900 and
                // Content-Range "bytes 100-999/1000".
                if (endAt < 0 || endAt >= fileLen) {
                    endAt = fileLen - 1;
                }
                long newLen = endAt - startFrom + 1;
                if (newLen < 0) {
                    newLen = 0;
                }

                try {
                    // Moves the stream to the first requested byte before it becomes the body.
                    fis.skip(startFrom);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                response = createResponse(Response.Status.PARTIAL_CONTENT, mimetype, fis);
                // Sent with its length, so only the asked range goes out.
                response.setChunkedTransfer(false);
                response.addHeader("Content-Length", "" + newLen);
                response.addHeader("Content-Range", "bytes " + startFrom + "-"
                        + endAt + "/" + fileLen);
                response.addHeader("ETag", etag);
                response.addHeader("range", "bytes=0-");
            }
        } else {
            // This answer sends no stream or a new one, so the one opened above is closed.
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The client gets a 304 with no body when its If-None-Match equals the ETag. Otherwise
            // it gets a 200 with a new stream over the whole file.
            if (etag.equals(session.getHeaders().get("if-none-match"))) {
                response = createResponse(Response.Status.NOT_MODIFIED,
                        mimetype, null);
            } else {
                try {
                    response = createResponse(Response.Status.OK, mimetype,
                            new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                response.addHeader("Content-Length", "" + fileLen);
                response.addHeader("ETag", etag);
            }
        }

        return response;
    }

    /**
     * Whether the path is one the app hands out: the uri of the player's current or a queued media,
     * or the file of that media's subtitle, so no other file or address is served.
     */
    static boolean isHandedOut(String path) {
        List<IMedia> medias = new ArrayList<>();
        // The current media may be null; the loop skips null entries.
        medias.add(Player.GetCurrentMedia());
        if (Player.playlist != null)
            medias.addAll(Player.playlist.medias());
        // A path matches if it equals a media's id, or the path query parameter of that media's
        // subtitle URI. A null path never matches.
        for (IMedia media : medias)
            if (media != null && path != null && (path.equals(media.id())
                    || media.subTitle() != null && path.equals(Uri.parse(media.subTitle()).getQueryParameter("path"))))
                return true;
        return false;
    }

    /**
     * Builds a chunked response unless the caller turns chunking off. It advertises byte ranges,
     * allows any origin, and also sets content-type as an explicit header.
     */
    private Response createResponse(Response.Status status, String mimeType,
                                    InputStream message) {
        Response res = newChunkedResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        res.addHeader("access-control-allow-origin", "*");
        res.addHeader("content-type", mimeType);

        return res;
    }
}
