/*
 * Lists every bonded Bluetooth device as a "name, newline, address" row and hands the tapped row's
 * address back to the activity that started this one for a result. onCreate fills the visible
 * adapter and mAddresses in the same loop, so one list position indexes both. onListItemClick
 * reads the address at that position and finishes.
 */
package com.pribenia.activity;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices. A tap returns the device's MAC address under EXTRA_DEVICE_ADDRESS;
 * back returns RESULT_CANCELED.
 */
public class DeviceListAct extends ListActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Runs in step with the adapter rows: entry i is the address shown in row i, so a tap on row 0
     * returns mAddresses.get(0).
     */
    private final List<String> mAddresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving by back, or any exit before a tap, reports
        // RESULT_CANCELED with no address.
        setResult(RESULT_CANCELED);
        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware getDefaultAdapter returns null, and the list then stays
        // empty.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device.getName() + "\n" + device.getAddress());
                mAddresses.add(device.getAddress());
            }
        }
        setListAdapter(devices);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position)));
        finish();
    }
}
