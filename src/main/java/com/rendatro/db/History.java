/*
 * Stores a playback position per media id and mirrors the table in a static map, so position
 * lookups avoid queries. The map is loaded lazily by getPositions and kept in step by save,
 * updatePosition, deleteAll and maintain. Each save may trim the table down to its newest rows
 * through maintain. getAllFull turns the stored ids into Media objects through MediaApi and copies
 * each saved position onto the matching result.
 */
package com.rendatro.db;

import android.util.Log;

import bolts.Task;

import com.google.gson.annotations.Expose;
import com.rendatro.web_api.MediaApi;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import lib.player.IMedia;

@Table()
public class History extends SugarRecord {
    @Unique
    public String _id;

    public long position;

    @Expose(deserialize = false, serialize = false)
    public long orderNumber;

    /**
     * Size of the cached map at which maintain starts trimming.
     */
    @Ignore
    static final int MAX_COUNT = 200;
    /**
     * Cached map from id to position; null means it has not been loaded yet or was cleared by
     * deleteAll, and getPositions then rebuilds it from the table.
     */
    @Ignore
    public static HashMap<String, Long> _positions;

    public static void save(String _id, long position) {
        History history = new History();
        history._id = _id;
        history.position = position;
        history.orderNumber = Calendar.getInstance().getTimeInMillis();
        history.save();
        // Going through getPositions loads the map if needed, so maintain, which reads _positions
        // directly, finds it non-null.
        getPositions().put(_id, position);
        History.maintain();
        Log.i("HISTORY", String.format("saved position: %s, %s", position, _id));
    }

    public static HashMap<String, Long> getPositions() {
        if (_positions == null) {
            _positions = new HashMap<>();
            List<History> history = Select.from(History.class).list();
            for (History h : history)
                _positions.put(h._id, h.position);
        }
        return _positions;
    }

    /**
     * Only media whose id has a stored position are changed; the others keep the position they
     * already had.
     */
    public static void fillPositions(List<Media> medias) {
        HashMap<String, Long> positions = History.getPositions();
        for (IMedia m : medias) {
            if (positions.containsKey(m.id())) {
                m.position(positions.get(m.id()));
            }
        }
    }

    public static Task updatePosition(String _id, long position) {
        return Task.callInBackground(() -> {
            // The map is updated even when no row has this id, in which case the UPDATE changes
            // nothing in the table.
            getPositions().put(_id, position);
            // The position is passed as a string because the query arguments are strings.
            History.executeQuery( "UPDATE HISTORY SET POSITION = ? WHERE _id = ?",
                    "" + position, _id);
            return null;
        });
    }

    public static boolean has(String _id) {
        List<History> history = History.find(History.class, "_id = ?", _id);
        return !history.isEmpty();
    }

    public static Task<List<Media>> getAllFull() {
        // Runs on the calling thread and collects the ids newest first.
        List<History> history = Select.from(History.class).orderBy("ORDER_NUMBER DESC").list();

        List<String> mediaIds = new ArrayList<>();
        for (History h : history) {
            mediaIds.add(h._id);
        }

        return MediaApi.getByIds(mediaIds).continueWith(task -> {
            // A null result from MediaApi is passed through as null. Each Media is matched by
            // comparing its uri to the stored id, and the first match supplies the position.
            if (task.getResult() != null) {
                for (Media m : task.getResult()) {
                    for (History h : history) {
                        if (h._id.equals(m.uri)) {
                            m.position = h.position;
                            break;
                        }
                    }
                }
            }
            return task.getResult();
        });
    }

    public static void deleteAll() {
        History.deleteAll(History.class);
        // Clearing the cache makes the next getPositions reload it from the now empty table.
        _positions = null;
    }

    public static void maintain() {
        // nextInt can be negative, but x % 10 is 0 only for multiples of 10, so about one call in
        // ten goes on to trim.
        int x = new Random().nextInt();
        if (x % 10 == 0) {
            // The size check uses the cached map, not a row count.
            if (_positions.size() < MAX_COUNT)
                return;
            List<History> list = Select.from(History.class).orderBy("ORDER_NUMBER DESC").list();
            // Keeps the newest, indices 0 to MAX_COUNT / 2, so 101 rows stay out of 200 or more.
            for (int i = list.size() - 1; i > MAX_COUNT / 2; i--) {
                list.get(i).delete();
                // The row and its cache entry are removed together, so the map keeps matching the
                // table.
                _positions.remove(list.get(i)._id);
            }
        }
    }
}
