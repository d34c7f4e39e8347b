/*
 * Owns the client's master connection and up to three slaver connections, and queues outgoing
 * messages in one Pending queue per role. send registers each Request by id with a timeout task
 * and queues it; the IO poll pulls messages through pollMessage, reports writes through onSent,
 * and hands incoming data to onMessage, which matches responses to requests by id and routes
 * pushes. onConnecting, onReady, onClosed and onFailed follow each connection's lifecycle: its
 * queue is marked connected and then authed, and on loss retrieveUnsent requeues or fails what the
 * connection still held. requestsById, timeoutsById and the connection fields are shared by
 * callers, poll callbacks and tasks on ioExecutor.
 */
package app.auth;

import com.selrovel.protocol.android.AidlAgent;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Pending;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implements MessageAttrs only to use its attribute keys unqualified.
 */
public class ConnectionManager implements MessageAttrs, Connection.Listener, Connection.Pollable, KeepAlive.KeepAliveCallback, CommandReceiver.CommandHandler {

    Logger logger;
    // maintained live connections
    volatile Connection masterConnection;
    /**
     * Changed by connect, onClosed and onFailed; connect caps its size at ConnectType.SLAVER.max.
     */
    volatile List<Connection> slaverConnections;
    // request message which not yet send
    Pending masterPending;
    Pending slaverPending;
    // transport by IO layer
    IoPoll ioPoll;
    Extension extension;
    IoExecutor ioExecutor;
    KeepAlive reconnector;
    VipServerResolver connectFlow;
    NetworkStates.NetworkState networkState;
    /**
     * Requests still awaiting an answer, keyed by request id; an entry leaves through forget or
     * RequestTimeoutTask, and its absence is how late responses and duplicate answers are
     * recognised.
     */
    final Map<String, Request> requestsById = new HashMap<String, Request>();
    /**
     * Scheduled timeout per request id, kept so forget can unschedule it once a response arrives.
     */
    final Map<String, RequestTimeoutTask> timeoutsById = new HashMap<String, RequestTimeoutTask>();

    public ConnectionManager(IoExecutor ioExecutor, Extension extension, FileStorage storage) {
        this.logger = LoggerRegistry.getLogger();
        this.extension = extension;
        String vhost = this.extension.getVhost();
        this.masterPending = new Pending(vhost);
        this.slaverPending = new Pending(vhost);

        this.slaverConnections = new LinkedList<Connection>();
        this.ioExecutor = ioExecutor;
        this.listeners = new ArrayList<NetworkListener>();
        this.reconnector = new KeepAlive(ioExecutor, this);
        this.connectFlow = new VipServerResolver(extension, ioExecutor, storage);
        // Sets a static field, so each new manager replaces the keys seen by every user of
        // ByteStore.
        ByteStore.entries = extension.pubkeys();

        masterPending.setNoAuthUris(extension.registration().noAuthUrls());
        slaverPending.setNoAuthUris(extension.registration().noAuthUrls());
    }

    public void reset() {
        clearAndFail(Connection.cancelError);
    }

    public void destroy() {
        clearAndFail(Connection.abortError);
    }

    /**
     * Request records are dropped but their timeout tasks stay scheduled; when one fires,
     * requestsById.remove returns null and it answers nothing. If retrieveUnsent runs after this,
     * it finds no recorded request to retry or fail.
     */
    private void clearAndFail(IOException cause) {
        masterPending.clear();
        slaverPending.clear();
        requestsById.clear();
        closeAll(cause);
    }

    public void keepAlive() {
        checkConnection();
        sendPing();
    }

    private void sendPing() {
        try {
            if (masterConnection != null && masterConnection.connected) {
                // The ping is a normal Request, so send tracks it by id with reconnectDelay as its
                // timeout, and a timeout also triggers a MayDieTask probe on the connection it
                // went out on.
                Request ping = Request.request("/!", new MessageID("0", 0),
                        (int) LwpConfig.reconnectDelay);
                ping.attr(heartBeat).set(true);
                // An empty reply lets the response or timeout be delivered without the "Reply is
                // null" error in onMessage.
                ping.setReply(new Reply<Response>() {
                    @Override
                    public void on(Response response) {
                    }
                });
                send(ping);
            } else {
                logger.info("[Ping] master not connected");
            }
        } catch (Exception e) {
            logger.errorWithCause("[Ping] error", e);
        }
    }

    /**
     * Starts a master connection only when none exists, and a slaver connection only when slaver
     * messages are waiting.
     */
    private void checkConnection() {
        if (masterConnection == null) {
            connect(LwpConfig.ioMode, ConnectType.MASTER);
        }
        if (!slaverPending.isEmpty()) {
            connect(LwpConfig.ioMode, ConnectType.SLAVER);
        }
    }

    /**
     * A master call always replaces masterConnection; a slaver call with three slavers already
     * open creates nothing and logs "null" instead.
     */
    synchronized void connect(Connection.IoType ioType, ConnectType registry) {
        Connection connection = null;
        // The poll must match ioType before createConnection, since that poll creates the
        // connection.
        switchIo(ioType);
        if (registry == ConnectType.MASTER) {
            LoginSession loginSession = null;
            if (extension != null) {
                loginSession = new LoginSession(this, extension);
            }
            connection = ioPoll.createConnection(this, loginSession);
            masterConnection = connection;
        } else {
            if (slaverConnections.size() < ConnectType.SLAVER.max) {
                connection = ioPoll.createConnection(this, null);
                slaverConnections.add(connection);
            }
        }
        logger.info(String.format("[Connection] init connect %s %s %s",
                ioType, registry, connection == null ? "null" : connection.print()));
        if (connection != null) {
            scheduleConnectTimeout(connection);
        }
    }

    /**
     * Keeps the current poll when it already has the wanted kind; otherwise stops it and starts a
     * new one. An IoType other than NIO or BIO leaves the poll unchanged.
     */
    void switchIo(Connection.IoType ioType) {
        if (ioType == Connection.IoType.NIO) {
            try {
                if (ioPoll != null) {
                    if (ioPoll instanceof SocketSelector) {
                        return;
                    }
                    ioPoll.stop();
                }
                ioPoll = new SocketSelector(ioExecutor, this);
                ioPoll.start();
            } catch (Exception e) {
                logger.errorWithCause("[IO] nio poll error", e);
            }

        }
        if (ioType == Connection.IoType.BIO) {
            try {
                if (ioPoll != null) {
                    if (ioPoll instanceof BioPoll) {
                        return;
                    }
                    ioPoll.stop();
                }
                ioPoll = new BioPoll(ioExecutor, this);
                ioPoll.start();
            } catch (Exception e) {
                logger.errorWithCause("[IO] bio poll error", e);
            }
        }
    }

    /**
     * Runs the connect against the next server address from connectFlow, plus a second task,
     * created with 60 * 1000 = 60000, that closes the connection with a TimeoutException if by
     * then it is neither connected nor closed.
     */
    private void scheduleConnectTimeout(final Connection connection) {
        ioExecutor.execute(new IoExecutor.IoTask("connect") {
            @Override
            public void run() {
                connection.connect(connectFlow.nextServerUri());
            }
        });
        ioExecutor.execute(new IoExecutor.IoTask("connect-timeout", 60 * 1000) {
            @Override
            public void run() {
                if (!connection.connected && !connection.closed) {
                    connection.closeWith(new Connection.TimeoutException("connect timeout"));
                }
            }
        });
    }

    public void send(Message message) {
        // Only requests are tracked; responses and other messages are just queued.
        if (message instanceof Request) {
            Request request = (Request) message;
            // A request gets an id here if it has none, since the id keys both maps and response
            // matching.
            if (request.getMessageID() == null) {
                request.setMessageID(MessageID.newMid());
            }
            // Pend time is the start of the duration logAccess reports.
            request.setPendTime(System.currentTimeMillis());
            final String id = request.getId();
            requestsById.put(id, request);
            RequestTimeoutTask timeout = new RequestTimeoutTask(request);
            timeoutsById.put(id, timeout);
            ioExecutor.execute(timeout);
        }
        // Routing depends on whether the slaver key is present, not on its Boolean value; the
        // first slaver message triggers a slaver connection.
        if (message.hasAttr(slaver)) {
            if (slaverConnections.isEmpty()) {
                connect(LwpConfig.ioMode, ConnectType.SLAVER);
            }
            slaverPending.add(message);
        } else {
            masterPending.add(message);
        }
        // Wakes the poll so a waiting writer picks the new message up.
        if (ioPoll != null) {
            ioPoll.wakeup();
        }
    }

    /**
     * Answers a request with the given status without touching the network. Responses to remote
     * requests are passed on to AidlAgent, and a request with no reply is silently dropped. Errors are only
     * logged so the calling poll or timeout task carries on.
     */
    private void respondLocally(Request request, Constants.Status status) {
        try {
            Response response = Response.response(request, status).build();
            // End time is set before logAccess, which reports end minus pend time.
            request.setEndTime(System.currentTimeMillis());
            logAccess(request, response);
            if (request.booleanAttr(remote)) {
                AidlAgent.onReceive(response);
            } else {
                if (request.getReply() != null) {
                    request.getReply().on(response);
                }
            }
        } catch (Exception e) {
            logger.errorWithCause("[Request] local response error ", e);
        }
    }

    /**
     * Drops the request with this id from both maps and unschedules its timeout, so nothing answers
     * it again. Returns the request, or null if it had already been answered.
     */
    private Request forget(String id) {
        final Request request = requestsById.remove(id);
        final RequestTimeoutTask timeout = timeoutsById.remove(id);
        if (timeout != null) {
            ioExecutor.remove(timeout);
        }
        return request;
    }

    @Override
    public void onMessage(Connection connection, Message message) {
        if (message instanceof Response) {
            final String id = message.getId();
            // Removing the id from the connection's sent set keeps retrieveUnsent from retrying an
            // answered request if this connection later closes.
            final Request request = forget(id);
            connection.getSentIds().remove(id);
            // A null request means the timeout task or retrieveUnsent has already answered it
            // locally.
            if (request == null) {
                logger.warn(String.format("[Request] Receive response after timeout %s %s", ((Response) message).startLine(), message.getId()));
            } else {
                request.setEndTime(System.currentTimeMillis());
                Response response = (Response) message;
                logAccess(request, response);
                // Runs before dispatch so a /subscribe response updates the registration state
                // first.
                handleSubscribeResponse(request, response);

                if (request.booleanAttr(remote)) {
                    AidlAgent.onReceive(message);
                } else {
                    if (request.getReply() == null) {
                        logger.error("[Request] Reply is null " + request.startLine());
                    } else {
                        request.getReply().on(response);
                    }
                }
            }
        } else {
            final Request request = (Request) message;
            int h = request.<Integer>attr(headerSize).get();
            int b = request.<Integer>attr(bodySize).get();
            logger.info(String.format("[Push] receive %s %s %s", request.startLine(), request.getId(),
                    h + b));
            logger.debugFormat("[Push] size %s %s", h, b);
            // matches is a whole-string regex test, so only a start line of exactly /push/lwp, or
            // any push when LWP.aidl is off, is routed here.
            if (request.startLine().matches("/push/lwp") || !LWP.aidl) {
                request.setReply(new Reply<Response>() {
                    @Override
                    public void on(Response t) {
                        // The app's answer to a push is queued on the master queue, so it goes out
                        // on whichever master connection is then live.
                        masterPending.add(t);
                        logger.info(String.format("[Push] callback %s %s %s", request.startLine(), request.getId(),
                                t.startLine()));
                    }
                });
                PathRouter.route(request);
            } else {
                AidlAgent.onReceive(message);
            }
        }
    }

    private void handleSubscribeResponse(Request request, Response response) {
        if (request.startLine().matches("/subscribe")) {
            String token = request.header("token");
            // The callback reads masterConnection when it runs, marks it registered, and fires
            // onReady only for an authed result, which marks the master queue authed.
            masterConnection.register.handleResponse(new Callback<LoginSession.LoginResult>() {
                @Override
                public void apply(LoginSession.LoginResult obj) {
                    masterConnection.registered = true;
                    if (obj.isAuthed()) {
                        masterConnection.listener.onReady(masterConnection);
                    }
                }
            }, token, response);
        }
    }

    /**
     * True only for an exact /subscribe whose token header equals the token the current register
     * already holds.
     */
    private boolean isSubscribeRequest(Request request) {
        if (request.startLine().matches("/subscribe")) {
            String token = request.header("token");
            return masterConnection.register.getToken() != null &&
                    masterConnection.register.getToken().equals(token);
        }
        return false;
    }

    @Override
    public Message pollMessage(Connection connection, long timeout) {
        Message out = null;
        try {
            // Only the master path filters requests; slaver messages are returned as polled.
            if (connection == masterConnection) {
                out = pollMaster(connection, timeout);
                if (out instanceof Request) {//check request
                    // A /subscribe carrying the current token is answered OK locally instead of
                    // being sent again, and the poll recurses for the next message; each skipped
                    // message adds a stack frame.
                    if (isSubscribeRequest((Request) out)) {
                        respondLocally((Request) out, Constants.Status.OK);
                        out = pollMessage(connection, timeout);
                    } else if (out.booleanAttr(wifiOnly) &&
                            networkState.type != NetworkStates.NetworkType.WIFI) {
                        // A wifi-only request polled while the network type is not WIFI is
                        // answered REQUEST_CANCELLED without being sent.
                        respondLocally((Request) out, Constants.Status.REQUEST_CANCELLED);
                        out = pollMessage(connection, timeout);
                    }
                }
            } else {
                out = slaverPending.poll(timeout);
            }
        } catch (Exception e) {
            logger.errorWithCause("[IO] poll message error", e);
        }
        return out;
    }

    @Override
    public void requeue(Connection connection, Message message) {
        logger.info(String.format("[Request] put back %s %s", message.startLine(), message.getId()));
        if (masterConnection == connection) {
            masterPending.add(message);
        } else {
            slaverPending.add(message);
        }
    }

    @Override
    public void wakeup() {
        masterPending.wakeup();
    }

    @Override
    public void onSent(Message message, Connection connection) {
        if (message instanceof Request) {
            final Request request = (Request) message;
            request.setSendTime(System.currentTimeMillis());
            message.attr(sendTarget).set(connection);
        }
    }

    private Message pollMaster(Connection connection, long timeout) throws InterruptedException {
        Message message = masterPending.poll(timeout);
        // A message polled for a closed connection goes back to the queue and null is handed back,
        // so the writer sends nothing.
        if (connection.closed && message != null) {
            logger.debug("[trace] " + connection.print() + " " + message.startLine());
            masterPending.add(message); // give back
            message = null;
        } else if (!masterPending.authed && message != null) {
            if (masterPending.sendAfterAuth(message)) {
                logger.debug("[trace] " + connection.print() + ", NotAuth yet " + message.startLine());
                masterPending.add(message); // give back
                message = null;
            }
        }
        return message;
    }

    public void onNetworkChange(NetworkStates.NetworkState newState) {
        logger.info("[Network] network change " + newState);
        try {
            networkState = newState;
            // After a network change the live master socket may be stale, so a MayDieTask with a
            // 30000 ms wait pings it and closes it if nothing is read in that time.
            if (newState.connected) {
                if (masterConnection != null && masterConnection.connected) {
                    ioExecutor.execute(new MayDieTask(masterConnection,
                            (int) TimeUnit.SECONDS.toMillis(30)));
                }
                checkConnection();
            } else {
                // With no network, every connection is passed to closeConnection with writeError,
                // which decides per connection whether to close it.
                closeAll(Connection.writeError);
            }
        } catch (Throwable e) {
            logger.errorWithCause("[Network] change error", e);
        }
    }

    public void closeAll(final IOException cause) {
        ioExecutor.execute(new IoExecutor.IoTask("close") {
            @Override
            public void run() {
                if (masterConnection != null) {
                    closeConnection(masterConnection, cause);
                }
                if (!slaverConnections.isEmpty()) {
                    // Iterates a copy so removals made by onClosed cannot disturb the loop.
                    List<Connection> slaver = new ArrayList<Connection>(slaverConnections);
                    for (Connection connection : slaver) {
                        closeConnection(connection, cause);
                    }
                }
            }
        });
    }

    private void closeConnection(Connection connection, IOException cause) {
        if (connection != null) {
            // A WriteException cause closes only connections that are not connected; any other
            // cause closes every connection passed in.
            if (!(cause instanceof Connection.WriteException) || !connection.connected) {
                connection.closeWith(cause);
            }
        }
    }

    @Override
    public void handle(String body, Callback<String> callback) {

    }

    @Override
    public void onClosed(Connection connection, Throwable cause) {
        if (connection == masterConnection) {
            masterPending.onDisconnect();
            masterPending.noAuthed();
            // retrieveUnsent must run before masterConnection is cleared: it compares the
            // connection with masterConnection to choose the master queue, and afterwards the
            // messages would go to the slaver queue.
            retrieveUnsent(connection);
            masterConnection = null;

            logger.errorWithCause("[Connection] master disconnect " + connection.print(), cause);
            notifyDisconnected(cause);
            // An AbortException cause stops reconnection unless LwpConfig.reconnectEnabled is
            // set.
            if (LwpConfig.reconnectEnabled || !(cause instanceof Connection.AbortException)) {
                reconnector.start();
            }
        } else {
            logger.errorWithCause("[Connection] slaver disconnect " + connection.print(), cause);
            // The connection is removed first, so retrieveUnsent sees it is not the master and
            // requeues onto the slaver queue.
            slaverConnections.remove(connection);
            // The slaver queue is only marked disconnected and unauthed when its last connection
            // is gone.
            if (slaverConnections.isEmpty()) {
                slaverPending.onDisconnect();
                slaverPending.noAuthed();
            }
            retrieveUnsent(connection);
            // Work left for slavers starts a replacement slaver connection.
            if (!slaverPending.isEmpty()) {
                connect(LwpConfig.ioMode, ConnectType.SLAVER);
            }
        }
    }

    @Override
    public void onFailed(Connection connection, Throwable cause) {
        // Runs before masterConnection is cleared, for the same queue choice as in onClosed.
        retrieveUnsent(connection);
        ioPoll.unregister(connection);
        if (connection == masterConnection) {
            // The count is reset in onConnecting, so listeners hear UNAVAILABLE only once
            // incrementCount goes above 3 between successful connects.
            if (networkState != null && networkState.incrementCount() > 3) {
                notifyUnavailable();
            }
            masterConnection = null;
            reconnector.restartIfNeeded();
            notifyFailed(cause);
            logger.info("[Connection] master connect failed " + connection.print());
        } else {
            // A false remove means the connection held neither role, for example a master already
            // replaced by a newer connect.
            if (slaverConnections.remove(connection)) {
                logger.info("[Connection] slaver connect failed " + connection.print());
            } else {
                logger.error("[Connection] may master connect failed " + connection.print());
            }
        }
    }

    private synchronized void retrieveUnsent(Connection connection) {
        try {
            // requeue the message this connection had not finished writing
            Message waitMessage = connection.getPendingMessage();
            if (waitMessage != null) {
                // The MessageID is incremented before the message is queued again; the request's
                // entry and its original timeout task are untouched.
                waitMessage.getMessageID().increment();
                logger.info("[Request] request wait buffer " + waitMessage.getMessageID());
                if (connection == masterConnection) {
                    masterPending.add(waitMessage);
                } else {
                    slaverPending.add(waitMessage);
                }
            }
            // retry or fail the sent requests that got no response
            if (!connection.getSentIds().isEmpty()) {
                // Ids no longer in requestsById were already answered or timed out and are
                // skipped.
                Set<String> sendOutMessage = new HashSet<String>(connection.getSentIds().keySet());
                for (String id : sendOutMessage) {
                    if (requestsById.containsKey(id)) {
                        final Request request = requestsById.get(id);
                        logger.info("[Request] retry none response request " + id + " " + connection.print());
                        // Without the retry attribute the request is forgotten and answered
                        // NETWORK_BROKEN; with it, the id is incremented and the request requeued,
                        // still under its original timeout.
                        if (!request.booleanAttr(retry)) {
                            forget(id);
                            respondLocally(request, Constants.Status.NETWORK_BROKEN);
                        } else {
                            request.getMessageID().increment();
                            if (connection == masterConnection) {
                                masterPending.add(request);
                            } else {
                                slaverPending.add(request);
                            }
                        }
                    }
                }
                // Clearing the sent set keeps a later call from handling these ids again.
                connection.getSentIds().clear();
            }
        } catch (Throwable e) {
            logger.errorWithCause("[Retrieve] error", e);
        }
    }

    @Override
    public void onConnecting(Connection connection) {
        // connected is set at socket connect, before auth; onReady later marks the queue authed.
        connection.connected = true;
        if (connection == masterConnection) {
            masterPending.onConnected();
        } else {
            slaverPending.onConnected();
        }
        if (networkState != null) {
            // A successful connect restarts the failure count used by onFailed.
            networkState.resetCount();
        }
        logger.warn("[Connection] network connected " + connection.print());
    }

    @Override
    public void onConnectDone(Connection connection, Throwable error) {
        logger.debug("[Connection] connection done " + connection.print());
        connection.stats.markResult(error == null, connection.getAddress());
    }

    @Override
    public void onReady(Connection connection) {
        connection.paused = true;
        if (networkState != null) {
            logger.warn(String.format("[Stat] %s", connection.stats.print(networkState.type.name)));
        }
        if (connection == masterConnection) {
            // From here pollMaster stops holding messages back for auth, and the reconnect loop is
            // stopped.
            masterPending.onAuthed();
            reconnector.stop();
            logger.warn("[Connection] master connected" + connection.print());
            notifyConnected();
        } else {
            slaverPending.onAuthed();
            logger.warn("[Connection] slaver connected" + connection.print());
        }
    }

    private void logAccess(Request request, Response response) {
        // intAttr gives 0 for sizes never set, so a missing size adds nothing.
        int rh = request.intAttr(headerSize);
        int rb = request.intAttr(bodySize);
        int resh = response.intAttr(headerSize);
        int resb = response.intAttr(bodySize);
        // Duration is end minus pend time: pended at 1000 and answered at 1250 logs 250; the size
        // logged is the sum of all four sizes.
        logger.info(String.format("[Access] %s %s %s %s %s", request.startLine(), request.getId(),
                response.startLine(), request.getEndTime() - request.getPendTime(),
                rb + rh + resb + resh));
        logger.debugFormat("[Request] size %s %s response %s %s",
                rh, rb, resh, resb);
    }

    @Override
    public void onKeepAlive() {
        checkConnection();
    }

    /**
     * Scheduled by send with the request's own timeout and unscheduled by forget when a response
     * arrives.
     */
    class RequestTimeoutTask extends IoExecutor.IoTask {

        Request request;

        RequestTimeoutTask(Request request) {
            super("timeout-" + request.getId(), request.getTimeout());
            this.request = request;
        }

        @Override
        public void run() {
            String id = request.getId();
            // A null here means the request was already answered, so the task does nothing.
            Request re = requestsById.remove(id);
            timeoutsById.remove(id);
            if (re != null) {
                // A request still found in a queue was never written; removing it keeps it from
                // being sent after its timeout answer.
                if (masterPending.remove(request) || slaverPending.remove(request)) {
                    logger.warn(String.format("[Request] not send and timeout %s %s", request.startLine(), request.getId()));
                }
                respondLocally(request, Constants.Status.REQUEST_TIMEOUT);
                // For a request that was sent, a MayDieTask probes whether its connection is still
                // alive.
                Connection connection = request.attr(sendTarget).get();
                if (connection != null) {
                    ioExecutor.execute(new MayDieTask(connection));
                }
            }
        }
    }

    /**
     * Probes a connection: pings it, then after waitTime closes it with idleError if nothing was
     * read during that wait.
     */
    class MayDieTask extends IoExecutor.IoTask {

        Connection connection;
        int waitTime = (int) LwpConfig.reconnectDelay;

        MayDieTask(Connection connection) {
            super("may-die");
            this.connection = connection;
        }

        MayDieTask(Connection connection, int waitTime) {
            this(connection);
            this.waitTime = waitTime;
        }

        @Override
        public void run() {
            // The mayDie attribute lets only one probe per connection run at a time; it is cleared
            // when the probe ends or its ping fails.
            if (connection != null && !connection.booleanAttr(mayDie)) {
                connection.attr(mayDie).set(true);
                try {
                    logger.warn("[Connection] write may die ping " + connection.print());
                    // The shared pingRequest goes to connection.send rather than this manager's
                    // send, so it is never entered in requestsById and its response is not
                    // tracked.
                    connection.send(pingRequest);
                    ioPoll.wakeup();
                } catch (IOException e) {
                    logger.errorWithCause("[Connection] die write error", e);
                    connection.attr(mayDie).set(false);
                    return;
                }
                ioExecutor.execute(new IoExecutor.IoTask("die", waitTime) {
                    @Override
                    public void run() {
                        connection.attr(mayDie).set(false);
                        if (connection.closed) {
                            logger.info("[Connection] may die connection closed " + connection.print());
                        } else {
                            // receive activity
                            if (System.currentTimeMillis() - connection.lastReadTime > waitTime) {
                                // With waitTime 30000, a connection last read 40000 ms ago is
                                // closed here; one read 10000 ms ago is kept.
                                connection.closeWith(Connection.idleError);
                            } else {
                                logger.info("[Connection] not die connection " + connection.print());
                            }
                        }
                    }
                });
            }
        }
    }

    enum NotifyType {
        CONNECTED, DISCONNECTED, UNAVAILABLE, FAILED
    }

    /**
     * Shared by every MayDieTask; it carries no heart-beat attribute and no reply.
     */
    Request pingRequest = Request.request("/!", new MessageID("0", 0));
    /**
     * Notified in registration order on ioExecutor by NotifyTask.
     */
    List<NetworkListener> listeners;

    public void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    private void notifyConnected() {
        ioExecutor.execute(new NotifyTask(NotifyType.CONNECTED, null));
    }

    private void notifyDisconnected(Throwable cause) {
        // The cause is wrapped in a new Exception before reaching listeners.
        ioExecutor.execute(new NotifyTask(NotifyType.DISCONNECTED, new Exception(cause)));
    }

    private void notifyFailed(Throwable cause) {
        ioExecutor.execute(new NotifyTask(NotifyType.FAILED, new Exception(cause)));
    }

    private void notifyUnavailable() {
        ioExecutor.execute(new NotifyTask(NotifyType.UNAVAILABLE, null));
    }

    class NotifyTask extends IoExecutor.IoTask {

        Exception cause;
        NotifyType notifyType;

        NotifyTask(NotifyType notifyType, Exception cause) {
            super("notify");
            this.cause = cause;
            this.notifyType = notifyType;
        }

        @Override
        public void run() {
            for (NetworkListener listener : listeners) {
                switch (notifyType) {
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected(cause);
                        break;
                    case UNAVAILABLE:
                        listener.onNetworkUnavailable();
                        break;
                    case FAILED:
                        listener.onConnectFailed(cause);
                        break;
                }
            }
        }
    }

    /**
     * Per-role connection limit; connect checks only SLAVER's max of 3, while a master connect
     * always replaces the current master.
     */
    public enum ConnectType {
        MASTER(1),
        SLAVER(3);

        int max;

        ConnectType(int max) {
            this.max = max;
        }
    }
}
