/*
 * Resolves a YouTube page URL into one playable media entry. It runs RxYouTubeExtractor on the io
 * scheduler and hands its result to the caller through a bolts Task. The media object is built by
 * reflection from the class given to the constructor, so it can be any IMedia type with a public
 * no-argument constructor.
 */
package com.rendatro.core;

import android.net.Uri;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.commit451.rxyoutubeextractor.RxYouTubeExtractor;
import com.rendatro.db.YouTubeMedia;

import java.util.ArrayList;
import java.util.List;

import lib.player.IMedia;

import rx.schedulers.Schedulers;

public class GoogleMediaResolver<T extends IMedia> implements IMediaResolver {
    Class<T> mediaClass;

    public GoogleMediaResolver(Class<T> mediaClass){
        this.mediaClass =mediaClass;
    }

    @Override
    public Task<List<IMedia>> resolve(String url) {
        final TaskCompletionSource<List<IMedia>> taskCompletionSource = new TaskCompletionSource<>();
        RxYouTubeExtractor extractor = RxYouTubeExtractor.create();
        extractor.extract(YouTubeMedia.getId(url))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        youTubeExtractionResult -> {
                            List<IMedia>list = new ArrayList<>();
                            Uri extractUri = youTubeExtractionResult.getBestAvailableQualityVideoUri();
                            // Without a best-quality video URI the list stays empty, and the task
                            // still completes with that empty list.
                            if (extractUri != null) {
                                // The media is identified by the page URL passed in; the extracted
                                // video URI is only checked for presence.
                                IMedia media = createMedia(url, youTubeExtractionResult.getBestAvailableQualityThumbUri().toString());
                                media.type("video/mp4");
                                list.add(media);
                            }
                            taskCompletionSource.setResult(list);
                        },
                        throwable -> {
                            Log.i("YouTubeMedia", ""+throwable);
                            // Extraction errors are logged and complete the task with a null list
                            // instead of an error, so callers must treat null as failure.
                            taskCompletionSource.setResult(null);
                        }
                );


        return taskCompletionSource.getTask();
    }

    IMedia createMedia(String url, String thumbnail) {
        T media=null;
        try {
            // newInstance needs an accessible no-argument constructor; if it throws, the exception
            // is printed and null is returned.
            media = this.mediaClass.newInstance();
            media.id(url);
            media.thumbnail(thumbnail);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return media;
    }

}
