/*
 * Stores playlists with SugarRecord and links them to media through PlaylistMedia rows that are
 * keyed by the playlist's _id and the media uri. The medias list is marked @Ignore, so it is never
 * stored as a column. get and getAll rebuild it by reading the link rows and resolving each media
 * id through MediaFactory, while appendMedia, prependMedia and saveFull write link rows and then
 * save the playlist row. Order within a playlist lives only in each link row's orderNumber, which
 * append, prepend and reorder set. Most database work runs inside Bolts background tasks, but
 * saveIx runs its update on the caller's thread.
 */
package com.rendatro.db;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import lib.player.IMedia;
import lib.player.IPlaylist;

@Table
public class Playlist extends SugarRecord implements IPlaylist {
    static final String TAG = Playlist.class.getSimpleName();
    /**
     * The title column is unique across the whole table, and id() builds the playlist id from this
     * title.
     */
    @Unique
    public String title;
    public String thumbnail;

    /**
     * Gson skips this field in both directions, yet it is the key that every lookup and every link
     * row uses.
     */
    @Expose(serialize = false, deserialize = false)
    @Unique
    public String _id;

    /**
     * This list is held in memory only; it is filled by get and getAll, or by callers before
     * saveFull.
     */
    @Ignore
    public List<Media> medias;
    @Expose(serialize = false, deserialize = false)
    public long orderNumber;
    @Expose(serialize = false, deserialize = false)
    public int ix;

    /**
     * getAll adds to this list directly on loaded rows without reassigning it, so it must not
     * start out null.
     */
    public Playlist() {
        medias = new ArrayList<Media>();
    }

    public static Task<Playlist> get(String id) {
        final TaskCompletionSource<Playlist> tcs = new TaskCompletionSource<>();
        // The result is set through tcs inside the callable on the background executor; when no
        // row matches the id, the task resolves with null.
        Task.call(() -> {
            Playlist playlist = Select.from(Playlist.class)
                    .where(Condition.prop("_id").eq(id)).first();
            if (playlist != null) {
                playlist.medias = new ArrayList<Media>();
                // Sorting by ORDER_NUMBER puts negative prepend values first, then reorder indexes
                // 0, 1, 2…, then append timestamps.
                List<PlaylistMedia> playlistMedias = Select.from(PlaylistMedia.class)
                        .where(Condition.prop("PLAYLIST_ID").eq(id))
                        .orderBy("ORDER_NUMBER")
                        .list();
                for (PlaylistMedia playlistMedia : playlistMedias) {
                    // Ids that MediaFactory cannot resolve are dropped, so the list can be shorter
                    // than the link rows.
                    final Media m = MediaFactory.get(playlistMedia.mediaId);
                    if(m != null) {
                        playlist.medias.add(m);
                    }
                }
            }
            tcs.setResult(playlist);
            return null;
        }, Task.BACKGROUND_EXECUTOR);

        return tcs.getTask();
    }

    /**
     * Loads every playlist with its medias. Link rows are read without an orderBy, and ids that
     * MediaFactory cannot resolve are skipped.
     */
    public static Task<List<Playlist>> getAll() {
        return Task.callInBackground(() -> {
            List<Playlist> playlists = Select.from(Playlist.class).list();
            for (Playlist item: playlists) {
                List<PlaylistMedia> list = PlaylistMedia.getList(item._id);
                for (PlaylistMedia m: list) {
                    final Media media = MediaFactory.get(m.mediaId);
                    if(null != media) {
                        item.medias.add(media);
                    }
                }
            }
            return playlists;
        });
    }

    /**
     * Saves the media and its link row first, then saves the playlist's row, which is created with
     * only _id when none is stored. The task resolves with the value save() returns.
     */
    public static Task<Long> appendMedia(String id, Media media) {
        final TaskCompletionSource<Long> tcs = new TaskCompletionSource<>();
        Task.callInBackground(() -> {
            Playlist playlist = Select.from(Playlist.class).where(Condition.prop("_id").eq(id)).first();
            if (playlist == null)
                playlist = new Playlist();
            playlist._id = id;
            PlaylistMedia.append(id, media);
            tcs.setResult(playlist.save());
            return null;
        });

        return tcs.getTask();
    }

    /**
     * This follows the same steps as appendMedia, but the link row gets a negated timestamp. Each
     * later prepend is more negative, so the newest one is listed first: a prepend at 1000 gives
     * -1000, and another at 2000 gives -2000, which sorts ahead.
     */
    public static Task<Long> prependMedia(String id, Media media) {
        final TaskCompletionSource<Long> tcs = new TaskCompletionSource<>();
        Task.callInBackground(() -> {
            Playlist playlist = Select.from(Playlist.class).where(Condition.prop("_id").eq(id)).first();
            if (playlist == null)
                playlist = new Playlist();
            playlist._id = id;
            PlaylistMedia.prepend(id, media);
            tcs.setResult(playlist.save());
            return null;
        });

        return tcs.getTask();
    }

    /**
     * The lookup and the stored _id both use this.id(), the current user plus the title, not the
     * _id field. Each media gets a fresh timestamped link row in list order. After that, the found
     * or new row is saved with only _id and title copied, so a new row keeps a null thumbnail.
     */
    public Task<Long> saveFull() {
        final TaskCompletionSource<Long> tcs = new TaskCompletionSource<>();
        Task.callInBackground(() -> {
            Playlist playlist = Select.from(Playlist.class)
                    .where(Condition.prop("_id").eq(this.id()))
                    .first();
            if(null == playlist) {
                playlist = new Playlist();
            }

            playlist._id = this.id();
            playlist.title = this.title();
            // The cast holds because the medias field is declared as List<Media>.
            for (IMedia m : this.medias) {
                PlaylistMedia.append(playlist._id, (Media) m);
            }
            tcs.setResult(playlist.save());

            return null;
        });

        return tcs.getTask();
    }

    /**
     * Only the link row is deleted; the media row itself stays stored.
     */
    public static Task removeMedia(String playlistId, String mediaId) {
        return Task.callInBackground(() -> {
            PlaylistMedia.deleteAll(PlaylistMedia.class, "PLAYLIST_ID = ? AND MEDIA_ID = ?", playlistId, mediaId);
            return null;
        });
    }

    /**
     * Each link row gets the list index as its order. For example, [a, b, c] gives 0, 1 and 2,
     * which replaces the timestamps, so a later append still sorts after these and a later prepend
     * sorts before them.
     */
    public static Task reorder(String playlistId, List<IMedia> medias) {
        return Task.callInBackground(() -> {
            for (int i = 0; i < medias.size(); i++) {
                PlaylistMedia.updateOrder(playlistId, medias.get(i).id(), i);
            }
            return null;
        });
    }

    /**
     * This runs synchronously, and ix is passed to the query as a string.
     */
    public static void saveIx(String id, int ix) {
        Log.i(TAG, "saveIx: "+ix);
        Playlist.executeQuery("UPDATE PLAYLIST SET IX= ? WHERE _id = ?", "" + ix, id);
    }

    /**
     * This builds the same "a|b" shape as id(); for example, "u1" and "p2" give "u1|p2".
     */
    public static String concatForServerId(String userId, String playlistId) {
        return String.format("%s|%s", userId, playlistId);
    }

    // The id is derived from the current user and the playlist title
    @Override
    public String id() {
        return String.format("%s|%s", User.id(), this.title);
    }

    /**
     * The setter writes _id, but id() builds its value from User.id() and title without reading
     * _id.
     */
    @Override
    public void id(String id) {
        _id = id;
    }

    @Override
    public String title() {
        return this.title;
    }

    @Override
    public void title(String title) {
        this.title = title;
    }

    @Override
    public String thumbnail() {
        return this.thumbnail;
    }

    @Override
    public void thumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public List medias() {
        return this.medias;
    }

    @Override
    public int ix() {
        return ix;
    }

    @Override
    public void ix(int ix) {
        this.ix = ix;
    }
}
