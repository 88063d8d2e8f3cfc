/*
 * Runs a small HTTP server on the loopback interface at a fixed port. The first GET of "/" returns
 * the ad's HTML. The next GET of "/" answers 302 to the redirect URL, tells the listener and
 * closes the server, and any other request gets 404. start blocks, so it has to run off the main
 * thread; connections are read and answered one at a time.
 */
package com.caramelads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ads.core.AdListenerWrapper;

// Serves an in-browser ad's page on localhost; the page requested again redirects to the ad's redirect URL
public class LocalAdServer {
    /**
     * A fixed port. If another socket holds it, the bind throws, the stack trace is printed and
     * start returns without serving.
     */
    private final int port;
    private final String html;
    private final String redirectUrl;
    private final AdListenerWrapper listener;

    public LocalAdServer(int port, String html, String redirectUrl, AdListenerWrapper listener) {
        this.port = port;
        this.html = html;
        this.redirectUrl = redirectUrl;
        this.listener = listener;
    }

    public int getPort() {
        return port;
    }

    // Blocks until the page has been requested again and redirected; the ad has then left the local page
    public void start() {
        // Binding to loopback means only connections from the same device reach the server. 50 is
        // the backlog of pending connections.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            // Kept across connections, so the HTML goes out once and the next root request
            // redirects.
            boolean served = false;
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String request = in.readLine();
                    // Reads header lines up to the blank line so the whole request head is
                    // consumed before answering; any body is ignored.
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    // The trailing space matches only the root path, so "GET /favicon.ico" gets
                    // 404 and does not count as the page being requested again.
                    if (request == null || !request.startsWith("GET / ")) {
                        respond(out, "404 Not Found", "", "");
                    } else if (!served) {
                        respond(out, "200 OK", "Content-Type: text/html; charset=UTF-8\r\n", html);
                        served = true;
                    } else {
                        respond(out, "302 Found", "Location: " + redirectUrl + "\r\n", "");
                        // Runs on the server's thread, not the main thread.
                        listener.onAdRefreshRedirect();
                        // Leaving here closes the socket, then the server socket, so the port is
                        // freed.
                        return;
                    }
                }
            }
        } catch (IOException e) {
            // Any I/O error, from bind or from one connection, ends all serving.
            e.printStackTrace();
        }
    }

    private static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length and Connection: close tell the client where the reply ends. Example:
        // "<p>ad</p>" is 9 bytes, so the header line is "Content-Length: 9".
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
