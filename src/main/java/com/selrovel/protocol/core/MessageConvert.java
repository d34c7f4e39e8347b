/*
 * Converts Messages to and from Android Bundles. A "url" key means a Request and otherwise
 * "status" gives a Response. Headers travel as a nested Bundle of string lists, the payload as a
 * byte array, and four boolean attributes under their own keys. message2Bundles splits a payload
 * larger than LwpConfig.bundleChunkSize into Bundles that share a random bundle-id, and only the
 * first of them carries headers and attributes. ChunkMessage holds the receiving side's count of
 * the pieces that have arrived.
 */
package com.selrovel.protocol.core;

import android.os.Bundle;

import app.auth.LwpConfig;
import app.auth.MessageAttrs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessageConvert implements Constants {

    /**
     * These strings are the Bundle keys for the register, slaver and remote attributes; MEDIA maps
     * to the slaver attribute.
     */
    public static String REQUEST_IS_REGISTER = "REQUEST_IS_REGISTER", MEDIA = "MEDIA", REMOTE = "REMOTE";

    public static Message bundle2Message(Bundle bundle) {
        Message message;
        if (bundle.containsKey("url")) {
            message = new Request(bundle.getString("url"));
        } else {
            message = new Response(bundle.getInt("status"));
        }

        Bundle headers = bundle.getBundle("headers");
        // Values are re-added in list order through header, so multi-valued headers keep their
        // order.
        for (String key : headers.keySet()) {
            List<String> vs = headers.getStringArrayList(key);
            if (vs != null && !vs.isEmpty()) {
                for (String v : vs) {
                    message.header(key, v);
                }
            }
        }

        byte[] payload = bundle.getByteArray("payload");
        if (payload != null) {
            message.payload(payload);
        }
        // An attribute is set only when its key is present, so an absent key leaves the attribute
        // unset rather than false.
        if (bundle.containsKey("retry")) {
            message.attr(MessageAttrs.retry).set(bundle.getBoolean("retry"));
        }
        if (bundle.containsKey(REQUEST_IS_REGISTER)) {
            message.attr(MessageAttrs.register).set(bundle.getBoolean(REQUEST_IS_REGISTER));
        }
        if (bundle.containsKey(MEDIA)) {
            message.attr(MessageAttrs.slaver).set(bundle.getBoolean(MEDIA));
        }
        if (bundle.containsKey(REMOTE)) {
            message.attr(MessageAttrs.remote).set(bundle.getBoolean(REMOTE));
        }

        return message;
    }

    public static Bundle message2Bundle(Message message) {
        Bundle bundle = headerBundle(message);
        if (message.payload() != null) {
            bundle.putByteArray("payload", message.payload());
        }
        return bundle;
    }

    private static Bundle headerBundle(Message message) {
        Bundle bundle = new Bundle();
        if (message instanceof Request) {
            bundle.putString("url", ((Request) message).startLine());
        } else {
            bundle.putInt("status", (Integer) ((Response) message).startLine());
        }
        Bundle headBundle = new Bundle();
        Map<String, List<String>> headers = message.getHeaders();

        // This mutates the message's own header map, adding mid from getMessageID when it is
        // missing, so the Bundle always carries the ID.
        if (!headers.containsKey("mid")) {
            headers.put("mid", Arrays.asList(message.getMessageID().toString()));
        }

        for (String key : headers.keySet()) {
            // Each value list is copied into an ArrayList because putStringArrayList takes that
            // type.
            headBundle.putStringArrayList(key, new ArrayList<String>(headers.get(key)));
        }
        bundle.putBundle("headers", headBundle);

        if (message.hasAttr(MessageAttrs.retry)) {
            bundle.putBoolean("retry", (Boolean) message.attr(MessageAttrs.retry).get());
        }
        if (message.hasAttr(MessageAttrs.register)) {
            bundle.putBoolean(REQUEST_IS_REGISTER, (Boolean) message.attr(MessageAttrs.register).get());
        }
        if (message.hasAttr(MessageAttrs.slaver)) {
            bundle.putBoolean(MEDIA, (Boolean) message.attr(MessageAttrs.slaver).get());
        }
        if (message.hasAttr(MessageAttrs.remote)) {
            bundle.putBoolean(REMOTE, (Boolean) message.attr(MessageAttrs.remote).get());
        }

        return bundle;
    }

    public static List<Bundle> message2Bundles(Message message) {
        List<Bundle> bundles = new ArrayList<Bundle>();
        byte[] payload = message.payload();
        // Only a payload strictly larger than the chunk size is split; one exactly that size goes
        // out as a single Bundle.
        if (payload != null && payload.length > LwpConfig.bundleChunkSize) {
            byte[] data;
            String bundleId = UUID.randomUUID().toString();
            Bundle bundle = headerBundle(message);
            // Ceiling division: with a chunk size of 1000 and a 2500-byte payload, (2500 + 999) /
            // 1000 = 3 chunks of 1000, 1000 and 500 bytes.
            int total = (payload.length + LwpConfig.bundleChunkSize - 1) / LwpConfig.bundleChunkSize;
            int len = LwpConfig.bundleChunkSize;
            data = new byte[len];
            // The first chunk is always full-size, since the payload is known to exceed the chunk
            // size.
            System.arraycopy(payload, 0, data, 0, len);
            bundle.putByteArray("payload", data);
            bundle.putString("bundle-id", bundleId);
            bundle.putInt("bundle-seq", 0);
            bundle.putInt("bundle-total", total);
            bundles.add(bundle);
            for (int i = 1; i < total; i++) {
                // Later chunks carry only bundle-id, bundle-seq and payload, with no headers or
                // total.
                bundle = new Bundle();
                bundle.putString("bundle-id", bundleId);
                bundle.putInt("bundle-seq", i);
                int offset = i * LwpConfig.bundleChunkSize;
                len = LwpConfig.bundleChunkSize;
                // Only the final chunk can be shorter; for the 2500-byte example, offset 2000
                // leaves 500 bytes.
                if (payload.length - offset < LwpConfig.bundleChunkSize) {
                    len = payload.length - offset;
                }
                data = new byte[len];
                System.arraycopy(payload, offset, data, 0, len);
                bundle.putByteArray("payload", data);
                bundles.add(bundle);
            }
        } else {
            bundles.add(message2Bundle(message));
        }
        return bundles;
    }

    public static class ChunkMessage {

        public Bundle bundle;
        public String id;
        public int total;
        public int put;
        public Map<Integer, byte[]> payloads = new HashMap<Integer, byte[]>();

        public void put(int pos, byte[] payload) {
            // put counts calls rather than distinct positions, so a repeated pos increments the
            // count while overwriting the stored chunk.
            put++;
            payloads.put(pos, payload);
        }

        public boolean hasMore() {
            // This stays true until total is set to a positive value and put reaches it, so with
            // total still 0 it always reports more.
            return !(total > 0 && total == put);
        }
    }
}
