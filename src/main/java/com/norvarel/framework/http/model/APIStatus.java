/*
 * Carries a failure code and an optional payload to RequestCallback.onFailed; the failed(Object)
 * helper uses -10000, the same code NetworkChecker reports when offline.
 */
package com.norvarel.framework.http.model;

public class APIStatus<T> {
    public final int code;
    public final T data;

    public APIStatus(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public static APIStatus failed(int code) {
        return new APIStatus<>(code, null);
    }

    public static APIStatus failed(int code, Object data) {
        return new APIStatus<>(code, data);
    }

    public static APIStatus failed(Object data) {
        return new APIStatus<>(-10000, data);
    }
}
