package com.belrerix.blucar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does, under Robolectric, whose shadows are the phone's Bluetooth, the
 * car at the far end of the RFCOMM socket and the accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CAR_ADDRESS = "00:11:22:33:44:55";

    ActivityController<MainActivity> main;
    SensorManager sensorManager;
    private Sensor accelerometer;

    /** Starts MainActivity with Bluetooth on and an accelerometer. */
    MainActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    String text(int viewId) {
        return ((TextView) main.get().findViewById(viewId)).getText().toString();
    }

    /** Pairs devices named "Car 0", "Car 1", ..., the last one at CAR_ADDRESS. */
    void pair(int count) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            BluetoothDevice device = adapter.getRemoteDevice(i == count - 1 ? CAR_ADDRESS : "00:11:22:33:44:0" + i);
            shadowOf(device).setName("Car " + i);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** Clicks Connect and returns the activity request that it makes. */
    ShadowActivity.IntentForResult clickConnect() {
        main.get().findViewById(R.id.buttonConnect).performClick();
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    /** Opens the device list that the request asks for. */
    ListView openDeviceList(ShadowActivity.IntentForResult request) {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        return (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Hands MainActivity the list's answer and waits until the connect thread has reported. */
    void answer(ShadowActivity.IntentForResult request, ListView deviceList) throws InterruptedException {
        ShadowActivity list = shadowOf((DeviceListActivity) deviceList.getContext());
        shadowOf(main.get()).receiveResult(request.intent, list.getResultCode(), list.getResultIntent());
        awaitConnectThread();
    }

    /** Runs the main looper until the connect thread's report has closed the progress dialog. */
    void awaitConnectThread() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        runMainLooperUntil(() -> progress == null || !progress.isShowing());
    }

    /** Runs what the app's threads post to the main looper until done, for at most 5 s. */
    void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Connects to the car, the only paired device, as a user does. */
    void connect() throws InterruptedException {
        pair(1);
        ShadowActivity.IntentForResult request = clickConnect();
        ListView deviceList = openDeviceList(request);
        deviceList.performItemClick(null, 0, 0);
        answer(request, deviceList);
    }

    BluetoothSocket socket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** What the car has received since the last call. */
    byte[] sent() throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    /** Tilts the phone after the app's 100 ms write pause. */
    void tilt(float x) throws InterruptedException {
        Thread.sleep(110);
        accelerate(x);
    }

    void accelerate(float x) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 0, 0}).setTimestamp(1).build());
    }
}
