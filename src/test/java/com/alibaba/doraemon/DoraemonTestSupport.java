package com.alibaba.doraemon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/**
 * Starts Doraemon from the manifest for each test, as IMEngine.launch does, and serves HTTP on
 * the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class DoraemonTestSupport {
    protected Application app;
    private HttpServer server;

    @Before
    public void initDoraemon() {
        app = RuntimeEnvironment.getApplication();
        // the first init of a process wins; every test has an application of its own
        Doraemon.sContext = null;
        Doraemon.init(app);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves the handler at path; returns the server's base url.
     */
    protected String serve(String path, HttpHandler handler) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    protected static void respond(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    protected static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            java.lang.Thread.sleep(10);
        }
    }
}
