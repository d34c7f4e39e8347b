/*
 * Poller contract: it makes connections, adds them to or removes them from I/O scheduling, and
 * starts, stops or wakes the poller.
 */
package app.auth;

import java.io.IOException;

public interface IoPoll<T extends Connection> {

    public T createConnection(Connection.Listener listener, LoginSession register);

    public abstract void start() throws Exception;

    public abstract void stop() ;

    public abstract void wakeup();

    void unregister(T conn);

    void register(T conn) throws IOException;
}
