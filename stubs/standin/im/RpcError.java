package standin.im;

/**
 * Stand-in IM server (stubs/): thrown by a domain method to fail an RPC; the client gets a 500
 * whose body is a ResultError with this code and reason.
 */
public class RpcError extends RuntimeException {

    final String code;

    public RpcError(String code, String reason) {
        super(reason);
        this.code = code;
    }
}
