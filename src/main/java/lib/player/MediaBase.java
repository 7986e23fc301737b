/*
 * Holds one media item's metadata and playback state, built either from an Item or by parsing a
 * JSON string, and written back by toJSONObject under the keys the parser reads. It implements
 * IMedia with lower-case accessors alongside capitalised helper methods, over the fields inherited
 * from Item plus Position, size, Played and playlist declared here. Download state is a cache of
 * nullable flags read through IsDownloaded and IsDownloading and cleared by resetCache.
 */
package lib.player;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaBase extends Item implements IMedia {

    /**
     * Parsed through TryGetInt, so a stored position is read as an int before widening to long.
     */
    public long Position;
    public int size;

    /**
     * Set whenever the parsed JSON has a "played" key, whatever its value; toJSONObject writes it
     * as 1 only when true, so the flag survives a round trip.
     */
    public boolean Played;
    public String playlist;

    //cache
    protected Boolean _isDownloading;
    /**
     * Null means not yet known; the Is* getters treat null as false.
     */
    protected Boolean _isDownloaded;

    public MediaBase() {
    }

    /**
     * Copies only the listed metadata; Position, size, Played and playlist keep their defaults.
     */
    public MediaBase(Item item) {
        this.title = item.title;
        this.type = item.type;
        this.tags = item.tags;
        this.thumbnail = item.thumbnail;
        this.id = item.id;

        this.date = item.date;
        this.description = item.description;
    }

    /**
     * Any exception is printed and swallowed, so bad input yields a partly filled object, with
     * fields set before the failure kept and the rest at defaults, rather than an error.
     */
    public MediaBase(String jsonStr) {
        try {
            Json json = new Json(jsonStr);
            // A missing "id" falls back to "uri"; with neither, id stays null.
            if(json.has("id"))
                this.id = json.getString("id");
            else if(json.has("uri"))
                this.id = json.getString("uri");

            if(json.has("title"))
                this.title = json.getString("title");
            if(json.has("thumbnail"))
                this.thumbnail = json.getString("thumbnail");
            if(json.has("type"))
                this.type = json.getString("type");

            // Absent or non-integer values become 0.
            this.Position = json.TryGetInt("position", 0);
            this.duration = json.TryGetInt("duration", 0);

            // A "size" key wins over "fileSize"; if "size" exists but is unreadable the result is
            // 0 and "fileSize" is not tried.
            if(json.has("size"))
                this.size = json.TryGetInt("size", 0);
            else if(json.has("fileSize"))
                this.size = json.TryGetInt("fileSize", 0);

            if(json.has("duration"))
                this.duration = json.TryGetInt("duration", 0);
            if(json.has("description"))
                this.description = json.getString("description");

            this.Played = json.has("played");
            if(json.has("playlist"))
                this.playlist = json.getString("playlist");

            if(json.has("date"))
                this.date = PlayerUtils.ParseDate(json.getString("date"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String GetUri() {
        return id;
    }

    public String GetPlayUri() {
        return GetUri();
    }

    public String GetType() {
        // Video takes precedence: type "video/mp4" gives "video", "audio/mpeg" gives "audio", and
        // anything else, such as "text/plain" or null, is returned unchanged.
        return HasVideo() ? "video" : HasAudio() ? "audio" : type;
    }

    public boolean HasAudio() {
        // Joining with "" turns a null type into the text "null", which matches neither word, so
        // these return false instead of throwing; IsAudio and isVideo reach the same answer with
        // an explicit null test.
        return ("" + type).toLowerCase().indexOf("audio") >= 0;
    }

    public boolean HasVideo() {
        return ("" + type).toLowerCase().indexOf("video") >= 0;
    }

    public boolean IsDownloaded() {
        return _isDownloaded != null && _isDownloaded;
    }

    public boolean IsDownloading() {
        return _isDownloading != null && _isDownloading;
    }

    public boolean IsAudio() {
        return type != null && type.toLowerCase().indexOf("audio") >= 0;
    }

    public boolean isVideo() {
        return type != null && type.toLowerCase().indexOf("video") >= 0;
    }

    public String description()
    {
        return description;
    }

    public Date date()
    {
        return date;
    }

    /**
     * Clears both cached flags so the next lookup treats download state as unknown.
     */
    public void resetCache() {
        _isDownloading = null;
        _isDownloaded = null;
    }

    /**
     * Skips null, zero and false values except title, which is put without a null check; a failed
     * put is printed and the partly filled object is still returned.
     */
    public Json toJSONObject() {
        Json jitem = new Json();
        try {
            jitem.put("title", title);
            if (id != null) jitem.put("id", id);
            if (thumbnail != null) jitem.put("thumbnail", thumbnail);
            if (type != null) jitem.put("type", type);

            if (size > 0) jitem.put("size", size);
            if (duration > 0) jitem.put("duration", duration);
            if (Position > 0) jitem.put("position", Position);
            // The date is written as Date.toString() text and read back through
            // PlayerUtils.ParseDate.
            if (date != null) jitem.put("date", date.toString());
            if (description != null) jitem.put("description", description);

            if (Played)
                jitem.put("played", 1);
            if(playlist != null)
                jitem.put("playlist", playlist);

            // A successful write ends with an empty "mediaContents" array.
            JSONArray mediaContents = new JSONArray();
            jitem.put("mediaContents", mediaContents);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jitem;
    }


    public String id() {
        return id;
    }

    public void id(String value)
    {
        id = value;
    }

    public String getPlayUri() {
        return GetPlayUri();
    }

    public String type() {
        return null;
    }

    public void type(String value) {
    }

    public String title() {
        return title;
    }

    public void title(String value) {
    }

    public void subTitle(String value) {
    }

    public String subTitle() {
        return null;
    }

    public String thumbnail() {
        return thumbnail;
    }

    public void thumbnail(String value) {
        thumbnail = value;
    }

    public long position() {
        return Position;
    }

    public void position(long value) {
        Position = value;
    }

    public long duration() {
        return duration;
    }

    public void duration(long value) {
        duration = value;
    }
}
