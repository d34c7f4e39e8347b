/*
 * Runs blocking-socket I/O for BioConnection instances by giving each attached connection two
 * executor tasks. A read task pulls up to 4096 bytes from the connection's input and hands them to
 * onData. A write task takes the next outgoing message from the Pollable, hands it to send and
 * writes it with flush. Both tasks are stored in the connection's attributes so detach and stop
 * can find and stop them. A failure in either task stops that task and schedules closeWith on the
 * executor, and closeWith unregisters the connection, which leads back to detach.
 */
package app.auth;

import com.selrovel.protocol.core.Message;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BioPoll implements IoPoll {
    Logger logger = LoggerRegistry.getLogger();

    IoExecutor ioExecutor;
    Connection.Pollable pollAble;
    List<Connection> connections;

    public BioPoll(IoExecutor ioExecutor, Connection.Pollable pollAble) {
        this.ioExecutor = ioExecutor;
        this.pollAble = pollAble;
        connections = new ArrayList<>();
    }

    @Override
    public void start() {

    }

    public BioConnection newConnection(Connection.Listener listener, LoginSession register) {
        return new BioConnection(listener, this, register);
    }

    public void attach(final BioConnection connection) {
        // Inside these anonymous tasks, stop() resolves to the task's own stop method, not
        // BioPoll.stop, so a failure ends only this task.
        final IoExecutor.IoTask read = new IoExecutor.IoTask("bio-read", 0, true) {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    int len = connection.input.read(buffer);
                    if (len == -1)
                        throw new EOFException();
                    // Only the len bytes actually read are wrapped, so a 10-byte read passes 10
                    // bytes, not the whole 4096-byte array.
                    connection.onData(ByteBuffer.wrap(buffer, 0, len));
                } catch (final Exception e) {
                    stop();
                    ioExecutor.execute(new IoExecutor.IoTask("close-connection") {
                        @Override
                        public void run() {
                            connection.closeWith(e);
                        }
                    });
                }
            }
        };

        final IoExecutor.IoTask write = new IoExecutor.IoTask("bio-write", 0, true) {
            @Override
            public void run() {
                try {
                    Message out = pollAble.pollMessage(connection, 120000L);
                    if (connection.closed) {
                        stop();
                        if (out != null) {
                            pollAble.requeue(connection, out);
                        }
                    } else {
                        if (out != null) {
                            // Connection.send only parks the message in the connection's single
                            // pending slot. It throws NotReadyException while not connected and
                            // BusyException while an earlier message is still pending.
                            while (true)
                                try {
                                    connection.send(out);
                                    pollAble.onSent(out, connection);
                                    // onSent is reported as soon as send accepts the message,
                                    // before flush writes it; a delay of 0 lets the task run again
                                    // at once.
                                    this.delay = 0;
                                    break;
                                } catch (IOException e) {
                                    if (e instanceof Connection.NotReadyException) {
                                        // When the connection is not connected yet, the message
                                        // goes back to the Pollable and the task waits 1000 ms
                                        // before trying again, without flushing.
                                        pollAble.requeue(connection, out);
                                        this.delay = 1000;
                                        return;
                                    }
                                    logger.errorWithCause("[IO] write data error", e);
                                    // Any other send error, such as a busy slot, is logged and
                                    // flush writes the older pending message, so the next pass of
                                    // the loop can take the slot.
                                    connection.flush();
                                }
                        }
                        connection.flush();
                    }
                } catch (Exception e) {
                    stop();
                    ioExecutor.execute(new IoExecutor.IoTask("close-connection") {
                        @Override
                        public void run() {
                            connection.closeWith(e);
                        }
                    });
                }
            }
        };

        connection.attr(MessageAttrs.connRead).set(read);
        connection.attr(MessageAttrs.connWrite).set(write);

        ioExecutor.schedule(read);
        ioExecutor.schedule(write);

        connections.add(connection);
    }

    public void detach(BioConnection connection) {
        // remove returns false for a connection that was never attached or was already detached,
        // so tasks are stopped at most once per attach.
        if (connections.remove(connection))
            stopTasks(connection);
    }

    private void stopTasks(Connection connection) {
        IoExecutor.IoTask read;
        IoExecutor.IoTask write;
        if ((read = connection.attr(MessageAttrs.connRead).get()) != null) {
            read.stop();
        }

        if ((write = connection.attr(MessageAttrs.connWrite).get()) != null) {
            write.stop();
        }
    }

    @Override
    public void wakeup() {
        pollAble.wakeup();
    }

    @Override
    public void stop() {
        for (Connection connection : connections)
            stopTasks(connection);
        connections.clear();
    }

    @Override
    public Connection createConnection(Connection.Listener listener, LoginSession register) {
        return newConnection(listener, register);
    }

    @Override
    public void unregister(Connection connection) {
        detach((BioConnection) connection);
    }

    @Override
    public void register(Connection connection) throws IOException {
        attach((BioConnection) connection);
    }

}
