/*
 * Runs non-blocking socket connections on one NIO Selector. start opens the selector and schedules
 * an nio-worker task. Each pass of that task sends at most one queued message per registered
 * connection, then selects for up to timeout ms. Ready keys finish pending connects, flush writes,
 * or hand incoming bytes to their connection through one shared buffer. An exception on a key
 * cancels it and closes that connection on the executor. The connection list is changed and copied
 * only while holding its own lock.
 */
package app.auth;

import com.selrovel.protocol.core.Message;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SocketSelector implements IoPoll {

    ByteBuffer readBuffer;
    long timeout = 1000;
    Selector selector;
    final List<Connection> list;
    Connection.Pollable connectionPoller;
    IoExecutor ioExecutor;

    @Override
    public Connection createConnection(Connection.Listener listener, LoginSession loginSession) {
        return newConnection(listener, loginSession);
    }

    @Override
    public void unregister(Connection connection) {
        unregister((NioConnection) connection);
    }

    @Override
    public void register(Connection connection) throws IOException {
        register((NioConnection) connection);
    }

    public SocketSelector(IoExecutor ioExecutor, Connection.Pollable pollAble) {
        // A single 4096-byte buffer serves all connections. readFrom flips it before onData and
        // compacts it afterwards, so bytes that onData leaves unread stay at the front for the
        // next read.
        this.readBuffer = ByteBuffer.allocate(4096);
        this.connectionPoller = pollAble;
        this.ioExecutor = ioExecutor;
        this.list = new ArrayList<Connection>();
    }

    @Override
    public void start() throws Exception{
        this.selector = Selector.open();
        IoExecutor.IoTask nio = new IoExecutor.IoTask("nio-worker") {
            @Override
            public void run() {
                try {
                    // The selectNow inside select clears the pending wakeup that this call sets,
                    // so the select(timeout) after it can still wait the full timeout.
                    wakeup();
                    select(timeout);
                } catch (IOException e) {
                    stop();
                }
            }
        };
        ioExecutor.schedule(nio);
    }

    public NioConnection newConnection(Connection.Listener listener, LoginSession loginSession) {
        return new NioConnection(listener, this, loginSession);
    }

    @Override
    public void wakeup() {
        flushOutgoing(0);
        this.selector.wakeup();
    }

    private void flushOutgoing(long timeout) {
        List<Connection> snapshot;
        synchronized (list) {
            snapshot = new ArrayList<Connection>(list);
        }
        for (Connection connection : snapshot) {
            // With timeout 0 this sends at most one message per connection per call. A failed send
            // gives the message back through requeue.
            Message out = connectionPoller.pollMessage(connection, timeout);
            if (out != null) {
                try {
                    connection.send(out);
                    connectionPoller.onSent(out, connection);
                } catch (IOException e) {
                    connectionPoller.requeue(connection, out);
                }
            }
        }
    }

    public void register(NioConnection connection) throws IOException {
        synchronized (list) {
            this.list.add(connection);
        }
        // Keys start with only OP_CONNECT, and read and write interest is added after
        // finishConnect succeeds. Attaching the connection to the key is how connectionOf finds it
        // later.
        connection.socketChannel.register(selector, SelectionKey.OP_CONNECT, connection);
    }

    public void unregister(NioConnection connection) {
        synchronized (list) {
            this.list.remove(connection);
        }
    }

    @Override
    public void stop() {
        try {
            selector.close();
        } catch (IOException e) {
        }
    }

    private void select(long timeout) throws IOException {
        // selectNow returns at once when keys are already ready, and select waits up to timeout
        // only when none are.
        if (this.selector.selectNow() != 0 || selector.select(timeout) != 0) {
            Set<SelectionKey> set = selector.selectedKeys();
            Iterator<SelectionKey> it = set.iterator();

            while (it.hasNext()) {
                SelectionKey key = null;
                try {
                    key = it.next();
                    // The Selector never clears selectedKeys by itself, so without this remove the
                    // key would be handled again on the next pass.
                    it.remove();

                    if (key.isValid()) {
                        NioConnection connection = connectionOf(key);
                        // Writability is tested first, so a key that is both writable and readable
                        // only flushes on this pass.
                        if (key.isWritable()) {
                            connection.flush();
                        }else if (key.isReadable()) {
                            readFrom(key);
                        }else if (key.isConnectable()) {
                            SocketChannel sc = (SocketChannel)key.channel();
                            sc.configureBlocking(false);
                            connection.setSelectionKey(key);
                            if(sc.finishConnect()){
                                // & binds tighter than |, so this is (ops & ~OP_CONNECT) | OP_READ
                                // | OP_WRITE: connect interest is dropped and read and write are
                                // added. If finishConnect returns false, OP_CONNECT stays set and
                                // the connect is retried on a later pass.
                                key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                connection.onConnected();
                            }
                        }
                    }
                } catch (final Exception e) {
                    if (key != null) {
                        try {
                            key.cancel();
                            final Connection connection = (Connection) key.attachment();
                            // The close runs as its own IoTask, so the remaining keys in this pass
                            // are still processed.
                            ioExecutor.execute(new IoExecutor.IoTask("close-connection") {
                                @Override
                                public void run() {
                                    connection.closeWith(e);
                                }
                            });
                        } catch (Exception e1) {
                        }
                    }
                }
            }
        }
    }

    private void readFrom(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        while (true) {
            // The loop ends when a read returns 0, which includes a full buffer. A return of -1
            // means end of stream and becomes EOFException, so select cancels the key and closes
            // the connection.
            int count =  socketChannel.read(readBuffer);
            if (count == 0) {
                return;
            } else if (count == -1) {
                throw new EOFException();
            }
            ((Buffer) readBuffer).flip();
            connectionOf(key).onData(readBuffer);
            readBuffer.compact();
        }
    }

    private NioConnection connectionOf(SelectionKey key) {
        return (NioConnection) key.attachment();
    }
}
