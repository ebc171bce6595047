/*
 * Process-wide HTTP settings kept as public fields, plus fan-out of reported responses and errors
 * to every Interceptor held by InterceptorManager. Each report walks that list in the order the
 * interceptors were added.
 */
package com.norvarel.framework.http.basic;

import com.norvarel.framework.http.interceptor.Interceptor;
import com.norvarel.framework.http.interceptor.InterceptorManager;
import com.norvarel.framework.http.model.JFError;
import com.norvarel.framework.http.model.ResponseEvent;

public class HttpSettings {
    private static final HttpSettings instance = new HttpSettings();

    public String baseUrl;
    public String apiKey;
    public boolean httpDnsEnabled;
    /**
     * The DNS-over-HTTPS endpoint that HTTP DNS asks once started.
     */
    public String httpDnsUrl;

    public static HttpSettings getInstance() {
        return instance;
    }

    /**
     * Runs each interceptor on the caller's thread in registration order; an exception from one
     * stops the rest from hearing this event.
     */
    public void reportResponse(ResponseEvent event) {
        for (Interceptor interceptor : InterceptorManager.getInstance().getInterceptors()) {
            interceptor.onResponse(event);
        }
    }

    public void reportError(JFError error) {
        for (Interceptor interceptor : InterceptorManager.getInstance().getInterceptors()) {
            interceptor.onError(error);
        }
    }
}
