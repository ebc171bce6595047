/*
 * Keeps the process-wide list of Interceptors, in the order added, that HttpSettings walks when
 * reporting. The live list is returned, and duplicates are kept, so an interceptor added twice
 * hears each event twice.
 */
package com.norvarel.framework.http.interceptor;

import java.util.ArrayList;
import java.util.List;

public class InterceptorManager {
    private static final InterceptorManager instance = new InterceptorManager();
    private final List<Interceptor> interceptors = new ArrayList<>();

    public static InterceptorManager getInstance() {
        return instance;
    }

    public void add(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }
}
