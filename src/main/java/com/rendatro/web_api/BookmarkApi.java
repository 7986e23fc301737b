/*
 * Saves and lists a user's bookmarks on the app server, adapting Retrofit callbacks to Bolts
 * Tasks. Each public method takes the shared client from getAPI and enqueues a form-encoded POST.
 * It then completes its TaskCompletionSource from the callback: with a value for any HTTP
 * response, and with an error only when the request itself fails.
 */
package com.rendatro.web_api;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.db.Bookmark;
import com.rendatro.db.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class BookmarkApi {
    static final String TAG = BookmarkApi.class.getSimpleName();
    /**
     * Built once by getAPI and then shared by every call in this class.
     */
    static IAPI _api;

    public static Task<Boolean> create(String id, String userId, String title) {
        Log.i(TAG, "create bookmark: " + id);
        final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        api.createBookmark(id, userId, title).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> result) {
                // Retrofit leaves body() null for non-2xx statuses, so an error status gives
                // false, not a failed Task.
                taskCompletionSource.setResult(result.body() != null);
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Only the message is kept; the original exception type and cause are dropped.
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }

    public static Task<List<Bookmark>> getAll() {
        Log.i(TAG, "getAll bookmarks: ");
        final TaskCompletionSource<List<Bookmark>> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // Needs User.getInstance() to hold the current user; its _id selects whose bookmarks come
        // back.
        api.getByUser(User.getInstance()._id).enqueue(new Callback<List<Bookmark>>() {
            @Override
            public void onResponse(Call<List<Bookmark>> call, Response<List<Bookmark>> result) {
                // The result is null rather than an empty list when the status is not 2xx.
                taskCompletionSource.setResult(result.body());
            }

            @Override
            public void onFailure(Call<List<Bookmark>> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }


    private static IAPI getAPI() {
        if (_api == null) {
            final String baseUrl = AppUtils.string(R.string.server_host);
            final Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
            _api = retrofit.create(IAPI.class);
        }
        return _api;
    }

    /**
     * Paths begin with '/', so Retrofit resolves them from the host root and ignores any path
     * inside server_host.
     */
    public interface IAPI {
        @POST("/api_bookmark/getAll")
        @FormUrlEncoded
        Call<List<Bookmark>> getByUser(@Field("userId") String userId);

        @POST("/api_bookmark/upsert")
        @FormUrlEncoded
        Call<Object> createBookmark(@Field("bookmarkId") String bookmarkId,
                                    @Field("userId") String userId,
                                    @Field("title") String title
        );
    }

}
