/*
 * Static wrappers around platform APIs from newer Android versions. They build notification
 * channels and audio focus request builders, and call the startForeground overload that takes a
 * foreground service type for SpeakerService and SpeakerService_back2.
 */
package com.calretix.micspeaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.media.AudioFocusRequest;

public final class NewApiCalls {
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int gainType) {
        return new AudioFocusRequest.Builder(gainType);
    }

    public static void noOp() {
    }

    /**
     * The three-argument startForeground exists only from API 29 on, so callers must check the SDK
     * version before calling this.
     */
    public static void startForeground(SpeakerService receiver, int id, Notification notification, int foregroundServiceType) {
        receiver.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForegroundBack(SpeakerService_back2 receiver, int id, Notification notification, int foregroundServiceType) {
        receiver.startForeground(id, notification, foregroundServiceType);
    }
}
