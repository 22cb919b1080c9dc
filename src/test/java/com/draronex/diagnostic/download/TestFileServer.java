/*
 * Serves byte arrays registered by path over HTTP on a free local port, with one thread per
 * connection and one request per connection. Each request's path, with any query removed, and its
 * Range header are logged in order, and unknown paths get a 404 with an empty body. The public
 * cutAt and noLength switches are set by tests between downloads and read by each serving thread.
 * cutAt makes the next whole-file response stop early and then reset the connection.
 */
package com.draronex.diagnostic.download;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP file server on 127.0.0.1 for the download tests: GET with byte ranges, 404 for
 * unknown paths, and a response broken off on purpose (the connection is reset after cutAt bytes).
 */
public class TestFileServer implements Closeable {
    /**
     * Port 0 lets the system pick a free port; put and url read it back for the URLs they return.
     */
    private final ServerSocket server;
    /**
     * Served from per-connection threads while tests may still call put, hence a concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** "path range" of each request, range "-" when none was asked. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** When above 0, the next whole-file response is broken off after this many body bytes. */
    public volatile int cutAt;
    /** When set, responses carry no Content-Length: the body ends when the connection closes. */
    public volatile boolean noLength;

    public TestFileServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The loop ends when close() closes the socket, which makes accept throw.
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // A daemon thread, so an accept loop left waiting does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    public static byte[] content(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The i/251 term keeps the pattern from repeating every 256 bytes, so a misplaced
            // range shows: without it i=256 would give 0 like i=0, while with it the result is 1.
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    public String put(String path, byte[] data) {
        files.put(path, data);
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    /**
     * Returns an address without registering a file, so a request to it gets a 404.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps every byte to a character, so header bytes never fail to decode.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The path is the second token of "GET /path HTTP/1.1"; a connection that sends
            // nothing makes readLine return null, and the resulting exception is swallowed by the
            // catch below.
            String path = in.readLine().split(" ")[1];
            String range = null;
            // Headers are read up to the blank line; the Range name is matched in any case, and a
            // later Range line replaces an earlier one.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            int q = path.indexOf('?');
            String file = q < 0 ? path : path.substring(0, q);
            // The request is logged before the lookup, so requests that get a 404 are logged too.
            requests.add(file + " " + (range == null ? "-" : range));
            OutputStream out = s.getOutputStream();
            byte[] data = files.get(file);
            if (data == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            int from = 0;
            int to = data.length - 1;
            String status = "200 OK";
            String extra = "";
            if (range != null) {
                // Only the single-range "bytes=from-to" form is handled; split with -1 keeps the
                // empty end of "bytes=100-", so that request runs to the last byte.
                String[] parts = range.substring("bytes=".length()).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) {
                    // An end past the data is clamped to the last index.
                    to = Math.min(to, Integer.parseInt(parts[1]));
                }
                status = "206 Partial Content";
                extra = "Content-Range: bytes " + from + "-" + to + "/" + data.length + "\r\n";
            }
            int length = to - from + 1;
            int send = length;
            // Only whole-file responses are cut, and only once, because cutAt is set back to 0
            // here.
            if (range == null && cutAt > 0) {
                send = cutAt;
                cutAt = 0;
            }
            // Content-Length is always the full length, even when the body is cut, so the client
            // sees fewer bytes than announced: for example 40960 of 102400.
            out.write(("HTTP/1.1 " + status + "\r\n" + (noLength ? "" : "Content-Length: " + length + "\r\n") + extra
                    + "Accept-Ranges: bytes\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data, from, send);
            out.flush();
            if (send < length) {
                // let the client read what came, then break the connection off (reset)
                Thread.sleep(300);
                // A zero linger makes the closing socket send a reset instead of an orderly end of
                // stream, so the client sees a broken connection, not a short file.
                s.setSoLinger(true, 0);
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        // Stops the accept loop; connections already being served run to their end on their own
        // threads.
        server.close();
    }
}
