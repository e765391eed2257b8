package com.pribenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the Bluetooth serial link for as long as the app runs, so that the activity can reach it
 * through mSerialService.
 */
public class LocalService extends Service {
    public static BluetoothSerialService mSerialService;

    @Override
    public void onCreate() {
        super.onCreate();
        mSerialService = new BluetoothSerialService(this);
    }

    @Override
    public void onDestroy() {
        mSerialService.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
