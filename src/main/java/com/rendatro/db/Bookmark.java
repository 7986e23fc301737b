/*
 * Stores bookmarked pages as ORM rows keyed by a unique URL, and keeps a JPEG thumbnail of each
 * page in a folder on external storage. Adding from a WebView first draws the page into a 640x480
 * bitmap on the calling thread. It then writes that bitmap to disk in a background task, and
 * finally saves the row on the UI thread with the file path that task returned. Listing and title
 * search run as background tasks, and listing puts the newest first by the millisecond timestamp
 * in orderNumber. Thumbnail file names come from the URL alone, so getCachedImageUri can rebuild a
 * thumbnail's path without reading the row.
 */
package com.rendatro.db;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import bolts.Task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.rendatro.App;
import com.rendatro.R;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import lib.utils.Utils;

@Table()
public class Bookmark extends SugarRecord {
    /**
     * Read and written as "_id" in JSON, and the unique constraint allows at most one bookmark row
     * per URL.
     */
    @SerializedName("_id")
    @Unique
    public String url;
    public String title;

    /**
     * Expose is set to false both ways, so a Gson instance that honours Expose leaves this field
     * out of JSON.
     */
    @Expose(deserialize = false, serialize = false)
    public long orderNumber;
    @Expose(deserialize = false, serialize = false)
    public String thumbnail;

    /**
     * Sorting by ORDER_NUMBER DESC lists the most recently added bookmarks first, because add
     * stores the current time there.
     */
    public static Task<List<Bookmark>> getAll() {
        return Task.callInBackground(() -> Select.from(Bookmark.class).orderBy("ORDER_NUMBER DESC").list());
    }

    public static long add(String url, String title, String thumbnail) {
        Bookmark bookmark = new Bookmark();
        bookmark.url = url;
        bookmark.title = title;
        bookmark.thumbnail = thumbnail;
        bookmark.orderNumber = Calendar.getInstance().getTimeInMillis();
        // Returns the row id that save reports.
        return bookmark.save();
    }

    /**
     * The thumbnail is captured right away on the caller's thread, and the continuation reads the
     * URL and title from the WebView again on the UI thread. If saveToCache failed, the thumbnail
     * is null and the bookmark is still saved without one.
     */
    public static void add(WebView webView) {
        Bookmark.createThumbnail(webView).continueWith(task -> {
            String thumbnail = task.getResult();
            return Bookmark.add(webView.getUrl(), webView.getTitle(), thumbnail);
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static Task<List<Bookmark>> search(String text) {
        // The text is wrapped in % on both sides, so it matches anywhere in the title; for example
        // "news" matches "Daily news page".
        return Task.callInBackground(() -> Select.from(Bookmark.class).where("TITLE LIKE ?", new String[]{"%" + text + "%"}).list());
    }

    static Task<String> createThumbnail(WebView webView) {
        // On API 21 and up this makes WebView able to draw the whole document, so the captured
        // picture is not limited to the part it chose to render.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            WebView.enableSlowWholeDocumentDraw();
        Picture picture = webView.capturePicture();
        // The canvas is fixed at 640x480 and the picture is drawn from its top-left corner, so
        // only that region of the page lands in the thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        picture.draw(c);
        // Only the file write runs in the background; the returned task yields the absolute path,
        // or null if writing failed.
        return Bookmark.saveToCache(webView.getUrl(), bitmap);
    }

    public static void remove(String url) {
        Bookmark.deleteAll(Bookmark.class, "URL = ?", url);
    }

    /**
     * Marked so the ORM does not treat this constant as a column.
     */
    @Ignore
    final static String FOLDER = "bookmark_images";

    /**
     * Any exception is printed and turned into a null result rather than a faulted task, so
     * callers must check for null. An existing file with the same name is deleted first, so a new
     * thumbnail replaces the old one.
     */
    public static Task<String> saveToCache(final String uri, final Bitmap bitmap) {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                FileOutputStream fos = null;
                try {
                    File folder = createFolder();
                    File f = new File(folder, encodeFileName(uri));
                    if (f.exists())
                        f.delete();
                    fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    Log.i("saveToCache", uri);
                    return f.getAbsolutePath();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Closing in finally releases the stream on both the success and the failure
                    // path.
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        });
    }


    /**
     * Builds the same path that saveToCache writes to, without checking that the file exists; null
     * comes back only if building the path throws.
     */
    public static String getCachedImageUri(String uri) {
        try {
            return GetAppLocationFolder() + "/" + FOLDER + "/" + encodeFileName(uri);
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * The path is the external storage root plus a folder named by the app_name string resource,
     * so App.Context() must already be set.
     */
    public static String GetAppLocationFolder() {
        String dir = Environment.getExternalStorageDirectory().toString();
        String app_dir = App.Context().getResources().getString(R.string.app_name);
        dir = dir + "/" + app_dir;
        return dir;
    }

    /**
     * Creates the folder and any missing parents on first use, and returns the File either way.
     */
    public static File createFolder() {
        String folder = GetAppLocationFolder() + "/" + FOLDER + "/";

        File imagesFolder = new File(folder);
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        return imagesFolder;
    }

    public static String encodeFileName(String uri) {
        // Only the end of a long URI is kept, because the end usually tells pages apart. For a
        // 200-char URI, chars 50 to 199 are kept (150 chars).
        if (uri.length() >= 150)
            uri = uri.substring(uri.length() - 150);
        // The trimmed tail is then passed to Utils.encodeFileName to form the actual file name.
        return Utils.encodeFileName(uri);
    }

}
