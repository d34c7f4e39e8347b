/*
 * Runs ClientGetRequestUtil against a local JDK HttpServer and checks the android.os.Message its
 * done() returns. The server records each request's raw query and answers by path: "/text" with a
 * non-JSON body, "/fail" with status 500, and anything else with {"status":200}. A reply the
 * listener reads gives what 1 with the listener's ResponseResult in obj. Each failure gives what 0
 * with a string resource id in arg1 and a code in arg2.
 */
package com.alrotro.net_utils;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.alrotro.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message every request hands to its caller (what the official-server checks and, through
 * the tasks, every forum-site thread rest on).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientGetRequestUtilTest {
    /**
     * Each test gets a fresh server on a free port; base is its root URL.
     */
    private HttpServer server;
    private String base;
    /**
     * Written by the server's handler thread and read by the test after done() returns.
     */
    private String query;

    /** Reads replies the way the first commit's listeners do: it catches JSONException only. */
    private final ResponseResultListener listener = new ResponseResultListener() {
        @Override
        public ResponseResult reponse(String json) {
            ResponseResult rr = new ResponseResult();
            try {
                // isOK is true only when the body parses to a JSON object whose status field is
                // 200.
                rr.isOK = ((JSONObject) new JSONTokener(json).nextValue()).getInt("status") == 200;
            } catch (JSONException e) {
                rr.errMsg = "bad";
            }
            return rr;
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                query = ex.getRequestURI().getRawQuery();
                String path = ex.getRequestURI().getPath();
                byte[] body = (path.equals("/text") ? "<html>not json</html>" : "{\"status\":200}").getBytes("UTF-8");
                // The 500 reply still carries a valid JSON body, so this failure can only come
                // from the status code.
                ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Message get(String url) {
        ClientGetRequestUtil util = new ClientGetRequestUtil(url, listener);
        // Two parameters, one of them with a space, to show how the query is encoded.
        util.buildUrlParams(Arrays.<NameValuePair>asList(new BasicNameValuePair("siteid", "1"),
                new BasicNameValuePair("v", "a b")));
        return util.done();
    }

    @Test
    public void aReplyGoesToTheListenerAndEveryFailureToAStringId() throws IOException {
        Message ok = get(base + "/api/checkupgrade");
        assertEquals(1, ok.what);
        assertEquals(true, ((ResponseResult) ok.obj).isOK);
        // Parameters are form-encoded in order, and the space in "a b" becomes "+".
        assertEquals("siteid=1&v=a+b", query);

        Message text = get(base + "/text");
        assertEquals(0, text.what);
        // The HTML body is not a JSON object the listener can read, and done() reports it as
        // response_error.
        assertEquals(R.string.response_error, text.arg1);

        Message fail = get(base + "/fail");
        assertEquals(0, fail.what);
        assertEquals(R.string.response_error, fail.arg1);
        // An HTTP error status gives arg2 0 while a failed connection gives -1, which separates
        // the two cases that share what 0.
        assertEquals(0, fail.arg2);

        // With the server stopped nothing listens on the port, so the request fails to connect and
        // gets network_error.
        server.stop(0);
        Message down = get(base + "/api/checkupgrade");
        assertEquals(0, down.what);
        assertEquals(R.string.network_error, down.arg1);
        assertEquals(-1, down.arg2);
    }
}
