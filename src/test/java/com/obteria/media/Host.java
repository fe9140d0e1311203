/*
 * Shared fixtures for the player tests: a fresh Robolectric activity, HLS playlist files in its
 * cache directory, a local HTTP server, and listeners that record URL requests and player events
 * in static lists. activity() clears both lists, so setUp has to call it before anything is
 * opened; tests then read the lists to check what the player reported.
 */
package com.obteria.media;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The host's part for the tests: an Activity, HLS playlists and a license server on 127.0.0.1. */
final class Host {
    /**
     * Not final and not reset by activity(): once a test counts it down, later /file/slow
     * responses no longer wait.
     */
    static CountDownLatch gate = new CountDownLatch(1);
    static final List<String> requests = new ArrayList<String>();
    static final List<Object[]> events = new ArrayList<Object[]>();

    static final ActiveCloakEventListener EVENTS = new ActiveCloakEventListener() {
        @Override
        public void onEvent(ActiveCloakEventType type, int result1, int result2, int result3, String string) {
            // Stored as {type, result1, result2, result3, string}; tests index into these arrays.
            events.add(new Object[] { type, result1, result2, result3, string });
        }
    };

    static ActiveCloakSendUrlRequestListener sender(final boolean sends) {
        return new ActiveCloakSendUrlRequestListener() {
            @Override
            public boolean sendUrlRequest(ActiveCloakSendUrlRequestReason reason, String url, String header, byte[] body) {
                // Records reason, URL and body text; a null body would throw NullPointerException
                // here. The answer is the fixed sends flag.
                requests.add(reason + " " + url + " " + new String(body));
                return sends;
            }
        };
    }

    static List<ActiveCloakEventType> eventTypes() {
        List<ActiveCloakEventType> types = new ArrayList<ActiveCloakEventType>();
        for (Object[] event : events) {
            types.add((ActiveCloakEventType) event[0]);
        }
        return types;
    }

    static Activity activity() {
        requests.clear();
        events.clear();
        // setup() takes the activity through create, start and resume, so it is ready for
        // setContentView.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Writes an HLS playlist of the given seconds, keyed for the license URL, with the extra lines. */
    static String playlist(Activity activity, String name, String licenseUrl, int seconds, String extra) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        FileWriter writer = new FileWriter(file);
        // KEYID is "kid-" plus the name, and extra goes between the key line and the segments;
        // FileWriter replaces any earlier file of that name.
        writer.write("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + licenseUrl + "\",KEYID=\"kid-" + name + "\"\n" + extra);
        for (int i = 0; i < seconds; i++) {
            // One 1-second segment per second, so seconds = 10 gives ten segments.
            writer.write("#EXTINF:1.0,\nsegment" + i + ".ts\n");
        }
        writer.close();
        return file.getAbsolutePath();
    }

    /**
     * Answers /license with "license:" and the request body, /missing with 404, /file/N with N bytes,
     * and /file/slowN with 4096 bytes and the rest once the gate opens.
     */
    static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String path = exchange.getRequestURI().getPath();
            // For /file/ paths every non-digit is removed, so /file/slow8192 asks for 8192 zero
            // bytes; a path without digits throws NumberFormatException. Other paths echo
            // "license:" plus the request body.
            byte[] answer = path.startsWith("/file/") ? new byte[Integer.parseInt(path.replaceAll("\\D", ""))]
                    : ("license:" + body).getBytes();
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, answer.length);
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/file/slow")) {
                // A slow answer must be at least 4096 bytes, or this write throws
                // IndexOutOfBoundsException.
                out.write(answer, 0, 4096);
                out.flush();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    // An interrupted wait returns without writing the rest or closing the stream.
                    return;
                }
                out.write(answer, 4096, answer.length - 4096);
            } else {
                out.write(answer);
            }
            out.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
