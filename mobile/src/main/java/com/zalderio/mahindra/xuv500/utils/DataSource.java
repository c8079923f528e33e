package com.zalderio.mahindra.xuv500.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the car's infotainment system: an RFCOMM (serial port profile) socket to
 * the chosen device, opened on a background thread, with a second thread that reads what the car
 * sends. Everything is reported to the Handler given at construction, which
 * {@link BluetoothConnectionManager} reads:
 * <ul>
 * <li>{@code what=1}: state change, the new state in {@code arg1} (0 not connected, 2 connecting,
 * 3 connected, 4 disconnected);</li>
 * <li>{@code what=4}: the connected device's name, in the data bundle under "device_name";</li>
 * <li>{@code what=2}: bytes received, the count in {@code arg1} and the bytes in {@code obj}.</li>
 * </ul>
 */
public class DataSource {

    /** Serial port profile UUID, the service the car's head unit offers for its data link. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_DISCONNECTED = 4;

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_DEVICE_NAME = 4;

    private final Context context;
    private final Handler handler;
    private ConnectThread connectThread;
    private ReadThread readThread;
    private int state;
    private byte[] lastData;

    /**
     * Creates an idle link (state 0).
     *
     * @param context the context of the caller
     * @param handler the Handler that receives the state, device name and data messages
     */
    public DataSource(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.state = STATE_NONE;
    }

    /**
     * @return the link state: 0 not connected, 2 connecting, 3 connected, 4 disconnected
     */
    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        AppLogger.log("DataSource state " + state + " -> " + newState);
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /**
     * Prepares the link: drops any earlier connection attempt or open link, so that
     * {@link #connect(BluetoothDevice)} starts afresh.
     */
    public synchronized void start() {
        cancelThreads();
    }

    /**
     * Opens the RFCOMM link to the device on a background thread. The state becomes 2 at once,
     * then 3 when the socket is open, or 0 when it could not be opened.
     *
     * @param device the car's head unit
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Sends bytes to the car. Nothing is sent unless the link is up (state 3).
     *
     * @param out the bytes to send
     */
    public void write(byte[] out) {
        ReadThread link;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            link = readThread;
        }
        link.write(out);
    }

    /**
     * Closes the link and reports state 4 (disconnected).
     */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_DISCONNECTED);
    }

    /**
     * @return a copy of the last bytes received from the car, or null when none came yet
     */
    public synchronized byte[] readData() {
        return lastData == null ? null : Arrays.copyOf(lastData, lastData.length);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, ConnectThread from) {
        if (connectThread != from) {
            // stop() or another connect() came in meanwhile: this socket is no longer wanted.
            closeQuietly(socket);
            return;
        }
        connectThread = null;
        readThread = new ReadThread(socket);
        readThread.start();

        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread from) {
        if (connectThread != from) {
            return;
        }
        connectThread = null;
        setState(STATE_NONE);
    }

    private synchronized void connectionLost(ReadThread from) {
        if (readThread != from) {
            return;
        }
        readThread = null;
        setState(STATE_DISCONNECTED);
    }

    private synchronized void received(byte[] data) {
        lastData = data;
        handler.obtainMessage(MESSAGE_READ, data.length, -1, data).sendToTarget();
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Opens the socket; connect() blocks until the car answers or refuses.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            super("DataSource-connect");
            setDaemon(true);
            this.device = device;
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    // Discovery slows a connection down, so it is stopped first.
                    adapter.cancelDiscovery();
                }
                socket.connect();
            } catch (IOException | SecurityException e) {
                AppLogger.logException(e);
                if (socket != null) {
                    closeQuietly(socket);
                }
                connectionFailed(this);
                return;
            }
            connected(socket, device, this);
        }

        void cancel() {
            if (socket != null) {
                closeQuietly(socket);
            }
        }
    }

    /**
     * Reads what the car sends while the link is open, and writes for the callers.
     */
    private class ReadThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;

        ReadThread(BluetoothSocket socket) {
            super("DataSource-read");
            setDaemon(true);
            this.socket = socket;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                AppLogger.logException(e);
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int count = in.read(buffer);
                    if (count < 0) {
                        throw new IOException("link closed by the car");
                    }
                    received(Arrays.copyOf(buffer, count));
                } catch (IOException | RuntimeException e) {
                    AppLogger.log("DataSource link lost: " + e);
                    connectionLost(this);
                    return;
                }
            }
        }

        void write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                AppLogger.logException(e);
            }
        }

        void cancel() {
            closeQuietly(socket);
            // A read blocked on the socket ends with the close; interrupting it ends reads on
            // streams that do not notice the close.
            interrupt();
        }
    }
}
