/*
 * Stand-in for the meter maker's Modbus library (com.ca.modbuslib), which is not published.
 * A small Modbus ASCII master written from what ModbusInterface calls: each request is
 * ':' + hex(slave, function, data) + LRC + CR LF on the output stream, and the answer is read
 * back the same way from the input stream.
 */
package com.ca.modbuslib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AsciiMaster {

    /** Table 3: holding registers, read with function 3 and written with function 16. */
    public static final int TABLE_HOLDING_REGISTERS = 3;

    private static final int READ_HOLDING_REGISTERS = 3;
    private static final int WRITE_MULTIPLE_REGISTERS = 16;
    private static final long ANSWER_TIMEOUT_MS = 2000;

    private InputStream mInput;
    private OutputStream mOutput;
    private boolean mInitialized = false;

    public AsciiMaster(InputStream input, OutputStream output) {
        mInput = input;
        mOutput = output;
    }

    public void init() throws IOException {
        if (mInput == null || mOutput == null) {
            throw new IOException("no link to the slave");
        }
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void close() {
        mInitialized = false;
    }

    public void destroy() {
        mInitialized = false;
        mInput = null;
        mOutput = null;
    }

    /**
     * Reads holding registers. size tells how many and what comes back: 2 one register as an
     * unsigned Integer, 4 two registers as an unsigned big-endian Long, 16 eight registers as a
     * byte[16], 17 two registers as a signed 32-bit Integer.
     */
    public synchronized Object getValue(int slave, int table, int address, int size) throws IOException {
        checkTable(table);
        int registers;
        switch (size) {
            case 2: registers = 1; break;
            case 4:
            case 17: registers = 2; break;
            case 16: registers = 8; break;
            default: throw new IllegalArgumentException("unsupported size " + size);
        }
        byte[] answer = request(slave, READ_HOLDING_REGISTERS,
                address >> 8, address, registers >> 8, registers);
        if (answer.length != 1 + 2 * registers || (answer[0] & 0xFF) != 2 * registers) {
            throw new IOException("bad byte count in answer");
        }
        ByteBuffer data = ByteBuffer.wrap(answer, 1, 2 * registers);
        switch (size) {
            case 2: return data.getShort() & 0xFFFF;
            case 4: return data.getInt() & 0xFFFFFFFFL;
            case 17: return data.getInt();
            default:
                byte[] bytes = new byte[16];
                data.get(bytes);
                return bytes;
        }
    }

    /** Writes bytes as bytes.length / 2 holding registers starting at address. */
    public synchronized void setValue(int slave, int table, int address, int size, byte[] bytes) throws IOException {
        checkTable(table);
        int registers = bytes.length / 2;
        byte[] pdu = new byte[5 + 2 * registers];
        pdu[0] = (byte) (address >> 8);
        pdu[1] = (byte) address;
        pdu[2] = (byte) (registers >> 8);
        pdu[3] = (byte) registers;
        pdu[4] = (byte) (2 * registers);
        System.arraycopy(bytes, 0, pdu, 5, 2 * registers);
        byte[] answer = request(slave, WRITE_MULTIPLE_REGISTERS, pdu);
        if (answer.length != 4 || ((answer[0] & 0xFF) << 8 | (answer[1] & 0xFF)) != (address & 0xFFFF)) {
            throw new IOException("bad write answer");
        }
    }

    private void checkTable(int table) {
        if (table != TABLE_HOLDING_REGISTERS) {
            throw new IllegalArgumentException("unsupported table " + table);
        }
    }

    private byte[] request(int slave, int function, int... data) throws IOException {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return request(slave, function, bytes);
    }

    /** Sends one request and returns the data of its answer (after slave and function). */
    private byte[] request(int slave, int function, byte[] data) throws IOException {
        if (!mInitialized) {
            throw new IOException("Modbus master is not initialized");
        }
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) slave;
        frame[1] = (byte) function;
        System.arraycopy(data, 0, frame, 2, data.length);
        mOutput.write(encode(frame));
        mOutput.flush();

        byte[] answer = decode(readLine());
        if ((answer[0] & 0xFF) != (slave & 0xFF)) {
            throw new IOException("answer from another slave: " + (answer[0] & 0xFF));
        }
        if ((answer[1] & 0xFF) == (function | 0x80)) {
            throw new IOException("exception " + (answer[2] & 0xFF) + " for function " + function);
        }
        if ((answer[1] & 0xFF) != function) {
            throw new IOException("answer to another function: " + (answer[1] & 0xFF));
        }
        byte[] result = new byte[answer.length - 2];
        System.arraycopy(answer, 2, result, 0, result.length);
        return result;
    }

    /** ':' + hex of the frame and its LRC + CR LF. */
    public static byte[] encode(byte[] frame) {
        StringBuilder sb = new StringBuilder(":");
        for (byte b : frame) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        sb.append(String.format("%02X", lrc(frame, frame.length))).append("\r\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The bytes of a ':'-framed line, LRC checked and removed. */
    public static byte[] decode(String line) throws IOException {
        if (!line.startsWith(":") || line.length() % 2 == 0 || line.length() < 7) {
            throw new IOException("not a Modbus ASCII frame: " + line);
        }
        byte[] bytes = new byte[(line.length() - 1) / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
            }
        } catch (NumberFormatException e) {
            throw new IOException("not a Modbus ASCII frame: " + line);
        }
        int n = bytes.length - 1;
        if (lrc(bytes, n) != (bytes[n] & 0xFF)) {
            throw new IOException("wrong LRC: " + line);
        }
        byte[] frame = new byte[n];
        System.arraycopy(bytes, 0, frame, 0, n);
        return frame;
    }

    /** Two's complement of the sum of the first n bytes. */
    public static int lrc(byte[] bytes, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (-sum) & 0xFF;
    }

    /** One line up to CR LF, from ':' on; throws when none comes within the timeout. */
    private String readLine() throws IOException {
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            if (mInput.available() <= 0) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("no answer within " + ANSWER_TIMEOUT_MS + " ms");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
                continue;
            }
            int c = mInput.read();
            if (c < 0) {
                throw new IOException("link closed");
            }
            if (c == ':') {
                line.reset();
            }
            if (c == '\n') {
                String s = line.toString("US-ASCII").trim();
                if (s.startsWith(":")) {
                    return s;
                }
                line.reset();
            } else {
                line.write(c);
            }
        }
    }
}
