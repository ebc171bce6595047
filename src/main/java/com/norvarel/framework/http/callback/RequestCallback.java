/*
 * Receives the outcome of one request: onSuccess and onFailed must be implemented, while
 * onResponse, onCompleted and onProgress have defaults, so subclasses override only what they
 * need.
 */
package com.norvarel.framework.http.callback;

import com.norvarel.framework.http.model.APIStatus;

public abstract class RequestCallback {
    public abstract void onSuccess(Object body);

    public abstract void onFailed(APIStatus status);

    /**
     * Receives bodies that are not Strings; hands them to onSuccess unless overridden.
     */
    public void onResponse(Object body) {
        onSuccess(body);
    }

    public void onCompleted() {
    }

    /**
     * Bytes sent or received so far, of total (-1 when unknown).
     */
    public void onProgress(long bytes, long total) {
    }
}
