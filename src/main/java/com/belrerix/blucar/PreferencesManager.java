/*
 * Keeps the car settings in one private SharedPreferences file, mirrored in package-visible
 * fields. The constructor loads them at once; callers change fields and call saveSettings to store
 * them. loadSettings overwrites the fields with stored values and discards unsaved changes. A key
 * missing from storage gets the same default as its field initializer.
 */
package com.belrerix.blucar;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesManager {
    private static final String MY_PREFS_NAME = "BluCarPrefs";
    private static final String PREF_SENSITIVITY = "Sensitivity";
    private static final String PREF_CENTER_OFFSET = "CenterOffset";
    private static final String PREF_LEFT_SAT = "LeftMostSaturation";
    private static final String PREF_RIGHT_SAT = "RightMostSaturation";
    private static final String PREF_LEGACY_MODE = "LegacyMode";
    private static final String PREF_REVERSE_MOTOR = "ReverseMotor";
    private static final String PREF_REVERSE_SERVO = "ReverseServo";

    private SharedPreferences pref;

    /**
     * These defaults match the ones in loadSettings; change both together.
     */
    float sensitivity = 1.0f;
    float centerOffset = 0.0f;
    float leftMostSaturation = 1.0f;
    float rightMostSaturation = 1.0f;
    boolean legacyMode = false;
    boolean reverseMotor = false;
    boolean reverseServo = false;

    PreferencesManager(Context context) {
        pref = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        loadSettings();
    }

    void loadSettings() {
        // getFloat and getBoolean throw ClassCastException if a key holds another type.
        sensitivity = pref.getFloat(PREF_SENSITIVITY, 1.0f);
        centerOffset = pref.getFloat(PREF_CENTER_OFFSET, 0.0f);
        leftMostSaturation = pref.getFloat(PREF_LEFT_SAT, 1.0f);
        rightMostSaturation = pref.getFloat(PREF_RIGHT_SAT, 1.0f);
        legacyMode = pref.getBoolean(PREF_LEGACY_MODE, false);
        reverseMotor = pref.getBoolean(PREF_REVERSE_MOTOR, false);
        reverseServo = pref.getBoolean(PREF_REVERSE_SERVO, false);
    }

    void saveSettings() {
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat(PREF_SENSITIVITY, sensitivity);
        edit.putFloat(PREF_CENTER_OFFSET, centerOffset);
        edit.putFloat(PREF_LEFT_SAT, leftMostSaturation);
        edit.putFloat(PREF_RIGHT_SAT, rightMostSaturation);
        edit.putBoolean(PREF_LEGACY_MODE, legacyMode);
        edit.putBoolean(PREF_REVERSE_MOTOR, reverseMotor);
        edit.putBoolean(PREF_REVERSE_SERVO, reverseServo);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later loadSettings already sees the new values.
        edit.apply();
    }
}
