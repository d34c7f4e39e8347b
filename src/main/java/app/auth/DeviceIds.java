/*
 * Produces a 24-character device identifier and keeps it stable across calls and installs.
 * getDeviceId tries, in order: an in-memory copy, the app's AuthStore under "dd", and the system
 * setting "wk_device_id", accepting only 24-character values. Failing those, it builds an 18-byte
 * record from the time, a random int, a version byte, an IMEI hash and a checksum, then
 * Base64-encodes it. The new id is saved to AuthStore and, when permitted, to the system setting;
 * synchronization keeps concurrent first calls from generating different ids.
 */
package app.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DeviceIds {
    /**
     * Static, so once found or generated the id lasts for the whole process.
     */
    private static String cachedId = null;
    @TargetApi(8)
    public synchronized static String getDeviceId(Context context) {
        if(!TextUtils.isEmpty(cachedId)){
            return cachedId;
        }

        String deviceId = AuthStore.instance().getString("dd");
        // 24 is the Base64 length of the 18-byte record from buildId: 18 bytes form 6 groups of 3,
        // each giving 4 characters with no padding.
        if(!TextUtils.isEmpty(deviceId) && deviceId.length() == 24){
            cachedId = deviceId;
            return deviceId;
        }

        // The system setting lives outside the app's own storage, so a value stored there before
        // can be recovered. It is copied into AuthStore so the next lookup succeeds at the earlier
        // check.
        deviceId = Settings.System.getString(context.getContentResolver(),"wk_device_id");
        if(!TextUtils.isEmpty(deviceId) && deviceId.length() == 24){
            AuthStore.instance().putString("dd",deviceId);
            cachedId = deviceId;
            return deviceId;
        }

        try {
            // NO_WRAP leaves no trailing newline that would break the length check.
            deviceId = Base64.encodeToString(buildId(context), Base64.NO_WRAP);
            cachedId = deviceId;
            AuthStore.instance().putString("dd", deviceId);
            persistId(context, deviceId);
        } catch (Exception e) {
            // generation failed; the last value read is returned
        }

        return deviceId;
    }

    private static void persistId(Context context,String did){
        // Writing system settings needs WRITE_SETTINGS. Without it the id is kept only in
        // AuthStore and memory.
        int res = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SETTINGS);
        if ( res != PackageManager.PERMISSION_GRANTED) {
          return;
        }

        if(!TextUtils.isEmpty(did)){
            String old = Settings.System.getString(context.getContentResolver(),"wk_device_id");
            // Skips the write when the setting already holds this id.
            if(!did.equals(old)){
                Settings.System.putString(context.getContentResolver(),"wk_device_id",did);
            }
        }
    }

    /**
     * Big-endian layout, 18 bytes in total: 4 bytes of seconds since the epoch, 4 random bytes, 1
     * version byte, 1 reserved byte, 4 bytes of IMEI hash and 4 bytes of checksum.
     */
    private static byte[] buildId(Context context) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int timestamp = (int) (System.currentTimeMillis() / 1000);
        int uniqueID = (new Random()).nextInt();
        byte version = 1;
        byte reserve = 0;

        byte[] bTimestamp = toBytes(timestamp);
        byte[] bUniqueID = toBytes(uniqueID);

        baos.write(bTimestamp, 0, 4);
        baos.write(bUniqueID, 0, 4);
        baos.write(version);
        baos.write(reserve);

        // imei
        String imei = readImei(context);
        // Only the String.hashCode of the IMEI is stored, so the raw IMEI never appears in the id.
        byte[] bHashCode = toBytes(imei.hashCode());
        baos.write(bHashCode, 0, 4);

        // checksum
        String hmac = hmacSha1Base64("HMAC_KEY_PLACEHOLDER",baos.toByteArray());
        // The checksum is the String.hashCode of the Base64 HMAC-SHA1 text over the 14 bytes
        // written so far. This reduces the MAC to 4 bytes.
        byte[] bCheckSum = toBytes(hmac.hashCode());
        baos.write(bCheckSum);
        return baos.toByteArray();
    }

    @TargetApi(8)
    private static String hmacSha1Base64(String key,byte[] src) throws  Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec sk = new SecretKeySpec(key.getBytes(), mac.getAlgorithm());
        mac.init(sk);
        // NO_WRAP keeps a newline out of the Base64 text, which would otherwise change the hash
        // taken from it.
        return android.util.Base64.encodeToString(mac.doFinal(src),Base64.NO_WRAP);
    }

    private static String readImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
            // This call can throw when the permission is missing, or return null on devices
            // without telephony. Either way, randomId below is used.
            imei = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(imei)) {
            imei = randomId();
        }
        return imei;
    }

    /**
     * Fallback used when no IMEI is available: 16 bytes made of the seconds, the low 32 bits of
     * nanoTime and two random ints, Base64-encoded. Only its hash reaches the id.
     */
    @TargetApi(8)
    private static String randomId() {

        int t1 = (int) (System.currentTimeMillis() / 1000);
        int t2 = (int) System.nanoTime();
        int t3 = new Random().nextInt();
        int t4 = new Random().nextInt();

        byte[] b1 = toBytes(t1);
        byte[] b2 = toBytes(t2);
        byte[] b3 = toBytes(t3);
        byte[] b4 = toBytes(t4);

        byte[] bUniqueID = new byte[16];
        System.arraycopy(b1, 0, bUniqueID, 0, 4);
        System.arraycopy(b2, 0, bUniqueID, 4, 4);
        System.arraycopy(b3, 0, bUniqueID, 8, 4);
        System.arraycopy(b4, 0, bUniqueID, 12, 4);

        return Base64.encodeToString(bUniqueID,Base64.NO_WRAP);
    }

    /**
     * Splits the int big-endian, so 0x01020304 gives {1, 2, 3, 4}.
     */
    private static byte[] toBytes(int value) {
        byte[] result = {
                (byte) (value >> 24 & 0XFF ),
                (byte) (value >> 16 & 0XFF),
                (byte) (value >> 8 & 0XFF),
                (byte) (value & 0XFF)
        };
        return result;
    }
}
