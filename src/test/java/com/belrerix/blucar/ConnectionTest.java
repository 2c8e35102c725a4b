/*
 * Drives the Bluetooth link end to end through AppTestBase. The device list is opened from
 * MainActivity's request, its result is handed back, and the main looper runs until the background
 * connect thread has reported. Tests then play the car by writing to or closing the shadow
 * socket's input feeder. They read the UI text and the latest toast to see how MainActivity
 * reacted to a success, to incoming lines, to a disconnect and to three kinds of failed connect.
 */
package com.belrerix.blucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionTest extends AppTestBase {
    @Test
    public void connectListsPairedDevicesAndConnectsToThePickedOne() throws Exception {
        start();
        // pair(2) puts Car 0 at 00:11:22:33:44:00 and Car 1 at CAR_ADDRESS, so the second row is
        // the car.
        pair(2);
        ShadowActivity.IntentForResult request = clickConnect();
        ListView deviceList = openDeviceList(request);
        assertEquals(2, deviceList.getAdapter().getCount());
        assertEquals("Car 0\n00:11:22:33:44:00", deviceList.getAdapter().getItem(0));
        assertEquals("Car 1\n" + CAR_ADDRESS, deviceList.getAdapter().getItem(1));

        // Tapping position 1 must return Car 1's address and name with RESULT_OK and finish the
        // list.
        deviceList.performItemClick(null, 1, 1);
        Activity list = (Activity) deviceList.getContext();
        Intent picked = shadowOf(list).getResultIntent();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(CAR_ADDRESS, picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("Car 1", picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));

        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, picked);
        // The progress dialog is already showing when the result arrives, before the connect
        // thread has run; it closes once that thread reports.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        awaitConnectThread();
        assertFalse(progress.isShowing());
        assertEquals("Disconnect", text(R.id.buttonConnect));
    }

    @Test
    public void eachLineFromTheCarIsShown() throws Exception {
        start();
        connect();
        // Bytes written to the feeder reach the app as if the car had sent them; each
        // newline-ended line replaces the received text.
        OutputStream car = shadowOf(socket()).getInputStreamFeeder();
        car.write("speed 3\n".getBytes());
        awaitReceived("Received: speed 3");
        car.write("battery low\n".getBytes());
        awaitReceived("Received: battery low");
        // Closing the feeder ends the app's input stream, which drops the link back to Connect; a
        // later Connect click must start the device list again, so the request is non-null.
        car.close();
        runMainLooperUntil(() -> text(R.id.buttonConnect).equals("Connect"));
        assertEquals("Connect", text(R.id.buttonConnect));
        assertNotNull(clickConnect());
    }

    private void awaitReceived(String expected) throws InterruptedException {
        runMainLooperUntil(() -> text(R.id.textViewReceivedData).equals(expected));
        assertEquals(expected, text(R.id.textViewReceivedData));
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        start();
        connect();
        // Disconnect takes effect at once, with no looper run, and afterwards the car side rejects
        // writes.
        main.get().findViewById(R.id.buttonConnect).performClick();
        assertEquals("Connect", text(R.id.buttonConnect));
        OutputStream car = shadowOf(socket()).getInputStreamFeeder();
        assertThrows(IOException.class, () -> car.write('x'));
    }

    @Test
    public void failedConnectsToastAndStayOnConnect() throws Exception {
        start();
        pair(1);
        ShadowActivity.IntentForResult request = clickConnect();
        ListView deviceList = openDeviceList(request);
        ((Activity) deviceList.getContext()).onBackPressed();
        // Back leaves the list with RESULT_CANCELED and no intent, which MainActivity reports as
        // no device chosen.
        answer(request, deviceList);
        assertEquals("No device chosen", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(R.id.buttonConnect));

        // Closing the car's socket beforehand makes the next connect fail as refused.
        socket().close();
        connect();
        assertEquals("The device refused the connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(R.id.buttonConnect));

        request = clickConnect();
        // A result whose address cannot be parsed gives a third, distinct toast; no list activity
        // is involved here.
        Intent noAddress = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "not an address");
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, noAddress);
        awaitConnectThread();
        assertEquals("No Bluetooth device at that address", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(R.id.buttonConnect));
    }
}
