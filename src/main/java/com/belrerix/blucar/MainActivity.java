/*
 * Drives the car from this screen: accelerometer events set the steering and, at most once per 100
 * ms, send the current control packet through BluetoothConnectionWizard. Buttons only change the
 * communicator's light and motor state, so those changes go out with the next sensor-driven
 * packet. Activity results either rebuild the communicator from saved settings or go to the
 * wizard, which reports link state and received lines back through the IBluetoothSerialStream
 * callbacks.
 */
package com.belrerix.blucar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IBluetoothSerialStream {
    private Button connectButton;
    private IRcCarCommunicator mRcCarCommunicator;
    private BluetoothConnectionWizard mBluetoothConnectionWizard;
    private PreferencesManager mPreferencesManager;
    private SensorManager mySensorManager;
    private Sensor accSensor;
    private TextView textViewAcceleration;
    private TextView textViewReceivedData;
    /**
     * Time in ms of the last packet sent, used to throttle onSensorChanged.
     */
    private long lastWrite = 0;
    /**
     * Headlight state shown by its button text; updateCommunicatorFromSettings carries it into
     * each new communicator.
     */
    boolean ledStat = false;

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long currTime = System.currentTimeMillis();
            // Events no more than 100 ms after the last send are dropped whole, display included.
            // With the last send at 0 ms, an event at 60 ms is skipped and one at 120 ms is sent.
            if (currTime - lastWrite > 100) {
                // values[0] is the accelerometer's x axis in m/s², gravity included.
                float acceleration = event.values[0];
                if (mPreferencesManager.reverseServo) {
                    acceleration *= -1;
                }

                DecimalFormat decimalFormat = new DecimalFormat();
                // One fraction digit at most, so 6.04 shows as 6.
                decimalFormat.setMaximumFractionDigits(1);
                textViewAcceleration.setText(String.format("%s: %s", getString(R.string.textView_acceleration), decimalFormat.format(acceleration)));

                mRcCarCommunicator.updateSteeringFromAccelerometer(acceleration);
                // Sent whether or not a link is up; write drops it when there is none.
                mBluetoothConnectionWizard.write(mRcCarCommunicator.getDataPacketBytesForSending());

                lastWrite = currTime;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button buttonLeds = findViewById(R.id.buttonHeadLights);
        final Button buttonForward = findViewById(R.id.buttonForward);
        Button buttonReverse = findViewById(R.id.buttonReverse);
        connectButton = findViewById(R.id.buttonConnect);
        textViewAcceleration = findViewById(R.id.textViewAcceleration);
        textViewReceivedData = findViewById(R.id.textViewReceivedData);

        textViewAcceleration.setText(R.string.textView_acceleration);
        textViewReceivedData.setText(R.string.textView_receivedData);

        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = mySensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensorList.size() > 0) {
            // With no accelerometer, accSensor stays null.
            accSensor = sensorList.get(0);
        }

        // Built here on the main thread, so its callbacks arrive on the main thread.
        mBluetoothConnectionWizard = new BluetoothConnectionWizard(this, this);
        mBluetoothConnectionWizard.addListener(this);

        mPreferencesManager = new PreferencesManager(this);

        // Reads mPreferencesManager, so it has to follow that field's construction.
        updateCommunicatorFromSettings();

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connected means this click disconnects; otherwise it opens the device picker.
                if (mBluetoothConnectionWizard.getConnectionState()) {
                    mBluetoothConnectionWizard.disconnect();
                } else {
                    mBluetoothConnectionWizard.connect();
                }
            }
        });

        buttonLeds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ledStat) {
                    mRcCarCommunicator.setHeadLight(false);
                    ((Button) v).setText(R.string.button_headlights_on);
                    ledStat = false;
                } else {
                    mRcCarCommunicator.setHeadLight(true);
                    ((Button) v).setText(R.string.button_headlights_off);
                    ledStat = true;
                }
            }
        });

        // Forward passes !reverseMotor and Reverse passes reverseMotor, so the setting swaps the
        // two directions. Power holds through DOWN and MOVE and stops on UP or CANCEL. Other
        // actions leave the state unchanged.
        buttonForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mRcCarCommunicator.setPowerAndDirection(true, !mPreferencesManager.reverseMotor);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mRcCarCommunicator.setPowerAndDirection(false, false);
                        return true;
                    default:
                        break;
                }
                // Returning false leaves the other actions to default handling.
                return false;
            }
        });

        buttonReverse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mRcCarCommunicator.setPowerAndDirection(true, mPreferencesManager.reverseMotor);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mRcCarCommunicator.setPowerAndDirection(false, false);
                        return true;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings results rebuild the communicator whatever the result code; every other request
        // code goes to the wizard.
        if (requestCode == IntentCodes.SETTINGS_COMPLETE.ordinal()) {
            updateCommunicatorFromSettings();
        } else {
            mBluetoothConnectionWizard.processActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            // The return arrives in onActivityResult under SETTINGS_COMPLETE, which reloads
            // settings.
            startActivityForResult(i, IntentCodes.SETTINGS_COMPLETE.ordinal());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME delivers events faster than the 100 ms throttle, so the throttle sets
        // the send rate.
        mySensorManager.registerListener(mSensorListener, accSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        // No control packets from the background; onResume registers the listener again.
        mySensorManager.unregisterListener(mSensorListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistering first means no new packets are written after the link closes.
        mySensorManager.unregisterListener(mSensorListener);
        // Flushed before disconnect so buffered bytes go out before the streams close.
        mBluetoothConnectionWizard.emptyOutStream();
        mBluetoothConnectionWizard.disconnect();
        super.onDestroy();
    }

    @Override
    public void updateConnectionIndicatorState(boolean connected) {
        if (connected) {
            connectButton.setText(R.string.button_connect_disconnect);
        } else {
            connectButton.setText(R.string.button_connect_start);
        }
    }

    @Override
    public void newStreamDataReceived(String newData) {
        // Only the latest line is shown; each one replaces the last.
        textViewReceivedData.setText(String.format("%s: %s", getString(R.string.textView_receivedData), newData));
    }

    /**
     * Builds a fresh communicator, so motor and steering restart from its defaults. The headlights
     * keep the state that ledStat and their button show.
     */
    private void updateCommunicatorFromSettings() {
        // Reloads from storage first, so values saved since the last load take effect.
        mPreferencesManager.loadSettings();

        if (mPreferencesManager.legacyMode) {
            Toast.makeText(this, R.string.textView_legacyMode, Toast.LENGTH_SHORT).show();

            // Legacy mode doesn't use the two saturation settings.
            mRcCarCommunicator = new LegacyRcCarCommunicator(mPreferencesManager.sensitivity, mPreferencesManager.centerOffset);
        } else {
            mRcCarCommunicator = new RcCarCommunicator(mPreferencesManager.sensitivity, mPreferencesManager.centerOffset,
                    mPreferencesManager.leftMostSaturation, mPreferencesManager.rightMostSaturation);
        }
        mRcCarCommunicator.setHeadLight(ledStat);
    }
}
