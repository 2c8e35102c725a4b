/*
 * Unit-tests the packet builders directly, with no activity or Bluetooth. Each case feeds one
 * accelerometer reading into updateSteeringFromAccelerometer and inspects the bytes that
 * getDataPacketBytesForSending returns. For the ten-byte packet only byte 5 is read, whose idle
 * value is 127 in MainActivityTest; the one-byte legacy packet is compared bit by bit.
 */
package com.belrerix.blucar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommunicatorTest {
    private static byte steering(RcCarCommunicator communicator, float acceleration) {
        communicator.updateSteeringFromAccelerometer(acceleration);
        // Index 5 holds the steering value in the ten-byte packet.
        return communicator.getDataPacketBytesForSending()[5];
    }

    private static byte legacy(float acceleration) {
        LegacyRcCarCommunicator communicator = new LegacyRcCarCommunicator(1, 0);
        communicator.updateSteeringFromAccelerometer(acceleration);
        return communicator.getDataPacketBytesForSending()[0];
    }

    @Test
    public void steeringScalesShiftsAndClamps() {
        RcCarCommunicator plain = new RcCarCommunicator(1, 0, 1, 1);
        // With neutral settings, 4.905 expects 0xBE (190, which is 63 above the idle 127), and ±20
        // pins the byte at 0x00 and 0xFE.
        assertEquals((byte) 0xBE, steering(plain, 4.905f));
        assertEquals((byte) 0x00, steering(plain, -20f));
        assertEquals((byte) 0xFE, steering(plain, 20f));
        assertEquals((byte) 0x9E, steering(new RcCarCommunicator(0.5f, 0, 1, 1), 4.905f));
        assertEquals((byte) 0x3F, steering(new RcCarCommunicator(1, -0.5f, 1, 1), 0));
        // A third argument of 0.5 makes 9.81 land where 4.905 did with neutral settings; a fourth
        // argument of 0.5 does the same on the negative side, where 0x3F is 64 below 127.
        assertEquals((byte) 0xBE, steering(new RcCarCommunicator(1, 0, 0.5f, 1), 9.81f));
        assertEquals((byte) 0x3F, steering(new RcCarCommunicator(1, 0, 1, 0.5f), -9.81f));
    }

    @Test
    public void legacyPacketPutsEachStateInItsBit() {
        LegacyRcCarCommunicator communicator = new LegacyRcCarCommunicator(1, 0);
        communicator.setHeadLight(true);
        communicator.setPowerAndDirection(true, false);
        communicator.updateSteeringFromAccelerometer(-6f);
        // The two packets differ only in bit 0x20, so that bit follows setPowerAndDirection; 0x08
        // is the steering bit for -6.
        assertArrayEquals(new byte[]{(byte) 0xA8}, communicator.getDataPacketBytesForSending());
        communicator.setPowerAndDirection(false, true);
        assertArrayEquals(new byte[]{(byte) 0x88}, communicator.getDataPacketBytesForSending());
    }

    @Test
    public void legacySteeringTurnsOnlyBeyondHalfScale() {
        // A turn bit is set only past about half of 9.81, and the two directions use different
        // bits: 0x08 for -6 and 0x04 for 6.
        assertEquals(0x08, legacy(-6f));
        assertEquals(0x00, legacy(-4.9f));
        assertEquals(0x00, legacy(4.9f));
        assertEquals(0x04, legacy(6f));
    }
}
