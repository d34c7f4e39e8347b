package image;

/**
 * Why a request of the request engine failed: the HTTP status (0 without one) and a description.
 */
public class RequestError extends Exception {
    private final int statusCode;

    public RequestError() {
        this(0, null);
    }

    public RequestError(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
