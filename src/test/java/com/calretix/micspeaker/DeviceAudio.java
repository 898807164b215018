package com.calretix.micspeaker;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The host's device: its primary output runs at 48 kHz, as most phones' do, where Robolectric
 * reports no rate at all (and its minimum record buffer at 44.1 kHz fits no stereo frame).
 */
@Implements(AudioSystem.class)
public class DeviceAudio extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }
}
