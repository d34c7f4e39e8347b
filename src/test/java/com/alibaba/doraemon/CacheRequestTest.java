/*
 * Tests Doraemon's cache and HTTP request artifacts under Robolectric, each test starting from the
 * freshly initialised Doraemon that the base class sets up. The cache test calls initDoraemon
 * again partway through, so later reads go through a new Cache object and can only see what the
 * earlier one stored. The LRU test drives DiskCache directly with a 120-byte bound. The request
 * tests serve pages on a loopback HttpServer and go through fetch, which starts a Request and
 * pumps the main looper until the response receiver has fired.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.request.InnerRequestListener;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;

import image.DiskCache;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class CacheRequestTest extends DoraemonTestSupport {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void cacheEntriesOutliveTheCacheInstance() {
        Cache cache = (Cache) Doraemon.getArtifact("CACHE");
        // write returns true on success; entry "a" keeps a description that is read back after two
        // restarts.
        assertTrue(cache.write("a", bytes("one"), bytes("about one")));
        // A null description is allowed, and the entry reads back with a null description.
        assertTrue(cache.write("b", bytes("two"), null));
        // The cache is closed before Doraemon is re-initialised, so the next instance opens
        // storage this one has finished writing.
        cache.close();

        // Re-initialising yields a different Cache object, as asserted below, so the values it
        // returns must come from storage rather than from the old instance's memory.
        initDoraemon();
        Cache again = (Cache) Doraemon.getArtifact("CACHE");
        assertNotSame(cache, again);
        assertEquals("one", text(again.read("a").getCacheData()));
        assertEquals("about one", text(again.read("a").getCacheDescription()));
        // The removal is checked through a third instance, so it must also reach storage.
        assertTrue(again.remove("a"));
        again.close();

        initDoraemon();
        Cache third = (Cache) Doraemon.getArtifact("CACHE");
        assertNull(third.read("a"));
        // A key that was never written reads as null, the same as a removed one.
        assertNull(third.read("never written"));
        assertEquals("two", text(third.read("b").getCacheData()));
        assertNull(third.read("b").getCacheDescription());
    }

    @Test
    public void diskCacheDropsTheLeastRecentlyUsedPastItsSize() {
        String path = new File(app.getCacheDir(), "lru/test.cache").getPath();
        // Three 40-byte values fill the 120-byte bound exactly, and the test expects the third
        // write to evict one of them.
        DiskCache cache = DiskCache.create(path, 120);
        cache.write("old", new byte[40], null);
        cache.write("used", new byte[40], null);
        // Reading "old" makes "used" the least recently touched entry, so "used" is the one the
        // next write must push out.
        cache.get("old");
        cache.write("new", new byte[40], null);
        cache.close();

        // Entries are read after close; the file length check further down holds the file on disk
        // to the same 120-byte bound.
        assertNull(cache.get("used"));
        assertEquals(40, cache.get("old").data.length);
        assertEquals(40, cache.get("new").data.length);
        assertTrue(cache.getCacheSize() <= 120);
        assertTrue(new File(path).length() <= 120);
    }

    /**
     * Starts a fresh REQUEST artifact for the url and blocks until the response arrives; listener
     * may be null.
     */
    private Response fetch(String url, InnerRequestListener listener) throws Exception {
        final AtomicReference<Response> result = new AtomicReference<Response>();
        Request request = (Request) Doraemon.getArtifact("REQUEST");
        // The receiver stores the response in an AtomicReference because it may run on another
        // thread, while waitFor polls it on the test thread.
        request.setRequestUrl(url).setRequestListener(listener).setResponseReceiver((r, response) -> result.set(response));
        request.start();
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestFetchesAPageAndAnswersFromTheCacheAfterwards() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // The handler counts every request that reaches the server; a max-age of 600 seconds lets
        // the second fetch be answered from the cache, which leaves the count at 1.
        String url = serve("/page", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            respond(exchange, 200, bytes("<p>hello</p>"));
        }) + "/page";

        Response first = fetch(url, null);
        assertTrue(first.isSuccess());
        assertEquals(200, first.getStatusCode());
        // The server sent "Content-Type", so a lookup with the lowercase name must still find the
        // header.
        assertEquals("text/html", first.getResponseHeader("content-type"));
        assertEquals("<p>hello</p>", text(first.getResponseBody().toBytes()));

        Response second = fetch(url, null);
        assertEquals("<p>hello</p>", text(second.getResponseBody().toBytes()));
        assertEquals(1, hits.get());
        // The cached copy is keyed by the full request url.
        assertEquals("<p>hello</p>", text(((Cache) Doraemon.getArtifact("CACHE")).read(url).getCacheData()));
    }

    @Test
    public void failedRequestReachesItsListenersWithTheError() throws Exception {
        String url = serve("/gone", exchange -> respond(exchange, 404, bytes("no"))) + "/gone";
        List<Integer> states = new ArrayList<Integer>();
        // The listener records every state it is sent, so the last one can be checked after the
        // failure.
        Response response = fetch(url, new InnerRequestListener() {
            @Override
            public void onProgressListener(Request request, int progress) {
            }

            @Override
            public void onRequestStateListener(Request request, int state) {
                states.add(state);
            }
        });

        assertFalse(response.isSuccess());
        assertEquals(404, response.getStatusCode());
        assertTrue(response.getErrorDescription().contains("404"));
        // On a 404 response, the last state the listener receives must be 4.
        assertEquals(4, (int) states.get(states.size() - 1));
    }
}
