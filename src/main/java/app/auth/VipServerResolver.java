/*
 * Chooses the server URI for each connection attempt. A fixed URI from the Extension wins
 * outright. Otherwise the resolver cycles round-robin through a server list; when that list is
 * empty it is filled first from the file cache, then by a blocking HTTP lookup against the vip
 * server URI, and the default URI is used if both leave it empty. The lookup can go through an
 * HTTP DNS map, sending the request to a looked-up IP with the real Host header. Response lines
 * become URIs carrying an expiry query parameter, and a list that is set is saved back to the
 * cache.
 */
package app.auth;

import com.selrovel.protocol.android.Extension;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class VipServerResolver {

    /**
     * Held by nextServerUri around the fill and pick steps, so concurrent callers load or look up
     * one at a time.
     */
    private final Object lock = new Object();
    /**
     * Used when no list can be loaded or fetched; null without an Extension.
     */
    private URI defaultUri = null;
    private Logger logger = LoggerRegistry.getLogger();
    private Extension extension;
    private IoExecutor ioExecutor;
    private FileStorage fileStorage;
    /**
     * Endpoint whose response lists the servers; when null no lookup is made.
     */
    private URI vipServerUri;
    /**
     * Set only while empty, by loadCache or the lookup, and then reused on every later call.
     */
    private URI[] serverUris;
    /**
     * Round-robin counter, incremented on each pick from the list.
     */
    private int num;

    public VipServerResolver(Extension extension, IoExecutor ioExecutor, FileStorage fileStorage) {
        this.extension = extension;
        this.ioExecutor = ioExecutor;
        this.fileStorage = fileStorage;
        if (extension != null) {
            defaultUri = extension.defaultServerURI();
            vipServerUri = extension.vipServerUri();
        }
    }

    public URI nextServerUri() {
        URI uri;
        // A fixed URI bypasses the list, the cache and the lookup entirely.
        if (extension != null && extension.fixedServerURI() != null) {
            uri = extension.fixedServerURI();
        } else {
            synchronized (lock) {
                // The cache is tried first; only when it yields nothing does the caller block on a
                // network lookup with a 1000 ms timeout for connecting and for reading.
                if (isServerListEmpty()) {
                    loadCache();
                    if (isServerListEmpty()) {
                        lookupServers(1000);
                    }
                }
                if (isServerListEmpty()) {
                    uri = defaultUri;
                } else {
                    // Example: with three URIs, num 0, 1, 2, 3 picks indexes 0, 1, 2, 0. Once num
                    // wraps negative, % gives a value from minus length plus one up to 0, and
                    // Math.abs turns it back into a valid index.
                    uri = serverUris[Math.abs(num++ % serverUris.length)];
                }
            }
        }
        return uri;
    }

    private boolean isServerListEmpty() {
        return serverUris == null || serverUris.length == 0;
    }

    private void lookupServers(final int timeoutMillis) {
        if (vipServerUri != null) {
            try {
                // The lookup runs on a dedicated thread (ownThread true). The latch makes this
                // call wait until the fetch ends, whether it succeeds or fails.
                final CountDownLatch latch = new CountDownLatch(1);
                // The task runs on a new thread of its own, so waiting on the latch here cannot
                // hold up the IoExecutor queue thread that the task would otherwise need.
                ioExecutor.execute(new IoExecutor.IoTask("lookup", 0, true) {
                    @Override
                    public void run() {
                        try {
                            logger.info("lookup lws uris from " + vipServerUri);
                            List<URI> uris = fetchUris(vipServerUri, timeoutMillis);
                            logger.info("get lws uris  " + uris);
                            // The array is built here, so each URI string is parsed at this point;
                            // a bad line throws, and the catch below logs it.
                            if (uris != null && uris.size() > 0)
                                serverUris = uris.toArray(new URI[uris.size()]);
                            // When the fetch returned nothing, serverUris keeps its value, and the
                            // cache is written only if that is a list.
                            if (serverUris != null)
                                saveCache(serverUris);
                        } catch (Exception e) {
                            logger.errorWithCause("load from server error", e);
                        } finally {
                            latch.countDown();
                        }
                    }
                });
                // Waits with no limit of its own.
                latch.await();
            } catch (Exception e) {
                logger.errorWithCause("failed to lookup lws uri", e);
            }
        }
    }

    private List<URI> fetchUris(URI vipServer, int timeoutMillis) throws Exception {
        HttpURLConnection conn = null;
        String host = null;
        String ip = null;
        if (extension != null && extension.getDNSForHttp() != null) {
            host = vipServer.getHost();
            ip = extension.getDNSForHttp().get(host);
            logger.info("get lws urls with http dns: " + host + "," + ip);
            if (ip != null && ip.length() > 0) {
                // Sets the JDK property that lets HttpURLConnection send restricted headers such
                // as Host.
                System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                URI dVipServer = URI.create(vipServer.toString().replaceFirst(host, ip));
                conn = (HttpURLConnection) dVipServer.toURL().openConnection();
                conn.setRequestProperty("Host", host);
            }
        }
        // Without a DNS entry, host or ip stays null, which keeps requestUris from writing to the
        // DNS map.
        if (conn == null) {
            conn = (HttpURLConnection) vipServer.toURL().openConnection();
        }
        // The same limit applies separately to connecting and to each read.
        conn.setConnectTimeout(timeoutMillis);
        conn.setReadTimeout(timeoutMillis);
        try {
            return requestUris(conn, host, ip);
        } finally {
            // Disconnects whether parsing succeeds or throws.
            conn.disconnect();
        }
    }

    private List<URI> requestUris(HttpURLConnection conn, String host, String ip) throws Exception {
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setUseCaches(false);
        try {
            conn.connect();
        } catch (SocketTimeoutException e) {
            // On a connect timeout, the host and IP pair is put in the DNS store before
            // the exception is rethrown.
            if (extension != null && extension.getDNSForHttp() != null && host != null && ip != null) {
                logger.info("get lws urls with http dns timeout exception: " + host + "," + ip);
                extension.getDNSForHttp().put(host, ip);
            }
            throw e;
        }
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            long expiredAt = 0L;
            // The expired header is a lifetime in milliseconds, and positive values below one hour
            // are raised to 3600000. So 60000 gives now plus 3600000, and 7200000 gives now plus
            // 7200000. A missing, non-numeric, zero or negative value leaves expiredAt at 0, and
            // no expiry is appended.
            String intervalStr = conn.getHeaderField("expired");
            if (intervalStr != null) {
                try {
                    int interval = Integer.valueOf(intervalStr);
                    if (interval > 0) {
                        if (interval < 3600000) {
                            interval = 3600000;
                        }
                        expiredAt = System.currentTimeMillis() + interval;
                    }
                } catch (NumberFormatException e) {
                }
            }
            InputStream is = conn.getInputStream();
            try {
                return parseUris(is, expiredAt);
            } finally {
                is.close();
            }
        } else {
            // A 408 also puts the host and IP pair in the DNS store. Every non-200 status throws
            // IllegalStateException.
            if (code == 408
                    && extension != null
                    && extension.getDNSForHttp() != null
                    && host != null
                    && ip != null) {
                logger.info("get lws urls with http dns 408: " + host + "," + ip);
                extension.getDNSForHttp().put(host, ip);
            }
            throw new IllegalStateException("Status code is " + code);
        }
    }

    /**
     * Reads the body line by line in the platform charset, trims each line and drops those
     * StringUtils.isEmpty reports as empty. The HashSet removes duplicates but also loses the
     * server's line order.
     */
    private List<URI> parseUris(InputStream is, long expired) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        Set<String> set = new HashSet<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!StringUtils.isEmpty(line)) {
                set.add(line);
            }
        }
        return withExpiry(new ArrayList<String>(set), expired);
    }

    /**
     * Returns a read-only view that builds each URI on access, so a malformed line throws
     * IllegalArgumentException from URI.create only when read. Example: with expired E, host/path
     * becomes host/path?expired=E, and host/path?a=1 becomes host/path?a=1&expired=E. An expired
     * of 0 leaves lines unchanged.
     */
    private List<URI> withExpiry(final List<String> list, final long expired) {
        return new AbstractList() {
            @Override
            public Object get(int index) {
                return uriAt(index);
            }

            public URI uriAt(int location) {
                String line = list.get(location);
                if (expired > 0) {
                    if (line.contains("?"))
                        line += "&expired=" + expired;
                    else
                        line += "?expired=" + expired;
                }
                return URI.create(line);
            }

            @Override
            public int size() {
                return list.size();
            }
        };
    }

    /**
     * Writes one URI per line in the platform charset, the form loadCache reads back; the boolean
     * returned by save is not checked.
     */
    private void saveCache(URI[] cache) throws FileNotFoundException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(outputStream);
        for (URI uri : cache) {
            out.println(uri);
        }
        fileStorage.save(outputStream.toByteArray());
    }

    /**
     * A missing or unreadable file, or an empty list, leaves serverUris as it was.
     */
    private void loadCache() {
        try {
            byte[] bytes = fileStorage.read();
            if (bytes != null) {
                // Each cached URI was saved with the expiry it was fetched with, so none is
                // appended.
                List<URI> uris = parseUris(new ByteArrayInputStream(bytes), 0);
                if (!uris.isEmpty()) {
                    serverUris = uris.toArray(new URI[uris.size()]);
                }
            }
        } catch (IOException e) {
        }
    }
}
