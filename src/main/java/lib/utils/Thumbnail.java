/*
 * Loads images into ImageViews or plain bitmaps with Picasso, and grabs a frame from a video.
 * Strings starting with "http" load as URLs, and any other non-null string loads as a local file
 * path. The rounded variants draw 15-pixel corners, and the sized variants also return a Task that
 * completes with the loaded bitmap or ends on failure. retriveVideoFrame runs on a background
 * executor and bitmap blocks its caller, while the other methods enqueue Picasso requests and
 * return at once.
 */
package lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class Thumbnail
{
    final static String TAG =  Thumbnail.class.getSimpleName();

    public static Task<Bitmap> retriveVideoFrame(final String videoPath)
    {
        Log.i(TAG, "retriveVideoFrame: " + videoPath);

        // Exceptions are printed inside the callable instead of propagated, so the task yields a
        // null bitmap rather than an error when extraction fails.
        return Task.call(new Callable<Bitmap>()
        {
            @Override
            public Bitmap call() throws Exception
            {
                Bitmap bmp = null;
                MediaMetadataRetriever mediaMetadataRetriever = null;
                try
                {
                    mediaMetadataRetriever = new MediaMetadataRetriever();

                    // Absolute paths are opened through a file descriptor. Any other string, such
                    // as a URL, goes through setDataSource with an empty header map.
                    if (videoPath.startsWith("/")) {
                        // The stream is closed once setDataSource returns or throws, because the
                        // retriever has already taken the descriptor.
                        try (FileInputStream fis = new FileInputStream(videoPath)) {
                            mediaMetadataRetriever.setDataSource(fis.getFD());
                        }
                    }
                    else {
                        mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
                    }

                    // Calling getFrameAtTime with no time argument lets the retriever choose the
                    // frame.
                    bmp = mediaMetadataRetriever.getFrameAtTime();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // release runs after both success and failure, freeing the native retriever on
                    // each call.
                    if (mediaMetadataRetriever != null)
                    {
                        mediaMetadataRetriever.release();
                    }
                }

                return bmp;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static void loadRounded(String thumbnail, int placeholder, ImageView imageView)
    {
        if (thumbnail == null || thumbnail.startsWith("http"))
            Picasso.with(imageView.getContext())
                    .load(thumbnail)
                    .fit()
                    .transform(new RoundedCornersTransformation(15, 0))
                    .placeholder(placeholder)
                    .into(imageView);
        else
            loadRounded(Uri.fromFile(new File(thumbnail)), placeholder, imageView);
    }

    public static void loadRounded(Uri uri, int placeholder, ImageView imageView)
    {
        // fit() defers decoding until the ImageView has been measured, and then scales to its
        // bounds.
        Picasso.with(imageView.getContext())
                .load(uri)
                .fit()
                .transform(new RoundedCornersTransformation(15, 0))
                .placeholder(placeholder)
                .into(imageView);
    }

    public static Task<Bitmap> loadRounded(String thumbnail, int placeholder, ImageView imageView, int size)
    {
        // The task may complete only once, so each callback checks isCompleted before setting a
        // result or an error.
        TaskCompletionSource<Bitmap> taskCompletionSource = new TaskCompletionSource<>();

        // Non-http, non-null strings are handed to the Uri overload as local files.
        if (thumbnail == null || thumbnail.startsWith("http"))
        {
            try
            {
                // A Target gets the bitmap instead of the view, so the same bitmap can be shown
                // and also returned through the task.
                Target target = new Target()
                {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                        imageView.setImageBitmap(bitmap);
                        if (!taskCompletionSource.getTask().isCompleted())
                            taskCompletionSource.setResult(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable)
                    {
                        // Ends the task on load failure so waiters are not left pending. The error
                        // passed is null, so no exception is attached to the task.
                        if (!taskCompletionSource.getTask().isCompleted())
                            taskCompletionSource.setError(null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable)
                    {

                    }
                };

                // keeps a strong reference so the target is not garbage collected
                imageView.setTag(target);

                // resize followed by centerCrop yields an exact square before rounding. For
                // example, size 96 turns a 200x100 source into a 96x96 crop.
                Picasso.with(imageView.getContext())
                        .load(thumbnail)
                        .resize(size, size)
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(15, 0))
                        .placeholder(placeholder)
                        .into(target);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return taskCompletionSource.getTask();
        }
        else
            return loadRounded(Uri.fromFile(new File(thumbnail)), placeholder, imageView, size);
    }

    public static Task<Bitmap> loadRounded(Uri uri, int placeholder, ImageView imageView, int size)
    {
        TaskCompletionSource<Bitmap> taskCompletionSource = new TaskCompletionSource<>();

        try
        {
            // The flow is the same as the String overload, but the Uri is loaded as given, with no
            // http check.
            Target target = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    imageView.setImageBitmap(bitmap);

                    if (!taskCompletionSource.getTask().isCompleted())
                        taskCompletionSource.setResult(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable)
                {
                    if (!taskCompletionSource.getTask().isCompleted())
                        taskCompletionSource.setError(null);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }
            };

            // keeps a strong reference so the target is not garbage collected
            imageView.setTag(target);

            Picasso.with(imageView.getContext())
                    .load(uri)
                    .resize(size, size)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(15, 0))
                    .placeholder(placeholder)
                    .into(target);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return taskCompletionSource.getTask();

    }

    /**
     * A null thumbnail does nothing, so the view keeps its current image and no placeholder is
     * applied.
     */
    public static void load(String thumbnail, int placeholder, ImageView imageView)
    {
        if (thumbnail != null)
        {
            try
            {
                // RGB_565 stores 2 bytes per pixel with no alpha, which halves memory compared
                // with ARGB_8888.
                if (thumbnail.startsWith("http"))
                    Picasso.with(imageView.getContext())
                            .load(thumbnail)
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .placeholder(placeholder)
                            .into(imageView);
                else
                    Picasso.with(imageView.getContext())
                            .load(Uri.fromFile(new File(thumbnail)))
                            .config(Bitmap.Config.RGB_565)
                            .fit()
                            .placeholder(placeholder)
                            .into(imageView);

            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Picasso's get() decodes synchronously and throws on the main thread, so this must run off
     * the UI thread. The result is null for a null thumbnail or an IOException, and other
     * exceptions propagate.
     */
    public static Bitmap bitmap(Context context, String thumbnail, int placeholder, int w, int h)
    {
        Bitmap bitmap = null;

        if (thumbnail != null)
        {
            try
            {
                // resize without a crop mode scales to exactly w by h, so an image with a
                // different aspect ratio is stretched.
                if (thumbnail.startsWith("http"))
                    bitmap = Picasso.with(context)
                            .load(thumbnail)
                            .config(Bitmap.Config.RGB_565)
                            .resize(w, h)
                            .placeholder(placeholder)
                            .get();
                else
                    bitmap = Picasso.with(context)
                            .load(Uri.fromFile(new File(thumbnail)))
                            .config(Bitmap.Config.RGB_565)
                            .resize(w, h)
                            .placeholder(placeholder)
                            .get();

            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return bitmap;
    }
}
