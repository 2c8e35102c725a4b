/*
 * Builds a one-column list from the default adapter's bonded devices and returns the tapped one to
 * the caller. The bonded set is copied into a list once in onCreate, and the row strings are built
 * from that same list in the same order, so a row's position is also the index of its device when
 * the tap handler looks it up. The chosen address and name go back as extras of the result intent,
 * under the two keys below.
 */
package com.belrerix.blucar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the adapter's paired devices, each as name and address. A tap returns the chosen device's
 * address and name with RESULT_OK. Back leaves with the default RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {
    /**
     * Keys under which the tapped device's address and name are returned; callers read both from
     * the result intent.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copied into a list because a set has no index; its iteration order fixes both the row
        // order and the lookup by position.
        final List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // One row per device, name above address, for example "Car 0\n00:11:22:33:44:00".
            rows.add(device.getName() + "\n" + device.getAddress());
        }

        ListView deviceListView = new ListView(this);
        deviceListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                Intent result = new Intent();
                result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
                result.putExtra(EXTRA_DEVICE_NAME, device.getName());
                // The result is set before finish() so that the caller receives it when this
                // activity ends.
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(deviceListView);
    }
}
