/*
 * Retrofit endpoints that take full URLs through @Url: a plain GET returning the raw body, and the
 * CRM multipart POST whose reply is read as CrmResponse.
 */
package org.evredex.promotion.network;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.evredex.promotion.models.CrmResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Call<ResponseBody> getData(@Url String url);

    @POST
    Call<CrmResponse> cmsRequest(@Url String url, @Body MultipartBody body);
}
