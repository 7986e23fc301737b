/*
 * Remembers URLs in a table with a unique column. save writes in a background task that it does
 * not return, and exists runs a count query on the calling thread, giving false for null.
 */
package com.rendatro.db;

import bolts.Task;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

@Table()
public class NothingFound extends SugarRecord {
    @Unique
    public String url;

    public static void save(final String url) {
        Task.callInBackground(() -> {
            NothingFound nothingFound = new NothingFound();
            nothingFound.url = url;
            nothingFound.save();
            return null;
        });
    }

    public static boolean exists(String url) {
        return url != null && Select.from(NothingFound.class).where("URL = ? ", new String[]{url}).count() > 0;
    }
}
