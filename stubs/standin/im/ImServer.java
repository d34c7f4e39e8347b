package standin.im;

import com.alibaba.wukong.idl.auth.client.OAuthIService;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.im.client.CloudSettingIService;
import com.alibaba.wukong.idl.im.client.IDLConversationService;
import com.alibaba.wukong.idl.im.client.IDLMessageService;
import com.alibaba.wukong.idl.im.client.IDLMessageStatusService;
import com.alibaba.wukong.idl.im.client.IDLSendService;
import com.alibaba.wukong.idl.trace.client.AppStatusService;
import com.alibaba.wukong.idl.user.client.UserIService;
import com.selrovel.idl.Alias;
import com.selrovel.idl.NoAuth;
import com.selrovel.idl.service.ResultError;
import com.selrovel.idl.service.ServiceKeyUtil;
import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.users.UserStore;

/**
 * Stand-in IM server (stubs/) for the LWP link of the IM SDK, in place of the IM service that
 * can't be had here. It listens on the loopback address for plain LWP ("tcp://") and for LWP
 * inside WTLS packets ("lws://", with a key pair of its own in a keystore that keytool makes on
 * first use), answers /!, /reg and /subscribe, runs /r/Domain/method calls on the domains
 * registered with serve() using the SDK's pack codec, takes chunked uploads (/up/...) and serves
 * the stored media over HTTP, and sends pushes. Its users are those of the shared user store
 * (standin.users.UserStore); the IM domains are OAuthI, Profiles (UserI, CloudSettingI,
 * AppStatus) and Chats (IDLSend, IDLConversation, IDLMessage, IDLMessageStatus). Runnable alone:
 * see main.
 */
public class ImServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] STORE_PASSWORD = "standin-im".toCharArray();

    private final PrivateKey lwsKey;
    private final byte[] certificate;
    private final ServerSocket tcp;
    private final ServerSocket lws;
    final Media media;
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final Map<String, Object> domains = new ConcurrentHashMap<String, Object>();
    private final Map<String, Class<?>> interfaces = new ConcurrentHashMap<String, Class<?>>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<String, Long>();
    final UserStore users = UserStore.open();
    final OAuthI oauth = new OAuthI();
    final Profiles profiles = new Profiles();
    final Chats chats = new Chats(this);
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    private ImServer(PrivateKey lwsKey, byte[] certificate) throws IOException {
        this.lwsKey = lwsKey;
        this.certificate = certificate;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(0, 50, loopback);
        lws = new ServerSocket(0, 50, loopback);
        media = new Media(loopback);
        serve(OAuthIService.class, oauth);
        serve(UserIService.class, profiles);
        serve(CloudSettingIService.class, profiles);
        serve(AppStatusService.class, profiles);
        serve(IDLSendService.class, chats);
        serve(IDLConversationService.class, chats);
        serve(IDLMessageService.class, chats);
        serve(IDLMessageStatusService.class, chats);
        accept(tcp, null);
        accept(lws, lwsKey);
    }

    /**
     * Starts on free ports. The keystore file holds the LWS key pair; keytool creates it when
     * it is missing.
     */
    public static ImServer start(File keystore) throws Exception {
        if (!keystore.exists()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "lws",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=standin-im",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            drain(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed to create " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            store.load(in, STORE_PASSWORD);
        } finally {
            in.close();
        }
        return new ImServer((PrivateKey) store.getKey("lws", STORE_PASSWORD),
                store.getCertificate("lws").getEncoded());
    }

    /**
     * Usage: ImServer FILES_DIR [tcp|lws]. Starts the server and writes FILES_DIR/hosts.txt (the
     * address the client connects to), FILES_DIR/certs/default (the LWS certificate) and
     * FILES_DIR/media.txt (the media base URLs): point it at the app's files directory. The
     * keystore is ./standin-im.p12 unless the system property standin.im.keystore names another
     * file.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : ".");
        boolean useLws = args.length > 1 && "lws".equals(args[1]);
        ImServer server = start(new File(System.getProperty("standin.im.keystore", "standin-im.p12")));
        new File(dir, "certs").mkdirs();
        write(new File(dir, "hosts.txt"), ((useLws ? server.lwsUri() : server.tcpUri()) + "\n").getBytes(UTF8));
        write(new File(new File(dir, "certs"), "default"), server.certificate());
        write(new File(dir, "media.txt"), (server.mediaUrl() + "\n" + server.privateMediaUrl() + "\n").getBytes(UTF8));
        System.out.println("IM server: " + server.tcpUri() + " " + server.lwsUri()
                + " media " + server.mediaUrl());
        Thread.currentThread().join(); // serves until the process is stopped
    }

    public URI tcpUri() {
        return URI.create("tcp://" + tcp.getInetAddress().getHostAddress() + ":" + tcp.getLocalPort());
    }

    public URI lwsUri() {
        return URI.create("lws://" + lws.getInetAddress().getHostAddress() + ":" + lws.getLocalPort());
    }

    public String mediaUrl() {
        return media.url("/media/");
    }

    public String privateMediaUrl() {
        return media.url("/private/");
    }

    /** The X.509 certificate (DER) of the LWS key. */
    public byte[] certificate() {
        return certificate;
    }

    public void stop() {
        closeQuietly(tcp);
        closeQuietly(lws);
        media.stop();
        dropLinks();
    }

    /** Closes every client connection, as a server restart would. */
    public void dropLinks() {
        for (Link link : links) {
            link.close();
        }
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    public OAuthI oauth() {
        return oauth;
    }

    public Profiles profiles() {
        return profiles;
    }

    public Chats chats() {
        return chats;
    }

    /**
     * The user openId as a caller of the domains, for the stand-in's own API (e.g.
     * chats().send(model, server.as(openId))): a link of no connection.
     */
    public Link as(long openId) {
        return new Link(this, openId);
    }

    OAuthModel issueTokens(long openId) {
        OAuthModel tokens = new OAuthModel();
        tokens.openId = openId;
        tokens.accessToken = newToken();
        tokens.refreshToken = newToken();
        accessTokens.put(tokens.accessToken, openId);
        refreshTokens.put(tokens.refreshToken, openId);
        return tokens;
    }

    /** The user of a refresh token, which it uses up; null for an unknown one. */
    Long refresh(String refreshToken) {
        return refreshToken == null ? null : refreshTokens.remove(refreshToken);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Makes the methods of an IDL service interface callable: impl has, for each method it
     * serves, a public method of the same name taking the same arguments (without the
     * RequestHandler) and then the calling Link, returning the result.
     */
    public void serve(Class<?> idl, Object impl) {
        String domain = ServiceKeyUtil.getServiceDomainFromClass(idl.getSimpleName());
        interfaces.put(domain, idl);
        domains.put(domain, impl);
    }

    /**
     * Sends topic's push ("/s/topic") with the model to every link the user is logged in on. The
     * future gives how many of them answered 200.
     */
    public CompletableFuture<Integer> push(long openId, String topic, Object model) {
        return push(openId, topic, model, null);
    }

    /** As push, but not on the link except (the caller's own). */
    CompletableFuture<Integer> push(long openId, String topic, Object model, Link except) {
        final List<CompletableFuture<Integer>> acks = new ArrayList<CompletableFuture<Integer>>();
        for (Link link : linksOf(openId)) {
            if (link != except) {
                acks.add(push(link, topic, model));
            }
        }
        return CompletableFuture.allOf(acks.toArray(new CompletableFuture[0])).handle((v, e) -> {
            int ok = 0;
            for (CompletableFuture<Integer> ack : acks) {
                ok += !ack.isCompletedExceptionally() && ack.join() == 200 ? 1 : 0;
            }
            return ok;
        });
    }

    CompletableFuture<Integer> push(Link link, String topic, Object model) {
        Request request = Request.newRequest("/s/" + topic);
        request.header("dt", "p");
        try {
            request.payload(CastFactory.getCast("p").cast(model, true));
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot encode " + model, e);
        }
        return link.push(request);
    }

    /** Ends the user's tokens and sends /push/kickout on each of the user's links. */
    public void kickOut(long openId) {
        kickOut(openId, null);
    }

    /** As kickOut, but keeps the link except (the caller's own) and its token. */
    void kickOut(long openId, Link except) {
        for (Link link : linksOf(openId)) {
            if (link != except) {
                accessTokens.remove(link.token);
                link.openId = null;
                link.push(Request.newRequest("/push/kickout"));
            }
        }
        if (except == null) {
            accessTokens.values().removeAll(Arrays.asList(openId));
        }
    }

    private List<Link> linksOf(long openId) {
        List<Link> list = new ArrayList<Link>();
        for (Link link : links) {
            Long user = link.openId;
            if (user != null && user == openId) {
                list.add(link);
            }
        }
        return list;
    }

    /** Whether the user has a link that is logged in. */
    public boolean isOnline(long openId) {
        return !linksOf(openId).isEmpty();
    }

    /** A link has subscribed or registered with a token: it gets what its user missed while offline. */
    void online(Link link) {
        chats.online(link);
    }

    private void accept(final ServerSocket listener, final PrivateKey key) {
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket socket = listener.accept();
                        socket.setTcpNoDelay(true);
                        final Link link = new Link(ImServer.this, socket, key);
                        links.add(link);
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                link.run();
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    void closed(Link link) {
        links.remove(link);
    }

    Response handle(Link link, Request request) {
        String url = request.url();
        if ("/!".equals(url)) {
            heartbeats.incrementAndGet();
            return Response.response(request, 200);
        } else if ("/reg".equals(url) || "/subscribe".equals(url)) {
            String token = request.header("token");
            if (token == null && "/reg".equals(url)) {
                link.openId = null;
                return Response.response(request, 200);
            }
            Long openId = token == null ? null : accessTokens.get(token);
            if (openId == null) {
                return text(request, 401, "UNAUTHORIZED_ERR: unknown token");
            }
            link.openId = openId;
            link.token = token;
            Response response = Response.response(request, 200);
            if ("/reg".equals(url)) {
                response.header("reg-uid", String.valueOf(openId));
            }
            return response;
        } else if (url.startsWith(ServiceKeyUtil.PATH_START)) {
            return rpc(link, request);
        } else if (url.startsWith("/up/")) {
            return media.upload(request);
        }
        return text(request, 404, "NOT_FOUND_ERR: " + url);
    }

    /**
     * /r/Domain/method: the arguments are decoded with the types the IDL interface declares, and
     * the result is encoded with the type of its RequestHandler.
     */
    private Response rpc(Link link, Request request) {
        String[] path = request.url().substring(ServiceKeyUtil.PATH_START.length()).split(ServiceKeyUtil.PATH_SEP);
        Class<?> idl = path.length == 2 ? interfaces.get(path[0]) : null;
        Method method = idl == null ? null : idlMethod(idl, path[1]);
        if (method == null) {
            return text(request, 404, "NOT_FOUND_ERR: " + request.url());
        }
        if (link.openId == null && !method.isAnnotationPresent(NoAuth.class)) {
            return text(request, 401, "UNAUTHORIZED_ERR: not logged in");
        }
        Type[] params = method.getGenericParameterTypes();
        Type resultType = ((ParameterizedType) params[params.length - 1]).getActualTypeArguments()[0];
        Class<?>[] classes = Arrays.copyOf(method.getParameterTypes(), params.length);
        classes[params.length - 1] = Link.class;
        Cast cast = CastFactory.getCast(request.header("dt"));
        Object[] args = new Object[params.length];
        Method target;
        try {
            if (params.length > 1) {
                Object[] decoded = cast.cast(request.payload(), Arrays.copyOf(params, params.length - 1));
                System.arraycopy(decoded, 0, args, 0, decoded.length);
            }
            target = domains.get(path[0]).getClass().getMethod(method.getName(), classes);
        } catch (NoSuchMethodException e) {
            return text(request, 404, "NOT_FOUND_ERR: " + request.url());
        } catch (Exception e) {
            return text(request, 400, "BAD_REQUEST_ERR: " + e);
        }
        args[params.length - 1] = link;
        Response response;
        Object body;
        try {
            body = target.invoke(domains.get(path[0]), args);
            response = Response.response(request, 200);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            body = cause instanceof RpcError ? new ResultError(((RpcError) cause).code, cause.getMessage())
                    : new ResultError("500", String.valueOf(cause));
            response = Response.response(request, 500);
        }
        response.header("dt", request.header("dt") == null ? "p" : request.header("dt"));
        if (response.startLine() == 500 || resultType != Void.class) {
            try {
                response.payload(cast.cast(body, true));
            } catch (Exception e) {
                return text(request, 400, "BAD_REQUEST_ERR: cannot encode " + e);
            }
        }
        return response;
    }

    private static Method idlMethod(Class<?> idl, String name) {
        for (Method method : idl.getMethods()) {
            Alias alias = method.getAnnotation(Alias.class);
            if (name.equals(alias != null ? alias.value() : method.getName())) {
                return method;
            }
        }
        return null;
    }

    static Response text(Request request, int status, String text) {
        Response response = Response.response(request, status);
        response.payload(text.getBytes(UTF8));
        return response;
    }

    static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "standin-im");
        thread.setDaemon(true);
        thread.start();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        while (in.read(buf) != -1) {
            // keytool's prompts and notes
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
