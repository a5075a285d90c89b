// Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator, a device this host does not have.
package com.nokia.mid.ui;

public final class DeviceControl {
    private DeviceControl() {
    }

    /**
     * Arguments are ignored here; Nokia's startVibra throws on a frequency outside 0 to 100.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
