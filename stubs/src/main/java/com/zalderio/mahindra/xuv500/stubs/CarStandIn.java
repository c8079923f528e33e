/*
 * Stand-in for the car: the XUV500 infotainment head unit's end of the Bluetooth data link (the
 * RFCOMM serial-port connection the phone opens in utils.DataSource). No library provides the car,
 * so this plays it over a pair of byte streams (under Robolectric: the RFCOMM socket's streams).
 *
 * It speaks the frames the phone program writes and parses: a logical frame is
 * [cmd, checksum, len, data x len] with checksum = (cmd + len + sum of data) mod 256. On the wire
 * each logical byte travels as two nibble bytes (high nibble first, values 0..15); the phone sends
 * them as they are, the car adds 80 to each (the phone's VehicleDataTask subtracts 80).
 */
package com.zalderio.mahindra.xuv500.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The car's end of the data link. It records every frame the phone writes, answers the requests
 * it has an answer for (the connect and disconnect requests from the start; others as a check
 * hands them in with {@link #answer(int[], int[]...)}), and sends the frames a check hands it with
 * {@link #send(int...)}.
 */
public class CarStandIn implements Closeable {

    /** What the car adds to each nibble byte it sends. */
    public static final int WIRE_OFFSET = 80;

    /** Phone asks whether the car is connected: address 0, command 1, data 0. */
    public static final int[] CONNECT_REQUEST = {0x00, 0x01, 0x01, 0x00};

    /** Car's answer: status frame 0x02 with data 0 = connected. */
    public static final int[] CONNECTED_REPLY = {0x02, 0x03, 0x01, 0x00};

    /** Phone asks to disconnect: address 0, command 1, data 1. */
    public static final int[] DISCONNECT_REQUEST = {0x00, 0x02, 0x01, 0x01};

    /** Car's answer: status frame 0x02 with data 2 = disconnected. */
    public static final int[] DISCONNECTED_REPLY = {0x02, 0x05, 0x01, 0x02};

    private final InputStream fromPhone;
    private final OutputStream toPhone;
    private final List<int[]> received = new ArrayList<>();
    private final Map<String, int[][]> answers = new LinkedHashMap<>();
    private Thread reader;
    private volatile boolean closed;

    /**
     * Creates the car on the two ends of the link; {@link #start()} begins listening.
     *
     * @param fromPhone the stream of bytes the phone writes
     * @param toPhone   the stream the phone reads
     */
    public CarStandIn(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        answer(CONNECT_REQUEST, CONNECTED_REPLY);
        answer(DISCONNECT_REQUEST, DISCONNECTED_REPLY);
    }

    /**
     * Starts reading the phone's frames on a background thread.
     *
     * @return this car
     */
    public synchronized CarStandIn start() {
        if (reader == null) {
            reader = new Thread(this::readLoop, "car-stand-in");
            reader.setDaemon(true);
            reader.start();
        }
        return this;
    }

    /**
     * Builds a logical frame [cmd, checksum, len, data...] with its checksum and length.
     *
     * @param cmd  the command byte
     * @param data the data bytes
     * @return the frame
     */
    public static int[] frame(int cmd, int... data) {
        int[] frame = new int[3 + data.length];
        int sum = cmd + data.length;
        frame[0] = cmd & 0xFF;
        frame[2] = data.length & 0xFF;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i] & 0xFF;
            sum += data[i];
        }
        frame[1] = sum & 0xFF;
        return frame;
    }

    /**
     * Writes a frame as space-separated two-digit hex, e.g. "00 02 01 01".
     *
     * @param frame logical bytes
     * @return the hex text
     */
    public static String hex(int[] frame) {
        StringBuilder text = new StringBuilder();
        for (int b : frame) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * Sets the frames the car sends back whenever the phone writes exactly this request
     * (replacing any earlier answer to it; no replies = stay silent).
     *
     * @param request the request's logical bytes
     * @param replies the frames sent back, in order
     */
    public synchronized void answer(int[] request, int[]... replies) {
        answers.put(hex(request), replies.clone());
    }

    /**
     * Sends one frame to the phone, as given (use {@link #frame(int, int...)} for a correct
     * checksum and length).
     *
     * @param frame the logical bytes
     * @throws IOException when the link is closed
     */
    public void send(int... frame) throws IOException {
        byte[] wire = new byte[frame.length * 2];
        for (int i = 0; i < frame.length; i++) {
            wire[2 * i] = (byte) (((frame[i] >> 4) & 0x0F) + WIRE_OFFSET);
            wire[2 * i + 1] = (byte) ((frame[i] & 0x0F) + WIRE_OFFSET);
        }
        synchronized (toPhone) {
            toPhone.write(wire);
            toPhone.flush();
        }
    }

    /**
     * @return a copy of the frames received from the phone so far, oldest first
     */
    public synchronized List<int[]> received() {
        List<int[]> copy = new ArrayList<>();
        for (int[] frame : received) {
            copy.add(frame.clone());
        }
        return copy;
    }

    /**
     * @return the frames received so far in the form of {@link #hex(int[])}
     */
    public synchronized List<String> receivedHex() {
        List<String> copy = new ArrayList<>();
        for (int[] frame : received) {
            copy.add(hex(frame));
        }
        return copy;
    }

    /**
     * Forgets the frames received so far.
     */
    public synchronized void clearReceived() {
        received.clear();
    }

    /**
     * Waits until at least this many frames have come from the phone.
     *
     * @param count         the number of frames
     * @param timeoutMillis how long to wait at most
     * @return whether that many frames came in time
     * @throws InterruptedException when the wait is interrupted
     */
    public synchronized boolean awaitReceived(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (received.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /**
     * Ends the car's side: stops reading and closes the stream the phone reads, so the phone sees
     * the link end.
     */
    @Override
    public void close() {
        closed = true;
        Thread r;
        synchronized (this) {
            r = reader;
        }
        if (r != null) {
            r.interrupt();
        }
        try {
            toPhone.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void readLoop() {
        // Nibble bytes are collected until a whole frame is in: 6 nibbles of header (cmd,
        // checksum, len), then 2 per data byte.
        List<Integer> nibbles = new ArrayList<>();
        try {
            while (!closed) {
                int b = fromPhone.read();
                if (b < 0) {
                    return;
                }
                nibbles.add(b);
                if (nibbles.size() >= 6) {
                    int len = ((nibbles.get(4) & 0x0F) << 4) | (nibbles.get(5) & 0x0F);
                    if (nibbles.size() == 6 + 2 * len) {
                        int[] frame = new int[nibbles.size() / 2];
                        for (int i = 0; i < frame.length; i++) {
                            frame[i] = ((nibbles.get(2 * i) & 0x0F) << 4) | (nibbles.get(2 * i + 1) & 0x0F);
                        }
                        nibbles.clear();
                        onFrame(frame);
                    }
                }
            }
        } catch (IOException e) {
            // The link ended.
        }
    }

    private void onFrame(int[] frame) throws IOException {
        int[][] replies;
        synchronized (this) {
            received.add(frame);
            notifyAll();
            replies = answers.get(hex(frame));
        }
        if (replies != null) {
            for (int[] reply : replies) {
                send(reply);
            }
        }
    }

    @Override
    public String toString() {
        return "CarStandIn" + Arrays.toString(receivedHex().toArray());
    }
}
