/*
 * Sends trace log files to a log server over HTTP. uploadFile packs the app and device details
 * into one "m" parameter and hands the file to a pool thread. There UploadTask builds a multipart
 * POST with buildRequest and sends it through a lazily created shared client to the host read from
 * preferences. The client and the host lookup are static, so every uploader instance shares one
 * connection pool.
 */
package image;

import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.trace.TraceUploader;
import com.alibaba.doraemon.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class LogUploader implements TraceUploader {
    /**
     * The default preference holding the log server, e.g. "http://logs.example.org:8080".
     */
    public static final String LOG_HOST_PREF = "doraemon_log_host";
    /**
     * Created once by getHttpClient and reused by all uploads; it stays null until the first
     * request.
     */
    static HttpClient httpClient = null;

    public static final byte[] protocolHeader = "LWP /\n".getBytes();
    private String appName = "";
    private String appVersion = "";
    private String uid = "";

    /**
     * These three values are written into the "m" parameter of every upload this instance makes.
     */
    public LogUploader(String appName, String appVersion, String uid) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.uid = uid;
    }

    @Override
    public void uploadErrorStatistics(String uaNotes, Map<String, Integer> errors) {

    }

    @Override
    public void uploadFile(String fileType, int type, File file) {
        // Directories are skipped silently, so no request is made for them.
        if (!file.isDirectory()) {
            StringBuilder mbuffer = new StringBuilder();
            // Builds a record in which each field is followed by the 0x01 control character,
            // including the last: a literal "1", uid, app name, app version, a literal 'a', OS
            // release, manufacturer, model and the numeric type.
            mbuffer.append("1").append((char) 0x01);
            mbuffer.append(this.uid).append((char) 0x01);
            mbuffer.append(this.appName).append((char) 0x01);
            mbuffer.append(this.appVersion).append((char) 0x01); // appVer
            mbuffer.append('a').append((char) 0x01);
            mbuffer.append(Build.VERSION.RELEASE).append((char) 0x01); // system_ver
            mbuffer.append(Build.MANUFACTURER).append((char) 0x01);
            mbuffer.append(Build.MODEL).append((char) 0x01).append(type).append((char) 0x01);

            Map<String, String> params = new HashMap<String, String>();
            params.put("m", mbuffer.toString());

            // The request runs off the calling thread, so uploadFile returns before the upload
            // starts and reports no result.
            uploadInBackground(params, file);
        }
    }

    private void uploadInBackground(Map<String, String> params, File file) {
        // Takes the shared thread artifact from the framework registry; the cast throws
        // ClassCastException if something of another type is registered under "THREAD".
        com.alibaba.doraemon.threadpool.Thread thread =
                (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        thread.start(new Runnable() {
            @Override
            public void run() {
                new UploadTask(params, file).run();
            }
        });
    }

    /**
     * The path /log is relative; the host comes from the LOG_HOST_PREF setting at execute time.
     * In-memory data wins over the file, then the file, then a url-encoded form. The data branch
     * sends no parameters.
     */
    public static HttpPost buildRequest(Map<String, String> parameters, File file, byte[] data)
            throws UnsupportedEncodingException, FileNotFoundException {
        HttpPost post = new HttpPost("/log");
        if (data != null) {
            // Reassigns the parameter to the compressed bytes, so the part body is the zipped form
            // and not the caller's array.
            data = FileUtil.zip(data);

            MultipartEntity entity = new MultipartEntity();
            entity.addPart("_file", new GzipContentBody(data));
            // notify server that this is a gzip
            post.addHeader("Content-Encoding", "gzip");
            post.setEntity(entity);
        } else if (file != null && file.exists()) {
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("_file", new FileBody(file));

            // Entries with null values are dropped; every other value becomes a text part next to
            // the "_file" part.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) {
                    entity.addPart(parameter.getKey(), new StringBody(String.valueOf(
                            parameter.getValue())));
                }
            }
            post.setEntity(entity);
        } else {
            // Used when there is no data and the file is null or missing: the non-null parameters
            // go as a UTF-8 url-encoded form body.
            List<NameValuePair> parameterPairs = new ArrayList<NameValuePair>(
                    parameters.size());
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) {
                    parameterPairs.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
                }
            }
            post.setEntity(new UrlEncodedFormEntity(parameterPairs, "utf-8"));
        }
        return post;
    }

    /**
     * Synchronized so that concurrent uploads build at most one client. It sets up an HTTP/1.1
     * client over a thread-safe pooled connection manager, with UTF-8 content, a 20 s connect
     * timeout, a 40 s read timeout and no Expect: 100-continue handshake. Only the plain http
     * scheme is registered, with 80 as its default port.
     */
    private static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            try {
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, "utf-8");
                params.setParameter("http.connection.timeout", 20 * 1000);
                params.setParameter("http.socket.timeout", 40 * 1000);
                params.setBooleanParameter("http.protocol.expect-continue", false);

                ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params,
                        schemeRegistry);
                httpClient = new DefaultHttpClient(connectionManager, params);
            } catch (Exception e) {
                // On a setup failure a plain default client is returned without being stored, so
                // the next call tries the full setup again.
                return new DefaultHttpClient();
            }
        }
        return httpClient;
    }

    /**
     * Read on every request, so a changed preference applies to the next upload without a restart;
     * a built-in default host is used when the preference is unset.
     */
    private static HttpHost logHost() {
        return HttpHost.create(PreferenceManager.getDefaultSharedPreferences(Doraemon.getContext())
                .getString(LOG_HOST_PREF, "http://log.example:80"));
    }

    /**
     * Carries the inputs for one POST to the log host and runs it on the pool thread.
     */
    static class UploadTask implements Runnable {
        Map<String, String> params;
        File file;
        byte[] bytes;

        UploadTask(Map<String, String> params, File file) {
            this.params = params;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                HttpPost httpPost = buildRequest(params, file, bytes);
                HttpResponse response = getHttpClient().execute(logHost(), httpPost);
                // Consuming the entity releases the pooled connection back to the manager so later
                // uploads can reuse it; the response status itself is not examined.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("TraceUploader", "HttpTask=====>" + e.getMessage());
            }
        }
    }
}
