/*
 * Talks to the server's media endpoints, fetching media records by id and reporting a play. Both
 * methods use the lazily built Retrofit client from getAPI. Each exposes its enqueued call as a
 * Bolts Task that fails only on transport errors.
 */
package com.rendatro.web_api;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.gson.Gson;
import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.db.Media;

import java.util.List;

import lib.player.IMedia;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class MediaApi {
    static final String TAG = MediaApi.class.getSimpleName();
    static IAPI _api;

    public static Task<List<Media>> getByIds(List<String> ids) {
        Log.i(TAG, "getByIds Media: ");
        final TaskCompletionSource<List<Media>> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // A List @Field sends one pair per element, so [a, b] becomes ids=a&ids=b in the form
        // body.
        api.getByIds(ids).enqueue(new Callback<List<Media>>() {
            @Override
            public void onResponse(Call<List<Media>> call, Response<List<Media>> result) {
                // The result is null when the status is not 2xx.
                taskCompletionSource.setResult(result.body());
            }

            @Override
            public void onFailure(Call<List<Media>> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Returns a raw Task whose result is the Retrofit Response itself, since the endpoint returns
     * no body.
     */
    public static Task onPlay(IMedia media) {
        Log.i(TAG, "onPlay Media: " + media.id());
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        IAPI api = getAPI();
        // Gson serializes the media's runtime class, and the JSON travels as the single form field
        // named media.
        final String mediaJson = new Gson().toJson(media);
        api.onPlay(mediaJson).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> result) {
                // A non-2xx Response still completes the Task normally; use isSuccessful() on the
                // result to tell the two apart.
                taskCompletionSource.setResult(result);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }


    private static IAPI getAPI() {
        if (_api == null) {
            final String baseUrl = AppUtils.string(R.string.server_host);
            // Built on first use from server_host with a Gson converter, then reused for all later
            // calls.
            final Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
            _api = retrofit.create(IAPI.class);
        }
        return _api;
    }

    public interface IAPI {

        @POST("/api_media/getByIds")
        @FormUrlEncoded
        Call<List<Media>> getByIds(@Field("ids") List<String> ids);

        @POST("/api_media/onPlay")
        @FormUrlEncoded
        Call<Void> onPlay(@Field("media") String mediaJson);
    }

}
