package standin.im;

import app.auth.CryptoContext;
import app.auth.MessageFramer;
import app.auth.Packet;

import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Stand-in IM server (stubs/): one client connection. It reads LWP messages from a plain TCP
 * stream or, for lws, from the WTLS packets that follow the handshake (an AES key the client
 * wraps with the server's RSA key, answered with an MD5withRSA signature of that key), hands
 * requests to the server and matches the client's answers to the pushes sent to it.
 */
public class Link {

    /** LWS plaintext per data packet, as the client cuts it: well below the 4095-byte limit. */
    private static final int CHUNK = 1400;

    final ImServer server;
    private final Socket socket;
    private final PrivateKey lwsKey;
    private final OutputStream out;
    private final MessageFramer framer = new MessageFramer(150, 1000, 1);
    private final Map<String, CompletableFuture<Integer>> pushes = new ConcurrentHashMap<String, CompletableFuture<Integer>>();
    private CryptoContext crypto;
    private ByteBuffer packets = ByteBuffer.allocate(8192);

    /** The user this link is logged in as: set by /reg or /subscribe with a valid token. */
    volatile Long openId;
    volatile String token;

    Link(ImServer server, Socket socket, PrivateKey lwsKey) throws IOException {
        this.server = server;
        this.socket = socket;
        this.lwsKey = lwsKey;
        this.out = socket.getOutputStream();
    }

    /** A caller without a connection (ImServer.as). */
    Link(ImServer server, long openId) {
        this.server = server;
        this.socket = null;
        this.lwsKey = null;
        this.out = null;
        this.openId = openId;
    }

    void run() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (lwsKey == null) {
                    receive(framer.feed(ByteBuffer.wrap(buf, 0, n)));
                } else {
                    readPackets(buf, n);
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) {
                System.err.println("[standin.im] link error: " + e);
            }
        } finally {
            close();
        }
    }

    private void readPackets(byte[] buf, int n) throws Exception {
        if (packets.remaining() < n) {
            ByteBuffer bigger = ByteBuffer.allocate(packets.capacity() + n * 2);
            packets.flip();
            bigger.put(packets);
            packets = bigger;
        }
        packets.put(buf, 0, n);
        packets.flip();
        if (crypto == null && !handshake()) {
            packets.compact();
            return;
        }
        List<Packet> parsed = new ArrayList<Packet>();
        Packet.parseAll(crypto, packets, parsed);
        packets.compact();
        for (Packet packet : parsed) {
            receive(framer.feed(ByteBuffer.wrap(((Packet.DataPacket) packet).getBody())));
        }
    }

    /**
     * Reads the handshake packet (type 1: attributes KEY=1 and SNI=6 among others) once it is
     * whole, then answers with a response packet (type 0) holding RESULT=200 and SIGN.
     */
    private boolean handshake() throws Exception {
        if (packets.remaining() < 4) {
            return false;
        }
        int header = packets.getShort(packets.position()) & 0xffff;
        int length = header & 0xfff;
        if (packets.remaining() < length + 4) {
            return false;
        }
        if (header >> 12 != 1) {
            throw new IOException("expected a handshake packet");
        }
        packets.position(packets.position() + 4);
        byte[] wrappedKey = null;
        for (int end = packets.position() + length; packets.position() < end; ) {
            int attr = packets.getShort() & 0xffff;
            byte[] value = new byte[attr & 0xfff];
            packets.get(value);
            if (attr >> 12 == 1) {
                wrappedKey = value;
            }
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, lwsKey);
        byte[] aesKey = rsa.doFinal(wrappedKey);
        crypto = new CryptoContext();
        crypto.initAes(aesKey);
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(lwsKey);
        signature.update(aesKey);
        byte[] sign = signature.sign();
        byte[] sealed = crypto.aesEncrypt(sign, 0, sign.length);

        ByteBuffer response = ByteBuffer.allocate(4 + 2 + 2 + 2 + sealed.length);
        response.putShort((short) (6 + sealed.length));
        response.putShort((short) 0);
        response.putShort((short) 2);
        response.putShort((short) 200);
        response.putShort((short) ((3 << 12) | sealed.length));
        response.put(sealed);
        synchronized (this) {
            out.write(response.array());
            out.flush();
        }
        return true;
    }

    private void receive(List<Message> messages) {
        for (Message message : messages) {
            if (message instanceof Response) {
                CompletableFuture<Integer> ack = pushes.remove(message.getId());
                if (ack != null) {
                    ack.complete(((Response) message).startLine());
                }
            } else {
                send(server.handle(this, (Request) message));
                String url = ((Request) message).url();
                if (("/subscribe".equals(url) || "/reg".equals(url)) && openId != null) {
                    server.online(this);
                }
            }
        }
    }

    /**
     * Sends a request to the client; the future completes with the status of its answer.
     */
    CompletableFuture<Integer> push(Request request) {
        CompletableFuture<Integer> ack = new CompletableFuture<Integer>();
        pushes.put(request.getId(), ack);
        send(request);
        return ack;
    }

    synchronized void send(Message message) {
        try {
            byte[] bytes = framer.encode(message).array();
            if (crypto == null) {
                out.write(bytes);
            } else {
                ByteArrayOutputStream sealed = new ByteArrayOutputStream();
                for (int off = 0; off < bytes.length; off += CHUNK) {
                    int len = Math.min(CHUNK, bytes.length - off);
                    sealed.write(Packet.serialize(Packet.newDataPacket(crypto, bytes, off, len)).array());
                }
                out.write(sealed.toByteArray());
            }
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
        server.closed(this);
        for (CompletableFuture<Integer> ack : pushes.values()) {
            ack.completeExceptionally(new IOException("link closed"));
        }
    }
}
