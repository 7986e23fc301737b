/*
 * Client for per-user server data: it fetches a user or a playlist, inserts a playlist or a media
 * item, and replaces the stored history and bookmarks. Domain objects are serialized to JSON with
 * Gson on the calling thread and sent as form fields through one lazily built Retrofit interface.
 * Each public method returns a Bolts Task completed from the Retrofit callback. A network failure
 * faults the task; getUser, getPlaylist, insertPlaylist and insertPlaylistMedia also post a
 * CannotConnectEvent on the default EventBus, while updateHistory and updateBookmarks only fault
 * the task.
 */
package com.rendatro.web_api;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.gson.Gson;
import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.db.Bookmark;
import com.rendatro.db.History;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.rendatro.db.User;
import com.rendatro.events.CannotConnectEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class UserApi {
    final static String TAG = UserApi.class.getSimpleName();
    /**
     * Shared Retrofit interface; it stays null until getAPI first runs.
     */
    static IAPI _api;

    /**
     * Created on first use and reused afterwards, so every method here talks to the same client.
     */
    private static IAPI getAPI() {
        if (_api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(AppUtils.string(R.string.server_host))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            _api = retrofit.create(IAPI.class);
        }
        return _api;
    }

    /**
     * The two update endpoints are typed Call<Object> because their callers only check whether a
     * body came back, not what it contains.
     */
    public interface IAPI {
        @FormUrlEncoded
        @POST("/api_user/getUser")
        Call<User> getUser(@Field("userId") String userId);

        @FormUrlEncoded
        @POST("/api_user/updateBookmarks")
        Call<Object> updateBookmarks(@Field("userId") String userId, @Field("bookmarksJson") String bookmarksJson);

        @FormUrlEncoded
        @POST("/api_user/updateHistory")
        Call<Object> updateHistory(@Field("userId") String userId, @Field("historyJson") String historyJson);

        @FormUrlEncoded
        @POST("/api_user/getPlaylist")
        Call<Playlist> getPlaylist(@Field("userId") String userId, @Field("playlistId") String playlistId);

        @FormUrlEncoded
        @POST("/api_user/insertPlaylist")
        Call<Boolean> insertPlaylist(@Field("userId") String userId, @Field("playlistJson") String playlist, @Field("index") int index);

        @FormUrlEncoded
        @POST("/api_user/insertPlaylistMedia")
        Call<Boolean> insertPlaylistMedia(@Field("userId") String userId, @Field("playlistId") String playlistId, @Field("media") String media, @Field("index") int index);

    }

    /**
     * For a non-2xx reply Retrofit's body is null, so the task completes with a null User, not an
     * error.
     */
    public static Task<User> getUser(String id) {
        final TaskCompletionSource<User> tcs = new TaskCompletionSource<>();
        IAPI api = getAPI();
        api.getUser(id).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                tcs.setResult(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                tcs.setError(new Exception(t.getMessage()));
                // The event lets subscribers react to the lost connection without holding a
                // reference to this task.
                EventBus.getDefault().post(new CannotConnectEvent());
            }
        });
        return tcs.getTask();
    }

    public static Task<Playlist> getPlaylist(String userId, String playlistId) {
        final TaskCompletionSource<Playlist> tcs = new TaskCompletionSource<>();
        IAPI api = getAPI();
        api.getPlaylist(userId, playlistId).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> response) {
                // As in getUser, an HTTP error status completes the task with null.
                tcs.setResult(response.body());
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                tcs.setError(new Exception(t.getMessage()));
                EventBus.getDefault().post(new CannotConnectEvent());
            }
        });
        return tcs.getTask();
    }

    public static Task<Boolean> insertPlaylist(String userId, Playlist playlist, int index) {
        final TaskCompletionSource<Boolean> task = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // The whole Playlist, including whatever Gson reaches through its fields, is sent as one
        // JSON string in the playlistJson field.
        String strPlaylist = new Gson().toJson(playlist);
        api.insertPlaylist(userId, strPlaylist, index).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // True only when the server replied true; false or no body gives false.
                task.setResult(Boolean.TRUE.equals(response.body()));
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                task.setError(new Exception(t.getMessage()));
                EventBus.getDefault().post(new CannotConnectEvent());
            }
        });
        return task.getTask();
    }

    public static Task<Boolean> insertPlaylistMedia(String userId, String playlistId, Media media, int index) {
        Log.i(TAG, String.format("insertPlaylistMedia: %s", playlistId));
        // The source is raw, so setResult accepts the body without a type check, and the raw Task
        // is returned as Task<Boolean> unchecked.
        final TaskCompletionSource task = new TaskCompletionSource<>();
        // Exceptions thrown while building the client, serializing the media or enqueuing are
        // printed here and not rethrown; the task is returned in whatever state it has at that
        // point.
        try {
            IAPI api = getAPI();
            String strMedia = new Gson().toJson(media);
            api.insertPlaylistMedia(userId, playlistId, strMedia, index).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    // Unlike insertPlaylist, the body is passed on directly, so an error status or
                    // an empty reply yields a null result instead of false.
                    task.setResult(response.body());
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    task.setError(new Exception(t.getMessage()));
                    EventBus.getDefault().post(new CannotConnectEvent());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return task.getTask();
    }

    public static Task<Boolean> updateHistory(String userId, List<History> historyList) {
        Log.i(TAG, "getAll bookmarks: " + userId);
        final TaskCompletionSource<Boolean> task = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // The full list is serialized, so the server receives the complete history and not a
        // difference. An empty list is sent as [].
        String strHistory = new Gson().toJson(historyList);
        api.updateHistory(userId, strHistory).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // True when Gson produced any non-null body. An HTTP error status gives false
                // rather than a faulted task.
                task.setResult(response.body() != null);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // No CannotConnectEvent is posted here, unlike the fetch and insert methods.
                task.setError(new Exception(t.getMessage()));
            }
        });
        return task.getTask();
    }

    public static Task<Boolean> updateBookmarks(String userId, List<Bookmark> bookmarks) {
        final TaskCompletionSource<Boolean> task = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // Serialized the same way as history: the complete bookmark list goes as one JSON array
        // string.
        String strBookmarks = new Gson().toJson(bookmarks);
        api.updateBookmarks(userId, strBookmarks).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Same rule as updateHistory: a non-null body means true, and an error status
                // means false.
                task.setResult(response.body() != null);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                task.setError(new Exception(t.getMessage()));
            }
        });
        return task.getTask();
    }
}
