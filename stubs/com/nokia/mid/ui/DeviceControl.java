// Stand-in for the Nokia UI API DeviceControl: the emulator has no vibrator or backlight,
// so these calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing here, unlike a Nokia handset, which runs its vibrator.
     */
    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }

    public static void setLights(int num, int level) {
    }
}
