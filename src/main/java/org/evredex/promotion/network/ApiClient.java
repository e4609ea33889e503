/*
 * Singleton Retrofit wrapper used by PromoService. It checks connectivity, fetches the content URL
 * and posts device details to the CMS path. Each request takes its URL as an argument. Results
 * return asynchronously: content responses go to a ResponseCallback, while CMS outcomes are only
 * logged.
 */
package org.evredex.promotion.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.evredex.promotion.models.CrmResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Created lazily without synchronization, like AttributionManager's instance.
     */
    private static ApiClient instance;
    private ApiService api;

    private ApiClient() {
        api = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(HttpClientProvider.getClient())
                .baseUrl("https://www.google.com")
                .build()
                .create(ApiService.class);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, because getActiveNetworkInfo is null in
        // that case.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public void requestData(final ResponseCallback callback, String url) {
        api.getData(url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // Transport failures are passed on as null, which PromoService treats the same as
                // a non-200 reply.
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The raw OkHttp response is handed over, so the caller sees the status code of
                // any reply, error statuses included; the body is not read here.
                callback.onResult(response != null ? response.raw() : null);
            }
        });
    }

    public void sendCmsRequest(String url, String uuid, String name, String token,
                               String gaid, String trackCode, String locale, String pid) {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("app_token", token)
                .addFormDataPart("app_name", name)
                .addFormDataPart("app_uuid", uuid)
                .addFormDataPart("app_gaid", gaid != null ? gaid : "")
                .addFormDataPart("track_code", trackCode)
                .addFormDataPart("locale", locale)
                .addFormDataPart("pid", pid)
                .build();

        api.cmsRequest(url, body).enqueue(new Callback<CrmResponse>() {
            @Override
            public void onFailure(Call<CrmResponse> call, Throwable t) {
                Log.d("CRM Error", String.valueOf(t.getMessage()));
            }

            @Override
            public void onResponse(Call<CrmResponse> call, Response<CrmResponse> response) {
                // Success needs a non-null body whose isSuccess is true. Either way the outcome is
                // only logged and never reaches the caller.
                if (response.body() != null && response.body().isSuccess()) {
                    Log.d("CRM Success", response.body().toString());
                } else {
                    Log.d("CRM Troubles","check breakpoint");
                }
            }
        });
    }
    /**
     * Receives the raw response, or null when the request failed before any reply.
     */
    public interface ResponseCallback{
        void onResult(okhttp3.Response response);
    }
}
