/*
 * Stand-in for a Shoutcast-style internet radio station, which can't be had here. A small HTTP
 * server on 127.0.0.1 only: /stream plays an endless tone (8-bit mono WAV at the configured
 * bitrate) and /7.html reports the station's own real counts in Shoutcast's status format
 * "current,status,peak,max,unique,bitrate,song title". Runs on the JVM (tests, start example)
 * on daemon threads until stop().
 */
package com.mivorio.dev628657.app617728;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class StationStandIn {
    private final int port;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final Set<Socket> open = new HashSet<>();
    private final Set<InetAddress> clients = new HashSet<>();
    private int peakListeners;
    private ServerSocket server;

    /**
     * bitrate is in kbit/s; the tone is sent at bitrate * 125 bytes per second.
     */
    public StationStandIn(int port, int maxListeners, int bitrate, String songTitle) {
        this.port = port;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public StationStandIn start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public synchronized void stop() throws IOException {
        server.close();
        for (Socket socket : open) {
            socket.close();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "StationStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String line;
            // Headers are read and dropped, so a listener's Icy-MetaData request is ignored, where
            // Shoutcast would interleave song-title metadata into the stream.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // headers are not needed
            }
            String path = (request.length > 1) ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            if ("/7.html".equals(path)) {
                String body = "<html><body>" + status() + "</body></html>";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length()
                        + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
            } else if ("/stream".equals(path)) {
                if (join(socket)) {
                    try {
                        stream(out);
                    } finally {
                        leave(socket);
                    }
                } else {
                    out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes("ISO-8859-1"));
                }
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized String status() {
        // The status field is always 1 here, while Shoutcast reports 0 when no source is feeding
        // the station.
        return open.size() + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + ","
                + bitrate + "," + songTitle;
    }

    private synchronized boolean join(Socket socket) {
        if (open.size() >= maxListeners || server.isClosed()) {
            return false;
        }
        open.add(socket);
        clients.add(socket.getInetAddress());
        peakListeners = Math.max(peakListeners, open.size());
        return true;
    }

    private synchronized void leave(Socket socket) {
        open.remove(socket);
    }

    /**
     * An endless WAV: a header with an open length, then a 440 Hz tone paced in tenths of a second.
     */
    private void stream(OutputStream out) throws IOException {
        int rate = bitrate * 125;
        byte[] header = {'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ',
                16, 0, 0, 0, 1, 0, 1, 0, (byte) rate, (byte) (rate >> 8), 0, 0, (byte) rate, (byte) (rate >> 8), 0, 0,
                1, 0, 8, 0, 'd', 'a', 't', 'a', -1, -1, -1, -1};
        // The reply is a plain HTTP/1.0 response with WAV audio, where Shoutcast answers with an
        // ICY status line and compressed audio such as MP3.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + bitrate + "\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(header);
        byte[] tenth = new byte[rate / 10];
        long sample = 0;
        while (true) {
            for (int i = 0; i < tenth.length; i++, sample++) {
                tenth[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sample / rate));
            }
            out.write(tenth);
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
