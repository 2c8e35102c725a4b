/*
 * Checks MainActivity's screen, its Bluetooth start-up checks and what it writes to the car. After
 * connect(), a packet goes out only in response to an accelerometer event. Each test therefore
 * changes a button state and then calls tilt, which waits past the app's 100 ms write pause before
 * sending the event. It then reads the bytes with sent(), which drains what the car has received.
 * Forward and reverse drive while held, so they are pressed with raw down, up and cancel touch
 * events rather than clicks.
 */
package com.belrerix.blucar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;

public class MainActivityTest extends AppTestBase {
    /**
     * Ten bytes in marker/value pairs, with markers 0x80 to 0x84. With nothing pressed, every
     * value is zero except the steering value at index 5, which is 127.
     */
    private static final byte[] IDLE_PACKET = {(byte) 0x80, 0, (byte) 0x81, 0, (byte) 0x82, 127, (byte) 0x83, 0, (byte) 0x84, 0};

    @Test
    public void startShowsToolbarButtonsAndLabels() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("BluCar", toolbar.getTitle());
        assertEquals("Settings", toolbar.getMenu().findItem(R.id.action_settings).getTitle());
        assertEquals("Connect", text(R.id.buttonConnect));
        assertEquals("Headlights on", text(R.id.buttonHeadLights));
        assertEquals("Forward", text(R.id.buttonForward));
        assertEquals("Reverse", text(R.id.buttonReverse));
        assertEquals("Acceleration", text(R.id.textViewAcceleration));
        assertEquals("Received", text(R.id.textViewReceivedData));
    }

    @Test
    public void startLeavesWhenBluetoothIsRefusedOrMissing() {
        // There is no start() here, so Bluetooth is off and MainActivity asks for it to be enabled
        // before anything else.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not enabled, leaving", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With no adapter at all, the activity quits at start-up without asking.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This phone has no Bluetooth, leaving", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tiltSteersAtMostOncePer100Ms() throws Exception {
        start();
        connect();
        // tilt waits 110 ms first, so this event falls after the pause and is written; the label
        // shows 4.905 as 4.9.
        tilt(4.905f);
        assertEquals("Acceleration: 4.9", text(R.id.textViewAcceleration));
        assertArrayEquals(new byte[]{(byte) 0x80, 0, (byte) 0x81, 0, (byte) 0x82, (byte) 0xBE, (byte) 0x83, 0, (byte) 0x84, 0}, sent());
        // This event comes right after the last write, inside the 100 ms pause, so nothing reaches
        // the car.
        accelerate(-9.81f);
        assertEquals(0, sent().length);
    }

    @Test
    public void headlightsButtonTogglesTextAndLightByte() throws Exception {
        MainActivity activity = start();
        connect();
        View headlights = activity.findViewById(R.id.buttonHeadLights);
        headlights.performClick();
        assertEquals("Headlights off", text(R.id.buttonHeadLights));
        tilt(0);
        // Index 7 is the headlight value, 0xFF while the lights are on.
        assertEquals((byte) 0xFF, sent()[7]);
        headlights.performClick();
        assertEquals("Headlights on", text(R.id.buttonHeadLights));
        tilt(0);
        assertArrayEquals(IDLE_PACKET, sent());
    }

    @Test
    public void forwardAndReverseDriveWhileHeld() throws Exception {
        MainActivity activity = start();
        connect();
        touch(activity.findViewById(R.id.buttonForward), MotionEvent.ACTION_DOWN);
        tilt(0);
        byte[] packet = sent();
        // While a drive button is held, byte 1 is 0xFF; byte 3 is 0xFF for forward and 0 for
        // reverse.
        assertEquals((byte) 0xFF, packet[1]);
        assertEquals((byte) 0xFF, packet[3]);
        touch(activity.findViewById(R.id.buttonForward), MotionEvent.ACTION_UP);
        tilt(0);
        assertArrayEquals(IDLE_PACKET, sent());
        touch(activity.findViewById(R.id.buttonReverse), MotionEvent.ACTION_DOWN);
        tilt(0);
        packet = sent();
        assertEquals((byte) 0xFF, packet[1]);
        assertEquals(0, packet[3]);
        // A cancelled touch stops driving just as lifting the finger does.
        touch(activity.findViewById(R.id.buttonReverse), MotionEvent.ACTION_CANCEL);
        tilt(0);
        assertArrayEquals(IDLE_PACKET, sent());
    }

    @Test
    public void leavingStopsTheSensorAndClosesTheLink() throws Exception {
        start();
        connect();
        // Pausing unregisters the accelerometer listener and resuming registers it again; after
        // the full teardown the link is also closed, so car-side writes throw.
        main.pause();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        main.resume();
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        main.pause().stop().destroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        OutputStream car = shadowOf(socket()).getInputStreamFeeder();
        assertThrows(IOException.class, () -> car.write('x'));
    }

    static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, the event sits at (1, 1) in the button's
        // coordinates, and meta state 0 means no modifier keys.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }
}
