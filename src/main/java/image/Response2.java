package image;

/**
 * An answer of the request engine: a result or an error. An intermediate answer (a stale cache
 * entry) is followed by the one from the network.
 */
public class Response2<T> {
    public final T result;
    public final RequestError error;
    public boolean intermediate = false;

    private Response2(T result, RequestError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response2<T> success(T result) {
        return new Response2<T>(result, null);
    }

    public static <T> Response2<T> error(RequestError error) {
        return new Response2<T>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
