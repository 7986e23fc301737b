/*
 * Keeps a set of host strings in a table with a unique column; saving runs in a background task,
 * and the existence check runs on the calling thread.
 */
package com.rendatro.db;

import bolts.Task;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.concurrent.Callable;

@Table()
public class ContentHost extends SugarRecord {
    @Unique
    public String host;

    public static Task save(final String host) {
        return Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ContentHost contentHost = new ContentHost();
                contentHost.host = host;
                // The task's result is the row id returned by save.
                return contentHost.save();
            }
        });
    }

    public static boolean exists(String url) {
        // A null argument returns false without a query; otherwise the string is compared exactly
        // to the stored HOST, so callers must pass it in the same form it was saved in.
        return url != null && Select.from(ContentHost.class).where("HOST = ? ", new String[]{url}).count() > 0;
    }
}
