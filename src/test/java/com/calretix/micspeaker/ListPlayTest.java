/*
 * Drives ListPlay through Host with two recordings made by the app's own worker, checking the
 * list's rows, the playback controls, moving rows between the A and B folders, deletion and the
 * Memo screen. Every test starts from the list opened off the main screen. loaded waits for each
 * reload by comparing adapters, so a step that reloads must capture the adapter before it and pass
 * it in. MP3Service's statics carry the player state, and Host resets them for each test.
 */
package com.calretix.micspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ListPlayTest {
    /**
     * Names in the recordings' date-time form; NEWER is the later one, so it is the list's first
     * row.
     */
    private static final String OLDER = "20261201_101500";
    private static final String NEWER = "20261202_090000";

    private final Host host = new Host();
    private ListPlay list;

    @Before
    public void twoRecordingsAndTheList() throws IOException {
        // Marks the permission agreement as given, so the launch shows the screen holding
        // ImageButtonList instead of the consent screens.
        PrefsUtil.saveBoolean(host.app, "agreePermissions", true);
        record(OLDER, 12);
        // At 48 kHz mono 16-bit, 3 s is 288000 data bytes and 12 s is 1152000, which the list
        // shows as 0.2 MB and 1.0 MB.
        record(NEWER, 3);
        host.launch().findViewById(R.id.ImageButtonList).performClick();
        list = (ListPlay) host.front();
        // Null accepts whichever adapter the first load builds.
        loaded(null);
    }

    @Test
    public void listsTheRecordingsNewestFirstWithTitleDateAndSize() {
        assertEquals(2, list.adapter.getCount());
        View newest = row(0);
        assertEquals("Title", text(newest, R.id.tvName));
        // The date line is the converted name, three spaces, then the memo, which is empty here.
        assertEquals(Common.convertRecordDate(NEWER, "") + "   ", text(newest, R.id.tvDate));
        assertEquals("0.2 MB", text(row(0), R.id.tvSize));
        assertEquals("1.0 MB", text(row(1), R.id.tvSize));
        assertEquals(NEWER, MP3Service.getFileNmlist(0));
    }

    @Test
    public void playNextSeekAndResumeReachThePlayer() {
        list.findViewById(R.id.imageViewPlay).performClick();
        host.front();
        assertTrue(MP3Service.nowMP3.isPlaying());
        // The playing row's title takes this colour.
        assertEquals(Color.rgb(111, 130, 240), ((TextView) row(0).findViewById(R.id.tvName)).getCurrentTextColor());

        // Next moves to the older recording; its 12000 ms comes from Host reading the WAV header:
        // 1152000 data bytes over a byte rate of 96000.
        list.findViewById(R.id.imageViewTobe).performClick();
        host.front();
        assertEquals(1, MP3Service.listSeq);
        assertEquals(12000, MP3Service.nowMP3.getDuration());
        SeekBar seekBar = list.findViewById(R.id.seekBar1);
        seekBar.setProgress(1000);
        // setProgress alone does not end a drag, so the listener is called as the user's release
        // would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.front();
        assertPosition(1000);
        list.findViewById(R.id.imageViewF60).performClick();
        host.front();
        // The forward jump is checked against 11000 ms, give or take assertPosition's slack.
        assertPosition(11000);
        // The bar is set to where the player now is before the back jump.
        seekBar.setProgress(11000);
        list.findViewById(R.id.imageViewB60).performClick();
        host.front();
        assertPosition(1000);

        list.findViewById(R.id.imageViewTobe).performClick();
        host.front();
        // With two recordings, next from the last row wraps to 0 and previous from 0 wraps to 1.
        assertEquals(0, MP3Service.listSeq);
        list.findViewById(R.id.imageViewAsis).performClick();
        host.front();
        assertEquals(1, MP3Service.listSeq);
        // Sets a position directly, then leaves and reopens the list to check that both the track
        // and the position survive.
        MP3Service.seekTo(7000);
        list.findViewById(R.id.ImageButtonBack).performClick();
        host.front().findViewById(R.id.ImageButtonList).performClick();
        list = (ListPlay) host.front();
        loaded(null);
        host.front();
        assertEquals(1, MP3Service.listSeq);
        assertPosition(7000);

        // Tapping a row's icon chooses that row and plays it.
        row(0).findViewById(R.id.ivIcon).performClick();
        host.front();
        assertEquals(0, MP3Service.listSeq);
        assertTrue(MP3Service.nowMP3.isPlaying());

        MP3Service.seekTo(2000);
        host.front();
        // Play on a playing track pauses it, so the list is left with a paused player at about
        // 2000 ms.
        list.findViewById(R.id.imageViewPlay).performClick();
        list.findViewById(R.id.ImageButtonBack).performClick();
        host.front().findViewById(R.id.ImageButtonList).performClick();
        list = (ListPlay) host.front();
        loaded(null);
        host.front();
        // The reopened list's first entry is the very player that was left paused, not a new one.
        assertEquals(MP3Service.arrListMP3.get(0), MP3Service.nowMP3);
        assertPosition(2000);
        assertEquals(Color.rgb(111, 130, 240), ((TextView) row(0).findViewById(R.id.tvName)).getCurrentTextColor());
        list.findViewById(R.id.imageViewPlay).performClick();
        assertTrue(MP3Service.nowMP3.isPlaying());
    }

    @Test
    public void aTrackChosenButNotPlayedPlaysOnReturnAndTheOldPlayersAreReleased() {
        list.findViewById(R.id.imageViewTobe).performClick();
        host.front();
        MediaPlayer old = MP3Service.arrListMP3.get(0);
        list.findViewById(R.id.ImageButtonBack).performClick();
        host.front().findViewById(R.id.ImageButtonList).performClick();
        list = (ListPlay) host.front();
        loaded(null);
        // The player made by the list that was left has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());

        // The choice made before leaving survives: Play starts the second entry, the older
        // recording.
        list.findViewById(R.id.imageViewPlay).performClick();
        host.front();
        assertEquals(MP3Service.arrListMP3.get(1), MP3Service.nowMP3);
        assertTrue(MP3Service.nowMP3.isPlaying());
    }

    /** Where the player is, give or take the time the host took. */
    private static void assertPosition(int millis) {
        int at = MP3Service.nowMP3.getCurrentPosition();
        // The slack covers the real time Host.front lets pass, which is at least a 17 ms frame per
        // round.
        assertTrue(millis + " ~ " + at, at >= millis && at < millis + 2000);
    }

    @Test
    public void selectedRowsMoveToBAndBackAndADeleteRemovesThem() {
        list.findViewById(R.id.imageViewImportAdd).performClick();
        // With no row checked, the button only shows this toast.
        assertEquals(list.getString(R.string.s1), ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(0).findViewById(R.id.cName)).setChecked(true);
        host.front();
        // The checked newest row is moved out, so the A list keeps only the older one.
        list.findViewById(R.id.imageViewImportAdd).performClick();
        loaded(list.adapter);
        assertEquals(OLDER, MP3Service.getFileNmlist(0));
        assertEquals(1, list.adapter.getCount());
        // imageViewP switches to the B list, whose one row's file now lies under the B folder.
        list.findViewById(R.id.imageViewP).performClick();
        loaded(list.adapter);
        assertEquals(NEWER, MP3Service.getFileNmlist(0));
        assertTrue(dataOf(0).contains("/Notifications/MicSpeaker/B/"));

        ((CheckBox) row(0).findViewById(R.id.cName)).setChecked(true);
        host.front();
        // Moving the row back empties B; imageViewM shows A again with both rows.
        list.findViewById(R.id.imageViewImportRemove).performClick();
        loaded(list.adapter);
        assertEquals(0, list.adapter.getCount());
        list.findViewById(R.id.imageViewM).performClick();
        loaded(list.adapter);
        assertEquals(2, list.adapter.getCount());

        list.findViewById(R.id.checkBoxAll).performClick();
        list.findViewById(R.id.imageViewDel).performClick();
        // Delete asks first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(list.adapter);
        assertEquals(0, list.adapter.getCount());
    }

    @Test
    public void memoShowsTheRecordingAndASavedTitleShowsInTheList() {
        row(0).findViewById(R.id.llTitle).performClick();
        Activity memo = host.front();
        assertEquals(Memo.class, memo.getClass());
        assertEquals("Notifications/MicSpeaker/A/" + NEWER + ".wav", text(memo, R.id.TextViewFNm));
        assertEquals(Common.convertRecordDate(NEWER, ""), text(memo, R.id.TextViewRecordDate));
        assertEquals("Title", text(memo, R.id.editTextTitle));

        // Share leaves the app, so Host keeps the chooser in external.
        memo.findViewById(R.id.imageButtonShare).performClick();
        host.front();
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an inner intent whose stream is the row's content URI.
        assertEquals(MP3Service.getUri(0), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        ((EditText) memo.findViewById(R.id.editTextTitle)).setText("Lecture");
        ((EditText) memo.findViewById(R.id.editTextMemo)).setText("room 4");
        // Captured before saving, so loaded waits for the reload that the save causes.
        ListPlayAdapter before = list.adapter;
        memo.findViewById(R.id.imageButtonSave).performClick();
        assertEquals(ListPlay.class, host.front().getClass());
        loaded(before);
        assertEquals("Lecture", text(row(0), R.id.tvName));
        // The memo is shown at the end of the date line.
        assertTrue(text(row(0), R.id.tvDate).endsWith("room 4"));

        // The second row is the older recording; deleting it from Memo leaves one row.
        row(1).findViewById(R.id.llTitle).performClick();
        memo = host.front();
        memo.findViewById(R.id.imageButtonDel).performClick();
        before = list.adapter;
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ListPlay.class, host.front().getClass());
        loaded(before);
        assertEquals(1, list.adapter.getCount());
    }

    private String dataOf(int position) {
        // Reads the file path the media store holds for a row's URI.
        try (Cursor c = host.app.getContentResolver().query(MP3Service.getUri(position), new String[]{"_data"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Waits until the list has reloaded after the given adapter. */
    private void loaded(ListPlayAdapter before) {
        // Done when a new adapter is in place and the loading dialog has gone.
        host.await(() -> list.adapter != null && list.adapter != before && !CDialog.loading.isShowing());
    }

    private View row(int position) {
        // getChildAt counts only rows on screen, so these positions match list positions while the
        // first row is visible.
        return ((ListView) list.findViewById(R.id.launcherList)).getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A recording of the given seconds, saved as the app's save path does it. */
    private void record(String name, int seconds) throws IOException {
        File cache = host.app.getExternalCacheDir();
        // The cache files and the format go into the Common statics before the worker is queued.
        Common.audiofile = new File(cache, name + ".pcm");
        Common.waveFile = new File(cache, name + ".wav");
        Common.sampleRateInHz = 48000;
        Common.b_stereo = false;
        // 48000 samples a second for the given seconds, as raw 16-bit PCM.
        Files.write(Common.audiofile.toPath(), MicTest.tone(48000 * seconds));
        WorkManager.getInstance(host.app).enqueue(new OneTimeWorkRequest.Builder(MyWorker.class).build());
        File pcm = Common.audiofile, wav = Common.waveFile;
        // Both cache files gone means the worker has finished with this recording; the next record
        // call reuses the same statics.
        host.await(() -> !pcm.exists() && !wav.exists());
    }
}
