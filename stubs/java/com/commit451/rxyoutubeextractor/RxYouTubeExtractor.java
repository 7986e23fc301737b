// Stand-in for the RxJava YouTube extractor: YouTube can't be reached, so the result's URIs are built
// from the video id on a host setting that points at this machine (stubs/, see README).
package com.commit451.rxyoutubeextractor;

import android.net.Uri;

import com.commit451.youtubeextractor.YouTubeExtractionResult;

import rx.Observable;

public class RxYouTubeExtractor {

    /**
     * Where the video and thumbnail URIs point: the "youtube.host" system property, ending in "/".
     */
    public static String host() {
        return System.getProperty("youtube.host", "http://localhost:8090/");
    }

    public static RxYouTubeExtractor create() {
        return new RxYouTubeExtractor();
    }

    public Observable<YouTubeExtractionResult> extract(String videoId) {
        return Observable.fromCallable(() -> {
            String host = host();
            return new YouTubeExtractionResult(
                    Uri.parse(host + "videoplayback/" + videoId + ".mp4"),
                    Uri.parse(host + "vi/" + videoId + "/hqdefault.jpg"),
                    Uri.parse(host + "vi/" + videoId + "/default.jpg"));
        });
    }
}
