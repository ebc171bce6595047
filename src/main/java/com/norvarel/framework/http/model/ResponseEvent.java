/*
 * Wraps the retrofit Response that Interceptor.onResponse receives for each reported response.
 */
package com.norvarel.framework.http.model;

import retrofit2.Response;

public class ResponseEvent {
    public final Response response;

    public ResponseEvent(Response response) {
        this.response = response;
    }
}
