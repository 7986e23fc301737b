/*
 * Looks up a stored media by uri, reading YouTubeMedia rows when YouTubeMedia.isYouTube accepts
 * the uri and Media rows otherwise; each lookup returns the first match or null.
 */
package com.rendatro.db;

import com.orm.query.Select;

public class MediaFactory {
    public static Media get(String uri) {
        if (YouTubeMedia.isYouTube(uri))
            return Select.from(YouTubeMedia.class).where("URI = ?", new String[]{uri}).first();
        return Media.get(uri);
    }
}
