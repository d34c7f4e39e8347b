/*
 * Unchecked exception for wire encoding and decoding failures. Its constructors take no detail, a
 * message, or a cause to wrap.
 */
package app.auth;

public class WireException extends RuntimeException{

    public WireException(){
        super();
    }

    public WireException(String msg){
        super(msg);
    }

    public WireException(Throwable e){
        super(e);
    }
}
