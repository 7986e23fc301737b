/*
 * Records visited URLs with a millisecond timestamp used for ordering, returns the most recent
 * one, and searches by substring. Writes and searches run in background tasks, while getLast
 * queries on the calling thread.
 */
package com.rendatro.db;

import bolts.Task;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.List;

@Table()
public class BrowserHistory extends SugarRecord {
    @Unique
    public String url;
    public long orderNumber;

    /**
     * The task is not returned, so callers cannot tell when or whether the save finished.
     */
    public static void add(final String url) {
        Task.callInBackground(() -> {
            BrowserHistory browserHistory = new BrowserHistory();
            browserHistory.url = url;
            browserHistory.orderNumber = Calendar.getInstance().getTimeInMillis();
            return browserHistory.save();
        });
    }

    public static String getLast() {
        // Taking the first row after a DESC sort gives the newest visit, and an empty table gives
        // null.
        BrowserHistory browserHistory = Select.from(BrowserHistory.class).orderBy("ORDER_NUMBER DESC").first();
        return browserHistory == null ? null : browserHistory.url;
    }

    public static Task<List<BrowserHistory>> search(String url) {
        return Task.callInBackground(() -> Select.from(BrowserHistory.class).where("URL LIKE ?", new String[]{"%" + url + "%"}).list());
    }
}
