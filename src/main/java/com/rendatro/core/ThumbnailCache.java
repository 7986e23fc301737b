/*
 * Finds, creates and displays thumbnails for Media items, keeping JPEG copies in a thumbnail_cache
 * folder on external storage. loadImageView tries the path stored on the media first, then the
 * cache file named from the media URI, and only then getBitmap. getBitmap reads the cache in the
 * background or asks ThumbnailRetriever for a new bitmap. A new bitmap is written with saveToCache
 * and then shown on the UI thread. Every cache path is built from GetAppLocationFolder,
 * CACHE_FOLDER and encodeFileName of the URI, so reads and writes must keep these in step.
 */
package com.rendatro.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.App;
import com.rendatro.R;
import com.rendatro.db.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.utils.Thumbnail;
import lib.utils.Utils;

public class ThumbnailCache {
    static final String TAG = ThumbnailCache.class.getSimpleName();
    static final String CACHE_FOLDER = "thumbnail_cache";


    public static void loadImageView(final Media media, final ImageView imageView, final int placeholderResource) {
        Log.i(TAG, "loadImageView: " + media.title());

        if (media.thumbnail != null) {
            Thumbnail.loadRounded(media.thumbnail, placeholderResource, imageView);
            return;
        }

        String fn = GetAppLocationFolder() + "/" + CACHE_FOLDER + "/" + encodeFileName(media.uri);
        final File imgFile = new File(fn);
        if (imgFile.exists()) {
            // Only media that already have an id get the cache path saved; the cached image is
            // shown either way.
            if (media.getId() != null) {
                media.thumbnail = imgFile.getAbsolutePath();
                media.save();
            }

            Thumbnail.loadRounded(imgFile.getAbsolutePath(), placeholderResource, imageView);
            return;
        }


        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        getBitmap(media)
                .continueWith(task -> {
                    // When no bitmap can be read or produced, nothing is loaded and the view keeps
                    // whatever it showed before.
                    if (task.getResult() != null) {
                        saveToCache(media.uri, task.getResult())
                                .continueWith(task1 -> {
                                    // The path is set on the media object but not saved, unlike
                                    // the cache-hit branch above. A failed save gives null here,
                                    // so thumbnail stays null before loading.
                                    media.thumbnail = task1.getResult();
                                    return task1.getResult();
                                })
                                .continueWith(task1 -> {
                                    // This step runs on the UI thread because the save ran on a
                                    // background thread.
                                    Thumbnail.loadRounded(media.thumbnail, placeholderResource, imageView);
                                    return null;
                                }, Task.UI_THREAD_EXECUTOR);
                    }
                    return null;
                });
    }


    public static Task<Bitmap> getBitmap(Media media) {
        final TaskCompletionSource<Bitmap> completionSource = new TaskCompletionSource<>();

        getFromCache(media.uri)
                .continueWith(task -> {
                            Bitmap bitmap = task.getResult();
                            if (bitmap != null) {
                                completionSource.setResult(bitmap);
                            } else {
                                // The cache is keyed by media.uri, but a fresh bitmap is requested
                                // with the play URI.
                                ThumbnailRetriever.requestBitmap(media.getPlayUri())
                                        .continueWith(task1 -> {
                                            completionSource.setResult(task1.getResult());
                                            return null;
                                        });
                            }
                            // The returned value is ignored; callers of getBitmap only see what is
                            // set on completionSource.
                            return bitmap;
                        }
                );

        return completionSource.getTask();
    }


    public static Task<String> saveToCache(final String url, final Bitmap bitmap) {
        return Task.callInBackground(() -> {
            FileOutputStream out = null;

            try {
                File file = createFolder();
                File cacheFileName = new File(file, encodeFileName(url));
                out = new FileOutputStream(cacheFileName);
                // Every thumbnail is re-encoded as JPEG at quality 20, whatever the source format
                // was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
                out.flush();
                Log.i("saveToCache", url);

                return cacheFileName.getAbsolutePath();
            } catch (Exception e) {
                // Any failure, such as a folder that could not be created, ends with a null path
                // rather than a faulted task. The stream is still closed in finally.
                e.printStackTrace();
            } finally {

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        });
    }


    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes with a
     * power-of-two sample size. Any IOException leaves the result null.
     */
    private static Bitmap decodeFile(File f) {
        Bitmap b = null;
        final int IMAGE_MAX_SIZE = 70;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            // The scale doubles while both halved sides stay at least 70. For a 640x360 image: at
            // scale 4, 640/4/2=80 but 360/4/2=45, so the loop stops at 4 and the decode gives
            // about 160x90.
            while ((o.outWidth / scale / 2 >= IMAGE_MAX_SIZE) && (o.outHeight / scale / 2 >= IMAGE_MAX_SIZE)) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (IOException ignored) {
        }
        return b;
    }


    public static Task<Bitmap> getFromCache(final String url) {
        return Task.callInBackground(() -> {
            try {
                // Same path as saveToCache writes, so a file cached for a URL is found here under
                // the same name.
                String fn = GetAppLocationFolder() + "/" + CACHE_FOLDER + "/" + encodeFileName(url);
                final File imgFile = new File(fn);
                if (imgFile.exists()) {
                    Bitmap bitmap = decodeFile(imgFile);
                    Log.d("getFromCache", fn);
                    return bitmap;
                }
            } catch (Exception ex) {
                Log.e(TAG, "ERROR: getFromCache: " + ex.getMessage());
            }


            // A missing file and any exception both give null, which getBitmap treats as a cache
            // miss.
            return null;
        });
    }

    // ------------------------ UTIL ------------------------

    public static String GetAppLocationFolder() {
        String loc = Environment.getExternalStorageDirectory().toString();
        // The folder name comes from the app_name string resource, so App.Context() must already
        // be set when this runs.
        String appname = App.Context().getResources().getString(R.string.app_name);
        return loc + "/" + appname;
    }

    public static File createFolder() {
        File f = new File(GetAppLocationFolder() + "/" + CACHE_FOLDER + "/");
        if (!f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.mkdirs();
        }
        return f;
    }

    public static String encodeFileName(String fileName) {
        // Long names keep only their last 150 characters before encoding. For example, a
        // 200-character URL keeps characters 50 to 199, and a name of exactly 150 stays unchanged.
        if (fileName.length() >= 150) {
            fileName = fileName.substring(fileName.length() - 150);
        }

        return Utils.encodeFileName(fileName);
    }

}
