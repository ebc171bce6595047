/*
 * Builds the library's default OkHttp client from the process-wide HttpSettings and stores it in
 * ClientProvider, which later derives the download and upload clients from it. The client resolves
 * host names through the shared HttpDnsHelper, and it adds an apiKey header to every request when
 * a key is set.
 */
package com.norvarel.framework.http;

import com.norvarel.framework.core.common.App;
import com.norvarel.framework.http.basic.ClientProvider;
import com.norvarel.framework.http.basic.HttpSettings;
import com.norvarel.framework.http.dns.HttpDnsHelper;
import com.trello.rxlifecycle2.LifecycleProvider;

import okhttp3.OkHttpClient;

public class RequestUtils {

    public static class Builder {
        /**
         * 请求发起的context; an Activity or support Fragment binds the request to its lifecycle.
         */
        public LifecycleProvider context;
    }

    /**
     * Builds the default client from what HttpManager recorded.
     */
    public static void init() {
        // The key is read once here and captured by the interceptor, so a later change to
        // HttpSettings takes effect only after init() runs again.
        final String apiKey = HttpSettings.getInstance().apiKey;
        OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(HttpDnsHelper.getInstance(App.get()));
        if (apiKey != null) {
            builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("apiKey", apiKey).build()));
        }
        ClientProvider.getInstance().setDefaultClient(builder.build());
    }
}
