/*
 * Listener interface that HttpSettings calls for each reported response or error; implementations
 * register through InterceptorManager.
 */
package com.norvarel.framework.http.interceptor;

import com.norvarel.framework.http.model.JFError;
import com.norvarel.framework.http.model.ResponseEvent;

/**
 * The app's hook: hears every response and every error that the library reports.
 */
public interface Interceptor {
    void onResponse(ResponseEvent event);

    void onError(JFError error);
}
