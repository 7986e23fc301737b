/*
 * Picks a resolver for a URL by substring checks.
 */
package com.rendatro.core;

import com.rendatro.db.YouTubeMedia;

public class MediaResolverFactory {
    public static IMediaResolver create(String url) {
        IMediaResolver resolver = null;
        // YouTube is checked first, so a YouTube URL containing .m3u8 still gets the YouTube
        // resolver; anything unmatched falls back to BasicMediaResolver.
        if (url.contains("youtube.com")) {
            resolver = new GoogleMediaResolver<>(YouTubeMedia.class);
        } else if (url.contains(".m3u8")) {
            resolver = new M3U8MediaResolver();
        } else {
            resolver = new BasicMediaResolver();
        }

        return resolver;
    }
}
