/*
 * Wraps two server endpoints as Bolts Tasks: adding a feature entry with a status, and fetching
 * every entry. getAPI creates the Retrofit proxy on first use, with the base URL from the
 * server_host string read through Feature.Context, and caches it in _api. Feature.initialize must
 * therefore have run first. Each public method enqueues its call and completes a
 * TaskCompletionSource from Retrofit's callbacks.
 */
package lib.features;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class FeaturesApi {

    public interface IAPI {
        @FormUrlEncoded
        @POST("/api_feature/add")
        Call<Boolean> add(@Field("_id") String feature, @Field("status") String status);

        @GET("/api_feature/getAll")
        Call<List<Feature>> getAll();
    }

    /**
     * Shared by every caller once built; it is never rebuilt, so a later change to Feature.Context
     * is not seen here.
     */
    static IAPI _api;
    private static IAPI getAPI() {
        if (_api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Feature.Context.getString(R.string.server_host))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            _api = retrofit.create(FeaturesApi.IAPI.class);
        }

        return _api;
    }

    public static Task<Boolean> add(String feature, String status){
        final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource();
        IAPI api = getAPI();

        Call<Boolean> call = api.add(feature, status);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // A non-success status gives a null body, so callers see a null result rather than
                // a faulted task.
                taskCompletionSource.setResult(response.body());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // Only the message is kept; the original exception type and stack trace are not
                // passed on.
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });

        return taskCompletionSource.getTask();
    }

    public static Task<List<Feature>> getAll(){
        final TaskCompletionSource<List<Feature>> taskCompletionSource = new TaskCompletionSource();
        IAPI api = getAPI();

        Call<List<Feature>> call = api.getAll();
        call.enqueue(new Callback<List<Feature>>() {
            @Override
            public void onResponse(Call<List<Feature>> call, Response<List<Feature>> response) {
                taskCompletionSource.setResult(response.body());
            }

            @Override
            public void onFailure(Call<List<Feature>> call, Throwable t) {
                taskCompletionSource.setError(new Exception(t.getMessage()));
            }
        });

        return taskCompletionSource.getTask();
    }
}
