/*
 * Fluent entry point for configuring the HTTP layer: a lazily created HttpManager writes the base
 * URL and API key into HttpSettings and registers interceptors with InterceptorManager, each
 * setter returning itself for chaining, and start() then calls RequestUtils.init().
 */
package com.norvarel.framework.http;

import android.text.TextUtils;

import com.norvarel.framework.http.basic.HttpSettings;
import com.norvarel.framework.http.interceptor.Interceptor;
import com.norvarel.framework.http.interceptor.InterceptorManager;

public class HttpManager {

    private static HttpManager instance;
    private HttpSettings settings;
    private InterceptorManager interceptorManager;

    private HttpManager() {
        settings = HttpSettings.getInstance();
        interceptorManager = InterceptorManager.getInstance();
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public HttpManager setBaseUrl(String baseUrl) {
        // Null or empty values are ignored, keeping the current base URL; setApiKey has no such
        // check.
        if (!TextUtils.isEmpty(baseUrl)) {
            settings.baseUrl = baseUrl;
        }
        return this;
    }

    public HttpManager addInterceptor(Interceptor interceptor) {
        interceptorManager.add(interceptor);
        return this;
    }

    public HttpManager setApiKey(String apiKey) {
        settings.apiKey = apiKey;
        return this;
    }


    public void start() {
        RequestUtils.init();
    }

}
