package com.lannoro.vis.eagvisentertainment.music;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android's part for the app's services: a started intent, as it is at the call, reaches its
 * service on the main looper, before a bind made after it connects, as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        final Intent intent = new Intent(service);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Host.current.hand(intent);
            }
        });
        return service.getComponent();
    }

    /** Android calls onServiceDisconnected when the service's process dies, not on unbind. */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
    }
}
