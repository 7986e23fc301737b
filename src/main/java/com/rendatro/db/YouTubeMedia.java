/*
 * Handles media backed by a YouTube link: it gets a playable stream URL and a thumbnail through
 * RxYouTubeExtractor and turns the library's asynchronous callbacks into blocking calls.
 * extractPlayUrl and fillThumbnail each run one extraction on the io scheduler inside a Bolts task
 * whose result is null on error, and getPlayUri and save wait on those tasks with a timeout. getId
 * parses the video id out of a link, both for extraction and for isYouTube to accept a link.
 */
package com.rendatro.db;

import android.net.Uri;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.commit451.rxyoutubeextractor.RxYouTubeExtractor;
import com.commit451.youtubeextractor.YouTubeExtractionResult;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.utils.UriUtil;

import rx.schedulers.Schedulers;

public class YouTubeMedia extends Media {

    public YouTubeMedia() {
        super();
    }

    /**
     * Blocks the caller for up to 5 seconds; if extraction has not finished by then, the
     * unfinished task's getResult gives null, the same as a failed extraction.
     */
    @Override
    public String getPlayUri() {
        Log.i("YouTubeMedia", link);

        Task<String> t = extractPlayUrl();
        try {
            t.waitForCompletion(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return t.getResult();
    }

    /**
     * With no thumbnail yet, the real save runs in the thumbnail callback and the caller waits up
     * to 3 seconds; a late callback still saves afterwards, after the caller has already received
     * -1.
     */
    @Override
    public long save() {
        if (thumbnail == null) {
            // GET THUMBNAIL BEFORE FULL SAVE
            final TaskCompletionSource<Long> task = new TaskCompletionSource<>();
            fillThumbnail().continueWith(t -> {
                task.setResult(YouTubeMedia.super.save());
                return null;
            });
            try {
                task.getTask().waitForCompletion(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // -1, as for a failed insert, while the save has not finished yet.
            return task.getTask().isCompleted() ? task.getTask().getResult() : -1;
        } else {
            return super.save();
        }
    }

    /**
     * Writes the thumbnail field before completing the task, so the super.save() chained by save
     * stores it; on error the field is left as it was.
     */
    Task<String> fillThumbnail() {
        final TaskCompletionSource<String> task = new TaskCompletionSource<>();
        RxYouTubeExtractor extractor = RxYouTubeExtractor.create();
        extractor
                .extract(getId(link))
                .subscribeOn(Schedulers.io())
                .subscribe((YouTubeExtractionResult result) -> {
                            thumbnail = "" + result.getDefaultThumbUri();
                            task.setResult(thumbnail);
                        },
                        throwable -> {
                            Log.i("YouTubeMedia", "" + throwable);
                            task.setResult(null);
                        });
        return task.getTask();
    }

    /**
     * Completes with null both when the result has no best-quality URI and when extraction errors,
     * so callers cannot tell the two apart.
     */
    Task<String> extractPlayUrl() {
        final TaskCompletionSource<String> task = new TaskCompletionSource<>();
        RxYouTubeExtractor extractor = RxYouTubeExtractor.create();
        extractor
                .extract(getId(id()))
                .subscribeOn(Schedulers.io())
                .subscribe((YouTubeExtractionResult result) -> {
                            Uri uri = result.getBestAvailableQualityVideoUri();
                            if (uri != null) {
                                Log.i("YouTubeMedia", "getBestAvailableQualityVideoUri: " + uri.toString());
                                task.setResult(uri.toString());
                            } else {
                                task.setResult(null);
                            }
                        },
                        throwable -> {
                            Log.i("YouTubeMedia", "" + throwable);
                            task.setResult(null);
                        });
        return task.getTask();
    }

    /**
     * Needs both the substring youtube and an id getId can find, so a link such as youtu.be/abc
     * fails the first check; the null test also shields getId, which needs a non-null link.
     */
    public static boolean isYouTube(String link) {
        return link != null && link.contains("youtube") && getId(link) != null;
    }

    public static String getId(String link) {
        // The lookbehind starts the match right after watch?v=, /videos/ or embed/, and the match
        // stops at #, & or ?; for .../watch?v=abc123&t=5 the result is abc123.
        String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);

        String videoId = null;
        Matcher matcher = compiledPattern.matcher(link);

        if (matcher.find()) {
            videoId = matcher.group();
        } else {
            // Fallback for links carrying a video_id query parameter; any parsing exception is
            // printed and the method returns null.
            try {
                final Map<String, String> params = UriUtil.getUrlMap(link);
                if (params.containsKey("video_id")) {
                    videoId = params.get("video_id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return videoId;
    }
}
