/*
 * Keeps the car's light, motor and three-way steering state and packs it into one control byte.
 * Setters only change fields; getDataPacketBytesForSending reads all of them on each call, so the
 * byte follows the latest setter calls.
 */
package com.belrerix.blucar;

class LegacyRcCarCommunicator implements IRcCarCommunicator {
    private enum SteeringAngles {Left, Center, Right}

    private boolean motorPower = false;
    private boolean motorDirection = false;
    private boolean headLightIntensity = false;
    private boolean brakeLightIntensity = false;
    private SteeringAngles steeringAngle = SteeringAngles.Center;

    private float sensitivity;
    private float centerOffset;

    LegacyRcCarCommunicator(float sensitivity, float centerOffset) {
        this.sensitivity = sensitivity;
        this.centerOffset = centerOffset;
    }

    @Override
    public void setHeadLight(boolean on) {
        headLightIntensity = on;
    }

    @Override
    public void setBrakeLight(boolean on) {
        brakeLightIntensity = on;
    }

    @Override
    public void setPowerAndDirection(boolean motorPower, boolean motorDirection) {
        this.motorPower = motorPower;
        this.motorDirection = motorDirection;
    }

    @Override
    public void updateSteeringFromAccelerometer(float accelerometerValue) {
        // Dividing by 9.81 expresses the reading in g before sensitivity and offset are applied
        // and the result is clamped to -1..1. With sensitivity 1 and offset 0, 6.0 gives about
        // 0.61, above 0.5, so Right; 3.0 gives about 0.31, so Center.
        float scaledAcc = accelerometerValue / 9.81f;
        scaledAcc *= sensitivity;
        scaledAcc += centerOffset;
        scaledAcc = scaledAcc > 1 ? 1.0f : scaledAcc;
        scaledAcc = scaledAcc < -1 ? -1.0f : scaledAcc;

        if (scaledAcc < -0.5) {
            steeringAngle = SteeringAngles.Left;
        } else if (scaledAcc > 0.5) {
            steeringAngle = SteeringAngles.Right;
        } else {
            steeringAngle = SteeringAngles.Center;
        }
    }

    @Override
    public byte[] getDataPacketBytesForSending() {
        byte[] writeBytes = new byte[1];

        // Bit 5: powered forward, bit 4: powered in the other direction
        int motorPower = this.motorPower && !this.motorDirection ? 1 : 0;
        // With power off both motor bits stay 0 whatever the direction.
        int motorDirection = this.motorPower && this.motorDirection ? 1 : 0;
        int headLightIntensity = this.headLightIntensity ? 1 : 0;
        int brakeLightIntensity = this.brakeLightIntensity ? 1 : 0;
        int steeringLeftAngle = steeringAngle == SteeringAngles.Left ? 1 : 0;
        int steeringRightAngle = steeringAngle == SteeringAngles.Right ? 1 : 0;

        // Bits: 7 headlight, 6 brake light, 5 and 4 motor, 3 left, 2 right, 1 and 0 zero.
        // Headlight on, motor powered with direction false and steering Left give 128 + 32 + 8 =
        // 168, stored in the byte as -88.
        writeBytes[0] = (byte) ((headLightIntensity << 7) | (brakeLightIntensity << 6) | (motorPower << 5) |
                (motorDirection << 4) | (steeringLeftAngle << 3) | (steeringRightAngle << 2) |
                (0 << 1) | (0));
        return writeBytes;
    }

    @Override
    public byte[] getDataPacketBytesForStateRequest() {
        // An empty packet; writing it sends no bytes.
        return new byte[0];
    }
}
