/*
 * Runs the HTTP fetch on the AsyncTask background thread and hands the result to the InfoCallback
 * on the main thread in onPostExecute. doInBackground resolves the status page against the first
 * uri, reads the body into a byte buffer and passes the text to parse. parse pulls the seven
 * comma-separated fields out of the body. A non-200 response, an IOException or a malformed body
 * yields the shared none() instance, never null.
 */
package com.mivorio.dev628657.app617728;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (/7.html on the stream's server) and hands the
 * station's counts to the callback, or StreamMetadata.none() when the page cannot be had or read.
 */
class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements InfoTaskHandle {
    private final InfoCallback callback;

    StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection conn = null;
        try {
            // Resolving the absolute path "/7.html" against the stream uri keeps its scheme, host
            // and port but replaces the path, so a stream at /live on port 8000 is queried at
            // /7.html on port 8000.
            conn = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast serves the status page only to browsers; other agents get the stream.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 15 seconds, so a stalled server ends in an IOException and none().
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.none();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Cancelling stops the read early; AsyncTask then calls onCancelled instead of
            // onPostExecute, so the callback is not told.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException e) {
            return StreamMetadata.none();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onInfoReady(metadata);
    }

    /**
     * The page body holds "current,status,peak,max,unique,bitrate,song title"; the title may
     * itself hold commas. Anything else gives none().
     */
    static StreamMetadata parse(String html) {
        // Searching a lowercased copy finds the body tags in any letter case; the substring then
        // uses the same indices on the original text.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start == -1 || end < start) {
            return StreamMetadata.none();
        }
        // The limit of 7 leaves any further commas inside the seventh field, so a title "A, B"
        // stays whole.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.none();
        }
        try {
            // Page order differs from constructor order. For example, "12,1,40,100,350,128,Song"
            // gives name Song, status 1, current 12, total 350, peak 40, max 100 and bitrate 128.
            return new StreamMetadata(fields[6].trim(), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return StreamMetadata.none();
        }
    }
}
