/*
 * Fetches thumbnails one URL at a time. Each URL gets one shared pending task that callers
 * receive, and a FIFO queue of URLs is worked through in the background. Each finished request
 * moves the queue on by calling back into the next step. The choice of source depends on the URL:
 * HLS playlists, non-http paths read as local video, or http URLs that are first checked for a
 * video content type.
 */
package com.rendatro.core;

import android.graphics.Bitmap;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.db.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lib.ContentTypeResolver;
import lib.utils.Thumbnail;

public class ThumbnailRetriever {
    static final String TAG = ThumbnailRetriever.class.getSimpleName();
    /**
     * Pending results keyed by URL. An entry lives from the first request until onRequestComplete
     * removes it, so its size counts requests in flight plus queued ones.
     */
    static HashMap<String, TaskCompletionSource<Bitmap>> _tasks = new HashMap<>();
    /**
     * URLs still waiting to be started, in request order. Each URL here also has an entry in
     * _tasks.
     */
    static List<String> _uriQueue = new ArrayList<>();

    /**
     * A URL that is already pending returns the existing task and is not queued a second time.
     */
    public static synchronized Task<Bitmap> requestBitmap(String url){
        Task<Bitmap> task;
        if (_tasks.containsKey(url)) {
            task = _tasks.get(url).getTask(); }
        else {
            _uriQueue.add(url);
            TaskCompletionSource<Bitmap> taskCompletionSource = new TaskCompletionSource<>();
            _tasks.put(url, taskCompletionSource);

            // only start processing when nothing else is pending; completions drive the rest of the queue
            if (_tasks.size() == 1) { requestNext(); }

            task = taskCompletionSource.getTask(); }
        return task;
    }

    /**
     * The first URL is handled at once when the queue is first used. For example, A arrives with
     * the map empty, so the size is 1 and requestNext starts; B then makes the size 2 and waits
     * until A's completion calls requestNext again.
     */
    static void requestNext() {
        Log.i(TAG, String.format("requestNext tasks:%s, urlQueue:%s ", _tasks.size(), _uriQueue.size()));
        Task.callInBackground(() -> {
            // Requests and completions come from several threads; the queue is taken under the
            // same lock as requestBitmap and onRequestComplete.
            synchronized (ThumbnailRetriever.class) {
                if (_uriQueue.size() > 0) {
                    String url = _uriQueue.remove(0);

                    // Any URL containing ".m3u8" is checked before the http test, so remote
                    // playlists go to the HLS path.
                    if (url.contains(".m3u8")) {
                        return ThumbnailM3U8.getBitmap(url).continueWith(task -> {
                            Bitmap bitmap = task.getResult();
                            onRequestComplete(url, bitmap);
                            return null; });
                    }
                    else if (!url.startsWith("http")) {
                        return Thumbnail.retriveVideoFrame(url).continueWith(task -> {
                            Bitmap bitmap = task.getResult();
                            onRequestComplete(url, bitmap);
                            return null;});
                    }
                    else { return ContentTypeRequester.requestOne(url).continueWithTask(task -> {
                        Media media = task.getResult();
                        // A missing media record or a non-video type completes the request with a
                        // null bitmap, so the queue still moves on.
                        if (media != null && ContentTypeResolver.isVideo(media.type())) {
                            return Thumbnail.retriveVideoFrame(url).continueWith(task2 -> {
                                Bitmap bitmap = task2.getResult();
                                onRequestComplete(url, bitmap); return null;});
                        }
                        else { onRequestComplete(url, null); return null; } }); }
                }

                else { return Task.forResult(null); }
            }
        });
    }

    static synchronized void onRequestComplete(String url, Bitmap bitmap){
        Log.i(TAG, String.format("onRequestComplete tasks:%s, urlQueue:%s ", _tasks.size(), _uriQueue.size()));
        // The entry is removed before the result is set, so a new request for the same URL
        // afterwards starts a fresh fetch.
        TaskCompletionSource<Bitmap> taskCompletionSource = _tasks.remove(url);
        taskCompletionSource.setResult(bitmap);
        requestNext();
    }

}
