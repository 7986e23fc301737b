// Stand-in for the app's backend (R.string.server_host), which can't be had: a small NanoHTTPD server
// with its own in-memory store that answers the Retrofit calls of com.rendatro.web_api, lib.features
// and lib.debug (stubs/, see README).
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class Backend extends NanoHTTPD {
    static final Map<Integer, Backend> instances = new HashMap<>();
    static final Gson gson = new Gson();
    static final String JSON = "application/json; charset=utf-8";

    /**
     * Users by _id (the email), as the app's User JSON: _id, password, name, image, history,
     * bookmarks, playlists.
     */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    /**
     * Playlists by "userId|title", the id the app asks for (Playlist.concatForServerId).
     */
    public final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    /**
     * Played media by id (the app's Media serializes its uri as "_id").
     */
    public final Map<String, JsonObject> media = new LinkedHashMap<>();
    public final Map<String, Feature> features = new LinkedHashMap<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    public final List<Map<String, String>> adminMails = new ArrayList<>();
    public final List<Subtitle> subtitles = new ArrayList<>();
    public volatile int version = Integer.getInteger("backend.version", 1);

    public static class Feature {
        public String _id;
        public String status;
        public int votes;
    }

    /**
     * A catalogue entry; url, langName and subName are what the app's SubTitle reads.
     */
    public static class Subtitle {
        public String url;
        public String langName;
        public String subName;
        transient String[] langCodes;
        transient String srt;
    }

    public Backend(String host, int port) {
        super(host, port);
        String base = "http://" + host + ":" + port + "/subtitles/";
        addSubtitle(base, "Big.Buck.Bunny.2008.eng", "English", new String[]{"eng", "en"},
                "A big rabbit wakes up in the meadow.", "Three rodents are looking for trouble.");
        addSubtitle(base, "Big.Buck.Bunny.2008.spa", "Spanish", new String[]{"spa", "es"},
                "Un conejo grande se despierta en el prado.", "Tres roedores buscan problemas.");
        addSubtitle(base, "Sintel.2010.eng", "English", new String[]{"eng", "en"},
                "What brings you to the land of the gatekeepers?", "I'm searching for someone.");
        addSubtitle(base, "Night.of.the.Living.Dead.1968.eng", "English", new String[]{"eng", "en"},
                "They're coming to get you, Barbra.", "Stop it! You're acting like a child.");
        addSubtitle(base, "Night.of.the.Living.Dead.1968.fre", "French", new String[]{"fre", "fr"},
                "Ils viennent te chercher, Barbra.", "Arrete ! Tu te conduis comme un enfant.");
    }

    void addSubtitle(String base, String name, String langName, String[] langCodes, String... lines) {
        Subtitle s = new Subtitle();
        s.url = base + name + ".srt";
        s.langName = langName;
        s.subName = name;
        s.langCodes = langCodes;
        StringBuilder srt = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            srt.append(i + 1).append("\r\n")
                    .append(String.format("00:00:%02d,000 --> 00:00:%02d,500", i * 4 + 1, i * 4 + 4)).append("\r\n")
                    .append(lines[i]).append("\r\n\r\n");
        }
        s.srt = srt.toString();
        subtitles.add(s);
    }

    /**
     * Starts a daemon server on this machine (host from the system property "backend.host",
     * "localhost" by default). A second call with the same port returns the running instance.
     * Robolectric loads this class once per sandbox, so a server that another sandbox's copy left
     * on the port (noted in the system properties) is stopped first.
     */
    public static synchronized Backend startOn(int port) throws IOException {
        Backend backend = instances.get(port);
        if (backend == null || !backend.isAlive()) {
            Object other = System.getProperties().get(Backend.class.getName() + port);
            if (other != null) {
                try {
                    other.getClass().getMethod("stop").invoke(other);
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
            backend = new Backend(System.getProperty("backend.host", "localhost"), port);
            backend.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            instances.put(port, backend);
            System.getProperties().put(Backend.class.getName() + port, backend);
        }
        return backend;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        startOn(port);
        System.out.println("backend stand-in listening on port " + port);
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params;
        try {
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<String, String>());
            }
            params = session.getParameters();
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        String uri = session.getUri();
        // Fetches a url, which may be this server's own, so it runs outside the store lock.
        if (uri.equals("/api_subtitle/srt2vtt")) {
            return srt2vtt(param(params, "url"));
        }
        // The video sites the app's search scrapes; they don't touch the store.
        if (VideoSites.handles(uri)) {
            return VideoSites.page("http://" + getHostname() + ":" + getListeningPort(), uri, params);
        }
        synchronized (this) {
            return route(uri, params);
        }
    }

    Response route(String uri, Map<String, List<String>> params) {
        switch (uri) {
            case "/api_user/signUpOrLoginUser":
                return signUpOrLoginUser(param(params, "_id"), param(params, "password"));
            case "/api_user/getUser":
                return json(userReply(users.get(param(params, "userId")), false));
            case "/api_user/updateUser":
                return json(userReply(updateUser(parse(param(params, "user"))), false));
            case "/api_user/updatePlaylist": {
                JsonObject user = updateUser(parse(param(params, "user")));
                if (user != null) {
                    insertPlaylist(user.get("_id").getAsString(), parse(param(params, "playlist")), -1);
                }
                return json(userReply(user, false));
            }
            case "/api_user/getPlaylist":
                return json(playlists.get(param(params, "playlistId")));
            case "/api_user/insertPlaylist":
                insertPlaylist(param(params, "userId"), parse(param(params, "playlistJson")),
                        intParam(params, "index"));
                return json(true);
            case "/api_user/insertPlaylistMedia":
                return json(insertPlaylistMedia(param(params, "playlistId"), parse(param(params, "media")),
                        intParam(params, "index")));
            case "/api_user/updateBookmarks":
                return json(updateUserList(param(params, "userId"), "bookmarks", param(params, "bookmarksJson")));
            case "/api_user/updateHistory":
                return json(updateUserList(param(params, "userId"), "history", param(params, "historyJson")));
            case "/api_playlist/removeMedia":
                return json(removeMedia(param(params, "playlistId"), param(params, "mediaId")));
            case "/api_media/onPlay": {
                JsonObject m = parse(param(params, "media"));
                String id = mediaId(m);
                if (id != null) {
                    media.put(id, m);
                }
                return json(true);
            }
            case "/api_media/getByIds": {
                List<JsonObject> found = new ArrayList<>();
                List<String> ids = params.get("ids");
                if (ids != null) {
                    for (String id : ids) {
                        if (media.containsKey(id)) {
                            found.add(media.get(id));
                        }
                    }
                }
                return json(found);
            }
            case "/api_subtitle/search":
                return json(searchSubtitles(param(params, "query"), param(params, "language")));
            case "/api/getVersion":
                return json(version);
            case "/api/submitFeedback":
                feedback.add(fields(params, "message", "contact"));
                return json(true);
            case "/api_app/emailAdmin":
                adminMails.add(fields(params, "from", "subject", "text"));
                return json(true);
            case "/api_feature/add": {
                // The _id is the feature's text: a new one is added, a known one gets a vote.
                String id = param(params, "_id");
                Feature f = features.get(id);
                if (f == null) {
                    f = new Feature();
                    f._id = id;
                    f.status = param(params, "status");
                    features.put(id, f);
                } else {
                    f.votes++;
                }
                return json(true);
            }
            case "/api_feature/getAll":
                return json(new ArrayList<>(features.values()));
            case "/help":
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", HELP);
        }
        if (uri.startsWith("/subtitles/")) {
            for (Subtitle s : subtitles) {
                if (s.url.endsWith(uri)) {
                    return newFixedLengthResponse(Response.Status.OK, "application/x-subrip; charset=utf-8", s.srt);
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    /**
     * Creates the user on first sign-up and logs in on the right password. A null password is a
     * login already verified by the app. A refused login gets 401 and no body, so Retrofit's
     * body() is null.
     */
    Response signUpOrLoginUser(String id, String password) {
        JsonObject user = users.get(id);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("_id", id);
            user.addProperty("password", password);
            user.add("history", new JsonArray());
            user.add("bookmarks", new JsonArray());
            user.add("playlists", new JsonArray());
            users.put(id, user);
            return json(userReply(user, true));
        }
        if (password != null && !password.equals(string(user, "password"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "");
        }
        return json(userReply(user, false));
    }

    JsonObject userReply(JsonObject user, boolean isNew) {
        if (user == null) {
            return null;
        }
        JsonObject reply = user.deepCopy();
        reply.remove("password");
        reply.addProperty("isNew", isNew);
        return reply;
    }

    /**
     * Takes the sent user's fields over the stored user's, except the app's local row id.
     */
    JsonObject updateUser(JsonObject sent) {
        JsonObject user = sent == null ? null : users.get(string(sent, "_id"));
        if (user != null) {
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("isNew")) {
                    user.add(e.getKey(), e.getValue());
                }
            }
        }
        return user;
    }

    Boolean updateUserList(String userId, String field, String listJson) {
        JsonObject user = users.get(userId);
        if (user == null) {
            return false;
        }
        user.add(field, new JsonParser().parse(listJson));
        return true;
    }

    /**
     * Stores or replaces the playlist under "userId|title" and lists that id in the user's
     * playlists at index.
     */
    void insertPlaylist(String userId, JsonObject playlist, int index) {
        String id = userId + "|" + string(playlist, "title");
        playlist.addProperty("_id", id);
        if (!playlist.has("medias") || playlist.get("medias").isJsonNull()) {
            playlist.add("medias", new JsonArray());
        }
        playlists.put(id, playlist);

        JsonObject user = users.get(userId);
        if (user != null) {
            JsonArray ids = user.getAsJsonArray("playlists");
            JsonArray updated = new JsonArray();
            for (JsonElement e : ids) {
                if (!e.getAsString().equals(id)) {
                    updated.add(e);
                }
            }
            insert(updated, gson.toJsonTree(id), index);
            user.add("playlists", updated);
        }
    }

    /**
     * Puts the media at index (a negative or too large index means the end), moving it there if
     * the playlist already holds it. The playlist is created when missing.
     */
    Boolean insertPlaylistMedia(String playlistId, JsonObject m, int index) {
        JsonObject playlist = playlists.get(playlistId);
        if (playlist == null) {
            playlist = new JsonObject();
            playlist.addProperty("_id", playlistId);
            playlist.addProperty("title", playlistId.substring(playlistId.indexOf('|') + 1));
            playlist.add("medias", new JsonArray());
            playlists.put(playlistId, playlist);
        }
        String id = mediaId(m);
        JsonArray medias = new JsonArray();
        for (JsonElement e : playlist.getAsJsonArray("medias")) {
            if (id == null || !id.equals(mediaId(e.getAsJsonObject()))) {
                medias.add(e);
            }
        }
        insert(medias, m, index);
        playlist.add("medias", medias);
        return true;
    }

    Boolean removeMedia(String playlistId, String mediaId) {
        JsonObject playlist = playlists.get(playlistId);
        if (playlist == null) {
            return false;
        }
        JsonArray medias = playlist.getAsJsonArray("medias");
        for (int i = 0; i < medias.size(); i++) {
            if (mediaId.equals(mediaId(medias.get(i).getAsJsonObject()))) {
                medias.remove(i);
                return true;
            }
        }
        return false;
    }

    static void insert(JsonArray array, JsonElement item, int index) {
        if (index < 0 || index > array.size()) {
            index = array.size();
        }
        array.add(item);
        for (int i = array.size() - 1; i > index; i--) {
            array.set(i, array.get(i - 1));
        }
        array.set(index, item);
    }

    /**
     * Every word of the query must be a word of the subtitle's name; the language matches one of
     * the entry's codes or its name, and an empty language matches all.
     */
    List<Subtitle> searchSubtitles(String query, String language) {
        List<Subtitle> found = new ArrayList<>();
        String[] words = words(query).trim().split(" ");
        if (words[0].isEmpty()) {
            return found;
        }
        for (Subtitle s : subtitles) {
            boolean langOk = language == null || language.isEmpty() || language.equalsIgnoreCase(s.langName);
            for (String code : s.langCodes) {
                langOk |= code.equalsIgnoreCase(language);
            }
            String name = " " + words(s.subName) + " ";
            boolean wordsOk = true;
            for (String w : words) {
                wordsOk &= name.contains(" " + w + " ");
            }
            if (langOk && wordsOk) {
                found.add(s);
            }
        }
        return found;
    }

    static String words(String text) {
        return text == null ? "" : text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ");
    }

    /**
     * Fetches the SRT at url and answers it as WebVTT text.
     */
    Response srt2vtt(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != 200) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            return newFixedLengthResponse(Response.Status.OK, "text/vtt; charset=utf-8", toVtt(bytes.toString("UTF-8")));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
    }

    /**
     * "WEBVTT" header, cue numbers dropped, decimal commas of the timings turned into dots.
     */
    public static String toVtt(String srt) {
        String text = srt.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').trim();
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        for (String cue : text.split("\n[ \t]*\n")) {
            String[] lines = cue.split("\n");
            int i = lines.length > 1 && lines[0].trim().matches("\\d+") && lines[1].contains("-->") ? 1 : 0;
            for (; i < lines.length; i++) {
                String line = lines[i];
                if (line.contains("-->")) {
                    line = line.replaceAll("(\\d+:\\d{2}:\\d{2}),(\\d{3})", "$1.$2");
                }
                vtt.append(line).append('\n');
            }
            vtt.append('\n');
        }
        return vtt.toString();
    }

    static String mediaId(JsonObject m) {
        String id = string(m, "_id");
        return id != null ? id : string(m, "id");
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject parse(String json) {
        return json == null ? null : new JsonParser().parse(json).getAsJsonObject();
    }

    static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static int intParam(Map<String, List<String>> params, String name) {
        String value = param(params, name);
        return value == null ? -1 : Integer.parseInt(value);
    }

    static Map<String, String> fields(Map<String, List<String>> params, String... names) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : names) {
            map.put(name, param(params, name));
        }
        return map;
    }

    Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, JSON, gson.toJson(body));
    }

    static final String HELP = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Help</title></head><body>"
            + "<h1>Help</h1>"
            + "<h2>Playing a video</h2><p>Browse to a page with a video, then tap play to send it to the "
            + "connected device, or queue it to play later.</p>"
            + "<h2>Queue</h2><p>Drag items to reorder, swipe to remove. Your queue, history and bookmarks "
            + "are kept in sync when you sign in.</p>"
            + "<h2>Subtitles</h2><p>From a queue item, search subtitles by title and language and pick one.</p>"
            + "<h2>Casting does not work?</h2><p>Make sure the phone and the device are on the same Wi-Fi "
            + "network, then rescan.</p>"
            + "</body></html>";
}
