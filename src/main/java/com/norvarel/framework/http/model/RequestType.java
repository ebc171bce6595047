/*
 * Names the kinds of request, plain, download or upload; the tests pass Download and Upload to get
 * services that report progress.
 */
package com.norvarel.framework.http.model;

public enum RequestType {
    Normal, Download, Upload
}
