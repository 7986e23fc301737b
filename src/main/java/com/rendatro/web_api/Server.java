/*
 * Client for the app server's user, playlist, version and feedback endpoints. Every public method
 * obtains the shared Retrofit client from getAPI, enqueues one request and bridges its callback
 * into a Bolts TaskCompletionSource, so callers chain on the returned Task. A response of any
 * status completes the Task with the parsed body, which is null for non-2xx; only a transport
 * failure sets an error. Users and playlists travel as Gson JSON strings inside form fields, not
 * as JSON request bodies.
 */
package com.rendatro.web_api;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.gson.Gson;
import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.db.Playlist;
import com.rendatro.db.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class Server {
    static final String TAG = Server.class.getSimpleName();
    /**
     * Created on the first getAPI call and reused after that; all methods here share it.
     */
    static IAPI _api;

    public static Task<User> signUpOrLoginUser(String email, String password) {
        Log.i(TAG, "signUpOrLoginUser: " + email);
        final TaskCompletionSource<User> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // One endpoint serves both sign-up and login, and the email goes in the form field named
        // _id.
        api.signUpOrLoginUser(email, password).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> result) {
                // This is the parsed User, or null for a non-2xx status.
                taskCompletionSource.setResult(result.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }

    public static Task<Playlist> getPlaylist(String userId, String playlistId) {
        Log.i(TAG, "getPlaylist: " + playlistId);
        final TaskCompletionSource<Playlist> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        // userId and playlistId travel as separate form fields, unlike PlaylistApi, which combines
        // them first.
        api.getPlaylist(userId, playlistId).enqueue(new Callback<Playlist>() {
            @Override
            public void onResponse(Call<Playlist> call, Response<Playlist> result) {
                taskCompletionSource.setResult(result.body());
            }

            @Override
            public void onFailure(Call<Playlist> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }

    public static Task<User> updatePlaylist(User user, Playlist playlist) {
        // A null user throws NullPointerException here, before the try, so it reaches the caller.
        final String userId = user._id;
        Log.i(TAG, String.format("updateUser: %s", userId));
        final TaskCompletionSource<User> taskCompletionSource = new TaskCompletionSource<>();

        try {
            final IAPI api = getAPI();
            // Both objects become JSON text from their runtime fields and are sent in separate
            // form fields.
            final String userJson = new Gson().toJson(user);
            final String playlistJson = new Gson().toJson(playlist);
            final Call<User> call = api.updatePlaylist(userJson, playlistJson);
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    taskCompletionSource.setResult(response.body());
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    taskCompletionSource.setError(new Exception(t.getMessage()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Pushes the full user as JSON and resolves to the server's returned User, or null on a
     * non-2xx status.
     */
    public static Task<User> updateUser(User user) {
        final String userId = user._id;
        Log.i(TAG, String.format("updateUser: %s", userId));
        final TaskCompletionSource<User> taskCompletionSource = new TaskCompletionSource<>();

        try {
            final IAPI api = getAPI();
            final String userJson = new Gson().toJson(user);
            final Call<User> call = api.updateUser(userJson);
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    taskCompletionSource.setResult(response.body());
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    taskCompletionSource.setError(new Exception(t.getMessage()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskCompletionSource.getTask();
    }

    /**
     * Asks the server for the app version as a JSON number; a body of 57 yields Integer 57, and a
     * non-2xx status yields null.
     */
    public static Task<Integer> getAppVersion() {
        final TaskCompletionSource<Integer> taskCompletionSource = new TaskCompletionSource<>();
        try {
            final IAPI api = getAPI();
            final Call<Integer> call = api.getAppVersion();
            call.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    taskCompletionSource.setResult(response.body());
                }

                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    // Only the throwable's message survives in the new Exception.
                    taskCompletionSource.setError(new Exception(t.getMessage()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return taskCompletionSource.getTask();
    }

    /**
     * The email argument is sent as the contact field.
     */
    public static Task<Boolean> submitFeedback(String message, String email) {
        final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();
        api.submitFeedback(message, email).enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> result) {
                taskCompletionSource.setResult(result.body());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });
        return taskCompletionSource.getTask();
    }


    /**
     * Lazily builds the client from the server_host resource with a Gson converter; the paths in
     * IAPI start with '/', so they resolve from the host root.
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

        /**
         * This is the only GET here and it has no fields, so it is not form-encoded.
         */
        @GET("/api/getVersion")
        Call<Integer> getAppVersion();

        @POST("/api/submitFeedback")
        @FormUrlEncoded
        Call<Boolean> submitFeedback(@Field("message") String message,
                                     @Field("contact") String contact
        );

        @POST("/api_user/updateUser")
        @FormUrlEncoded
        Call<User> updateUser(@Field("user") String userJson);

        /**
         * Both fields carry JSON strings, not nested form data.
         */
        @POST("/api_user/updatePlaylist")
        @FormUrlEncoded
        Call<User> updatePlaylist(@Field("user") String userJson, @Field("playlist") String playlistJson);

        @POST("/api_user/signUpOrLoginUser")
        @FormUrlEncoded
        Call<User> signUpOrLoginUser(@Field("_id") String email, @Field("password") String password);

        @POST("/api_user/getPlaylist")
        @FormUrlEncoded
        Call<Playlist> getPlaylist(@Field("userId") String userId, @Field("playlistId") String playlistId);
    }

}
