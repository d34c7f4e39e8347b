/*
 * Blocking-socket Connection: doConnect opens a plain Socket to remoteAddress and keeps its
 * streams, writes go straight to the output stream, and closing closes the socket.
 */
package app.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class BioConnection extends Connection {

    InputStream input;
    OutputStream outputStream;
    Socket socket;

    public BioConnection(Connection.Listener listener, IoPoll ioPoll, LoginSession loginSession) {
        super(Connection.IoType.BIO, listener, ioPoll, loginSession);
    }

    @Override
    public void doConnect() throws IOException {
        socket = new Socket();
        socket.connect(remoteAddress);
        configureSocket(socket);
        input = socket.getInputStream();
        outputStream = socket.getOutputStream();
        // The streams are obtained and onConnected runs before the poll sees this connection, so
        // polling never starts on a connection without streams.
        onConnected();
        poll.register(this);
    }

    @Override
    protected void doWrite(ByteBuffer buffer) throws IOException {
        outputStream.write(buffer.array());
    }

    @Override
    protected void doClose() throws IOException {
        socket.close();
    }

    @Override
    protected Socket socket() {
        return this.socket;
    }

    @Override
    public String toString() {
        return print();
    }
}
