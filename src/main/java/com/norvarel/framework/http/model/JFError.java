/*
 * Wraps the retrofit Response of a failed call for Interceptor.onError.
 */
package com.norvarel.framework.http.model;

import retrofit2.Response;

public class JFError {
    public final Response response;

    public JFError(Response response) {
        this.response = response;
    }
}
