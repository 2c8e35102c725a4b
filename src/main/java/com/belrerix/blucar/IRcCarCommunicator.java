/*
 * Holds the car's light, motor and steering state and turns it into byte packets for the link.
 */
package com.belrerix.blucar;

interface IRcCarCommunicator {
    void setHeadLight(boolean on);

    void setBrakeLight(boolean on);

    void setPowerAndDirection(boolean motorPower, boolean motorDirection);

    void updateSteeringFromAccelerometer(float accelerometerValue);

    byte[] getDataPacketBytesForSending();

    byte[] getDataPacketBytesForStateRequest();
}
