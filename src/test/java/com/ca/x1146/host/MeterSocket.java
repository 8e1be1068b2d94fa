/*
 * Shadows BluetoothSocket with two Pipes: toApp feeds the app's input stream, and fromApp takes
 * what the app writes. Each Pipe is a queue guarded by its own monitor, so readers and writers may
 * be any threads. Closing the socket closes both pipes and wakes any blocked reader.
 */
package com.ca.x1146.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * An RFCOMM socket's two byte streams, as any thread may use them (Robolectric's piped streams
 * break once the thread that last read or wrote them ends). Closing the socket or either end ends
 * the link.
 */
@Implements(BluetoothSocket.class)
public class MeterSocket extends ShadowBluetoothSocket {

    /** Bytes towards the app, and bytes from it. */
    final Pipe toApp = new Pipe();
    /**
     * The fields are package-visible so that code in this package can work the other ends of both
     * pipes.
     */
    final Pipe fromApp = new Pipe();

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toApp.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return fromApp.out;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        // super.close runs first to keep Robolectric's own socket state, then both pipes close.
        super.close();
        toApp.close();
        fromApp.close();
    }

    static final class Pipe {
        /**
         * Holds values from 0 to 255, so read can return them directly as the InputStream contract
         * requires.
         */
        private final ArrayDeque<Integer> bytes = new ArrayDeque<>();
        private boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                synchronized (Pipe.this) {
                    // The loop rechecks after every wakeup and blocks until a byte arrives or the
                    // pipe closes.
                    while (bytes.isEmpty() && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            // read may only throw IOException, so an interruption is wrapped in
                            // one.
                            throw new IOException(e);
                        }
                    }
                    // Bytes left after close are still delivered, and only then does -1 mark the
                    // end of the stream.
                    return bytes.isEmpty() ? -1 : bytes.poll();
                }
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return bytes.size();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                synchronized (Pipe.this) {
                    // A write after close fails, like a write to a broken link.
                    if (closed) throw new IOException("link closed");
                    // Only the low 8 bits are kept: write(0x1FF) queues 255.
                    bytes.add(b & 0xFF);
                    // Wakes readers that are waiting in read.
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void close() {
            // notifyAll wakes every blocked reader so each can return -1 once the queue is empty.
            closed = true;
            notifyAll();
        }
    }
}
