package com.lenovo.fota;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Host behaviour, not app code: a device posts a new PhoneStateListener's first call to the main
 * thread, where Robolectric makes it inside listen().
 */
@Implements(value = TelephonyManager.class, isInAndroidSdk = false)
public class ShadowPostingTelephonyManager extends ShadowTelephonyManager {
    @Override
    protected void initListener(PhoneStateListener listener, int flags) {
        new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
    }
}
