/*
 * Reads Android's MediaStore on a background thread. scanForVideos turns each external video row
 * into an IMedia of the caller's class, and getLocalPlaylist groups external audio rows by album
 * into playlists with the album art as thumbnail. For each row a second query by id fetches the
 * file path, which becomes the media id, and MimeTypeMap derives the type from its extension.
 * Results are delivered through a TaskCompletionSource, and a continueWith on the background task
 * copies any fault into it. Media and playlist objects are created by reflection, so both classes
 * need an accessible no-argument constructor.
 */
package lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lib.player.IMedia;
import lib.player.IPlaylist;

public class Mediastore {
    /**
     * Runs the query in Task.callInBackground and returns the task from tcs, which completes with
     * the list or with the background task's error.
     */
    public static <P extends  IPlaylist, T extends IMedia> Task<List<IMedia>> scanForVideos(final Context context, final Class<T> clsMedia) {
        final TaskCompletionSource<List<IMedia>> tcs = new TaskCompletionSource<>();
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
            final List<IMedia> videosList = new ArrayList<>();

            Uri allvideosuri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            // createVideo reads these columns by position: 0 title, 1 id, 2 duration. Reordering
            // them breaks it.
            String[] projection = {
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA
            };
            Cursor cursor = context.getContentResolver().query(allvideosuri, projection, null, null, null);

            // A null cursor skips the loop and gives an empty list.
            if (cursor != null) {
                // A cursor with no rows also completes with an empty list; the early return keeps
                // the do-while from reading a missing first row.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    tcs.setResult(videosList);
                    return videosList;
                }
                do {
                    IMedia im = createVideo(context, cursor, clsMedia);
                    videosList.add(im);
                } while (cursor.moveToNext());

                cursor.close();
            }

            // Set before returning, so the continueWith below only adds anything when call()
            // threw.
            tcs.setResult(videosList);

            return videosList;
                }
        }).continueWith(task -> {
            // A row that fails, such as a failed path lookup, completes the task with the error.
            if (task.isFaulted())
                tcs.setError(task.getError());
            return null;
        });

        return tcs.getTask();
    }

    public static <P extends IPlaylist, T extends IMedia> Task<List<IPlaylist>> getLocalPlaylist(final Context context, final Class<P> clsPlaylist, final Class<T> clsMedia) {
        final TaskCompletionSource<List<IPlaylist>> tcs = new TaskCompletionSource<>();
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Map<String, IPlaylist> playlistHashMap = new HashMap<>();
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // createMedia uses positions 0 to 2; the loop below reads the album name at 3 and
                // the album id at 4.
                String[] projection = {
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA
                };
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        // An empty cursor completes the task with null, while a null cursor falls
                        // through and completes it with an empty list.
                        tcs.setResult(null);
                        return playlistHashMap;
                    }

                    do {
                        IMedia im = createMedia(context, cursor, clsMedia);

                        String albumId = cursor.getString(4);
                        String album = cursor.getString(3);
                        // A null or non-numeric album id throws here. The exception leaves call(),
                        // and the task returned from tcs completes with it.
                        String albumArtPath = GetAlbumArtPath(context, Long.parseLong(albumId));
                        im.thumbnail(albumArtPath);

                        // The first row seen for an album creates its playlist, which takes that
                        // row's album art as its thumbnail.
                        if (!playlistHashMap.containsKey(albumId)) {
                            IPlaylist playlist = createPlaylist(albumId, album, clsPlaylist);
                            playlist.thumbnail(albumArtPath);
                            playlistHashMap.put(albumId, playlist);
                        }
                        im.thumbnail(albumArtPath);
                        // Tracks are appended in cursor order, so each playlist keeps the order in
                        // which the provider returned them.
                        playlistHashMap.get(albumId).medias().add(im);

                    } while (cursor.moveToNext());

                    cursor.close();
                }

                List<IPlaylist> playlists = new ArrayList<>();
                // Copies each album playlist into the list and empties the map as it goes; HashMap
                // order is unspecified, so playlist order can vary.
                Iterator it = playlistHashMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, IPlaylist> pair = (Map.Entry) it.next();
                    playlists.add(pair.getValue());
                    it.remove();
                }
                tcs.setResult(playlists);

                return playlists;
            }
        }).continueWith(task -> {
            if (task.isFaulted())
                tcs.setError(task.getError());
            return null;
        });
        return tcs.getTask();
    }

    /**
     * Sets the album id and name on a new instance. If instantiation fails it returns null, and
     * getLocalPlaylist then throws at playlist.thumbnail.
     */
    static <P extends IPlaylist> P createPlaylist(String albumId, String album, Class<P> clsPlaylist)
    {
        P playlist = null;
        try
        {
            playlist = clsPlaylist.newInstance();
            playlist.id(albumId);
            playlist.title(album);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return playlist;
    }

    /**
     * Only reflection errors are caught here, so a failing path lookup propagates and faults
     * scanForVideos. The type is null when MimeTypeMap has no entry for the extension.
     */
    static <T extends IMedia> T createVideo(Context context, Cursor cursor, Class<T> clsMedia) {
        T im = null;
        try {
            im = clsMedia.newInstance();
            im.id(GetRealVideoPath(context, cursor.getLong(1)));
            im.title(cursor.getString(0));
            String extension = getFileExtension(im.id());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            im.type(mimeType);
            im.duration(cursor.getInt(2));
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return im;
    }

    /**
     * Catches every exception, so if the path lookup fails the caller still gets the new instance
     * with none of its fields set. Unlike createVideo, it has no fallback when MimeTypeMap finds
     * no extension.
     */
    static <T extends IMedia> T createMedia(Context context, Cursor cursor, Class<T> clsMedia) {
        T im = null;
        try {
            im = clsMedia.newInstance();
            im.id(GetRealAudioPath(context, cursor.getLong(1)));
            im.title(cursor.getString(0));
            String extension = MimeTypeMap.getFileExtensionFromUrl(im.id());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            im.type(mimeType);
            im.duration(cursor.getInt(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return im;
    }

    /**
     * Queries the single row whose content URI ends in the media id and returns its DATA column;
     * the finally closes the cursor on both the return and the exception path.
     */
    public static  String GetRealAudioPath(Context context, long mediaId ) {
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { MediaStore.Audio.Media.DATA };
            cursor = context.getContentResolver().query(Uri.withAppendedPath(uri, "" + mediaId), proj,  null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            cursor.moveToFirst();
            return  cursor.getString( column_index );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as GetRealAudioPath, against the video table.
     */
    public static  String GetRealVideoPath(Context context, long mediaId ) {
        Cursor cursor = null;
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] proj = { MediaStore.Video.Media.DATA };
            cursor = context.getContentResolver().query(Uri.withAppendedPath(uri, "" + mediaId), proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return  cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the album by _id and returns its ALBUM_ART value. It returns null when no row
     * matches, and the column value itself may be null.
     */
    public static String GetAlbumArtPath(Context context, long albumId) {
        Cursor cursor  = null;
        String result  = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART }, "_id=?",
                    new String[] { String.valueOf(albumId) }, null);

            if (!cursor.moveToFirst()) {
                return null;
            }
            result = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
        } finally  {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Tries MimeTypeMap first, then takes the text after the last dot. For example, if MimeTypeMap
     * returns "" for "/x/clip.mkv", the fallback yields "mkv"; a path with no dot keeps the empty
     * or null result.
     */
    public static String getFileExtension(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.equals("")) {
            int ix = url.lastIndexOf(".");
            if (ix >= 0)
                extension = url.substring(ix + 1);
        }
        return extension;
    }
}
