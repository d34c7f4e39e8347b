/*
 * Non-blocking SocketChannel transport for Connection. doConnect opens the channel, registers it
 * with the poll and starts connecting. send turns on write interest on the selection key set
 * through setSelectionKey. doWrite writes every byte and then clears that interest again.
 */
package app.auth;

import com.selrovel.protocol.core.Message;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NioConnection extends Connection {
    SelectionKey key;
    SocketChannel socketChannel;

    public NioConnection(Listener listener, IoPoll poll, LoginSession register) {
        super(IoType.NIO, listener, poll, register);
    }

    @Override
    public void doConnect() throws IOException {
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        configureSocket(socketChannel.socket());
        poll.register(this);
        socketChannel.connect(remoteAddress);

    }

    @Override
    protected void doClose() throws IOException {

        socketChannel.close();
    }

    @Override
    public void send(Message message) throws IOException {
        super.send(message);
        updateInterest(key, SelectionKey.OP_WRITE, true);
    }

    // returns whether the interest set was changed
    final boolean updateInterest(SelectionKey key, int op, boolean state) {
        int ops;
        boolean changed;
        try {
            ops = key.interestOps();
            changed = (state != ((ops & op) == op));
            if (changed) {
                key.interestOps(state ? (ops | op) : (ops & ~op));
            }
        } catch (CancelledKeyException e) {
            changed = false;
        }
        return changed;
    }

    @Override
    protected void doWrite(ByteBuffer data) throws IOException {
        // A non-blocking write may take fewer bytes than remain in data, and flush drops data
        // afterwards, so it writes until nothing remains.
        while (data.hasRemaining()) {
            this.socketChannel.write(data);
        }
        updateInterest(key, SelectionKey.OP_WRITE, false);
    }


    public void setSelectionKey(SelectionKey key) {
        this.key = key;
    }

    @Override
    protected Socket socket() {
        // Null until doConnect opens the channel.
        return socketChannel != null ? socketChannel.socket() : null;
    }

    @Override
    public String toString() {
        return print();
    }
}
