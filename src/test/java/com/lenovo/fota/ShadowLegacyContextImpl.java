package com.lenovo.fota;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication.Wrapper;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host behaviour, not app code: Android before 5.0 (the app targets 4.0) binds, starts and stops
 * services by an implicit action; Robolectric refuses such intents whatever the target. A device
 * also calls a new receiver with a sticky intent later, on the main thread, where Robolectric calls
 * it inside registerReceiver on the caller's thread.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowLegacyContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Intent sticky = super.registerReceiver(null, filter);
        if (receiver == null) {
            return sticky;
        }
        super.registerReceiver(receiver, new IntentFilter());
        List<Wrapper> receivers = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
        Wrapper added = receivers.get(receivers.size() - 1);
        added.intentFilter = filter;
        if (sticky != null) {
            new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(added.context, sticky));
        }
        return sticky;
    }
}
