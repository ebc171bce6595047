/*
 * Describes where one download is written, cached and finally kept, and whether it runs on the
 * calling thread.
 */
package com.norvarel.framework.http.model;

public class DownloadTask {
    /**
     * The body is written here, then copied to savePath; this file and cachePath are deleted
     * afterwards.
     */
    public String tempPath;
    public String cachePath;
    public String savePath;
    public boolean synchronous;
}
