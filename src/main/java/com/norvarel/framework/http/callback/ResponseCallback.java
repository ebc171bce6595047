/*
 * A RequestCallback subtype with no members of its own; it differs from its parent only by type.
 */
package com.norvarel.framework.http.callback;

public abstract class ResponseCallback extends RequestCallback {
}
