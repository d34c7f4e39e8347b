/*
 * Base class for one client connection, leaving the transport to subclasses through doConnect,
 * doWrite, doClose and socket. connect takes the address, scheme and SNI from the URI and opens
 * the transport. When the LoginSession is ready, it starts a login whose callback reports
 * readiness; otherwise onConnected reports it, or for LWS the handshake response handled in
 * onData. Outgoing traffic uses a one-message slot: send fills pendingMessage, and flush frames
 * it, wraps it in LWS data packets when needed and writes it. Incoming bytes go through onData
 * into the MessageFramer and on to the Listener. closeWith acts only once and picks onClosed or
 * onFailed depending on whether the connection ever connected.
 */
package app.auth;

import android.annotation.TargetApi;

import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.lang.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(9)
public abstract class Connection extends AttrHolder {
    /**
     * Thrown by send while connected is false; BioPoll's write task checks for this type to
     * requeue the message and retry.
     */
    public static final NotReadyException notReadyError = new NotReadyException();
    public static final CancelException cancelError = new CancelException();
    public static final WriteException writeError = new WriteException();
    /**
     * Thrown by send when pendingMessage still holds an unwritten message.
     */
    public static final BusyException busyError = new BusyException();
    /**
     * Thrown by onConnected when preparing or writing the LWS handshake fails.
     */
    public static final TimeoutException handshakeTimeoutError = new TimeoutException();
    public static final IdleException idleError = new IdleException();
    public static final ResetException resetError = new ResetException();
    public static final AbortException abortError = new AbortException();

    // shared exception instances carry no stack trace
    static {
        StackTraceElement[] EMPTY = new StackTraceElement[0];
        notReadyError.setStackTrace(EMPTY);
        cancelError.setStackTrace(EMPTY);
        writeError.setStackTrace(EMPTY);
        busyError.setStackTrace(EMPTY);
        handshakeTimeoutError.setStackTrace(EMPTY);
        idleError.setStackTrace(EMPTY);
        abortError.setStackTrace(EMPTY);
    }

    public volatile boolean paused = false;
    IoType ioType;
    public volatile boolean connected = false;
    public volatile boolean regSent = false;
    public volatile boolean closed = false;
    public volatile boolean registered = false;
    Logger logger = LoggerRegistry.getLogger();
    public long lastWriteTime = 0;
    public long lastReadTime = 0;

    public Listener listener;

    InetSocketAddress remoteAddress;

    Scheme2 scheme;
    String sni;
    URI uri;
    public CryptoContext wtlsContext;
    public byte[] key;

    MessageFramer messageFramer;

    /**
     * The one-message outbox: send fills it under lock, and flush empties it after writing.
     */
    Message pendingMessage = null;
    final Map<String, byte[]> sentIds = new ConcurrentHashMap<String, byte[]>();
    final Object lock = new Object();

    String wtlsVersion = "WTLS/1.0";
    /**
     * Chunk buffer for LWS: writeData splits output into data packets of at most 1400 bytes
     * through it.
     */
    final byte[] buf = new byte[1400];
    final List<Packet> packets = new ArrayList<Packet>();
    private final ByteBuffer lineFeed = ByteBuffer.wrap(new byte[]{10});
    final byte[] EMPTY = new byte[0];

    /**
     * Collects received bytes across onData calls, and compact keeps unparsed leftovers here.
     * Input that does not fit in the space left makes put throw BufferOverflowException.
     */
    final ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    private String id = Long.toHexString(UUID.randomUUID().getMostSignificantBits());
    public ConnectionStats stats;

    IoPoll poll;

    public interface Pollable {

        public abstract Message pollMessage(Connection syn, long timeout);

        public abstract void onSent(Message message, Connection connection);

        public abstract void requeue(Connection connection, Message message);

        void wakeup();
    }

    public static enum IoType {
        NIO, BIO, EXTERNAL
    }

    public static interface Listener {

        void onMessage(Connection connection, Message message);

        void onClosed(Connection connection, Throwable error);

        void onFailed(Connection connection, Throwable error);

        void onConnecting(Connection connection);

        void onConnectDone(Connection connection, Throwable error);

        void onReady(Connection connection);
    }

    public enum Scheme2 {
        TCP, TLS, LWS;

        /**
         * Exact, case-sensitive match: "lws" gives LWS, "tls" gives TLS, and anything else,
         * including "TLS" or null, gives TCP.
         */
        public static Scheme2 fromScheme(String scheme) {
            return "lws".equals(scheme) ? LWS : "tls".equals(scheme) ? TLS : TCP;
        }
    }

    public LoginSession register;

    protected Connection(IoType ioType, Listener listener, IoPoll<? extends Connection> ioPoll, LoginSession register) {
        this.ioType = ioType;
        this.listener = listener;
        this.wtlsContext = new CryptoContext();
        // Payloads of at least 150 bytes are gzipped; the framer's buffer starts at 1000 bytes and
        // shrinks back after a single small read.
        this.messageFramer = new MessageFramer(150, 1000, 1);
        this.stats = new ConnectionStats();
        this.poll = ioPoll;
        this.register = register;
        // The total timer starts at construction, so the stats' wait value is the time from here
        // to the start of the socket timer in connect.
        stats.totalTimer.start();
    }

    public void connect(URI uri) {
        try {
            this.uri = uri;
            // A URI without a port gives port -1, which InetSocketAddress rejects with
            // IllegalArgumentException. The catch below then marks the connection closed and
            // reports onFailed and onConnectDone.
            remoteAddress = new InetSocketAddress(uri.getHost(), uri.getPort());

            this.scheme = Scheme2.fromScheme(uri.getScheme());

            sni = extractSni(uri.getQuery());
            stats.socketTimer.start();
            doConnect();
            // With a ready login session, the login callback, not onConnected or onData, reports
            // onConnectDone and onReady.
            if (register != null && register.ready()) {
                stats.registerTimer.start();
                register.login(new Callback() {
                    @Override
                    public void apply(Object args) {
                        LoginSession.LoginResult obj = (LoginSession.LoginResult) args;
                        registered = true;
                        stats.registerTimer.end();
                        Connection sendBy = register.getRequest().attr(MessageAttrs.sendTarget).get();
                        if(sendBy != null)
                            logger.debugFormat("[Register] connection %s %s", print(), sendBy.print());
                        // the register request may have been sent by another connection
                        listener.onConnectDone(sendBy == null ? Connection.this : sendBy, null);

                        // An authed result reports ready, and a timed-out result closes this
                        // connection. Any other result leaves it open without onReady.
                        if(obj.isAuthed())
                            listener.onReady(sendBy == null ? Connection.this : sendBy);
                        else if(obj.isTimedOut())
                            closeWith(new TimeoutException("register timeout"));
                        logger.debugFormat("[Register] result %s", obj.isAuthed());
                    }
                });
            }
        } catch (Throwable e) {
            this.closed = true;
            logger.errorWithCause("[Connection] connect error", e);
            listener.onFailed(this, e);
            listener.onConnectDone(this, e);
        }
    }


    public void send(Message message) throws IOException {
        if (!connected)
            throw notReadyError;
        // The lock makes checking and filling the slot one step, so two callers cannot both find
        // it empty.
        synchronized (lock) {
            if (pendingMessage != null)
                throw busyError;

            pendingMessage = message;
            if(message.startLine().equals("/reg"))
                regSent = true;
        }
    }


    public Message getPendingMessage() {
        return pendingMessage;
    }

    public Map<String, byte[]> getSentIds() {
        return sentIds;
    }



    public void closeWith(Exception cause) {
        if (!closed) {
            // Unregisters before setting closed, so the poll stops this connection's tasks. A
            // second call finds closed set and does nothing.
            poll.unregister(this);
            closed = true;
            try {
                logger.errorWithCause("[Connection] close connection", cause);
                doClose();
            } catch (Throwable e) {
                logger.errorWithCause("[Connection] close error" + e.getMessage(), e);
            }
            // An established connection gets onClosed; one that never connected gets onFailed and
            // then onConnectDone.
            if (connected) {
                    // A cancel discards the queued message; other causes leave pendingMessage as
                    // it was.
                    if (cause instanceof CancelException)
                        pendingMessage = null;
                    listener.onClosed(this, cause);
            } else {
                listener.onFailed(this, cause);
                listener.onConnectDone(this, cause);
            }
        }
    }

    protected void configureSocket(Socket socket) throws IOException {
        // The read timeout is LwpConfig.idleTimeout narrowed to int. Linger of 4 lets close wait
        // up to 4 seconds for unsent data, and 64 << 10 gives 65536-byte socket buffers.
        socket.setSoTimeout((int) LwpConfig.idleTimeout);
        socket.setSoLinger(true, 4);
        socket.setReuseAddress(false);
        socket.setKeepAlive(false);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(64 << 10);
        socket.setSendBufferSize(64 << 10);
    }

    protected void onConnected() throws IOException {
        stats.socketTimer.end();
        // For LWS this only sends the handshake; readiness is reported later, when onData sees a
        // response packet with result 200.
        if (scheme == Scheme2.LWS) {
            try {
                stats.wtlsTimer.start();
                wtlsContext.generateAesKey();
                byte[] pubKey = ByteStore.get(sni);
                wtlsContext.initRsaFromCertificate(pubKey);
                key = wtlsContext.getAesKey();
                doWrite(Packet.serialize(Packet.newHandshake(wtlsContext, key, sni, wtlsVersion)));
            } catch (Exception e) {
                logger.errorWithCause("[Wtls] handshake error", e);
                // Any handshake setup failure is rethrown as the shared handshakeTimeoutError, and
                // the original cause appears only in the log.
                throw handshakeTimeoutError;
            }
        } else {
            listener.onConnecting(this);
            // Without a ready login session, readiness is decided here by whether the socket
            // reports connected.
            if(!(register != null && register.ready())) {
                IOException cause = null;
                if(socket() != null && socket().isConnected())
                    listener.onReady(this);
                else {
                    cause = new IOException("socket is null");
                    listener.onFailed(this, cause);
                }
                listener.onConnectDone(this, cause);
            }
        }
    }

    /**
     * Returns the value of the first sni parameter, so "a=1&sni=edge" gives "edge". With no query,
     * or no sni parameter, it returns "default".
     */
    private String extractSni(String query) {
        if (query != null && query.length() > 0) {
            for (String param : query.split("&")) {
                if (param.startsWith("sni=")) {
                    return param.substring(4);
                }
            }
        }
        return "default";
    }

    private void writeData(ByteBuffer out) throws IOException {
        if (scheme != Scheme2.LWS) {
            doWrite(out);
        } else {
            // For 3000 bytes the loop takes two 1400-byte chunks and leaves 200 for the last
            // packet. For exactly 2800 bytes the loop stops after one chunk, since 1400 is not
            // more than 1400, and a second full packet follows.
            if (out.remaining() > buf.length) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int len;
                // len is set inside the test, so after the loop it holds the byte count for the
                // final packet; all packets go out in a single doWrite.
                while ((len = out.remaining()) > buf.length) {
                    out.get(buf);
                    os.write(Packet.serialize(Packet.newDataPacket(wtlsContext, buf)).array());
                }
                out.get(buf, 0, len);
                os.write(Packet.serialize(Packet.newDataPacket(wtlsContext, buf, 0, len)).array());
                doWrite(ByteBuffer.wrap(os.toByteArray()));
            } else
                doWrite(Packet.serialize(Packet.newDataPacket(wtlsContext, out.array())));
        }
    }

    protected void flush() throws IOException {
        // isBlocked always returns false, so only an empty slot skips the write.
        if (pendingMessage != null && !isBlocked()) {
            ByteBuffer buffer = (messageFramer.encode(pendingMessage));
            writeData(buffer);
            logMessage(pendingMessage);


            if (pendingMessage instanceof Request) {
                sentIds.put(pendingMessage.getId(), EMPTY);
            }
            lastWriteTime = System.currentTimeMillis();
            // Cleared last, so if encode or writeData throws, the message stays pending.
            pendingMessage = null;
        }
    }


    private boolean isBlocked() throws IOException {
        return false;
    }

    private void logMessage(Message message) {
        StringBuilder sb = new StringBuilder(print());
        sb.append("\n");
        if (message instanceof Request) {
            sb.append("LWP ").append(((Request) message).startLine());
        } else
            sb.append(message.startLine());
        sb.append("\n");
        Map<String, List<String>> headers = message.getHeaders();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String v : entry.getValue()) {
                sb.append(entry.getKey()).append(":").append(v).append("\n");
            }
        }
        sb.append("\n");
        logger.debug(sb.toString());
    }

    protected void onData(ByteBuffer buffer) throws IOException {
        lastReadTime = System.currentTimeMillis();
        // New bytes are appended after leftovers from earlier calls, and flip then exposes all of
        // them for parsing.
        this.readBuffer.put(buffer);
        ((Buffer) readBuffer).flip();
        if (scheme == Scheme2.LWS) {

            packets.clear();
            Packet.parseAll(wtlsContext, readBuffer, packets);

            for (Packet packet : packets) {
                if (packet instanceof Packet.ResponsePacket) {
                    Packet.ResponsePacket r = (Packet.ResponsePacket) packet;
                    // A 200 result completes the LWS handshake once the signature verifies against
                    // the AES key sent in the handshake; any other result fails with IOException.
                    if (r.getResult() == 200) {
                        try {
                            wtlsContext.verify(key, r.sign());
                            stats.wtlsTimer.end();
                            listener.onConnecting(this);

                            // With a ready login session, readiness is left to the login callback
                            // in connect.
                            if(!(register != null && register.ready())) {
                                listener.onConnectDone(this, null);
                                listener.onReady(this);
                            }

                        } catch (Exception e) {
                            logger.errorWithCause("[Wtls]cert error", e);
                            throw new IOException("cert error", e);
                        }
                    } else
                        throw new IOException();
                } else if (packet instanceof Packet.DataPacket) {
                    Packet.DataPacket p = (Packet.DataPacket) packet;
                    byte[] body = p.getBody();
                    List<Message> list = messageFramer.feed(ByteBuffer.wrap(body));
                    for (Message message : list) {
                        logMessage(message);
                        listener.onMessage(this, message);
                    }

                }
            }
        } else {
            // The framer copies every remaining byte into its own buffer, so readBuffer ends this
            // branch empty.
            List<Message> list = messageFramer.feed(readBuffer);
            for (Message message : list) {
                logMessage(message);
                listener.onMessage(this, message);
            }
        }
        // Moves unread bytes, such as a partial LWS packet, to the front for the next call.
        readBuffer.compact();
    }

    /**
     * Builds a tag such as "[TLS NIO 1a2b3c NotYetConnected]". The scheme is left out until
     * connect sets it, and socket addresses replace NotYetConnected once socket() returns a
     * socket.
     */
    public String print() {
        StringBuilder sb = new StringBuilder("[");
        if (scheme != null)
            sb.append(scheme.name()).append(" ");
        sb.append(ioType.name()).append(" ");
        sb.append(id).append(" ");
        Socket socket = socket();
        if (socket != null)
            sb.append(socket.getLocalSocketAddress()).append(" >>> ").append(socket.getRemoteSocketAddress());
        else
            sb.append("NotYetConnected");
        sb.append("]");
        return sb.toString();
    }

    protected abstract void doConnect() throws IOException;

    protected abstract void doWrite(ByteBuffer data) throws IOException;

    protected abstract void doClose() throws IOException;

    protected abstract Socket socket();

    public String getAddress() {
        if (uri == null)
            return "";
        else
            return uri.getHost();
    }

    @SuppressWarnings("serial")
    public static class NotReadyException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class CancelException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class AbortException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class WriteException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class BusyException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class IdleException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class ResetException extends IOException {
    }

    @SuppressWarnings("serial")
    public static class TimeoutException extends IOException {

        public TimeoutException(String message) {
            super(message);
        }

        public TimeoutException() {
        }
    }
}
