/*
 * Wraps two server endpoints, subtitle search and SRT-to-VTT conversion, as Bolts tasks. Both
 * public methods share one Retrofit interface that getAPI builds on first use, with the base URL
 * taken from a string resource and Gson for JSON bodies. Each method enqueues its call and
 * completes a TaskCompletionSource from the Retrofit callback, so the returned Task finishes only
 * when the request does. A transport failure faults the task with a new Exception that carries
 * only the throwable's message.
 */
package com.rendatro.web_api;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.core.SubTitle;

import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class SubtitleApi {
    final static String TAG = SubtitleApi.class.getSimpleName();
    /**
     * Cached Retrofit interface; it stays null until the first getAPI call.
     */
    static IAPI _api;

    /**
     * Builds the client once and returns the same instance on every later call.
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
     * Form-encoded POST endpoints whose field names are the parameter names the server reads.
     */
    public interface IAPI {
        @FormUrlEncoded
        @POST("/api_subtitle/search")
        Call<List<SubTitle>> search(@Field("query") String query, @Field("language") String language);

        @FormUrlEncoded
        @POST("/api_subtitle/srt2vtt")
        Call<ResponseBody> srt2vtt(@Field("url") String url);
    }

    /**
     * The task's result is response.body() for any HTTP response. Retrofit gives a null body for a
     * non-2xx status, so an error status completes the task with null rather than faulting it, and
     * callers must handle a null list.
     */
    public static Task<List<SubTitle>> search(String query, String lang) {
        Log.i(TAG, "search: " + query);
        final TaskCompletionSource<List<SubTitle>> taskCompletionSource = new TaskCompletionSource<>();
        IAPI api = getAPI();

        api.search(query, lang).enqueue(new Callback<List<SubTitle>>() {
            @Override
            public void onResponse(Call<List<SubTitle>> call, Response<List<SubTitle>> response) {
                taskCompletionSource.setResult(response.body());
            }

            @Override
            public void onFailure(Call<List<SubTitle>> call, Throwable t) {
                // Only the message is kept, so the original exception type and stack trace do not
                // reach the task.
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * Sends the subtitle URL so the server can convert it, and delivers the converted body as a
     * byte stream.
     */
    public static Task<InputStream> srt2vtt(String subtitleUrl) {
        Log.i(TAG, "srt2vtt: " + subtitleUrl);
        final TaskCompletionSource<InputStream> task = new TaskCompletionSource<>();
        IAPI api = getAPI();

        api.srt2vtt(subtitleUrl).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The caller gets the raw response stream and must read and close it. An error
                // status has no body and faults the task.
                if (response.isSuccessful())
                    task.setResult(response.body().byteStream());
                else
                    task.setError(new Exception(response.message()));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                task.setError(new Exception(t.getMessage()));
            }
        });

        return task.getTask();
    }
}
