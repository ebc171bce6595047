/*
 * Copies a response body to disk in one pass; when the body comes from ClientProvider's download
 * client, this read is what drives its progress reports.
 */
package com.norvarel.framework.http.basic;

import com.norvarel.framework.http.model.DownloadTask;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadWriter {

    /**
     * Streams the body into file, creating its parent folders, and closes the body.
     */
    public static void write(ResponseBody body, File file, DownloadTask task) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Closing the source also closes the body; if the copy fails midway the exception
        // propagates and the part already written stays in the file.
        try (BufferedSource source = body.source(); BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(source);
        }
    }
}
