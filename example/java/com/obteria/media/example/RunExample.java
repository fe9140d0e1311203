package com.obteria.media.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * Launches ExampleActivity under Robolectric, doing the host's part only: a license server on
 * 127.0.0.1, the small HLS playlist that the example plays (as a file: URL), the surface that the
 * window creates and lays out, and the main looper advanced. Run it with: mvn -B test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        HttpServer licenseServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        licenseServer.createContext("/license", exchange -> {
            byte[] challenge = exchange.getRequestBody().readAllBytes();
            byte[] license = ("license for " + challenge.length + " challenge bytes").getBytes();
            exchange.sendResponseHeaders(200, license.length);
            OutputStream out = exchange.getResponseBody();
            out.write(license);
            out.close();
        });
        licenseServer.start();

        File playlist = new File(RuntimeEnvironment.getApplication().getCacheDir(), "example.m3u8");
        FileWriter writer = new FileWriter(playlist);
        writer.write("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:" + licenseServer.getAddress().getPort()
                + "/license\",KEYID=\"example-key\"\n#EXTINF:4.0,\nsegment0.ts\n#EXTINF:4.0,\nsegment1.ts\n");
        writer.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("url", "file://" + playlist.getAbsolutePath());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

        // The window creates the SurfaceView's surface and gives it its laid-out size.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.printStatus();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        activity.printStatus();
        licenseServer.stop(0);
    }
}
