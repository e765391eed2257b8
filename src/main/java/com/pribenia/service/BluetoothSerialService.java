package com.pribenia.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The serial (SPP) link to the charger. connect opens it off the main thread and then reads it
 * until it is lost; each change is broadcast to the activity's status receiver.
 */
public class BluetoothSerialService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context mContext;
    private BluetoothSocket mSocket;

    public BluetoothSerialService(Context context) {
        mContext = context;
    }

    public synchronized void connect(final BluetoothDevice device) {
        final BluetoothSocket socket;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            send("btcharger_One", "message1", "Unable to connect device");
            return;
        }
        mSocket = socket;
        new Thread() {
            @Override
            public void run() {
                try {
                    socket.connect();
                } catch (IOException e) {
                    sendIfCurrent(socket, "btcharger_One", "message1", "Unable to connect device");
                    return;
                }
                sendIfCurrent(socket, "btcharger_Three", "message3", device.getName());
                try {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    while (in.read(buffer) != -1) {
                        // Nothing is read from the charger; reading only notices the loss.
                    }
                } catch (IOException e) {
                    // The link is lost, told below.
                }
                sendIfCurrent(socket, "btcharger_Two", "message2", "Device connection was lost");
            }
        }.start();
    }

    /**
     * Closes the link. Nothing is broadcast for a link closed here.
     */
    public synchronized void stop() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // Already closed.
            }
            mSocket = null;
        }
    }

    private synchronized void sendIfCurrent(BluetoothSocket socket, String action, String key,
                                            String message) {
        if (socket == mSocket) {
            send(action, key, message);
        }
    }

    private void send(String action, String key, String message) {
        mContext.sendBroadcast(new Intent(action).putExtra(key, message));
    }
}
