/*
 * Shows the steering and motor settings as four seek bars and three switches, writes each change
 * straight into the fields of a PreferencesManager, and persists them when the screen pauses. Each
 * seek bar listener converts integer progress to a float with its own scale, then refreshes its
 * label through updateLabeledFloatDisplay. onCreate attaches the listeners first and then loads
 * the stored values into the views. Those programmatic updates run back through the same listeners
 * and write the values into the manager again. While the legacy-mode switch is checked, all four
 * seek bars are disabled.
 */
package com.belrerix.blucar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SettingsActivity extends AppCompatActivity {


    /**
     * Created near the end of onCreate. Every listener dereferences it, so it must exist before
     * any view value is set in code.
     */
    private PreferencesManager mPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create references to all views
        setContentView(R.layout.activity_settings);

        final TextView sensitivityTextView = findViewById(R.id.textView_sensitivity);
        final SeekBar sensitivitySeekbar = findViewById(R.id.seekBar_sensitivity);

        final TextView centerOffsetTextView = findViewById(R.id.textView_centerOffset);
        final SeekBar centerOffsetSeekbar = findViewById(R.id.seekBar_centerOffset);

        final TextView leftMaxPowerTextView = findViewById(R.id.textView_leftMax);
        final SeekBar leftMaxPowerSeekbar = findViewById(R.id.seekBar_leftMax);

        final TextView rightMaxPowerTextView = findViewById(R.id.textView_rightMax);
        final SeekBar rightMaxPowerSeekbar = findViewById(R.id.seekBar_rightMax);

        final Switch legacyModeSwitch = findViewById(R.id.switch_legacyMode);
        final Switch reverseMotorSwitch = findViewById(R.id.switch_reverseMotor);
        final Switch reverseServoSwitch = findViewById(R.id.switch_reverseServo);

        // Set up listeners
        sensitivitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                // For example, progress 75 stores 1.5. The manager field is written on every
                // movement, not only when the user releases the bar.
                mPreferencesManager.sensitivity = progress / 50f ; // Progress of 50 sets sensitivity to 1.0
                updateLabeledFloatDisplay(sensitivityTextView, R.string.textView_sensitivity, mPreferencesManager.sensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        centerOffsetSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 25 gives -0.5. The inverse mapping used when loading in
                // onCreate is ((offset + 1) / 2) * 100.
                mPreferencesManager.centerOffset = (progress / 50f ) - 1f ; // Max value of 100 will set centerOffset to 1.0, lowest will set it to -1.0
                updateLabeledFloatDisplay(centerOffsetTextView, R.string.textView_centerOffset, mPreferencesManager.centerOffset);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        leftMaxPowerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 40 stores 0.4. The value is not checked against
                // centerOffset or sensitivity here.
                mPreferencesManager.leftMostSaturation = progress / 100f ; // Max value of 100 will set left max power to 1.0
                updateLabeledFloatDisplay(leftMaxPowerTextView, R.string.textView_leftMax, mPreferencesManager.leftMostSaturation);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        rightMaxPowerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPreferencesManager.rightMostSaturation = progress / 100f ; // Max value of 100 will set right max power to 1.0
                updateLabeledFloatDisplay(rightMaxPowerTextView, R.string.textView_rightMax, mPreferencesManager.rightMostSaturation);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        legacyModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the seek bars are disabled. Their values stay in the manager and are still
                // saved on pause, and the two reverse switches stay usable.
                mPreferencesManager.legacyMode = isChecked ;
                centerOffsetSeekbar.setEnabled(!isChecked);
                sensitivitySeekbar.setEnabled(!isChecked);
                leftMaxPowerSeekbar.setEnabled(!isChecked);
                rightMaxPowerSeekbar.setEnabled(!isChecked);
            }
        });
        reverseMotorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferencesManager.reverseMotor = isChecked;
            }
        });
        reverseServoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferencesManager.reverseServo = isChecked;
            }
        });


        // Set Views to values currently stored in preferences
        mPreferencesManager = new PreferencesManager(this.getBaseContext());
        sensitivitySeekbar.setProgress((int)(mPreferencesManager.sensitivity * 50f));
        // This reverses the listener mapping, so offset 0 gives progress 50. The int casts
        // truncate: a stored sensitivity of 0.333 becomes progress 16 and is written back as 0.32.
        centerOffsetSeekbar.setProgress((int)(((mPreferencesManager.centerOffset + 1f )/2f) * 100f));
        leftMaxPowerSeekbar.setProgress((int)(mPreferencesManager.leftMostSaturation * 100f));
        rightMaxPowerSeekbar.setProgress((int)(mPreferencesManager.rightMostSaturation * 100f));
        // When legacy mode is stored as true, this fires the switch listener and disables the seek
        // bars after they have already been filled.
        legacyModeSwitch.setChecked(mPreferencesManager.legacyMode);
        reverseMotorSwitch.setChecked(mPreferencesManager.reverseMotor);
        reverseServoSwitch.setChecked(mPreferencesManager.reverseServo);
    }

    @Override
    protected void onPause() {
        // Save the current settings
        mPreferencesManager.saveSettings();

        super.onPause();
    }


    private void updateLabeledFloatDisplay(TextView textLabel, int textLabelId, float newFloatValue)
    {
        // DecimalFormat uses the default locale's symbols and drops trailing zeros. So 0.5 shows
        // as "0.5" and 0.333 shows as "0.33".
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // The text is the label string, then ": ", then the number, e.g. "<label>: 1.5".
        textLabel.setText(String.format("%s: %s", getString(textLabelId), decimalFormat.format(newFloatValue)));
    }
}
