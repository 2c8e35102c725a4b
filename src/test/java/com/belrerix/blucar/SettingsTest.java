/*
 * Checks the settings screen and how its values reach the stored preferences and the car.
 * openSettings goes through MainActivity's toolbar menu and builds SettingsActivity from the
 * intent that MainActivity started. leaveSettings tears that activity down and then delivers
 * RESULT_CANCELED to MainActivity. The values must therefore be stored without any explicit save,
 * and MainActivity must pick them up even from a cancelled result. Expected packet bytes line up
 * with the cases in CommunicatorTest.
 */
package com.belrerix.blucar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    /**
     * The four sliders that legacy mode disables.
     */
    private static final int[] SLIDERS = {R.id.seekBar_sensitivity, R.id.seekBar_centerOffset, R.id.seekBar_leftMax, R.id.seekBar_rightMax};

    private ShadowActivity.IntentForResult settingsRequest;
    private ActivityController<SettingsActivity> settingsController;
    private SettingsActivity settings;

    /** Opens Settings through MainActivity's menu item. */
    private void openSettings() {
        ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        settingsRequest = shadowOf(main.get()).getNextStartedActivityForResult();
        // Confirms that the menu item targets SettingsActivity before building that activity from
        // the same intent.
        assertEquals(SettingsActivity.class.getName(), settingsRequest.intent.getComponent().getClassName());
        settingsController = Robolectric.buildActivity(SettingsActivity.class, settingsRequest.intent).setup();
        settings = settingsController.get();
    }

    /** Leaves Settings and hands MainActivity the result, as Android does. */
    private void leaveSettings() {
        // Full teardown, as when the user leaves; the new values must be stored by the time it
        // ends, since reopening reads them back.
        settingsController.pause().stop().destroy();
        // RESULT_CANCELED with no data, as plain back navigation gives; MainActivity still applies
        // the new settings, as legacyModeReachesTheCar shows.
        shadowOf(main.get()).receiveResult(settingsRequest.intent, Activity.RESULT_CANCELED, null);
    }

    private String label(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void slide(int id, int progress) {
        ((SeekBar) settings.findViewById(id)).setProgress(progress);
    }

    private CompoundButton toggle(int id) {
        return settings.findViewById(id);
    }

    @Test
    public void settingsShowChangeAndAreSavedOnLeaving() {
        start();
        openSettings();
        assertEquals("Sensitivity: 1", label(R.id.textView_sensitivity));
        assertEquals("Center offset: 0", label(R.id.textView_centerOffset));
        assertEquals("Left max: 1", label(R.id.textView_leftMax));
        assertEquals("Right max: 1", label(R.id.textView_rightMax));
        slide(R.id.seekBar_sensitivity, 75);
        assertEquals("Sensitivity: 1.5", label(R.id.textView_sensitivity));
        slide(R.id.seekBar_centerOffset, 25);
        slide(R.id.seekBar_leftMax, 30);
        slide(R.id.seekBar_rightMax, 60);
        toggle(R.id.switch_legacyMode).performClick();
        toggle(R.id.switch_reverseServo).performClick();
        // With legacy mode on, all four sliders are disabled, and they stay so after reopening.
        for (int slider : SLIDERS) {
            assertFalse(settings.findViewById(slider).isEnabled());
        }
        leaveSettings();

        openSettings();
        assertEquals(75, ((SeekBar) settings.findViewById(R.id.seekBar_sensitivity)).getProgress());
        assertEquals("Sensitivity: 1.5", label(R.id.textView_sensitivity));
        // After reopening, the stored positions give the same labels: sensitivity 75 reads 1.5,
        // center offset 25 reads -0.5, and left and right max 30 and 60 read 0.3 and 0.6.
        assertEquals("Center offset: -0.5", label(R.id.textView_centerOffset));
        assertEquals("Left max: 0.3", label(R.id.textView_leftMax));
        assertEquals("Right max: 0.6", label(R.id.textView_rightMax));
        assertTrue(toggle(R.id.switch_legacyMode).isChecked());
        // Reverse motor was never clicked, so it must still be off.
        assertFalse(toggle(R.id.switch_reverseMotor).isChecked());
        assertTrue(toggle(R.id.switch_reverseServo).isChecked());
        for (int slider : SLIDERS) {
            assertFalse(settings.findViewById(slider).isEnabled());
        }
    }

    @Test
    public void legacyModeReachesTheCar() throws Exception {
        MainActivity activity = start();
        connect();
        openSettings();
        toggle(R.id.switch_legacyMode).performClick();
        leaveSettings();
        // The toast shows that MainActivity applied the new mode on return.
        assertEquals("Legacy mode", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonHeadLights).performClick();
        MainActivityTest.touch(activity.findViewById(R.id.buttonForward), MotionEvent.ACTION_DOWN);
        tilt(-6f);
        // The packet is now a single byte. 0x08 is the steering bit for -6, as in
        // CommunicatorTest, which leaves 0x90 to headlights on and forward held.
        assertArrayEquals(new byte[]{(byte) 0x98}, sent());
    }

    @Test
    public void steeringAndReverseSettingsReachTheCar() throws Exception {
        MainActivity activity = start();
        connect();
        openSettings();
        slide(R.id.seekBar_sensitivity, 75);
        slide(R.id.seekBar_centerOffset, 60);
        slide(R.id.seekBar_leftMax, 50);
        slide(R.id.seekBar_rightMax, 30);
        // With both reversals on, the held forward button sends direction 0, and the steering
        // sides are swapped.
        toggle(R.id.switch_reverseMotor).performClick();
        toggle(R.id.switch_reverseServo).performClick();
        leaveSettings();

        MainActivityTest.touch(activity.findViewById(R.id.buttonForward), MotionEvent.ACTION_DOWN);
        tilt(-0.981f);
        assertEquals("Acceleration: 1", text(R.id.textViewAcceleration));
        byte[] packet = sent();
        assertEquals((byte) 0xFF, packet[1]);
        assertEquals(0, packet[3]);
        assertEquals((byte) 0xAB, packet[5]);
        // With the servo reversed, -9.81 gives 0xBE, above the idle 127, while +9.81 gives 0x58,
        // below it.
        tilt(-9.81f);
        assertEquals((byte) 0xBE, sent()[5]);
        tilt(9.81f);
        assertEquals((byte) 0x58, sent()[5]);
    }

    @Test
    public void preferencesNeverSavedReadAsDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // Only Sensitivity is written to the BluCarPrefs file, so every other field must take its
        // default: offset 0, both max values 1 and all three switches off.
        context.getSharedPreferences("BluCarPrefs", Context.MODE_PRIVATE).edit().putFloat("Sensitivity", 2f).commit();
        PreferencesManager preferences = new PreferencesManager(context);
        assertEquals(2f, preferences.sensitivity, 0);
        assertEquals(0f, preferences.centerOffset, 0);
        assertEquals(1f, preferences.leftMostSaturation, 0);
        assertEquals(1f, preferences.rightMostSaturation, 0);
        assertFalse(preferences.legacyMode || preferences.reverseMotor || preferences.reverseServo);
    }
}
