package com.rendatro.db;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

@Table
public class RedirectAllow extends SugarRecord {
    /**
     * Each host is unique, so adding the same host a second time does not create a second row.
     */
    @Unique
    public String host;

    public static void add(String domain) {
        try {
            // A string with no scheme, such as "a.example", throws here and nothing is saved.
            String host = new URL(domain).getHost();
            RedirectAllow redirectAllow = new RedirectAllow();
            redirectAllow.host = host;
            redirectAllow.save();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public static boolean exists(String domain) {
        try {
            String host = new URL(domain).getHost();
            return Select.from(RedirectAllow.class)
                    .where("HOST = ?", new String[]{host})
                    .count() > 0L;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static List<RedirectAllow> getAll() {
        return Select.from(RedirectAllow.class).list();
    }
}
