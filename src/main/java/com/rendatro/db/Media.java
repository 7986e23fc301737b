/*
 * Media rows with a unique uri that also serve as player items through IMedia. getPlayUri decides
 * what the player opens. URIs starting with "/" always go through the local HTTP server's file
 * endpoint, and other URIs are used directly unless useLocalServer is set. When it is set, the
 * live endpoint serves URIs containing "m3u8" and the url endpoint serves everything else. The
 * position and useLocalServer fields are not stored, and the subTitle getter returns a server URL
 * for the stored subtitle path.
 */
package com.rendatro.db;

import android.net.Uri;
import android.util.Log;

import bolts.Task;

import com.google.gson.annotations.SerializedName;
import com.rendatro.core.HttpServerUtil;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.Date;
import java.util.List;

import lib.player.IMedia;

@Table()
public class Media extends SugarRecord implements IMedia {
    /**
     * Read as "_id" from JSON; this same value is what id() returns and what History stores as its
     * key.
     */
    @SerializedName("_id")
    @Unique
    public String uri;
    public String type;
    public String title;
    public String subTitle;
    public long duration;
    public String link;
    public String thumbnail;
    /**
     * Not stored in the table; it is filled at runtime from History.
     */
    @Ignore
    public long position;
    /**
     * Runtime-only switch that getPlayUri reads.
     */
    @Ignore
    public boolean useLocalServer;


    /**
     * Empty constructor, so the ORM and Gson can create instances.
     */
    public Media() {
    }

    public static Media get(String uri) {
        if (uri == null)
            return null;
        // A null uri returns null without a query; otherwise the first matching row is returned,
        // or null if there is none.
        return Select.from(Media.class).where("URI = ?", new String[]{uri}).first();
    }

    public static Task<List<Media>> search(String text) {
        return Task.callInBackground(() -> Select.from(Media.class).where("TITLE LIKE ?", new String[]{"%" + text + "%"}).list());
    }


    @Override
    public long save() {
        Log.i("SAVING MEDIA", String.format("%s, %s, %s", type, uri, title));
        return super.save();
    }

    public static void updateSubTitle(String uri, String subTitle) {
        Log.i("updateSubTitle", String.format("%s: %s", uri, subTitle));
        // Changes only the stored row; Media objects already in memory keep their old subTitle.
        Media.executeQuery( "UPDATE MEDIA SET SUB_TITLE = ? WHERE URI = ?", subTitle, uri);
    }

    /**
     * Copies stored subtitles onto the given objects by matching id. A null list gives an
     * already-completed task, stored rows without a subtitle are skipped, and list items with no
     * stored match keep their value.
     */
    public static Task fillSubTitles(List<Media> medias) {
        if (medias == null)
            return Task.forResult(null);
        return Task.callInBackground(() -> {
            List<Media> all = Select.from(Media.class).list();
            for (Media m : all) {
                if (m.subTitle == null)
                    continue;
                for (Media m1 : medias) {
                    if (m.id().equals(m1.id())) {
                        m1.subTitle = m.subTitle;
                        break;
                    }
                }
            }
            return null;
        });
    }

    public static void updateDuration(String uri, long duration) {
        Log.i("updateDuration", String.format("%s: %s", duration, uri));
        // The duration is sent as a string because the query arguments are strings.
        Media.executeQuery( "UPDATE MEDIA SET DURATION = ? WHERE URI = ?", "" + duration, uri);
    }

    public boolean isLocal() {
        return uri.startsWith("/");
    }

    public boolean isLiveStream() {
        return uri.contains("m3u8");
    }

    @Override
    public String getPlayUri() {
        if (isLocal()) {
            return getLocalServerFilePath();
        }

        if (!useLocalServer)
            return uri;

        if (isLiveStream()) {
            return getLocalServerLivePath();
        }

        return getLocalServerUrlPath();
    }

    public String getLocalServerUrlPath() {
        // Uri.encode escapes ":" and "/", so the whole URI travels as one query value.
        return String.format("%s/url?path=%s", HttpServerUtil.getHostingUrl(), Uri.encode(uri));
    }


    public String getLocalServerLivePath() {
        return String.format("%s/live?path=%s", HttpServerUtil.getHostingUrl(), Uri.encode(uri));
    }


    public String getLocalServerFilePath() {
        return String.format("%s/file?path=%s", HttpServerUtil.getHostingUrl(), Uri.encode(uri));
    }


    @Override
    public String id() {
        return uri;
    }

    @Override
    public void id(String id) {
        uri = id;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public void type(String _type) {
        type = _type;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public void title(String _title) {
        title = _title;
    }

    @Override
    public void subTitle(String _subTitle) {
        subTitle = _subTitle;
    }

    @Override
    public String subTitle() {
        // The getter returns a server URL for the raw path that the setter stores, and null stays
        // null.
        if (subTitle != null)
            return String.format("%s/file?path=%s", HttpServerUtil.getHostingUrl(), Uri.encode(subTitle));
        return subTitle;
    }

    @Override
    public Date date() {
        // This type keeps no date, so it always returns null.
        return null;
    }

    @Override
    public String thumbnail() {
        return thumbnail;
    }

    @Override
    public void thumbnail(String thumb) {
        this.thumbnail = thumb;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public void position(long position) {
        this.position = position;
    }

    @Override
    public long duration() {
        return duration;
    }

    @Override
    public void duration(long dur) {
        duration = dur;
    }

    @Override
    public String description() {
        return null;
    }
}
