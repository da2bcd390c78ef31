/*
 * Fetches http resources into local files. A caller opens the connection with openConnection, may
 * turn the response down by its content type with isUnacceptableContentType, and then passes the
 * open connection to download. download reads the body to the end and always disconnects. Progress
 * and cancelling go through a DownloadCallback: download tells it the expected length, takes its
 * buffer size, and asks it after every buffer written whether to stop.
 */
package com.mivorio.dev628657.app617728;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP downloads into files, for FileDownloader.
 */
final class DownloadHelper {

    /**
     * Told the size of a download, asked for the chunk size, and polled after each chunk with the
     * bytes so far; returning true stops the download.
     */
    interface DownloadCallback {
        boolean isCancelled(long currentBytes);

        int getBufferSize();

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Connects to uri with the given Accept and User-Agent headers (each left out when null).
     */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        // A uri with another scheme, such as file:, opens another kind of connection and is
        // rejected here instead of failing at the cast.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP uri: " + uri);
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        // Timeouts and headers only take effect when they are set before connect().
        conn.connect();
        return conn;
    }

    /**
     * True when the response's content type, without parameters, is one of mimeTypes (ignoring
     * case).
     */
    static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        // A response with no Content-Type header is never treated as matching.
        if (contentType == null) {
            return false;
        }
        // Drops the parameters, so "text/html; charset=UTF-8" becomes "text/html".
        contentType = contentType.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body into to, one buffer of the callback's size at a time. A cancelled
     * or failed download leaves no file behind.
     */
    static void download(HttpURLConnection conn, File to, DownloadCallback callback) throws IOException {
        boolean complete = false;
        try {
            InputStream in = conn.getInputStream();
            // getContentLength() is -1 when the server sends no length, and the callback receives
            // that value as is.
            callback.setTotalBytes(conn.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            OutputStream out = new FileOutputStream(to);
            try {
                long currentBytes = 0;
                int count = 0;
                while (count >= 0) {
                    int filled = 0;
                    // Reads until the buffer is full or the stream ends, so each write and each
                    // isCancelled call covers a full buffer except the last. count turns -1 at end
                    // of stream, which ends the outer loop after the last write. With an 8192-byte
                    // buffer and a 20000-byte body, isCancelled sees 8192, then 16384, then 20000.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    currentBytes += filled;
                    if (callback.isCancelled(currentBytes)) {
                        // complete stays false here, so the finally block below deletes the partly
                        // written file.
                        return;
                    }
                }
                complete = true;
            } finally {
                // Both streams are closed whether the copy ended, was cancelled or threw.
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
            // Also runs when getInputStream throws, for instance on an HTTP error status, before
            // the file has been opened.
            if (!complete) {
                to.delete();
            }
        }
    }
}
