/*
 * Keeps one RFCOMM link to a dongle and cuts its byte stream into frames. connect opens the socket
 * on its own thread and publishes the socket, stream, name and state under the object's lock. It
 * then starts a reader thread that loops in readFrames until the stream fails. send writes on the
 * caller's thread under the same lock. closeSocket nulls the fields, which is how the reader of an
 * old socket learns that it was replaced or closed on purpose.
 */
package com.cc.ccdtdiagapp.datamanager.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The classic Bluetooth (RFCOMM, serial port profile) link to the CCDT dongle, one per process.
 * Connection events reach the last listener set, on the main thread; every whole frame read from
 * the dongle reaches the data listener on the reader thread.
 */
@SuppressLint("MissingPermission")
public class CCDTBluetoothManager {
    private static final String TAG = "CCDTBluetoothManager";
    /**
     * Passed to createRfcommSocketToServiceRecord in connect; if the dongle offers no service
     * record with this UUID, connect fails and onDeviceConnectionFailed is posted.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Frame layout: a 10-byte header whose last two bytes are the data length, then data and CRC-16. */
    private static final int HEADER_LENGTH = 10, CRC_LENGTH = 2;

    /**
     * state moves from NONE to LISTEN only in startService. It becomes CONNECTING when connect
     * starts and CONNECTED once the socket opens. It goes back to LISTEN on a failed connect or a
     * lost link, and to NONE on disconnect.
     */
    public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);
    }

    @SuppressLint("StaticFieldLeak")
    private static CCDTBluetoothManager ccdtBluetoothManager;

    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both listeners are set from the app's thread and read on the main thread or the reader
     * thread, hence volatile. Each is copied to a local before use, so one cleared in between is
     * not called.
     */
    private volatile BluetoothConnectionListener connectionListener;
    private volatile OnDataReceivedListener dataListener;
    private volatile int state = STATE_NONE;
    private boolean serviceAvailable = false;
    /**
     * volatile because readFrames compares it with its own socket without holding the lock.
     */
    private volatile BluetoothSocket socket;
    private OutputStream outputStream;
    private String connectedDeviceName;

    /**
     * The context is not kept, so the singleton holds no reference to an Activity.
     */
    private CCDTBluetoothManager(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static synchronized CCDTBluetoothManager getCCDTBluetoothManager(Context context) {
        if (ccdtBluetoothManager == null) {
            ccdtBluetoothManager = new CCDTBluetoothManager(context);
        }
        return ccdtBluetoothManager;
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void enable() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void setupService() {
        serviceAvailable = true;
    }

    public void startService() {
        if (state == STATE_NONE) {
            state = STATE_LISTEN;
        }
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public int getServiceState() {
        return state;
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    /** Unbonds the dongles, which are only listed while they are not bonded. */
    public void removePairedDevices() {
        if (adapter == null) {
            return;
        }
        try {
            // removeBond is not in BluetoothDevice's public API, so it is looked up by reflection.
            // Devices with a null name are skipped. The try wraps the whole loop, so any failure
            // is logged and ends the loop over the remaining devices.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getName() != null && device.getName().contains("CCDT")) {
                    device.getClass().getMethod("removeBond").invoke(device);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "removePairedDevices", e);
        }
    }

    public void connect(String address) {
        // Closing first drops any earlier link; that link's reader then finds socket no longer its
        // own and ends without a disconnect event.
        closeSocket();
        state = STATE_CONNECTING;
        new Thread(() -> {
            try {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                adapter.cancelDiscovery();
                BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                newSocket.connect();
                // Inside the lambda, this is the manager, so this block shares the lock of send
                // and closeSocket; send never sees a socket without its stream.
                synchronized (this) {
                    socket = newSocket;
                    outputStream = newSocket.getOutputStream();
                    connectedDeviceName = device.getName();
                    state = STATE_CONNECTED;
                }
                // The reader gets newSocket itself, not the field, so it can later tell whether it
                // is still the current link.
                new Thread(() -> readFrames(newSocket), "CCDT reader").start();
                notifyListener(l -> l.onDeviceConnected(device.getName(), address));
            } catch (Exception e) {
                Log.e(TAG, "connect", e);
                closeSocket();
                // Every failure lands here, including a malformed address in getRemoteDevice;
                // state returns to LISTEN, not NONE.
                state = STATE_LISTEN;
                notifyListener(BluetoothConnectionListener::onDeviceConnectionFailed);
            }
        }, "CCDT connect").start();
    }

    /**
     * The lock keeps two callers' frames from interleaving. With no open link it does nothing, and
     * a write error is only logged; a lost link is reported by the reader thread.
     */
    public synchronized void send(byte[] data) {
        try {
            if (outputStream != null) {
                outputStream.write(data);
                outputStream.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "send", e);
        }
    }

    /** Closes the link at the app's request; only a link lost otherwise is reported as a disconnect. */
    public void disconnect() {
        closeSocket();
        state = STATE_NONE;
        serviceAvailable = false;
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
        socket = null;
        outputStream = null;
    }

    /** Cuts the incoming stream into whole frames: header, data of the length it gives, CRC. */
    private void readFrames(BluetoothSocket readSocket) {
        try {
            InputStream in = readSocket.getInputStream();
            while (true) {
                byte[] header = readFully(in, new byte[HEADER_LENGTH], 0);
                // The length is little-endian in header bytes 8 and 9. For example, 0x05 then 0x01
                // give 0x0105 = 261, so the frame is 10 + 261 + 2 = 273 bytes. The & 0xFF keeps a
                // byte above 0x7F from sign-extending.
                int length = (header[8] & 0xFF) | ((header[9] & 0xFF) << 8);
                byte[] frame = new byte[HEADER_LENGTH + length + CRC_LENGTH];
                System.arraycopy(header, 0, frame, 0, HEADER_LENGTH);
                readFully(in, frame, HEADER_LENGTH);
                OnDataReceivedListener listener = dataListener;
                // Frames still arriving on a socket that has been replaced or closed are dropped.
                // The listener runs on this thread, so a slow listener holds up reading.
                if (listener != null && socket == readSocket) {
                    listener.onDataReceived(frame);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "link closed: " + e.getMessage());
        }
        synchronized (this) {
            // A reader whose socket is no longer current leaves without touching state, so a close
            // by disconnect or by a newer connect is never reported as a lost link.
            if (socket != readSocket) {
                return;
            }
            closeSocket();
            state = STATE_LISTEN;
        }
        notifyListener(BluetoothConnectionListener::onDeviceDisconnected);
    }

    /**
     * read may return fewer bytes than asked, so it loops until the buffer is full; -1 becomes an
     * IOException that ends readFrames.
     */
    private static byte[] readFully(InputStream in, byte[] buffer, int offset) throws IOException {
        while (offset < buffer.length) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                throw new IOException("end of stream");
            }
            offset += count;
        }
        return buffer;
    }

    /**
     * The listener is read when the posted task runs, not when posting, so the event goes to
     * whichever listener is set then, or is dropped if none is.
     */
    private void notifyListener(Consumer<BluetoothConnectionListener> call) {
        mainHandler.post(() -> {
            BluetoothConnectionListener listener = connectionListener;
            if (listener != null) {
                call.accept(listener);
            }
        });
    }
}
