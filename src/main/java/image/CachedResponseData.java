package image;

import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;

import java.util.Map;
import java.util.TreeMap;

/**
 * An answer as the request engine keeps and delivers it: status, body, headers (looked up without
 * regard to case) and, for a failure, its description.
 */
public class CachedResponseData implements Response {
    private final int statusCode;
    private final RequestInputStream data;
    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private final String error;

    /**
     * A cached answer; type is its content type, used when the headers have none.
     */
    public CachedResponseData(RequestInputStream data, Map<String, String> headers, String type) {
        this(200, data, headers, type, null);
    }

    public CachedResponseData(int statusCode, RequestInputStream data, Map<String, String> headers, String type, String error) {
        this.statusCode = statusCode;
        this.data = data;
        this.error = error;
        if (headers != null) {
            this.headers.putAll(headers);
        }
        if (type != null && !this.headers.containsKey("Content-Type")) {
            this.headers.put("Content-Type", type);
        }
    }

    @Override
    public RequestInputStream getResponseBody() {
        return data;
    }

    @Override
    public boolean isSuccess() {
        return error == null;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return headers;
    }

    @Override
    public String getResponseHeader(String name) {
        return headers.get(name);
    }

    @Override
    public String getErrorDescription() {
        return error;
    }
}
