/*
 * Retrofit endpoints that take a full or relative URL per call: GET and POST return the whole
 * Response as an Observable, download returns the raw body, and getSync returns a Call for
 * blocking use.
 */
package com.norvarel.framework.http.basic;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Observable<Response<String>> get(@Url String url, @QueryMap Map<String, String> params);

    @POST
    Observable<Response<String>> post(@Url String url, @Body RequestBody body);

    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);

    @GET
    Call<String> getSync(@Url String url);
}
