/*
 * Checks whether a URL allows cross-origin access by reading one response header, and seeds a
 * fixed live-stream playlist under a known id. The HTTP client is created on the first check and
 * then shared by every later call.
 */
package com.rendatro.core;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.db.Media;
import com.rendatro.db.Playlist;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LiveStream {
    static OkHttpClient _okHttpClient;
    public static final String PLAYLIST_ID = "LIVE_STREAMS";

    public static Task<Boolean> isCORSEnabled(String url){
        if (_okHttpClient == null){
            _okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }

        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        Request request = new Request.Builder()
                .url(url)
                .build();
        _okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                    // Network failures fault the task instead of yielding false.
                    taskCompletionSource.setError(e);
                }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a header value of exactly "*" counts; a missing header or a header naming
                // one specific origin gives false.
                String str = response.header("access-control-allow-origin");
                // The response is closed before the task completes, and its body is never read.
                response.close();
                taskCompletionSource.setResult(str!=null && str.equals("*"));
            }
        });
        return taskCompletionSource.getTask();
    }

    public static void createPlaylist(){
        // The continuation runs whatever the lookup returned, so every call rebuilds the playlist
        // with the same two HLS entries and saves it under PLAYLIST_ID.
        Playlist.get(PLAYLIST_ID).continueWith(task -> {

            Playlist playlist = new Playlist();
            playlist._id = PLAYLIST_ID;

            Media media = new Media();
            media.uri = "https://dai.google.com/linear/hls/event/Sid4xiTQTkCT1SLu6rjUSQ/master.m3u8";
            media.title="CBSN - Live Streaming Video News Channel - CBS News";
            media.thumbnail = "http://hd-report.com/wp-content/uploads/2016/06/cbs-news-logo.png";
            media.type = "video/hls";
            media.link = "http://www.cbsnews.com/live/";
            playlist.medias().add(media);

            Media media2 = new Media();
            media2.uri = "https://dai.google.com/linear/hls/event/7OyQRFudQR21dqcxZOKD6g/variant/8e3cbb4e56b049efa588b75f55ce09be/stream/feb86e49-ccc3-4d0e-b89f-78d83e6ebaa9:CBF/bandwidth/694272.m3u8";
            media2.title="FOX 11 Los Angles News";
            media2.thumbnail = "http://static.lakana.com/lakana-fox-global/theme/images/kttv/logo-fox-11-los-angeles-kttv-alt.png";
            media2.type = "video/hls";
            media2.link = "http://www.foxla.com/live";
            playlist.medias().add(media2);

            // Saving happens inside the continuation, so it may finish after createPlaylist has
            // already returned.
            Playlist.save(playlist);
            return null;
        });
    }
}
