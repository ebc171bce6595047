/*
 * Builds Retrofit services against the base URL held in HttpSettings and turns Retrofit
 * Observables into HttpRequest objects, adapting callbacks on the way. Each HttpClient keeps the
 * objects returned by ClientProvider.getInstance() and HttpSettings.getInstance(), and
 * settings.baseUrl is read at every service creation, not at construction. Asynchronous calls go
 * through HttpRequest.request, downloads through HttpRequest.download and raw subscriptions
 * through HttpRequest.subscribe. executeSync blocks the caller and reuses
 * HttpRequest.parseResponse.
 */
package com.norvarel.framework.http;

import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.framework.http.basic.ApiService;
import com.norvarel.framework.http.basic.ClientProvider;
import com.norvarel.framework.http.basic.HttpSettings;
import com.norvarel.framework.http.callback.DownloadCallback;
import com.norvarel.framework.http.callback.RequestCallback;
import com.norvarel.framework.http.callback.ResponseCallback;
import com.norvarel.framework.http.model.APIStatus;
import com.norvarel.framework.http.model.DownloadTask;
import com.norvarel.framework.http.model.RequestType;
import com.norvarel.framework.http.parser.StringConverterFactory;

import io.reactivex.Observable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpClient {
    private ClientProvider clientProvider;
    private HttpSettings settings;

    public static MediaType MEDIA_OCTET_STREAM = MediaType.parse("application/octet-stream");
    public static MediaType MEDIA_JSON = MediaType.parse("application/json; charset=utf-8");
    public static MediaType MEDIA_MULTIPART = MediaType.parse("multipart/form-data");
    public static MediaType MEDIA_FORM_URLENCODED =  MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    public HttpClient() {
        this.clientProvider = ClientProvider.getInstance();
        this.settings = HttpSettings.getInstance();
    }

    /**
     * Retrofit asks converter factories in the order they were added, so the String converter gets
     * the first chance and Gson handles the rest; the RxJava2 adapter lets ApiService methods
     * return Observables.
     */
    public Retrofit createRetrofit(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(StringConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
    }

    public ApiService createDefaultService() {
        return createRetrofit(clientProvider.getDefaultClient(), settings.baseUrl).create(ApiService.class);
    }

    /**
     * 根据不同的请求类型，创建不同的RetrofitService实例，其他类型返回 null
     */
    public ApiService createServiceForType(RequestType type, RequestCallback callback) {
        // Download and Upload each pass the callback into ClientProvider to get their own
        // OkHttpClient, while keeping the same base URL as the default service.
        ApiService apiService = null;

        switch (type) {
            case Download:
                apiService = createRetrofit(clientProvider.getDownloadClient(callback), settings.baseUrl).create(ApiService.class);
                break;
            case Upload:
                apiService = createRetrofit(clientProvider.getUploadClient(callback), settings.baseUrl).create(ApiService.class);
                break;
        }

        return apiService;
    }

    /**
     * 发起请求
     */
    public <T> HttpRequest sendRequest(RequestUtils.Builder builder, Observable<Response<T>> observable, RequestCallback callback) {
        return sendRequestWithType(builder, observable, null, callback);
    }

    /**
     * With a class given, the success body is turned into text with toString() and parsed by
     * JSONUtils, so a JSON body becomes a T2 handed to onResponse, while a parse result of null
     * becomes onFailed carrying the raw body. With clazz null the body passes straight to
     * onSuccess, and failures are forwarded unchanged.
     */
    public <T1, T2> HttpRequest sendRequestWithType(
            RequestUtils.Builder builder,
            Observable<Response<T1>> observable,
            final Class<T2> clazz,
            final RequestCallback callback
    ) {
        return new HttpRequest<T1>(builder, observable).request(new RequestCallback() {
            @Override
            public void onSuccess(Object body) {
                if (clazz != null) {
                    T2 result = JSONUtils.fromJson(body.toString(), clazz);
                    if (result == null) {
                        callback.onFailed(APIStatus.failed(body));
                    } else {
                        callback.onResponse(result);
                    }
                } else {
                    callback.onSuccess(body);
                }
            }

            @Override
            public void onFailed(APIStatus status) {
                callback.onFailed(status);
            }
        });
    }

    /**
     * 同步请求
     */
    public <T> T executeSync(Call<String> call, final Class<T> clazz, final RequestCallback callback) {
        // Blocks the calling thread in call.execute(). The parsed object is returned directly
        // rather than sent to onSuccess; every failure path returns null, and an IOException from
        // the network becomes status 500 with the exception message.
        try {
            Response<String> response = call.execute();
            return new HttpRequest<String>().parseResponse(response, clazz, new RequestCallback() {
                @Override
                public void onSuccess(Object body) {
                    callback.onSuccess(body);
                }

                @Override
                public void onFailed(APIStatus status) {
                    callback.onFailed(status);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailed(new APIStatus<>(500, e.getMessage()));
        }

        return null;
    }

    public <T> HttpRequest downloadFile(
            RequestUtils.Builder builder,
            Observable<ResponseBody> observable,
            DownloadTask task,
            DownloadCallback callback
    ) {
        // Uses the constructor that stores the Observable<ResponseBody>, which download() writes
        // to the task's temp path.
        return new HttpRequest<T>(builder, observable, true).download(task, callback);
    }

    /**
     * 直接注册订阅者
     */
    public HttpRequest sendSubscribe(RequestUtils.Builder builder, Observable<Response<String>> observable, ResponseCallback callback) {
        // Skips the lifecycle binding and the report hooks of request(), leaving the raw
        // Response<String> to HttpRequest.subscribe.
        return new HttpRequest<String>(builder, observable).subscribe(callback);
    }
}
