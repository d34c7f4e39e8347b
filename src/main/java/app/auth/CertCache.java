package app.auth;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The X.509 certificates of the LWS servers, kept as data files in the app's files/certs
 * directory: one file per SNI name ("default" unless the server URI names another with sni=), in
 * DER or PEM form. They are read again each time a ConnectionManager is built.
 */
public class CertCache {

    static final String DIR = "certs";

    public static Map<String, byte[]> getCertificates() {
        Map<String, byte[]> certificates = new HashMap<String, byte[]>();
        Context context = DeviceInfo.getContext();
        File[] files = context == null ? null : new File(context.getFilesDir(), DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        certificates.put(file.getName(), StreamUtil.readAll(in));
                    } finally {
                        StreamUtil.closeQuietly(in);
                    }
                } catch (IOException e) {
                    LoggerRegistry.getLogger().errorWithCause("[Wtls] read certificate error " + file, e);
                }
            }
        }
        return certificates;
    }
}
