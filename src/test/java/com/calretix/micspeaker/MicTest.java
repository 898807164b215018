/*
 * Runs Mic and SpeakerService through Host with a shadow microphone that serves a short tone and a
 * shadow track listener that collects every byte played. The tests follow that tone from the
 * microphone to the speaker output and the level bar, and into the saved WAV with its media store
 * and database rows. Other tests cover the audio routes, permission denial, effects, stereo and
 * the help screen. Each test builds a fresh Host, so the service and player statics start clean,
 * and openMic grants both permissions before reaching Mic by one of the main screen's route
 * buttons.
 */
package com.calretix.micspeaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MicTest {
    private final Host host = new Host();
    /**
     * 4410 samples, or 8820 bytes, is under a tenth of a second at 48 kHz.
     */
    private final byte[] tone = tone(4410);
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void agreeAndFeedTheMicrophone() {
        PrefsUtil.saveBoolean(host.app, "agreePermissions", true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Serves the tone once; after its end every read returns 0 bytes.
                int n = Math.min(size, tone.length - at);
                System.arraycopy(tone, at, buffer, offset, n);
                at += n;
                return n;
            }
        });
        // The service writes from its own thread, so both the writer and the reader lock played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    @Test
    public void toneFedToTheMicrophoneReachesTheTrackAndTheLevelBar() {
        Activity mic = openMic(R.id.buttonBodySpeaker);
        mic.findViewById(R.id.imageButtonRecord).performClick();

        host.await(() -> playedBytes().length >= tone.length);
        // The first bytes played equal the tone byte for byte.
        assertArrayEquals(tone, Arrays.copyOf(playedBytes(), tone.length));
        assertTrue(((ProgressBar) mic.findViewById(R.id.progressBar)).getProgress() > 0);
        // The service runs in the foreground, and tapping its notification opens Mic.
        Notification notification = shadowOf(host.speaker.get()).getLastForegroundNotification();
        assertEquals(Mic.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The body speaker route turns the speakerphone on.
        host.await(() -> host.speaker.get().audioManager.isSpeakerphoneOn());

        // A second tap stops the stream: the record is released, the loop flag drops and Mic drops
        // its service reference.
        mic.findViewById(R.id.imageButtonRecord).performClick();
        host.await(() -> host.speaker.get().audioRecord == null);
        assertFalse(host.speaker.get().isMicPlaying);
        assertNull(((Mic) mic).speakerService);
    }

    @Test
    public void callSpeakerRoutesForCallsAndTheRecordingsButtonStopsTheStreamFirst() {
        Activity mic = openMic(R.id.buttonCallSpeaker);
        mic.findViewById(R.id.imageButtonRecord).performClick();
        SpeakerService service = host.speaker.get();
        // The call route switches to communication mode and keeps the speakerphone off.
        host.await(() -> service.audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION && service.isMicPlaying);
        assertFalse(service.audioManager.isSpeakerphoneOn());

        // Opening the recordings list stops the running stream.
        mic.findViewById(R.id.ImageButtonList).performClick();
        assertEquals(ListPlay.class, host.front().getClass());
        host.await(() -> service.audioRecord == null);
        assertFalse(service.isMicPlaying);
    }

    @Test
    public void withoutTheGrantNothingStartsAndADenialShowsTheDialog() {
        // No permissions are granted here, unlike in openMic.
        host.launch().findViewById(R.id.buttonHeadset).performClick();
        Activity mic = host.front();
        mic.findViewById(R.id.imageButtonRecord).performClick();
        host.front();

        // Without the grant, neither a recording nor the service loop starts.
        assertFalse(Common.bRecording);
        assertFalse(host.speaker.get().isMicPlaying);
        ShadowActivity.PermissionsRequest request = shadowOf(mic).getLastRequestedPermission();
        // Both requested permissions are answered as denied.
        mic.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The denial shows the sNoAgree message in a dialog.
        assertEquals(mic.getString(R.string.sNoAgree), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void savedRecordingIsAWavOfExactlyTheSamplesFedListedUnderA() throws IOException {
        // After the tone the microphone is slow: the user stops while a read waits, and the chunk
        // that read then gets belongs in the recording too.
        ByteArrayOutputStream fed = new ByteArrayOutputStream();
        // Counted down when a read has reached the end of the tone and begins to wait.
        CountDownLatch waiting = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int at;
            private boolean last;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                if (at == tone.length) {
                    if (last) return 0;
                    waiting.countDown();
                    long end = System.currentTimeMillis() + 500;
                    while (host.speaker.get().audioTrack != null && System.currentTimeMillis() < end) Thread.onSpinWait();
                    last = true;
                    // The late chunk re-serves the tone's last size bytes; after it, every read
                    // returns 0.
                    at = tone.length - size;
                }
                int n = Math.min(size, tone.length - at);
                System.arraycopy(tone, at, buffer, offset, n);
                // fed holds every byte actually handed out, late chunk included, and the WAV's
                // data must equal it.
                fed.write(buffer, offset, n);
                at += n;
                return n;
            }
        });
        Activity mic = openMic(R.id.buttonHeadset);
        mic.findViewById(R.id.switchSave).performClick();
        mic.findViewById(R.id.imageButtonRecord).performClick();
        // Stop is tapped only once a read is waiting, so it lands during that read.
        host.await(() -> waiting.getCount() == 0);
        mic.findViewById(R.id.imageButtonRecord).performClick();

        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME};
        // Done when the media store has one row and the cache WAV has gone.
        host.await(() -> count(host.app.getContentResolver().query(audio, columns, null, null, null)) == 1
                && !Common.waveFile.exists());
        Cursor row = host.app.getContentResolver().query(audio, columns, null, null, null);
        row.moveToFirst();
        // Saved recordings go under the A folder.
        assertEquals("Notifications/MicSpeaker/A", row.getString(1));
        byte[] wav = Files.readAllBytes(new File(row.getString(0)).toPath());
        byte[] data = fed.toByteArray();
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // Header numbers for 48 kHz mono 16-bit: the RIFF size is 36 plus the data, the byte rate
        // is 48000 × 1 × 2 = 96000, and the block align is 2.
        assertEquals(36 + data.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(48000, header.getInt(24));
        assertEquals(96000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4));
        assertEquals(data.length, header.getInt(40));
        assertArrayEquals(data, Arrays.copyOfRange(wav, 44, wav.length));
        // The raw PCM cache file is removed once the WAV is saved.
        assertFalse(Common.audiofile.exists());

        try (SQLiteDatabase db = new MyDBHelper(host.app, MyDBHelper.dbNm, null, MyDBHelper.dbVer).getReadableDatabase()) {
            // The list's table has one row, whose path is the media row's display name.
            assertEquals(1, count(db.rawQuery("SELECT * FROM MicSpeakerList WHERE path = ?", new String[]{row.getString(2)})));
        }
        row.close();
    }

    @Test
    public void aRecordingTheMediaStoreCannotTakeStaysInTheCacheAndIsNotListed() throws IOException {
        // A file stands where the recordings' folder belongs, so the copy into the media store fails.
        File folder = new File(Environment.getExternalStorageDirectory(), "Notifications/MicSpeaker/A");
        // Creates the parent folders, then a plain file where the A folder would go.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile());
        Activity mic = openMic(R.id.buttonHeadset);
        mic.findViewById(R.id.switchSave).performClick();
        mic.findViewById(R.id.imageButtonRecord).performClick();
        host.await(() -> playedBytes().length >= tone.length);
        mic.findViewById(R.id.imageButtonRecord).performClick();

        // The media store still gains one row, and this waits for it.
        host.await(() -> count(host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) == 1);
        // Cleared first, so only this run of After can set it.
        After.ran = false;
        WorkManager.getInstance(host.app).enqueue(new OneTimeWorkRequest.Builder(After.class).build());
        host.await(() -> After.ran);
        // The WAV stays in the cache and no list row is written.
        assertTrue(Common.waveFile.exists());
        try (SQLiteDatabase db = new MyDBHelper(host.app, MyDBHelper.dbNm, null, MyDBHelper.dbVer).getReadableDatabase()) {
            assertEquals(0, count(db.rawQuery("SELECT * FROM MicSpeakerList", null)));
        }
    }

    /** Work queued after the app's: once it has run, the app's work has ended. */
    public static class After extends Worker {
        /**
         * Written on a worker thread and read by the test's await loop, so it is volatile.
         */
        static volatile boolean ran;

        public After(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            ran = true;
            return Result.success();
        }
    }

    @Test
    public void presetSwitchAndStereoAreSavedRestoredAndReachTheRunningService() {
        // Registers a noise suppressor effect so the device offers one to the service.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "NS", "host"));
        Activity mic = openMic(R.id.buttonBodySpeaker);
        mic.findViewById(R.id.imageButtonRecord).performClick();
        host.await(() -> playedBytes().length > 0);

        mic.findViewById(R.id.buttonEffect).performClick();
        // Item 3 of the effect dialog sets reverb preset 3, which is shown later as large_room.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(3, host.speaker.get().reverb.getPreset());
        // The noise switch reaches the running service's suppressor at once.
        mic.findViewById(R.id.switchNoise).performClick();
        assertTrue(host.speaker.get().noiseSuppressorRec.getEnabled());
        // The mono toggle stops the stream; the next start opens a two-channel record and track.
        mic.findViewById(R.id.toggleButtonMono).performClick();
        host.await(() -> !host.speaker.get().isMicPlaying);
        mic.findViewById(R.id.imageButtonRecord).performClick();
        awaitNewStream(host, 2);

        // The first Back stops the stream and the second leaves Mic; reopening through the same
        // route shows the saved effect, noise and stereo settings.
        mic.findViewById(R.id.ImageButtonBack).performClick();
        host.await(() -> host.speaker.get().audioRecord == null);
        mic.findViewById(R.id.ImageButtonBack).performClick();
        host.front().findViewById(R.id.buttonBodySpeaker).performClick();
        Activity reopened = host.front();
        assertEquals(mic.getString(R.string.large_room), ((Button) reopened.findViewById(R.id.buttonEffect)).getText());
        assertTrue(((Switch) reopened.findViewById(R.id.switchNoise)).isChecked());
        assertTrue(((ToggleButton) reopened.findViewById(R.id.toggleButtonMono)).isChecked());
        // The mic volume bar's value is stored under 5MicVol.
        assertEquals(((SeekBar) mic.findViewById(R.id.seekBarMic)).getProgress(), PrefsUtil.getInt(host.app, "5MicVol", -1));
    }

    @Test
    public void helpShowsEnglishAndItsBackReturnsToMic() {
        Activity help = openHelp();
        assertTrue(shows(help, R.string.help_en_text));
        help.findViewById(R.id.imageButtonBack).performClick();
        assertEquals(Mic.class, host.front().getClass());
    }

    /**
     * The ko qualifier runs this test with a Korean locale.
     */
    @Test
    @Config(qualifiers = "ko")
    public void helpShowsKoreanForAKoreanDevice() {
        assertTrue(shows(openHelp(), R.string.help_ko_text));
    }

    private Activity openHelp() {
        openMic(R.id.buttonHeadset).findViewById(R.id.ImageViewHelp).performClick();
        return host.front();
    }

    private static boolean shows(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for a view showing the string.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private Activity openMic(int route) {
        // Granting before launch lets the record button start the stream without a permission
        // request.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        host.launch().findViewById(route).performClick();
        return host.front();
    }

    private static int count(Cursor cursor) {
        // Closes the cursor once its count is read.
        try (cursor) {
            return cursor.getCount();
        }
    }

    /**
     * Copies under the same lock the listener writes under.
     */
    private byte[] playedBytes() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /** Waits until the service runs a new record and track with the given channel count. */
    static void awaitNewStream(Host host, int channels) {
        SpeakerService service = host.speaker.get();
        // Captured first, so only a stream started after this call counts.
        AudioRecord before = service.audioRecord;
        host.await(() -> {
            AudioRecord record = service.audioRecord;
            AudioTrack track = service.audioTrack;
            // Both the record and the track must report the channel count.
            return service.isMicPlaying && record != null && record != before && record.getChannelCount() == channels
                    && track != null && track.getChannelCount() == channels;
        });
    }

    /** A 440 Hz tone, 16-bit little-endian mono at 48 kHz. */
    static byte[] tone(int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Amplitude 12000 of 32767; at i = 12 the angle is 2π·440·12/48000 ≈ 0.69 rad, which
            // gives about 7650.
            short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 48000));
            // Low byte first, then high, for little-endian.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }
}
