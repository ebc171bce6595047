/*
 * File helpers built on Okio: a one-pass copy of one file into another, and a delete.
 */
package com.norvarel.framework.core.utils;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileUtil {

    /**
     * Creates the target's parent folders; an existing target is overwritten.
     */
    public static void copyFile(File from, File to) throws IOException {
        // getAbsoluteFile gives a bare relative name a parent folder, so getParentFile does not
        // return null here.
        to.getAbsoluteFile().getParentFile().mkdirs();
        // Both streams are closed even when writeAll throws partway.
        try (Source source = Okio.source(from); BufferedSink sink = Okio.buffer(Okio.sink(to))) {
            sink.writeAll(source);
        }
    }

    public static void deleteFile(File file) {
        file.delete();
    }
}
