package com.calretix.micspeaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

/**
 * Static wrappers for constructors and methods that exist only on newer API levels. Callers must
 * check the SDK level first.
 */
public final class Mic$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int gainType) {
        return new AudioFocusRequest.Builder(gainType);
    }

    public static void noOp() {
    }

    /**
     * The three-argument startForeground, with a service type, exists from Android 10 onward.
     */
    public static void startForeground(SpeakerService receiver, int param0, Notification param1, int param2) {
        receiver.startForeground(param0, param1, param2);
    }

    public static void startForegroundBack(SpeakerService_back2 receiver, int param0, Notification param1, int param2) {
        receiver.startForeground(param0, param1, param2);
    }
}
