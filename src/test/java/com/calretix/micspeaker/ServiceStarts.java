package com.calretix.micspeaker;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's record of the services the app starts (startService and startForegroundService), for
 * Host to deliver: Robolectric's own list mixes them with every bindService.
 */
@Implements(className = "android.app.ContextImpl")
public class ServiceStarts extends ShadowContextImpl {
    static final Queue<Intent> requested = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        requested.add(service);
        return super.startService(service);
    }
}
