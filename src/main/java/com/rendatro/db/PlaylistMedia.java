/*
 * Links playlists to media: each row pairs a playlist id with a media uri and carries an
 * orderNumber that readers sort by. The pair is declared unique through @MultiUnique. append and
 * prepend save the media before writing the link row, while updateOrder and removeFromPlaylist
 * change or delete a row chosen by both ids.
 */
package com.rendatro.db;

import android.util.Log;

import com.orm.SugarRecord;
import com.orm.dsl.MultiUnique;
import com.orm.dsl.Table;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.List;

@Table
@MultiUnique("playlistId, mediaId")
public class PlaylistMedia extends SugarRecord {
    public String playlistId;
    public String mediaId;
    public long orderNumber;

    /**
     * No ordering is applied here, so rows come back in whatever order the query returns them;
     * getAll relies on this method.
     */
    public static List<PlaylistMedia> getList(String playlistId) {
        return Select.from(PlaylistMedia.class)
                .where("PLAYLIST_ID = ?", new String[]{playlistId})
                .list();
    }

    public static void append(String playlistId, Media media) {
        media.save();
        PlaylistMedia playlistMedia = new PlaylistMedia();
        playlistMedia.playlistId = playlistId;
        // The media's uri serves as its id in the link row.
        playlistMedia.mediaId = media.uri;
        // A millisecond timestamp makes later appends sort after earlier ones, and after the small
        // indexes that reorder writes.
        playlistMedia.orderNumber = Calendar.getInstance().getTimeInMillis();
        playlistMedia.save();
    }

    // A negative timestamp sorts the entry before all appended ones
    public static void prepend(String playlistId, Media media) {
        media.save();
        PlaylistMedia playlistMedia = new PlaylistMedia();
        playlistMedia.playlistId = playlistId;
        playlistMedia.mediaId = media.uri;
        playlistMedia.orderNumber = -Calendar.getInstance().getTimeInMillis();
        playlistMedia.save();
    }

    public static void updateOrder(String playlistId, String mediaId, int order) {
        Log.i("updateOrder", String.format("order:%s, playlist: %s, media: %s", order, playlistId, mediaId));
        // The order is passed as a string, and given the unique pair the update touches at most
        // one row.
        PlaylistMedia.executeQuery("UPDATE PLAYLIST_MEDIA SET ORDER_NUMBER = ? WHERE PLAYLIST_ID = ? AND MEDIA_ID = ?", "" + order, playlistId, mediaId);
    }

    public static int removeFromPlaylist(String id, String mediaId) {
        // The return value is the number of rows that were deleted.
        return SugarRecord.deleteAll(PlaylistMedia.class, "PLAYLIST_ID = ? AND MEDIA_ID = ? ", id, mediaId);
    }
}
