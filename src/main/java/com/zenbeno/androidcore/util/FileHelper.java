/*
 * Static helpers that copy one file to another by streaming and test whether a path exists or is a
 * folder.
 */
package com.zenbeno.androidcore.util;

import com.zenbeno.androidcore.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations by path.
 */
public class FileHelper {

    public static void copyFile(String from, String to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            // Creates or truncates the target. The source is opened first, so a missing source
            // leaves the target untouched.
            out = new FileOutputStream(to);
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, and the data is copied through the 1 KB buffer
            // chunk by chunk.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            // Both streams are closed even when copying throws, and a stream that never opened is
            // passed as null.
            IOUtil.closeStream(in);
            IOUtil.closeStream(out);
        }
    }

    public static boolean isExist(String path) {
        return new File(path).exists();
    }

    public static boolean isDir(String path) {
        return new File(path).isDirectory();
    }
}
