/*
 * Runs the microphone-to-speaker screen. It loads saved settings from PrefsUtil into the shared
 * static Common fields and into the widgets: output mode, effect preset and level, echo, noise and
 * gain switches, mic choice and per-mode volumes. The record, mono, list and back buttons start,
 * stop or restart the bound SpeakerService. Starting goes through onClickONOFF, which checks the
 * record permission and calls runService to bind and start the service in the foreground. Half a
 * second later handlerOnOFF sets the audio routing for Common.mode on a worker thread. Seek bar
 * and switch changes go to Common and PrefsUtil, and to SpeakerService.mThis when it is set;
 * onDestroy saves the per-mode volumes, puts back the stream volumes read at startup and stops the
 * service.
 */
package com.calretix.micspeaker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles its own seek bar and compound button events. The static mThis gives timer callbacks and
 * dialog buttons a way to reach the most recently created instance.
 */
public class Mic extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreate only once the user has agreed, and again in setSoundMic if it is still null.
     * getSoundSystem, setSoundSystem and onDestroy call it directly, so they depend on that branch
     * having run.
     */
    AudioManager am = null;

    private boolean speakerBound = false;

    int permissionAct = 1;

    private AdView adView;

    private String banner_id = "ca-app-pub-0000000000000000/0000000000";

    /**
     * One row per output mode. setBg hides all eight rows, then shows only the row for the current
     * Common.mode.
     */
    LinearLayout linearLayoutCallSpeaker, linearLayoutBodySpeaker, linearLayoutBlueSpeaker, linearLayoutBlueHeadset
            , linearLayoutHeadset, linearLayoutAUX, linearLayoutPC, linearLayoutPCSpeaker, LinearLayoutHome, LinearLayoutLoud;

    ProgressBar progressBar;

    /**
     * onCreate hides each of these rows when the device reports that the matching audio effect is
     * not available.
     */
    LinearLayout LinearLayoutEcho, LinearLayoutNoise, LinearLayoutAGC;

    Switch switchSave, switchEcho, switchNoise, switchAGC;
    CheckBox checkBoxMic1, checkBoxMic2;

    ImageView ImageViewHelp;
    ImageButton ImageButtonBack, ImageButtonList, ImageButtonRecord;
    ToggleButton toggleButtonMono;// true : stereo, false : mono

    SeekBar seekBarSystem, seekBarMic, seekBarEcho, seekBarLoud, seekBarEffect;
    ImageView buttonFront, buttonBodySpeaker, buttonBlueS, buttonBlueH;

    Button buttonEffect;
    /**
     * Set by speakerConnection when a bind connects. It is cleared on disconnect, or by runService
     * when it unbinds. Null means no live binding, which is why the button handlers check it
     * before reading isMicPlaying.
     */
    SpeakerService speakerService;
    static Mic mThis;
    /**
     * The single request code used for every permission request. onRequestPermissionsResult acts
     * only on this code.
     */
    final int PERMISSION = 1;

    /**
     * Built in onCreate from string resources and matched by index to presetIds.
     * Common.selectedPreset indexes it directly, so a saved preset has to stay within 0 to 6.
     */
    String[] presetNames;
    int[] presetIds = {0, 1, 2, 3, 4, 5, 6}; // 0: No Effect

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mic);
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Assigned before anything else, because the b_stereo read just below goes through mThis.
        mThis = this;

        // Runs before any Common field is loaded from preferences below.
        Common.init();

        presetNames = new String[]{
                getString(R.string.no_effect),
                getString(R.string.small_room),
                getString(R.string.medium_room),
                getString(R.string.large_room),
                getString(R.string.medium_hall),
                getString(R.string.large_hall),
                getString(R.string.metal_plate_reverb)
        };

        adView = AdAdmob.loadBanner(this, banner_id);

        linearLayoutCallSpeaker = (LinearLayout) findViewById(R.id.linearLayoutCallSpeaker);
        linearLayoutBodySpeaker = (LinearLayout) findViewById(R.id.linearLayoutBodySpeaker);
        linearLayoutBlueSpeaker = (LinearLayout) findViewById(R.id.linearLayoutBlueSpeaker);
        linearLayoutBlueHeadset = (LinearLayout) findViewById(R.id.linearLayoutBlueHeadset);
        linearLayoutHeadset = (LinearLayout) findViewById(R.id.linearLayoutHeadset);
        linearLayoutAUX = (LinearLayout) findViewById(R.id.linearLayoutAUX);
        linearLayoutPC = (LinearLayout) findViewById(R.id.linearLayoutPC);
        linearLayoutPCSpeaker = (LinearLayout) findViewById(R.id.linearLayoutPCSpeaker);

        LinearLayoutHome = (LinearLayout) findViewById(R.id.LinearLayoutHome);
        LinearLayoutLoud = (LinearLayout) findViewById(R.id.LinearLayoutLoud);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        buttonEffect = findViewById(R.id.buttonEffect);
        buttonEffect.setOnClickListener(view -> act_buttonEffect());

        switchSave = (Switch) findViewById(R.id.switchSave);
        switchSave.setOnCheckedChangeListener(this);

        switchEcho = (Switch) findViewById(R.id.switchEcho);
        switchEcho.setOnCheckedChangeListener(this);

        switchNoise = (Switch) findViewById(R.id.switchNoise);
        switchNoise.setOnCheckedChangeListener(this);

        switchAGC = (Switch) findViewById(R.id.switchAGC);
        switchAGC.setOnCheckedChangeListener(this);

        checkBoxMic1 = (CheckBox) findViewById(R.id.checkBoxMic1);
        checkBoxMic1.setOnCheckedChangeListener(this);
        checkBoxMic2 = (CheckBox) findViewById(R.id.checkBoxMic2);
        checkBoxMic2.setOnCheckedChangeListener(this);

        ImageViewHelp = (ImageView) findViewById(R.id.ImageViewHelp);
        ImageViewHelp.setOnClickListener(view -> act_ImageViewHelp());

        ImageButtonBack = (ImageButton) findViewById(R.id.ImageButtonBack);
        ImageButtonBack.setOnClickListener(view -> act_ImageButtonBack());

        ImageButtonList = (ImageButton) findViewById(R.id.ImageButtonList);
        ImageButtonList.setOnClickListener(view -> act_ImageButtonList());

        ImageButtonRecord = (ImageButton) findViewById(R.id.imageButtonRecord);
        ImageButtonRecord.setOnClickListener(view -> act_imageButtonRecord());

        toggleButtonMono = (ToggleButton) findViewById(R.id.toggleButtonMono);
        toggleButtonMono.setOnClickListener(view -> act_toggleButtonMono());
        // Restored before the toggle is set. setChecked does not fire a click listener, so
        // act_toggleButtonMono does not run here.
        Common.b_stereo = PrefsUtil.getBoolean(mThis, "b_stereo", false);
        toggleButtonMono.setChecked(Common.b_stereo);

        buttonFront = (ImageView) findViewById(R.id.buttonCallSpeaker);
        buttonBodySpeaker = (ImageView) findViewById(R.id.buttonBodySpeaker);
        buttonBlueS = (ImageView) findViewById(R.id.buttonBlueSpeaker);
        buttonBlueH = (ImageView) findViewById(R.id.buttonBlueHeadset);

        seekBarSystem = (SeekBar) findViewById(R.id.seekBarSystem);
        seekBarSystem.setOnSeekBarChangeListener(this);
        seekBarMic = (SeekBar) findViewById(R.id.seekBarMic);
        seekBarMic.setOnSeekBarChangeListener(this);
        seekBarEcho = (SeekBar) findViewById(R.id.seekBarEcho);
        seekBarEcho.setOnSeekBarChangeListener(this);
        seekBarLoud = (SeekBar) findViewById(R.id.seekBarLoud);
        seekBarLoud.setOnSeekBarChangeListener(this);
        seekBarEffect = (SeekBar) findViewById(R.id.seekBarEffect);
        seekBarEffect.setOnSeekBarChangeListener(this);

        LinearLayoutEcho = (LinearLayout) findViewById(R.id.LinearLayoutEcho);
        LinearLayoutNoise = (LinearLayout) findViewById(R.id.LinearLayoutNoise);
        LinearLayoutAGC = (LinearLayout) findViewById(R.id.LinearLayoutAGC);

        // Hides every mode row. Only the row that matches the saved mode is shown again below.
        setBg(null);

        // The three availability queries run off the UI thread. Their results are applied through
        // runOnUiThread, because views can only be changed on the main thread.
        new Thread(() -> {
            boolean echoAvailable = AcousticEchoCanceler.isAvailable();
            boolean noiseAvailable = NoiseSuppressor.isAvailable();
            boolean gainAvailable = AutomaticGainControl.isAvailable();

            runOnUiThread(() -> {
                if (!echoAvailable) {
                    if (LinearLayoutEcho != null) LinearLayoutEcho.setVisibility(View.GONE);
                }
                if (!noiseAvailable) {
                    if (LinearLayoutNoise != null) LinearLayoutNoise.setVisibility(View.GONE);
                }
                if (!gainAvailable) {
                    if (LinearLayoutAGC != null) LinearLayoutAGC.setVisibility(View.GONE);
                }
            });
        }).start();

        // The mic choice boxes start hidden and are shown below only for modes numbered at or
        // above ModeBodySpeaker.
        checkBoxMic1.setVisibility(View.GONE);
        checkBoxMic2.setVisibility(View.GONE);

        Common.mode = PrefsUtil.getInt(this, "mode", 0);

        if (Common.mode == Common.ModeCallSpeaker) setBg(linearLayoutCallSpeaker);

        if (Common.mode == Common.ModeBodySpeaker) setBg(linearLayoutBodySpeaker);

        if (Common.mode == Common.ModeAUX) setBg(linearLayoutAUX);

        if (Common.mode == Common.ModePC) setBg(linearLayoutPC);

        if (Common.mode == Common.ModePCSpeaker) setBg(linearLayoutPCSpeaker);

        // Depends on the numeric order of the mode constants: every mode numbered at or above
        // ModeBodySpeaker gets the two mic boxes.
        if (Common.mode >= Common.ModeBodySpeaker) {
            checkBoxMic1.setVisibility(View.VISIBLE);
            checkBoxMic2.setVisibility(View.VISIBLE);
        }

        if (Common.mode == Common.ModeBlueSpeaker) setBg(linearLayoutBlueSpeaker);

        if (Common.mode == Common.ModeBlueHeadset) setBg(linearLayoutBlueHeadset);

        if (Common.mode == Common.ModeHeadset) setBg(linearLayoutHeadset);

        boolean agree = PrefsUtil.getBoolean(this, "agreePermissions", false);

        Common.acousticEchoCanceler = PrefsUtil.getBoolean(this, "acousticEchoCanceler", false);
        Common.noiseSuppressor = PrefsUtil.getBoolean(this, "noiseSuppressor", false);
        Common.automaticGainControl = PrefsUtil.getBoolean(this, "automaticGainControl", false);

        Common.selectedPreset = PrefsUtil.getInt(this, "selectedPreset", 0);
        // Reads the label directly by preset index, so the saved index must be a valid position in
        // presetNames.
        buttonEffect.setText(presetNames[Common.selectedPreset]);

        Common.effectLevel = PrefsUtil.getFloat(this, "effectLevel", 0f);
        // The level is stored as 0 to 1 and the bar runs 0 to 100. The cast truncates, so 0.355
        // becomes 35.5 and then 35.
        seekBarEffect.setProgress((int) (Common.effectLevel * 100));

        Common.isSave = PrefsUtil.getBoolean(this, "isSave", false);
        Common.nMicSelect = PrefsUtil.getInt(this, "nMicSelect", 1);

        // Checking the switch afterwards calls onCheckedChanged. Before Q, that handler requests
        // the storage permission and clears the switch again if the permission is not granted.
        switchSave.setChecked(false);

        // Each setChecked that changes state calls onCheckedChanged, which writes the same value
        // back to preferences and forwards it to a running service.
        switchEcho.setChecked(Common.acousticEchoCanceler);
        switchNoise.setChecked(Common.noiseSuppressor);
        switchAGC.setChecked(Common.automaticGainControl);

        if (Common.isSave) switchSave.setChecked(true);

        // Checking a box calls onCheckedChanged, which also unchecks the other box. If nMicSelect
        // is neither 1 nor 2, neither box is checked.
        if (Common.nMicSelect == 1) checkBoxMic1.setChecked(true);

        if (Common.nMicSelect == 2) checkBoxMic2.setChecked(true);

        // Without the saved agreement, the screen hands off to Alert0 and finishes. Nothing in the
        // else branch runs, so am stays null.
        if (!agree) {
            Intent intent = new Intent(this, Alert0.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            CDialog.showLoadingAd(this);

            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // While this screen is in front, the hardware volume keys change the media stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The user's volumes are recorded here so that onDestroy can set them back.
            Common.nUserVoiceCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            Common.nUserBluetoothVolume = am.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
            Common.nUserMediaVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Reads the volumes again off the UI thread, then fills the seek bars on the UI
            // thread. The programmatic setProgress calls apply nothing on their own; the volumes
            // are applied when hideLoading's timer calls setVolumes 3 seconds later.
            new Thread(() -> {
                try {
                    Common.nUserVoiceCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    Common.nUserBluetoothVolume = am.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
                    Common.nUserMediaVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                    runOnUiThread(() -> {
                        getSoundSystem();
                        getSoundMic();
                        getSoundLoud();

                        AdAdmob.insertAd(this);
                        hideLoading(3000);
                    });

                } catch (Exception e) {
                    Log.e("Mic", "Error getting volume", e);
                }
            }).start();
        }
    }

    /**
     * Shows presetNames as a list. The tapped index is mapped through presetIds, saved, shown on
     * the button and applied to the service if one is running.
     */
    private void act_buttonEffect() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.select_effect);
        builder.setItems(presetNames, (dialog, which) -> {
            Common.selectedPreset = presetIds[which];
            PrefsUtil.saveInt(this, "selectedPreset", Common.selectedPreset);
            buttonEffect.setText(presetNames[which]);
            if (SpeakerService.mThis != null) {
                SpeakerService.mThis.setEffectType();
            }
        });
        builder.show();
    }

    /**
     * Saves the new stereo flag. If the service is playing, it resets the record button and stops
     * playback through runService with bRecording false, so the user has to start again.
     */
    private void act_toggleButtonMono() {
        if (!isSetSound) isSetSound = true;

        if (toggleButtonMono.isChecked()) {
            buttonBodySpeaker.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.b_speaker));
            Common.b_stereo = true;
            PrefsUtil.saveBoolean(this, "b_stereo", true);
        } else {
            buttonBodySpeaker.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.b_speaker));
            Common.b_stereo = false;
            PrefsUtil.saveBoolean(this, "b_stereo", false);
        }

        if (speakerService != null && speakerService.isMicPlaying == true) {
            ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
            Common.bRecording = false;
            runService();
        }
    }

    /**
     * Flips bRecording and the record icon, then onClickONOFF starts or stops the service to
     * match. While recording, LinearLayoutHome is visible; on stop, loud mode is switched off on
     * the service first.
     */
    private void act_imageButtonRecord() {
        if (!isSetSound) isSetSound = true;

        CDialog.showLoadingAd(this);

        if (!Common.bRecording) {
            ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_stop));
            Common.bRecording = true;
            LinearLayoutHome.setVisibility(View.VISIBLE);
        } else {
            ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
            Common.bRecording = false;
            LinearLayoutHome.setVisibility(View.INVISIBLE);
            SpeakerService.mThis.setLoudEnabled(false);
        }
        onClickONOFF();

        hideLoading(3000); // Hide the loading screen after 3 seconds
    }

    /**
     * Stops playback first if the service is playing, then opens ListPlay. Before Q, ListPlay
     * opens only when the storage permission is already held; otherwise the tap just requests it.
     */
    private void act_ImageButtonList() {
        if (!isSetSound) isSetSound = true;

        if (speakerService != null) {
            if (speakerService.isMicPlaying == true) {
                CDialog.showLoadingAd(this);

                ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
                Common.bRecording = false;
                runService();

                hideLoading(3000); // Hide the loading screen after 3 seconds
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkMPermissionSave()) {
                goList();
            }
        } else {
            goList();
        }
    }

    /**
     * While playing, the first press only stops playback and the screen stays. Once nothing is
     * playing, or with no binding, it opens Select and finishes.
     */
    private void act_ImageButtonBack() {
        if (!isSetSound) isSetSound = true;

        if (speakerService != null) {
            if (speakerService.isMicPlaying == true) {
                CDialog.showLoadingAd(this);

                ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
                Common.bRecording = false;
                runService();

                hideLoading(3000); // Hide the loading screen after 3 seconds
            } else {
                Intent intent = new Intent(this, Select.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, Select.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void act_ImageViewHelp() {
        if (!isSetSound) isSetSound = true;

        Intent intent = new Intent(this, Help.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void goList() {
        Intent intent = new Intent(this, ListPlay.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The task runs on a new Timer thread after the delay, not on the UI thread. Each call creates
     * its own Timer. The task hides the loading dialog and then pushes the three seek bar values
     * to the audio streams and the service.
     */
    public void hideLoading(int nMillisecond) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                CDialog.hideLoadingAd();

                setVolumes();
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, nMillisecond);
    }

    /**
     * Reads the bars through mThis, so it uses the widgets of the latest instance rather than
     * those of the instance that scheduled the call.
     */
    public void setVolumes() {
        if (mThis != null) {
            if (mThis.seekBarSystem != null) setSoundSystem(mThis.seekBarSystem.getProgress());

            if (mThis.seekBarMic != null) setSoundMic(mThis.seekBarMic.getProgress());

            if (mThis.seekBarLoud != null) setLoud(mThis.seekBarLoud.getProgress());
        }
    }

    /**
     * When the record permission is missing, the button goes back to its start state and nothing
     * else happens. The same call both requests the permission and checks it, so the first tap
     * before any grant ends here. Otherwise, 500 ms after runService, handlerOnOFF applies the
     * routing, and only if the binding has connected by then.
     */
    public void onClickONOFF() {
        if (!checkMPermissionRecord()) {
            ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
            Common.bRecording = false;

            return;
        }

        runService();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    handlerOnOFF.sendMessage(handlerOnOFF.obtainMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, 500l);
    }

    /**
     * Binds first in every case, creating the service if needed. When bRecording is set, it
     * restarts the service as a foreground service (startForegroundService from O on) and locks
     * the stereo, save and mic choices. Otherwise it may show an interstitial, tells a connected
     * service to stop and return to normal audio mode, unlocks the controls and unbinds.
     */
    public void runService() {
        Intent intentSpeaker = new Intent(getBaseContext(), SpeakerService.class);
        bindService(intentSpeaker, speakerConnection, Context.BIND_AUTO_CREATE);

        Intent intent = new Intent(getBaseContext(), SpeakerService.class);

        if (Common.bRecording) {
            bindService(intent, speakerConnection, Context.BIND_AUTO_CREATE);
            getBaseContext().stopService(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getBaseContext().startForegroundService(intent);
            } else {
                getBaseContext().startService(intent);
            }
            toggleButtonMono.setEnabled(false);
            switchSave.setEnabled(false);
            checkBoxMic1.setEnabled(false);
            checkBoxMic2.setEnabled(false);
        } else {
            // Common.isAdFull gates the interstitial. onDestroy clears it around its own
            // runService call, so no ad is shown while the screen closes.
            if (Common.isAdFull) AdAdmob.showInterstitial(this);

            if (speakerService != null) {
                speakerService.stopRecordAndPlay();
                if (speakerService.audioManager != null)
                    speakerService.audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            toggleButtonMono.setEnabled(true);
            switchSave.setEnabled(true);
            checkBoxMic1.setEnabled(true);
            checkBoxMic2.setEnabled(true);
            switchEcho.setEnabled(true);
            switchNoise.setEnabled(true);
            switchAGC.setEnabled(true);

            // Unbinds only when a service has connected, then clears speakerService so later
            // checks treat the service as gone.
            if (speakerService != null) {
                if (speakerConnection != null) {
                    unbindService(speakerConnection);
                    speakerService = null;
                }
            }
        }
    }

    boolean isSetSound = false;

    /**
     * Runs on the main looper 500 ms after onClickONOFF. The routing calls run on a new thread,
     * and any exception there shows dialog 3. The else-if order matters: headset, Bluetooth
     * headset and call speaker are matched before the numeric ModeBodySpeaker test, whatever their
     * numbers.
     */
    final Handler handlerOnOFF = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (Common.bRecording && speakerService != null) {
                if (speakerService.audioManager != null) {
                    AudioManager audioManager = speakerService.audioManager;

                    new Thread(() -> {
                        try {
                            // Wired headset: normal mode with SCO and the speakerphone off.
                            // Bluetooth headset: SCO in communication mode, but only when the
                            // BLUETOOTH permission is already held. Call speaker: communication
                            // mode on the earpiece. Every other mode at or above ModeBodySpeaker,
                            // and the Bluetooth speaker: the loudspeaker in normal mode.
                            if (Common.mode == Common.ModeHeadset) {
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                audioManager.stopBluetoothSco();
                                audioManager.setBluetoothScoOn(false);
                                audioManager.setSpeakerphoneOn(false);
                            } else if (Common.mode == Common.ModeBlueHeadset) {
                                boolean granted = checkMPermissionBluetooth();
                                if (granted) {
                                    audioManager.startBluetoothSco();
                                    audioManager.setBluetoothScoOn(true);
                                    audioManager.setSpeakerphoneOn(false);
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                }
                            } else if (Common.mode == Common.ModeCallSpeaker) {
                                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                audioManager.stopBluetoothSco();
                                audioManager.setBluetoothScoOn(false);
                                audioManager.setSpeakerphoneOn(false);
                            } else if (Common.mode >= Common.ModeBodySpeaker || Common.mode == Common.ModeBlueSpeaker) {
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                audioManager.stopBluetoothSco();
                                audioManager.setBluetoothScoOn(false);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        } catch (Exception e) {
                            showDialogOnMainThread(3);
                        }
                    }).start();

                    // The row update runs on the main thread right away and does not wait for the
                    // routing thread to finish.
                    if (Common.mode == Common.ModeHeadset) setBg(linearLayoutHeadset);
                    else if (Common.mode == Common.ModeBlueHeadset) setBg(linearLayoutBlueHeadset);
                    else if (Common.mode == Common.ModeCallSpeaker) setBg(linearLayoutCallSpeaker);
                    else if (Common.mode == Common.ModeBodySpeaker) setBg(linearLayoutBodySpeaker);
                    else if (Common.mode == Common.ModeAUX) setBg(linearLayoutAUX);
                    else if (Common.mode == Common.ModePC) setBg(linearLayoutPC);
                    else if (Common.mode == Common.ModePCSpeaker) setBg(linearLayoutPCSpeaker);
                    else if (Common.mode == Common.ModeBlueSpeaker) setBg(linearLayoutBlueSpeaker);
                }
            }
        }
    };

    // Map to track dialogs by their types
    private final Map<Integer, Dialog> dialogMap = new HashMap<>();

    // Handler for posting actions to the UI thread
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Method to create a dialog for different types
    protected Dialog createDialog(int nMode) {
        // Builds the dialog but does not show it. Type 1 offers the write-settings screen for this
        // package; its exit button or a cancel finishes the activity. Types 2 and 3 show a message
        // with OK. Any other value gives an empty dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (nMode == 1) {
            builder.setMessage(getResources().getString(R.string.sSettingStr))
                    .setPositiveButton(getResources().getString(R.string.sSetting), (dialog, which) -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + mThis.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    })
                    .setNeutralButton(getResources().getString(R.string.sExit), (dialog, which) -> mThis.finish())
                    .setOnCancelListener(dialog -> mThis.finish());
        }

        if (nMode == 2) {
            builder.setMessage(getResources().getString(R.string.sReconnect))
                    .setPositiveButton("OK", (dialog, which) -> {
                    });
        }

        if (nMode == 3) {
            builder.setMessage(getResources().getString(R.string.sCheck))
                    .setPositiveButton("OK", (dialog, which) -> {
                    });
        }

        return builder.create();
    }

    // Method to show dialog on the main thread using a handler
    private void showDialogOnMainThread(int mode) {
        // The work is posted to the main looper, so worker threads can call this. dialogMap allows
        // one visible dialog per type. The dismiss listener removes the entry so that type can be
        // shown again.
        new Handler(Looper.getMainLooper()).post(() -> {
            Dialog existingDialog = dialogMap.get(mode);
            if (existingDialog != null && existingDialog.isShowing()) {
                // Dialog of this type is already shown
                return;
            }

            // Create and show the dialog
            Dialog dialog = createDialog(mode);
            dialogMap.put(mode, dialog);
            dialog.setOnDismissListener(d -> dialogMap.remove(mode));
            dialog.show();
        });
    }


    /**
     * The pending apply for each debounced bar, kept so that the next change can cancel it.
     */
    private Runnable volumeRunnableSystem, volumeRunnableMic, volumeRunnableLoud;

    /**
     * Only changes made by the user (b true) act. The system, mic and loud bars are debounced:
     * each change cancels the pending apply and schedules a new one 100 ms later, so a quick drag
     * from 3 to 9 applies only 9, once the bar has rested for 100 ms. The echo and effect bars
     * apply at once, divided by 100, so 40 becomes 0.4.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if (b) {
            if (seekBar.getId() == seekBarSystem.getId()) {
                if (volumeRunnableSystem != null) {
                    uiHandler.removeCallbacks(volumeRunnableSystem);
                }
                volumeRunnableSystem = () -> setSoundSystem(progress);
                uiHandler.postDelayed(volumeRunnableSystem, 100);
            }
            if (seekBar.getId() == seekBarMic.getId()) {
                if (volumeRunnableMic != null) {
                    uiHandler.removeCallbacks(volumeRunnableMic);
                }
                volumeRunnableMic = () -> setSoundMic(progress);
                uiHandler.postDelayed(volumeRunnableMic, 100);
            }
            if (seekBar.getId() == seekBarLoud.getId()) {
                if (volumeRunnableLoud != null) {
                    uiHandler.removeCallbacks(volumeRunnableLoud);
                }
                volumeRunnableLoud = () -> setLoud(progress);
                uiHandler.postDelayed(volumeRunnableLoud, 100);
            }

            if (seekBar.getId() == seekBarEcho.getId()) {
                // Set only on the service's static field. It is not saved to preferences here.
                SpeakerService.echoVolume = progress / 100.f;
            }

            if (seekBar.getId() == seekBarEffect.getId()) {
                Common.effectLevel = progress / 100f;
                // Saved on every step of the drag, then applied live when a service instance
                // exists.
                PrefsUtil.saveFloat(this, "effectLevel", Common.effectLevel);

                if (SpeakerService.mThis != null) {
                    SpeakerService.mThis.setEffectLevel();
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onStart() {
        // The progress bar is cleared to 0 on start, pause and resume.
        progressBar.setProgress(0);
        super.onStart();
    }

    /**
     * The bar's maximum is the media stream's maximum. The saved value comes from a per-mode key;
     * mode 2, for example, reads "2SystemVol". When no value is saved (-1), the current media
     * volume is used instead.
     */
    public void getSoundSystem() {
        int nProgress = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBarSystem.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int num = PrefsUtil.getInt(this, Common.mode + "SystemVol", -1);

        if (num == -1) seekBarSystem.setProgress(nProgress);
        else seekBarSystem.setProgress(num);
    }

    /**
     * Clamps to the range from 0 to the media maximum, so with a maximum of 15 an input of 20
     * becomes 15. The volume is set on a new thread. A SecurityException shows dialog 1, which
     * offers the write-settings screen.
     */
    private void setSoundSystem(int nProgress) {
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (nProgress < 0) {
            nProgress = 0;
        } else if (nProgress > maxVolume) {
            nProgress = maxVolume;
        }
        int finalVolume = nProgress;
        new Thread(() -> {
            try {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } catch (SecurityException se) {
                showDialogOnMainThread(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The range is the larger of the SCO and voice-call maxima, and the default is half of it with
     * integer division. For example, SCO 15 and voice 7 give a maximum of 15 and a default of 7.
     */
    public void getSoundMic() {
        int maxBt = am.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        int maxVoice = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        int maxVolume = (maxBt > maxVoice) ? maxBt : maxVoice;
        int nProgress = maxVolume / 2;
        seekBarMic.setMax(maxVolume);

        int num = PrefsUtil.getInt(this, Common.mode + "MicVol", -1);

        if (num == -1) seekBarMic.setProgress(nProgress);
        else seekBarMic.setProgress(num);
    }

    /**
     * Clamps to the larger of the two stream maxima and writes that same index to both the SCO and
     * voice-call streams. If the service has an initialized AudioTrack, its gain is set to the
     * index divided by the SCO maximum, so 7 out of 15 gives about 0.467.
     */
    public void setSoundMic(int nProgress) {
        if (am == null) {
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        int maxVolumeBT = am.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        int maxVolumeVoiceCall = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int maxVolume = Math.max(maxVolumeBT, maxVolumeVoiceCall);

        if (nProgress < 0) {
            nProgress = 0;
        } else if (nProgress > maxVolume) {
            nProgress = maxVolume;
        }

        int finalVolume = nProgress;
        new Thread(() -> {
            try {
                am.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, finalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, finalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } catch (SecurityException se) {
                showDialogOnMainThread(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        if (SpeakerService.mThis != null) {
            AudioTrack audioTrack = SpeakerService.mThis.audioTrack;
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                float volumeRatio = (float) finalVolume / maxVolumeBT;
                try {
                    audioTrack.setVolume(volumeRatio);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the per-mode "LoudVol" key. Without a saved value the bar starts at 0.
     */
    public void getSoundLoud() {
        int num = PrefsUtil.getInt(this, Common.mode + "LoudVol", -1);
        if (num == -1) seekBarLoud.setProgress(0);
        else seekBarLoud.setProgress(num);
    }

    /**
     * Passes the raw bar value to the service. It does nothing when there is no service instance
     * or no AudioTrack.
     */
    public void setLoud(int nProgress) {
        if (SpeakerService.mThis != null && SpeakerService.mThis.audioTrack != null)
            SpeakerService.mThis.setLoudLevel(nProgress);
    }

    /**
     * On connect, it stores the service, restores the stereo toggle and brings the record button
     * in line with isMicPlaying. Reopening the screen during playback therefore shows the stop
     * icon and the active mode row; mode rows are set only when Common.mode is positive.
     */
    ServiceConnection speakerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            SpeakerService.LocalBinder binder = (SpeakerService.LocalBinder) service;
            speakerService = binder.getService();
            speakerBound = true;

            Common.b_stereo = PrefsUtil.getBoolean(mThis, "b_stereo", false);
            if (Common.b_stereo) {
                toggleButtonMono.setChecked(true);
                buttonBodySpeaker.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.b_speaker));
            }

            if (speakerService != null && speakerService.isMicPlaying) {
                ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_stop));
                Common.bRecording = true;

                if (Common.mode > 0) {
                    if (Common.mode == Common.ModeCallSpeaker) setBg(linearLayoutCallSpeaker);
                    if (Common.mode == Common.ModeBodySpeaker) setBg(linearLayoutBodySpeaker);
                    if (Common.mode == Common.ModeBlueSpeaker) setBg(linearLayoutBlueSpeaker);
                    if (Common.mode == Common.ModeBlueHeadset) setBg(linearLayoutBlueHeadset);
                    if (Common.mode == Common.ModeHeadset) setBg(linearLayoutHeadset);
                    if (Common.mode == Common.ModeAUX) setBg(linearLayoutAUX);
                    if (Common.mode == Common.ModePC) setBg(linearLayoutPC);
                    if (Common.mode == Common.ModePCSpeaker) setBg(linearLayoutPCSpeaker);
                }
            } else {
                if (Common.b_stereo) toggleButtonMono.setChecked(true);

                ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
                Common.bRecording = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost; unbindService does not trigger
            // it.
            speakerBound = false;
            speakerService = null;
        }
    };

    @Override
    public void onDestroy() {
        // Cancels every notification this app has posted and closes the loading dialog.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        CDialog.dismissProgressDialog();

        // Saves each bar under the current mode's keys. The get methods read these keys back the
        // next time the screen is created.
        PrefsUtil.saveInt(this, Common.mode + "SystemVol", seekBarSystem.getProgress());
        PrefsUtil.saveInt(this, Common.mode + "MicVol", seekBarMic.getProgress());
        PrefsUtil.saveInt(this, Common.mode + "LoudVol", seekBarLoud.getProgress());

        // Sets back the stream volumes read in onCreate. The catch also covers am being null when
        // onCreate left for Alert0.
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Common.nUserMediaVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            am.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, Common.nUserBluetoothVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Common.nUserVoiceCallVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageButtonRecord.setImageDrawable(Common.getDrawable(getApplicationContext(), R.drawable.ic_record_start));
        // Clearing bRecording makes runService take its stop branch, and isAdFull is cleared so
        // that branch shows no interstitial.
        Common.bRecording = false;
        Common.isAdFull = false;
        // runService binds first and unbinds only a connected service, so a binding that never
        // connected is undone here.
        boolean connected = speakerService != null;
        runService();
        Common.isAdFull = true;

        if (!connected) {
            unbindService(speakerConnection);
        }

        AdAdmob.adDestroy(adView);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        progressBar.setProgress(0);

        AdAdmob.adPause(adView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        progressBar.setProgress(0);

        AdAdmob.adResume(adView);
    }

    /**
     * Clears the background of all eight mode rows and hides them, then shows only the given row.
     * Passing null leaves every row hidden.
     */
    public void setBg(View view) {
        linearLayoutCallSpeaker.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutBodySpeaker.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutBlueSpeaker.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutBlueHeadset.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutHeadset.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutAUX.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutPC.setBackgroundColor(Color.TRANSPARENT);
        linearLayoutPCSpeaker.setBackgroundColor(Color.TRANSPARENT);

        linearLayoutCallSpeaker.setVisibility(View.GONE);
        linearLayoutBodySpeaker.setVisibility(View.GONE);
        linearLayoutBlueSpeaker.setVisibility(View.GONE);
        linearLayoutBlueHeadset.setVisibility(View.GONE);
        linearLayoutHeadset.setVisibility(View.GONE);
        linearLayoutAUX.setVisibility(View.GONE);
        linearLayoutPC.setVisibility(View.GONE);
        linearLayoutPCSpeaker.setVisibility(View.GONE);

        if (view == null) return;

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the permissions on every call, then returns the grant state at the moment of the
     * call. From TIRAMISU on, POST_NOTIFICATIONS is needed too, and false is returned if either
     * permission is missing. The user's answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkMPermissionRecord() {
        permissionAct = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return false;
            else return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                return false;
            else return true;
        }
    }

    /**
     * Same request-then-check pattern for external storage. The callers use it only before Q.
     */
    public boolean checkMPermissionSave() {
        String sPer = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        requestPermissions(new String[]{sPer}, PERMISSION);
        if (checkSelfPermission(sPer) != PackageManager.PERMISSION_GRANTED) return false;
        else return true;
    }

    /**
     * Same request-then-check pattern for BLUETOOTH. handlerOnOFF calls it from a worker thread.
     */
    public boolean checkMPermissionBluetooth() {
        String sPer = Manifest.permission.BLUETOOTH;
        requestPermissions(new String[]{sPer}, PERMISSION);
        if (checkSelfPermission(sPer) != PackageManager.PERMISSION_GRANTED) return false;
        else return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result with no permissions, as happens when the request is interrupted, is ignored.
        if (permissions.length < 1) return;

        switch (requestCode) {
            case PERMISSION:
                // With no grant results, a dialog is shown for the first permission. Otherwise a
                // dialog is shown for each denied permission, so denying both record and
                // notifications opens two dialogs.
                if (grantResults.length <= 0) {
                    Dialog dialog = dialogPermission(PERMISSION, permissions[0]);
                    dialog.show();

                    return;
                }

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Dialog dialog = dialogPermission(PERMISSION, permissions[i]);
                        dialog.show();
                    }
                }
                break;
        }
    }

    /**
     * When the system still allows a rationale, the button retries through the matching check
     * method; a denied POST_NOTIFICATIONS retries through the record check, which asks for both
     * permissions. Otherwise the button opens the app's settings page. The exit button only closes
     * the dialog. Codes other than PERMISSION give an empty dialog.
     */
    protected Dialog dialogPermission(int nPermission, String per) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (nPermission == PERMISSION) {
            builder.setMessage(getResources().getString(R.string.sNoAgree));

            if (shouldShowRequestPermissionRationale(per)) {
                builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (per.equals(Manifest.permission.RECORD_AUDIO)) {
                            checkMPermissionRecord();
                        }
                        if (per.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            checkMPermissionSave();
                        }
                        if (per.equals(Manifest.permission.BLUETOOTH)) {
                            checkMPermissionBluetooth();
                        }
                        if (per.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                            checkMPermissionRecord();
                        }
                    }
                });
            } else {
                builder.setPositiveButton(getResources().getString(R.string.sSetting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goPermissionSetting();
                    }
                });
            }
            builder.setNeutralButton(getResources().getString(R.string.sExit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        return builder.create();
    }

    public void goPermissionSetting() {
        // Opens this package's app details page in a new task that is kept out of history and out
        // of the recents list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);
    }

    /**
     * Programmatic setChecked calls from onCreate and from this method also arrive here, not only
     * user taps.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchSave:
                // Before Q, a missing storage permission forces the switch off and returns before
                // anything is saved. The nested setChecked(false) comes back here, but with no
                // change of state it fires nothing further.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (!checkMPermissionSave()) {
                        Common.isSave = false;
                        switchSave.setChecked(false);
                        return;
                    }
                }

                if (isChecked) Common.isSave = true;
                else Common.isSave = false;

                PrefsUtil.saveBoolean(this, "isSave", Common.isSave);
                break;

            // The two mic boxes behave as a radio pair. Unchecking a box on its own saves nothing,
            // so nMicSelect keeps the last choice that was checked.
            case R.id.checkBoxMic1:
                if (isChecked) {
                    Common.nMicSelect = 1;
                    PrefsUtil.saveInt(this, "nMicSelect", Common.nMicSelect);

                    checkBoxMic2.setChecked(false);
                }
                break;

            case R.id.checkBoxMic2:
                if (isChecked) {
                    Common.nMicSelect = 2;
                    PrefsUtil.saveInt(this, "nMicSelect", Common.nMicSelect);

                    // Choosing mic 2 clears the mic 1 box.
                    checkBoxMic1.setChecked(false);
                }
                break;

            // The echo, noise and gain switches are saved and then applied live to a running
            // service.
            case R.id.switchEcho:
                Common.acousticEchoCanceler = isChecked;
                PrefsUtil.saveBoolean(this, "acousticEchoCanceler", isChecked);
                if (SpeakerService.mThis != null) SpeakerService.mThis.setEchoCanceler(isChecked);
                break;

            case R.id.switchNoise:
                Common.noiseSuppressor = isChecked;
                PrefsUtil.saveBoolean(this, "noiseSuppressor", isChecked);
                if (SpeakerService.mThis != null) SpeakerService.mThis.setNoiseSuppressor(isChecked);
                break;

            case R.id.switchAGC:
                Common.automaticGainControl = isChecked;
                PrefsUtil.saveBoolean(this, "automaticGainControl", isChecked);
                if (SpeakerService.mThis != null) SpeakerService.mThis.setGainControl(isChecked);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While playing, Back sends the task to the background instead of finishing, so onDestroy
        // and its stop of the service do not run.
        if (speakerService != null) {
            if (speakerService.isMicPlaying == true) {
                moveTaskToBack(true);
                return;
            }
        }
        super.onBackPressed();
    }
}
