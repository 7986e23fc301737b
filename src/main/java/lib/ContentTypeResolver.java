/*
 * Classifies MIME type strings by substring matching. A null type matches nothing, and a type can
 * match several categories at once.
 */
package lib;

public class ContentTypeResolver {
    public static boolean isLiveStream(String contentType) {
        // Case-insensitive: "application/x-mpegURL" counts as a live stream here and also as video
        // in isVideo.
        return contentType != null && (contentType.toLowerCase().contains("application") || contentType.toLowerCase().contains("hls"));
    }

    public static boolean isVideo(String contentType) {
        // "video" is matched case-sensitively, while "mpegurl" is matched in any case.
        return contentType != null && (contentType.contains("video")
                || contentType.toLowerCase().contains("mpegurl"));
    }

    public static boolean isAudio(String contentType) {
        return contentType != null && contentType.contains("audio");
    }

    public static boolean isPlayable(String contentType) {
        return isAudio(contentType) || isVideo(contentType) || isLiveStream(contentType);
    }

    public static String getFriendlyName(String contentType) {
        // Video takes precedence over audio; a type that matches only isLiveStream, such as
        // "application/json", gives "".
        return isVideo(contentType) ? "video" : isAudio(contentType) ? "audio" : "";
    }
}
