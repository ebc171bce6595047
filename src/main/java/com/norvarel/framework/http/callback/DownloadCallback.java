/*
 * A RequestCallback subtype for downloads; it adds no members, so it behaves exactly like its
 * parent.
 */
package com.norvarel.framework.http.callback;

public abstract class DownloadCallback extends RequestCallback {
}
