/*
 * Holds the latest motor, steering and light settings for a remote-controlled car as single bytes
 * and packs them into fixed 10-byte command packets. The setters and
 * updateSteeringFromAccelerometer only change the stored bytes. Nothing leaves this class until a
 * caller fetches getDataPacketBytesForSending, which pairs each SET command byte with its current
 * value. getDataPacketBytesForStateRequest builds a separate packet of the five GET command bytes
 * that does not depend on the stored state. The four float settings are fixed at construction and
 * affect only the steering byte.
 */
package com.belrerix.blucar;

class RcCarCommunicator implements IRcCarCommunicator {
    // Declare command bytes
    private final static byte SET_MOTOR_POWER =     (byte) 0x80;
    private final static byte SET_MOTOR_DIRECTION = (byte) 0x81;
    private final static byte SET_STEERING_ANGLE =  (byte) 0x82;
    private final static byte SET_FRONT_LIGHTS =    (byte) 0x83;
    private final static byte SET_BRAKE_LIGHTS =    (byte) 0x84;

    private final static byte GET_MOTOR_POWER =     (byte) 0x40;
    private final static byte GET_MOTOR_DIRECTION = (byte) 0x41;
    private final static byte GET_STEERING_ANGLE =  (byte) 0x42;
    private final static byte GET_FRONT_LIGHTS =    (byte) 0x43;
    private final static byte GET_BRAKE_LIGHTS =    (byte) 0x44;
    
    // Data to send
    private byte motorPower = (byte) 0x00;
    private byte motorDirection = (byte) 0x00;
    private byte steeringAngle = (byte) 0x00;
    private byte headLightIntensity = (byte) 0x00;
    private byte brakeLightIntensity = (byte) 0x00;

    // Settings accessors
    private float sensitivity;
    private float centerOffset;
    private float leftMostSaturation;
    private float rightMostSaturation;
    

    /**
     * Main Constructor to initialize the RcCarCommunicator
     * @param sensitivity Scale applied to the normalized lateral acceleration
     * @param centerOffset Offset added to the steering value
     * @param leftMostSaturation Upper limit of the steering value
     * @param rightMostSaturation Magnitude of the lower limit of the steering value
     */
    RcCarCommunicator(float sensitivity, float centerOffset, float leftMostSaturation, float rightMostSaturation)
    {
        this.sensitivity = sensitivity;
        this.centerOffset = centerOffset;
        this.leftMostSaturation = leftMostSaturation;
        this.rightMostSaturation = rightMostSaturation;
    }

    @Override
    public void setHeadLight(boolean on)
    {
        // Lights, power and direction are each stored as either full-scale 0xFF or 0x00; these
        // setters never produce an intermediate intensity.
        if(on)
            headLightIntensity = (byte) 0xFF;
        else
            headLightIntensity = (byte) 0x00;
    }

    @Override
    public void setBrakeLight(boolean on)
    {
        if(on)
            brakeLightIntensity = (byte) 0xFF;
        else
            brakeLightIntensity = (byte) 0x00;
    }

    @Override
    public void setPowerAndDirection(boolean powerOn, boolean forwardDirection)
    {
        if(powerOn)
            motorPower = (byte) 0xFF;
        else
            motorPower = (byte) 0x00;

        if(forwardDirection)
            motorDirection = (byte) 0xFF;
        else
            motorDirection = (byte) 0x00;
    }

    @Override
    public void updateSteeringFromAccelerometer(float lateralAcceleration)
    {
        float steering;
        // Dividing by 9.81 maps one g of lateral acceleration to 1.0 before scaling. For example,
        // 4.905 with sensitivity 1 and offset 0 gives 0.5. The upper clamp below runs first, so if
        // leftMostSaturation is less than -rightMostSaturation the lower limit wins.
        steering = ((lateralAcceleration / 9.81f ) * sensitivity) + centerOffset;

        // Threshold saturation
        if ( steering > leftMostSaturation )
            steering = leftMostSaturation;

        // Threshold saturation
        if ( steering < -rightMostSaturation )
            steering = -rightMostSaturation;

        // Centers the clamped value on 127, so 0 gives 127 and -1 gives 0. A value of 0.5 gives
        // 190.5, which the narrowing cast truncates to 190 and stores as byte 0xBE (signed -66).
        steeringAngle = (byte) (127 + (127 * steering));
    }



    @Override
    public byte[] getDataPacketBytesForSending()
    {
        // Command bytes and value bytes alternate, so the receiver gets five command/value pairs
        // in a fixed order: power, direction, steering, front lights, brake lights.
        byte[] bytesToSend = new byte[10];

        bytesToSend[0] = SET_MOTOR_POWER;
        bytesToSend[1] = motorPower;
        bytesToSend[2] = SET_MOTOR_DIRECTION;
        bytesToSend[3] = motorDirection;
        bytesToSend[4] = SET_STEERING_ANGLE;
        bytesToSend[5] = steeringAngle;
        bytesToSend[6] = SET_FRONT_LIGHTS;
        bytesToSend[7] = headLightIntensity;
        bytesToSend[8] = SET_BRAKE_LIGHTS;
        bytesToSend[9] = brakeLightIntensity;

        return bytesToSend;
    }

    @Override
    public byte[] getDataPacketBytesForStateRequest()
    {
        // Only the first five slots are filled. Java zero-initializes the array, so bytes 5 to 9
        // go out as 0x00.
        byte[] bytesToSend = new byte[10];

        bytesToSend[0] = GET_MOTOR_POWER;
        bytesToSend[1] = GET_MOTOR_DIRECTION;
        bytesToSend[2] = GET_STEERING_ANGLE;
        bytesToSend[3] = GET_FRONT_LIGHTS;
        bytesToSend[4] = GET_BRAKE_LIGHTS;

        return bytesToSend;
    }
}
