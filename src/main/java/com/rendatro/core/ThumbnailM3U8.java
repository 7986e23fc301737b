package com.rendatro.core;

import android.graphics.Bitmap;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.utils.Thumbnail;

public class ThumbnailM3U8 {

    static final String TAG = ThumbnailM3U8.class.getSimpleName();

    /**
     * Resolves a thumbnail from an HLS playlist. For a master playlist only the first variant is
     * followed. The task gets null when the playlist is neither master nor media, or is a master
     * whose first variant is missing or not a media playlist, and an error when fetching or
     * parsing throws.
     */
    public static Task<Bitmap> getBitmap(String url){
        Log.i(TAG, "getBitmap: " + url);
        TaskCompletionSource<Bitmap> taskCompletionSource = new TaskCompletionSource<>();
        Task.callInBackground(() -> {
            try {
                InputStream inputStream = new URL(url).openStream();
                PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
                Playlist playlist = parser.parse();
                inputStream.close();

                if (playlist.hasMasterPlaylist()) {
                    MasterPlaylist masterPlaylist = playlist.getMasterPlaylist();

                    if (masterPlaylist.getPlaylists().size() > 0) {
                        PlaylistData playlistData = masterPlaylist.getPlaylists().get(0);

                        // A relative variant URI is resolved against the master playlist's URL.
                        URL variantUrl = new URL(new URL(url), playlistData.getUri());
                        inputStream = variantUrl.openStream();
                        parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT);
                        playlist = parser.parse();
                        inputStream.close();

                        if (playlist.hasMediaPlaylist()) {
                            // Segment paths are resolved against the variant's URL, not the
                            // master's, so relative segments sit beside the variant playlist.
                            ThumbnailM3U8.getBitmapWithMediaPlaylist(variantUrl.toString(), playlist.getMediaPlaylist())
                                    .continueWith(task -> { taskCompletionSource.setResult(task.getResult()); return null;});
                        }
                        else { taskCompletionSource.setResult(null); }
                    }
                    else { taskCompletionSource.setResult(null); }
                }
                else if (playlist.hasMediaPlaylist()) {
                    // The result arrives through this continuation, after the background call
                    // below has already returned.
                    ThumbnailM3U8.getBitmapWithMediaPlaylist(url, playlist.getMediaPlaylist())
                            .continueWith(task -> { taskCompletionSource.setResult(task.getResult()); return null;});
                }
                else { taskCompletionSource.setResult(null); }
            }
            catch (Exception e) { taskCompletionSource.setError(e); e.printStackTrace(); }
            // This return value is ignored. Only taskCompletionSource completes the returned task.
            return null;
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Only the first segment is checked. The result is null when there are no segments or that
     * segment is not reported as video.
     */
    static Task<Bitmap> getBitmapWithMediaPlaylist(String url, MediaPlaylist mediaPlaylist){
        TaskCompletionSource<Bitmap> taskCompletionSource = new TaskCompletionSource<>();

        List<TrackData> tracks = mediaPlaylist.getTracks();
        if (tracks.size() > 0) {
            // A relative segment URI is resolved against the playlist URL's directory.
            String track = ThumbnailM3U8.getFullPath(url, tracks.get(0).getUri());
            ContentTypeRequester.isVideo(track)
                    .continueWith(task -> {
                        if (task.getResult()) {
                            Thumbnail.retriveVideoFrame(track).continueWith(task2 -> {

                                taskCompletionSource.setResult(task2.getResult());
                                return null;
                            });
                        }
                        else {
                            taskCompletionSource.setResult(null);
                        }
                        return null;
                    });
        }
        else {
            taskCompletionSource.setResult(null);
        }

        return taskCompletionSource.getTask();
    }

    static String getFullPath(String url, String track){
        // Prefixes a relative track path with the base URL of the playlist
        if (!track.startsWith("http")) {
            String baseUrl = getBaseUrl(url);
            track = baseUrl + track;
        } return track;
    }

    static String getBaseUrl(String url){
        // Keeps the trailing slash. With no "/" in url, lastIndexOf gives -1, so the prefix is
        // empty and the track is left as is.
        String baseUrl = url.substring(0, url.lastIndexOf("/") + 1);
        return baseUrl;
    }

    /**
     * Returns the first run of word characters or hyphens ending in ".ts", or null. Example:
     * "/a/seg-01.ts?x=1" gives "seg-01.ts".
     */
    static String parseTS(String input){
        // parse the TS file from M3U8 file
        Pattern p = Pattern.compile("[\\w_-]+\\.ts");
        Matcher m = p.matcher(input);

        if (m.find()) {
            m.toMatchResult();
            String contentUrl = m.group(0);
            return contentUrl; }
        else { return null; }
    }

    /**
     * Same rule as parseTS for ".m3u8" names. Example: "/v/index_2.m3u8" gives "index_2.m3u8".
     */
    static String parseM3U8(String input){
        // parse the M3U8 file from M3U8 file
        Pattern p = Pattern.compile("[\\w_-]+\\.m3u8");
        Matcher m = p.matcher(input);

        if (m.find()) {
            m.toMatchResult();
            String contentUrl = m.group(0);
            return contentUrl; }
        else { return null; }
    }

}
