/*
 * Holds the signed-in user as a process-wide singleton backed by a Sugar ORM table, and moves its
 * data between the local database, the server API and the player. initialize must run first: it
 * loads the stored row in the background and asks the server for that _id. On success it loads the
 * server queue into the player, replaces the singleton with the server copy, writes history and
 * bookmarks into local tables, and publishes the user on OnUserInitializedEvent. The
 * sync...ToServer methods go the other way, reading local tables and posting them under the
 * current _id. The history, playlists and bookmarks lists are @Ignore, so they are kept apart from
 * the user row.
 */
package com.rendatro.db;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.App;
import com.rendatro.core.AppUtils;
import com.rendatro.web_api.Server;
import com.rendatro.web_api.UserApi;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import lib.player.Player;

import rx.subjects.PublishSubject;

@Table
public class User extends SugarRecord {
    static final String TAG = User.class.getSimpleName();
    /**
     * Emits only after a successful server sync in initialize; a stored user the server returns
     * nothing for never fires it, and subscribers added later miss earlier emissions.
     */
    public static PublishSubject<User> OnUserInitializedEvent = PublishSubject.create();

    /**
     * getInstance lazily creates an empty User whose _id is null, so id() returns null before
     * initialize finishes or when no user is stored.
     */
    @Ignore
    private static User instance = null;
    public String name;
    public String image;
    /**
     * Server-side identifier; isSignedUp treats a stored row without it as not signed up.
     */
    @Unique
    public String _id;
    public String password;
    @Ignore
    public boolean isNew;

    @Ignore
    public List<History> history = new ArrayList<>();

    @Ignore
    public List<String> playlists = new ArrayList<>();
    @Ignore
    public List<Bookmark> bookmarks = new ArrayList<>();

    public User() {

    }

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }

        return instance;
    }

    public static void setInstance(User user) {
        instance = user;
    }

    public static String id() {
        return getInstance()._id;
    }

    /**
     * Reads the first user row on a background thread; the task result is null when the table is
     * empty.
     */
    public static Task<User> getUser() {
        Log.i(TAG, "getUser");
        final TaskCompletionSource<User> task = new TaskCompletionSource<>();
        Task.callInBackground(() -> {
            task.setResult(Select.from(User.class).first());
            return null;
        });
        return task.getTask();
    }

    /**
     * Completes with null when nothing is stored and with the stored user when the server returns
     * nothing. Otherwise it completes with the server copy only after history has been written
     * locally; bookmark writes are started but not awaited.
     */
    public static Task<User> initialize() {
        Log.i(TAG, "START INITIALIZING ");

        final TaskCompletionSource<User> task = new TaskCompletionSource<>();
        getUser().continueWith(storedTask -> {
            instance = storedTask.getResult();
            if (instance != null) {
                // SYNC USER w/ SERVER
                UserApi.getUser(instance._id).continueWith(serverTask -> {

                    if (serverTask.getResult() != null) {
                        // LOAD QUEUE FROM SERVER
                        initializeQueue();
                        // initializeQueue was called before this swap, so it builds the queue id
                        // from the stored user's _id, the same _id that was just requested from
                        // the server.
                        instance = serverTask.getResult();
                        // syncHistoryToDB reads instance, so it must run after the swap to write
                        // the server copy's history.
                        syncHistoryToDB().continueWith(historyTask -> {
                            syncBookmarksToDB();
                            OnUserInitializedEvent.onNext(getInstance());
                            task.setResult(getInstance());
                            return null;
                        });
                    } else
                        task.setResult(instance);

                    return null;
                });
            } else
                task.setResult(null);
            return null;
        });

        return task.getTask();
    }

    public static Task<Playlist> getPlaylist(String id) {
        return Server.getPlaylist(getInstance()._id, id);
    }

    /**
     * Builds the same queue id that initializeQueue fetches and sets the playlist in the player
     * before the server insert, so the player holds the empty queue whatever the insert returns.
     */
    public static Task<Boolean> createEmptyQueue() {
        String id = Playlist.concatForServerId(User.id(), "QUEUE");

        Playlist p = new Playlist();
        p.title = "QUEUE";
        p._id = id;

        Player.SetCurrentPlaylist(p);

        return UserApi.insertPlaylist(User.id(), p, 0);
    }

    /**
     * Leaves the player's current playlist unchanged when the server has no queue; otherwise
     * History.fillPositions is applied to its medias before the player gets it.
     */
    public static void initializeQueue() {
        String id = Playlist.concatForServerId(User.id(), "QUEUE");
        UserApi.getPlaylist(User.id(), id).continueWith(task -> {
            Playlist q = task.getResult();
            if (q != null) {
                History.fillPositions(q.medias);
                Player.SetCurrentPlaylist(q);
            }

            return null;
        });
    }

    static Task syncPlaylistsToObject() {
        return Playlist.getAll().continueWith(t -> {
            return null;
        });
    }

    /**
     * Saves each in-memory history entry by id and position on a background thread; does nothing
     * when no user is loaded.
     */
    public static Task syncHistoryToDB() {
        // SYNC ALL HISTORY TO LOCAL DB
        return Task.callInBackground(() -> {
            if (instance != null) {
                for (History h : instance.history)
                    History.save(h._id, h.position);
            }
            return null;
        });
    }

    /**
     * Sends only the player's current playlist, and only when it has media; otherwise returns null
     * instead of a task, so callers must check before chaining.
     */
    public static Task syncPlaylistsToServer() {
        if (Player.playlist != null && Player.playlist.medias().size() > 0) {
            // SYNC CURRENT PLAYLIST ONLY
            return UserApi.insertPlaylist(User.id(), (Playlist) Player.playlist, 0);
        }

        return null;
    }

    /**
     * Reads every local history row on the calling thread and sends the whole list under the
     * current _id.
     */
    public static Task syncHistoryToServer() {
        // SYNC LOCAL DB HISTORY TO SERVER
        List<History> history = Select.from(History.class).list();
        return UserApi.updateHistory(getInstance()._id, history);
    }

    public static Task syncBookmarksToDB() {
        // SYNC ALL BOOKMARKS TO LOCAL DB
        return Task.callInBackground(() -> {
            if (instance != null) {
                for (Bookmark b : instance.bookmarks)
                    b.save();
            }
            return null;
        });
    }

    public static Task syncBookmarksToServer() {
        List<Bookmark> bookmarks = Select.from(Bookmark.class).list();
        return UserApi.updateBookmarks(User.id(), bookmarks);
    }

    /**
     * Queries the table rather than the singleton, so it reflects what is stored even before
     * initialize runs.
     */
    public static boolean isSignedUp() {
        User u = Select.from(User.class).first();
        return u != null && u._id != null;
    }

    /**
     * Joins app version, ANDROID_ID and Build.SERIAL with no separators into one string.
     */
    public static String getVersion() {
        // VERSION + android_id + serial
        return AppUtils.getAppVersion() +
                Settings.Secure.getString(App.Context().getContentResolver(), Settings.Secure.ANDROID_ID) +
                Build.SERIAL;
    }
}
