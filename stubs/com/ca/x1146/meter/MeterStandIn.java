/*
 * Stand-in for the Bluetooth multimeter (a device, not rebuilt). It answers Modbus ASCII as
 * slave 1 on the two streams of the Bluetooth socket the app opened: function 3 reads its
 * registers, function 16 writes them; an address it lacks gets exception 2. Its caller fills the
 * register map (measure frame at 0xA048, filter 0x7000, hold mode 0x7012, model 2, serial 3,
 * firmware 10, date 15, hardware 19) and can cut it off to lose the link.
 */
package com.ca.x1146.meter;

import com.ca.modbuslib.AsciiMaster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeterStandIn {

    public static final int SLAVE_ID = 1;

    private final Map<Integer, Integer> mRegisters = new ConcurrentHashMap<>();
    private InputStream mFromApp;
    private OutputStream mToApp;
    private Thread mThread;
    private volatile boolean mRunning;
    private volatile boolean mRefuseWrites;

    /** Sets 16-bit registers from address on. */
    public MeterStandIn putRegisters(int address, int... values) {
        for (int i = 0; i < values.length; i++) {
            mRegisters.put(address + i, values[i] & 0xFFFF);
        }
        return this;
    }

    /** Sets bytes.length / 2 registers from address on, big-endian. */
    public MeterStandIn putBytes(int address, byte[] bytes) {
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            mRegisters.put(address + i / 2, (bytes[i] & 0xFF) << 8 | (bytes[i + 1] & 0xFF));
        }
        return this;
    }

    /** Sets two registers to a 32-bit value, high word first. */
    public MeterStandIn putInt(int address, long value) {
        return putBytes(address, ByteBuffer.allocate(4).putInt((int) value).array());
    }

    /** The 32-bit value of two registers, high word first. */
    public long getInt(int address) {
        return ((long) mRegisters.get(address) << 16 | mRegisters.get(address + 1)) & 0xFFFFFFFFL;
    }

    /** While set, every write is answered with exception 4 (device failure). */
    public void refuseWrites(boolean refuse) {
        mRefuseWrites = refuse;
    }

    /** Answers requests read from fromApp on toApp, on its own thread. */
    public synchronized void attach(InputStream fromApp, OutputStream toApp) {
        mFromApp = fromApp;
        mToApp = toApp;
        mRunning = true;
        mThread = new Thread(this::serve, "meter-stand-in");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** Stops answering and closes its end of the link. */
    public synchronized void cutOff() {
        mRunning = false;
        try {
            if (mFromApp != null) mFromApp.close();
            if (mToApp != null) mToApp.close();
        } catch (IOException ignored) {
        }
        if (mThread != null) {
            try {
                mThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve() {
        StringBuilder line = new StringBuilder();
        try {
            while (mRunning) {
                int c = mFromApp.available() > 0 ? mFromApp.read() : -2;
                if (c == -2) {
                    Thread.sleep(2);
                    continue;
                }
                if (c < 0) {
                    return;
                }
                if (c == ':') {
                    line.setLength(0);
                }
                if (c == '\n') {
                    byte[] answer = answer(line.toString().trim());
                    line.setLength(0);
                    if (answer != null && mRunning) {
                        mToApp.write(AsciiMaster.encode(answer));
                        mToApp.flush();
                    }
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException | InterruptedException e) {
            mRunning = false;
        }
    }

    /** The answer frame to one request line, or null when it gets none. */
    byte[] answer(String line) {
        byte[] request;
        try {
            request = AsciiMaster.decode(line);
        } catch (IOException e) {
            return null;
        }
        if (request.length < 6 || (request[0] & 0xFF) != SLAVE_ID) {
            return null;
        }
        int function = request[1] & 0xFF;
        int address = (request[2] & 0xFF) << 8 | (request[3] & 0xFF);
        int count = (request[4] & 0xFF) << 8 | (request[5] & 0xFF);
        for (int i = 0; i < count; i++) {
            if (!mRegisters.containsKey(address + i)) {
                return exception(function, 2);
            }
        }
        if (function == 3) {
            ByteBuffer out = ByteBuffer.allocate(3 + 2 * count);
            out.put((byte) SLAVE_ID).put((byte) 3).put((byte) (2 * count));
            for (int i = 0; i < count; i++) {
                out.putShort((short) (int) mRegisters.get(address + i));
            }
            return out.array();
        }
        if (function == 16 && request.length == 7 + 2 * count) {
            if (mRefuseWrites) {
                return exception(function, 4);
            }
            for (int i = 0; i < count; i++) {
                mRegisters.put(address + i, (request[7 + 2 * i] & 0xFF) << 8 | (request[8 + 2 * i] & 0xFF));
            }
            return new byte[]{(byte) SLAVE_ID, 16, request[2], request[3], request[4], request[5]};
        }
        return exception(function, 1);
    }

    private static byte[] exception(int function, int code) {
        return new byte[]{(byte) SLAVE_ID, (byte) (function | 0x80), (byte) code};
    }
}
