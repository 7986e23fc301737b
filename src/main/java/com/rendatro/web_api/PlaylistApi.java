/*
 * Removes a media entry from a user's playlist on the server and reports lost connectivity to the
 * rest of the app. removeMedia builds the server-side playlist id and enqueues a form POST through
 * the lazily created Retrofit client. It completes a Bolts Task from the callback. A transport
 * failure both fails the Task and broadcasts a CannotConnectEvent on the default EventBus.
 */
package com.rendatro.web_api;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.db.Playlist;
import com.rendatro.events.CannotConnectEvent;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class PlaylistApi {
    static final String TAG = PlaylistApi.class.getSimpleName();
    static IAPI _api;

    public static Task<Boolean> removeMedia(String playlistId, String userId, String mediaId) {
        Log.i(TAG, String.format("removeMedia: %s", playlistId));
        final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        try {
            IAPI api = getAPI();
            // The combined id from Playlist.concatForServerId, not the raw playlistId, fills the
            // playlistId field; userId is also sent separately.
            String _id = Playlist.concatForServerId(userId, playlistId);
            final Call<Boolean> call = api.removeMedia(_id, userId, mediaId);
            call.enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> result) {
                    // This is the server's boolean answer, or null for a non-2xx status.
                    taskCompletionSource.setResult(result.body());
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    taskCompletionSource.setError(new Exception(t.getMessage()));
                    // Posted after the error is set and only for transport failures; an HTTP error
                    // status does not raise it.
                    EventBus.getDefault().post(new CannotConnectEvent());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskCompletionSource.getTask();
    }


    /**
     * Uses the same lazy, cached client setup as the other API classes, based on server_host.
     */
    private static IAPI getAPI() {
        if (_api == null) {
            final String baseUrl = AppUtils.string(R.string.server_host);
            final Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
            _api = retrofit.create(IAPI.class);
        }
        return _api;
    }

    public interface IAPI {
        @FormUrlEncoded
        @POST("/api_playlist/upsert")
        Call<Object> upsert(@Field("userId") String userId,
                            @Field("playlistJson") String playlistJson
        );

        @POST("/api_playlist/getUserPlaylist")
        @FormUrlEncoded
        Call<Playlist> getUserPlaylist(@Field("userId") String userId, @Field("title") String title);

        /**
         * The int index is sent as its decimal text.
         */
        @POST("/api_playlist/insertMedia")
        @FormUrlEncoded
        Call<Boolean> insertMedia(@Field("userId") String userId,
                                  @Field("title") String title,
                                  @Field("mediaJson") String media,
                                  @Field("index") int index);

        @POST("/api_playlist/removeMedia")
        @FormUrlEncoded
        Call<Boolean> removeMedia(@Field("playlistId") String playlistId, @Field("userId") String userId,
                                  @Field("mediaId") String mediaId);
    }

}
