/*
 * Robolectric tests that open the Main0, MainActivity and MainActivity_back screens, click their
 * route, stream and stereo buttons, and then check SpeakerService's mode and AudioManager state,
 * the shown layouts and the keys stored through MyDBHelper. Host starts each screen and returns
 * the front activity and the running SpeakerService, and host.await polls for changes that happen
 * after a click. agreeAndGrant runs before every test, so each screen opens with consent stored
 * and with recording and settings access granted.
 */
package com.calretix.micspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
    private final Host host = new Host();
    private final MyDBHelper dbHelper = new MyDBHelper(host.app, MyDBHelper.dbNm, null, MyDBHelper.dbVer);

    @Before
    public void agreeAndGrant() {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT makes settings access follow the WRITE_SETTINGS permission, so the grant
        // below allows it and the deny in withoutWriteSettingsAccessMainActivityAsksForIt takes it
        // away.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Consent is stored under agreePermissions before any screen opens.
        dbHelper.putKeyData(db, "agreePermissions", "Y");
        db.close();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void main0RouteButtonOpensMainActivityOnThatRouteStoppingAStreamLeftRunning() {
        // The stream is started before Main0 opens, so the test can show that taking a route from
        // Main0 stops a stream that is still running.
        host.app.startForegroundService(new Intent(host.app, SpeakerService.class));
        SpeakerService service = host.speaker.get();
        host.await(() -> service.isMicPlaying);
        open(Main0.class).findViewById(R.id.buttonBlueS).performClick();

        Activity main = host.front();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(3, Common.mode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout03).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout01).getVisibility());
        // After this one route click, adCnt reads "1", and the interstitial's load failure is
        // logged under Interstitial==>> with the message fail.
        assertEquals("1", key("adCnt"));
        assertTrue(ShadowLog.getLogsForTag("Interstitial==>>").stream().anyMatch(log -> log.msg.equals("fail")));
        // Polled, not asserted at once, because the stream and Main0YN may change only after the
        // new activity is in front.
        host.await(() -> !service.isMicPlaying && !Common.Main0YN);
    }

    @Test
    public void mainActivityTogglesTheServiceRoutesItAndSavesStereo() {
        // Mode 2 is set before the screen opens, so the toggle starts the service on that route,
        // which shows as MODE_IN_CALL with the speakerphone on.
        Common.mode = 2;
        Activity main = open(MainActivity.class);
        main.findViewById(R.id.toggleButton1).performClick();
        SpeakerService service = host.speaker.get();
        host.await(() -> service.isMicPlaying && service.mode == 2);
        assertEquals(AudioManager.MODE_IN_CALL, service.audioManager.getMode());
        assertTrue(service.audioManager.isSpeakerphoneOn());

        // The first stereo press saves "true" and must open a new stream (awaitNewStream with 2);
        // the second press must open another (with 1).
        main.findViewById(R.id.toggleButton0).performClick();
        assertEquals("true", key("s_stereo"));
        MicTest.awaitNewStream(host, 2);
        main.findViewById(R.id.toggleButton0).performClick();
        MicTest.awaitNewStream(host, 1);

        main.findViewById(R.id.toggleButton1).performClick();
        // The recorder is released after the toggle is off, so the test waits for audioRecord to
        // become null before checking isMicPlaying.
        host.await(() -> service.audioRecord == null);
        assertFalse(service.isMicPlaying);

        ((SeekBar) main.findViewById(R.id.seekBarS2)).setProgress(7);
        // With the stream off, the stereo press shows the loadingAd dialog; only after it closes
        // must the seek bar's 7 be the music stream volume.
        main.findViewById(R.id.toggleButton0).performClick();
        host.await(() -> !CDialog.loadingAd.isShowing());
        assertEquals(7, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void withoutWriteSettingsAccessMainActivityAsksForIt() {
        // This overrides the grant made in agreeAndGrant, so the screen's settings check fails and
        // the prompt with sSettingStr appears.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_SETTINGS);
        Activity main = open(MainActivity.class);
        assertEquals(main.getString(R.string.sSettingStr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void mainActivityBackRouteImageSwitchesTheRunningRoute() {
        Activity main = open(MainActivity_back.class);
        main.findViewById(R.id.toggleButton1).performClick();
        SpeakerService service = host.speaker.get();
        // The test waits until the activity holds rService and the stream is running, before any
        // route button is pressed.
        host.await(() -> service.isMicPlaying && ((MainActivity_back) main).rService != null);

        // Back gives mode 2 with MODE_IN_CALL and the speakerphone on; front gives mode 1 with the
        // speakerphone off.
        main.findViewById(R.id.buttonBack).performClick();
        assertEquals(2, service.mode);
        assertEquals(AudioManager.MODE_IN_CALL, service.audioManager.getMode());
        assertTrue(service.audioManager.isSpeakerphoneOn());
        main.findViewById(R.id.buttonFront).performClick();
        assertEquals(1, service.mode);
        assertFalse(service.audioManager.isSpeakerphoneOn());

        // Off, on again and a route at once, before the service is connected again.
        ((SeekBar) main.findViewById(R.id.seekBarS2)).setProgress(7);
        main.findViewById(R.id.toggleButton1).performClick();
        main.findViewById(R.id.toggleButton1).performClick();
        main.findViewById(R.id.buttonBack).performClick();
        // Volume 7 must still be applied even though the route press comes before rService is set
        // again.
        assertEquals(7, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private String key(String key) {
        // try-with-resources closes the database after each single read.
        try (SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            return dbHelper.getKeyData(db, key);
        }
    }

    private Activity open(Class<? extends Activity> screen) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
        // starts the screen.
        host.app.startActivity(new Intent(host.app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return host.front();
    }
}
