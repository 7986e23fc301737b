/*
 * Sends a message to an admin as a form-encoded POST and hands back a Bolts Task that completes
 * when the request finishes. getAPI builds one Retrofit proxy on first use, with the base URL read
 * from the server_host string through Debug.Context, so that context must be set before the first
 * call. emailAdmin enqueues the call and bridges Retrofit's two callbacks to a
 * TaskCompletionSource.
 */
package lib.debug;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class Server {
    static final String TAG = Server.class.getSimpleName();
    static IAPI _api;

    public interface IAPI {
        @FormUrlEncoded
        @POST("/api_app/emailAdmin")
        Call<Boolean> emailAdmin(@Field("from") String from, @Field("subject") String subject, @Field("text") String text);
    }

    /**
     * Only the first call builds the client; later calls return the cached proxy, so the base URL
     * is read only once.
     */
    private static IAPI getAPI() {
        if (_api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Debug.Context.getString(R.string.server_host))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            _api = retrofit.create(IAPI.class);
        }

        return _api;
    }

    /**
     * Returns at once. The task's result is the server's boolean, or null when there is no body
     * (Retrofit gives none for a non-success status). On a network or parse failure it faults with
     * an Exception that keeps only the message.
     */
    public static Task<Boolean> emailAdmin(String from, String subject, String text) {
        Log.i(TAG, "emailAdmin: " + from);
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        IAPI api = getAPI();

        Call<Boolean> call = api.emailAdmin(from, subject, text);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                taskCompletionSource.setResult(response.body());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });

        return taskCompletionSource.getTask();
    }
}
