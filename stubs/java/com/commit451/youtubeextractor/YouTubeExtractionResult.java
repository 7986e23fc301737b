// Stand-in for the YouTube extractor's result: holds the video and thumbnail URIs the stand-in
// extractor built (stubs/, see README).
package com.commit451.youtubeextractor;

import android.net.Uri;

public class YouTubeExtractionResult {
    private final Uri videoUri;
    private final Uri thumbUri;
    private final Uri defaultThumbUri;

    public YouTubeExtractionResult(Uri videoUri, Uri thumbUri, Uri defaultThumbUri) {
        this.videoUri = videoUri;
        this.thumbUri = thumbUri;
        this.defaultThumbUri = defaultThumbUri;
    }

    public Uri getBestAvailableQualityVideoUri() {
        return videoUri;
    }

    public Uri getBestAvailableQualityThumbUri() {
        return thumbUri;
    }

    public Uri getDefaultThumbUri() {
        return defaultThumbUri;
    }
}
