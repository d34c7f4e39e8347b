package standin.im;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.media.MediaId;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import image.MediaIdPacker;
import image.MediaType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in IM server (stubs/): the upload steps of the LWP link and the media download server.
 * /up/pre opens a task and names the fragment size, /up/frag stores fragment i, /up/ci stores the
 * last one, checks the CRC32 of the whole file and gives it a media id ("@" + base64url of the
 * packed MediaId), /up/abt drops the task. GET mediaUrl + the id's file name serves the bytes.
 */
class Media {

    /** The fragment size /up/pre asks for; the client makes it larger past ten fragments. */
    static final int FRAGMENT = 64 * 1024;

    private final HttpServer http;
    private final Map<String, TreeMap<Integer, byte[]>> tasks = new ConcurrentHashMap<String, TreeMap<Integer, byte[]>>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicLong sequence = new AtomicLong();

    Media(InetAddress address) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                download(exchange);
            }
        });
        http.start();
    }

    String url(String path) {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + path;
    }

    void stop() {
        http.stop(0);
    }

    /**
     * The "up-req" header reads "taskId;index;mediaType[;flags][;crc32=N]"; the answer's
     * "up-resp" reads "taskId&nextIndex[&fragmentSize]".
     */
    Response upload(Request request) {
        String[] upReq = String.valueOf(request.header("up-req")).split(";");
        if (upReq.length < 3) {
            return ImServer.text(request, 400, "BAD_REQUEST_ERR: up-req");
        }
        String url = request.url();
        if ("/up/pre".equals(url)) {
            String taskId = Long.toHexString(sequence.incrementAndGet()) + Long.toHexString(System.nanoTime());
            tasks.put(taskId, new TreeMap<Integer, byte[]>());
            return answer(request, taskId + "&0&" + FRAGMENT);
        }
        TreeMap<Integer, byte[]> fragments = tasks.get(upReq[0]);
        if (fragments == null) {
            return ImServer.text(request, 404, "NOT_FOUND_ERR: upload " + upReq[0]);
        }
        int index = Integer.parseInt(upReq[1]);
        if (request.payload() != null) {
            fragments.put(index, request.payload());
        }
        if ("/up/frag".equals(url)) {
            return answer(request, upReq[0] + "&" + (index + 1));
        } else if ("/up/abt".equals(url)) {
            tasks.remove(upReq[0]);
            return answer(request, upReq[0] + "&" + index);
        } else if (!"/up/ci".equals(url)) {
            return ImServer.text(request, 404, "NOT_FOUND_ERR: " + url);
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] fragment : fragments.values()) {
            whole.write(fragment, 0, fragment.length);
        }
        byte[] bytes = whole.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        if (!request.header("up-req").endsWith(";crc32=" + crc.getValue())) {
            return ImServer.text(request, 400, "BAD_REQUEST_ERR: crc32 mismatch");
        }
        try {
            String mediaId = store(MediaType.fromId(Integer.parseInt(upReq[2])), bytes);
            tasks.remove(upReq[0]);
            Response response = answer(request, upReq[0] + "&" + fragments.size());
            response.payload(("{\"mediaId\":\"" + mediaId + "\"}").getBytes("UTF-8"));
            return response;
        } catch (Exception e) {
            return ImServer.text(request, 400, "BAD_REQUEST_ERR: " + e.getMessage());
        }
    }

    /**
     * Images get their size into the id, as the client's file names and layouts use it.
     */
    private String store(MediaType type, byte[] bytes) throws IOException {
        MediaId mediaId = new MediaId(type);
        mediaId.setSequence(sequence.incrementAndGet());
        if (type.name().startsWith("IMAGE")) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                mediaId.setWidth(image.getWidth());
                mediaId.setHeight(image.getHeight());
            }
        }
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(new MediaIdPacker().pack(mediaId));
        files.put(id, bytes);
        return "@" + id;
    }

    private static Response answer(Request request, String upResp) {
        Response response = Response.response(request, 200);
        response.header("up-resp", upResp);
        return response;
    }

    /**
     * The file name starts with the id, then "_" or "." (sizes, thumb, extension).
     */
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes = null;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (name.startsWith(file.getKey() + "_") || name.startsWith(file.getKey() + ".")) {
                bytes = file.getValue();
            }
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }
}
