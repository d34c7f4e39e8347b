/*
 * Produces a device identifier for the CipherGenerator contract by joining five Build fields with
 * slashes and hashing the result with MD5 into lowercase hex. The value depends only on model and
 * hardware properties, so it stays the same across app restarts on one device and can match
 * between devices with identical builds.
 */
package image;

import android.annotation.TargetApi;
import android.os.Build;

import com.alibaba.bee.CipherGenerator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates an MD5 hash of the device's build properties.
 */
public class DeviceFingerprint implements CipherGenerator {

    @Override
    public String generate() {
        return computeDeviceHash();
    }

    private static String computeDeviceHash() {
        String deviceInfo = getDeviceInfo();
        // If MD5 is unavailable, the exception is swallowed and this empty string is returned.
        String strMD5 = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on that encoding of
            // the joined string.
            m.update(deviceInfo.getBytes());
            strMD5 = toHexString(m.digest());
        } catch (NoSuchAlgorithmException e) {
            // ignore this
        }
        return strMD5;
    }

    @TargetApi(8)
    private static String getDeviceInfo() {
        StringBuilder info = new StringBuilder();
        String model = Build.MODEL;
        String abi = Build.CPU_ABI;
        String board = Build.BOARD;
        String hardware = Build.HARDWARE;
        String device = Build.DEVICE;
        info.append(model).append("/").append(abi).append("/").append(board).append("/").append(hardware).append("/").append(device);
        return info.toString();
    }

    private static String toHexString(byte[] b) {
        if (b != null && b.length > 0) {
            StringBuilder buf = new StringBuilder(b.length * 2);

            for (byte bb : b) {
                int v = bb & 0xff;
                // Pads single hex digits so each byte is exactly two characters; byte 0x0a becomes
                // "0a", giving 32 characters for an MD5 digest.
                if (v < 16) {
                    buf.append("0");
                }

                buf.append(Integer.toHexString(v));
            }

            return buf.toString();
        }

        return "";
    }
}
