package com.lenovo.fota;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's battery gauge, which this machine lacks: fotareminder.getVoltageNow() reads the
 * capacity from a sysfs file that can't be made here, so a test that needs a low battery sets it.
 */
@Implements(fotareminder.class)
public class ShadowBatteryGauge {
    static String capacity = "100";

    @Implementation
    protected static String getVoltageNow() {
        return capacity;
    }
}
