/*
 * An Android screen that starts, stops and configures a bound and started SpeakerService whose
 * record-and-play state it reads and stops. It opens only after a stored "agreePermissions" key
 * equals "Y"; otherwise it hands off to Alert0 and finishes. Playback is driven by toggleButton1
 * through runAct, and four route buttons switch the service's AudioManager between earpiece,
 * speakerphone and Bluetooth SCO setups, recording the choice in rService.mode. rConnection reads
 * that mode back to restore the row highlight after a rebind. The stereo choice lives in
 * Common.b_stereo and is written both to the SQLite key table and to preferences, while a seek bar
 * sets the music stream volume and the system volume setting.
 */
package com.calretix.micspeaker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity_back extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    Button button1;
    ToggleButton toggleButton1, toggleButton0;
    SeekBar seekBarS2;
    AudioManager am = null;
    /**
     * Four row containers; setBg paints at most one of them white to show the active route (1
     * front, 2 back, 3 and 4 Bluetooth).
     */
    ImageView buttonFront, buttonBack, buttonBlueS, buttonBlueH;
    LinearLayout linearLayout01,linearLayout02,linearLayout03,linearLayout04;

    /**
     * Null until onServiceConnected runs; runAct's stop branch and onServiceDisconnected set it
     * back to null.
     */
    SpeakerService rService;
    private boolean rBound = false;

    /**
     * One request code is shared by the RECORD_AUDIO and BLUETOOTH requests, so
     * onRequestPermissionsResult cannot tell them apart.
     */
    final int PERMISSION = 1;//권한

    /**
     * Static helper, reassigned on every onCreate and used by the stereo toggle in onClick.
     */
    static MyDBHelper mDBHelper;
    /**
     * Static pointer to the latest instance, used where an outer Context is needed inside
     * callbacks and dialogs.
     */
    static MainActivity_back mThis;

    /**
     * handleMessage is empty, so the message the startup timer posts here has no effect.
     */
    final Handler handler0 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Wires views and listeners, then gates on the stored agreement before any audio, service or
     * ad setup is done.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mThis = this;

        linearLayout01 = (LinearLayout) findViewById(R.id.linearLayout01);
        linearLayout02 = (LinearLayout) findViewById(R.id.linearLayout02);
        linearLayout03 = (LinearLayout) findViewById(R.id.linearLayout03);
        linearLayout04 = (LinearLayout) findViewById(R.id.linearLayout04);

        toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
        toggleButton1.setOnClickListener(this);
        toggleButton0 = (ToggleButton) findViewById(R.id.toggleButton0);
        toggleButton0.setOnClickListener(this);


        buttonFront = (ImageView) findViewById(R.id.buttonFront);
        buttonFront.setOnClickListener(this);
        buttonBack = (ImageView) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        buttonBlueS = (ImageView) findViewById(R.id.buttonBlueS);
        buttonBlueS.setOnClickListener(this);
        buttonBlueH = (ImageView) findViewById(R.id.buttonBlueH);
        buttonBlueH.setOnClickListener(this);

        seekBarS2 = (SeekBar) findViewById(R.id.seekBarS2);
        seekBarS2.setOnSeekBarChangeListener(this);


        // The database is opened only to read the agreement key and is closed straight away.
        mDBHelper = new MyDBHelper(this, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String sAgree = mDBHelper.getKeyData(db, "agreePermissions");
        db.close();
        // A missing key, or any value other than "Y", sends the user to Alert0.
        if( sAgree !=null && sAgree.equals("Y") ){
            //권한 동의 완료, 계속 진행
        }else{
            Intent intent = new Intent(this, Alert0.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // finish() followed by return skips the volume, binding and timer setup; am stays null
            // and rService is never set.
            finish();
            return;
        }


        // The hardware volume keys then adjust the same music stream that the seek bar controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Binding at creation lets rConnection sync the toggles and highlight with a service that
        // is already playing; BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent = new Intent(getBaseContext(), SpeakerService.class);
        // Bind to LocalService
        bindService(intent, rConnection, Context.BIND_AUTO_CREATE);


        MainActivityAd.initAd(this);


        // This runs once, 500 ms after creation. It consumes Common.Main0YN by clearing it, so the
        // stop happens only once per raised flag. Unchecking toggleButton1 first makes runAct take
        // its stop branch, on the UI thread. The timer is then cancelled, which ends its thread.
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    if(Common.Main0YN){
                        Common.Main0YN = false;
                        runOnUiThread(() -> {
                            toggleButton1.setChecked(false);
                            runAct();
                        });
                        handler0.sendMessage(handler0.obtainMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                timer.cancel();
            }
        };
        timer.schedule(tt, 500);
    }

    /**
     * setMax runs before setProgress so the level is not clamped to an older maximum, e.g. level
     * 12 on a 15-step stream. When the progress actually changes, onProgressChanged passes the
     * same level back to setsound2.
     */
    public void getSound2() {
        int iSound2 = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekBarS2.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarS2.setProgress(iSound2);
    }

    public void onClick(View v) {

            // Every click first refreshes the bar, so it follows volume changes made outside the
            // app.
            getSound2();


        switch (v.getId()) {
            // The ToggleButton has already flipped its checked state before onClick runs, and
            // runAct acts on that new state.
            case R.id.toggleButton1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A denied or still-pending permission reverts the toggle and returns, so
                    // runAct does not run.
                    if (checkMPermission() == false) {
                        toggleButton1.setChecked(false);
                        return;
                    }
                }

                runAct();
                break;
            // The stereo choice is stored in three places: Common.b_stereo, the "s_stereo" key as
            // the string "true" or "false", and the boolean preference "b_stereo".
            case R.id.toggleButton0:
                SQLiteDatabase dbT = mDBHelper.getWritableDatabase();
                if (toggleButton0.isChecked()) {
                    buttonBack.setImageDrawable(getResources().getDrawable(R.drawable.bg022));
                    Common.b_stereo = true;
                    mDBHelper.putKeyData(dbT, "s_stereo", "true");
                    PrefsUtil.saveBoolean(this, "b_stereo", true);

                } else {
                    buttonBack.setImageDrawable(getResources().getDrawable(R.drawable.bg02));
                    Common.b_stereo = false;
                    mDBHelper.putKeyData(dbT, "s_stereo", "false");
                    PrefsUtil.saveBoolean(this, "b_stereo", false);
                }
                dbT.close();
                // Changing stereo while playing unchecks the play toggle, so runAct takes its stop
                // branch and stops the service.
                if(toggleButton1.isChecked()){
                    toggleButton1.setChecked(false);
                    runAct();
                }
                break;
            case R.id.buttonFront:
                // The route buttons act only while playback is on and the service is connected.
                if (toggleButton1.isChecked() == false || rService == null || rService.audioManager == null) {
                    return;
                }
                // Front route: communication mode with SCO and speakerphone off. The mode number
                // is stored in the service so a later rebind can restore the highlight.
                rService.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                rService.audioManager.stopBluetoothSco();
                rService.audioManager.setBluetoothScoOn(false);
                rService.audioManager.setSpeakerphoneOn(false);
                setBg(linearLayout01);
                rService.mode = 1;
                break;
            case R.id.buttonBack:
                if (toggleButton1.isChecked() == false || rService == null || rService.audioManager == null) {
                    return;
                }
                // Back route: in-call mode with the speakerphone on.
                rService.audioManager.setMode(AudioManager.MODE_IN_CALL);
                rService.audioManager.stopBluetoothSco();
                rService.audioManager.setBluetoothScoOn(false);
                rService.audioManager.setSpeakerphoneOn(true);
                setBg(linearLayout02);
                rService.mode = 2;
                break;
            case R.id.buttonBlueS:
                if (toggleButton1.isChecked() == false || rService == null || rService.audioManager == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without the BLUETOOTH permission the route stays unchanged.
                    if (checkMPermission2() == false) {
                        return;
                    }
                }
                try {
                    // Route 3 uses normal mode with SCO on; route 4 below starts SCO first and
                    // sets communication mode last.
                    rService.audioManager.setMode(AudioManager.MODE_NORMAL);
                    rService.audioManager.startBluetoothSco();
                    rService.audioManager.setBluetoothScoOn(true);
                    rService.audioManager.setSpeakerphoneOn(false);
                } catch (Exception e) {
                    // On an exception the highlight and rService.mode keep the previous route,
                    // even if some of the calls above already ran.
                    createDialog(3).show();
                    return;
                }
                setBg(linearLayout03);
                rService.mode = 3;
                // Dialog 2 shows the reconnect message after the route has been switched.
                createDialog(2).show();
                break;
            case R.id.buttonBlueH:
                if (toggleButton1.isChecked() == false || rService == null || rService.audioManager == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkMPermission2() == false) {
                        return;
                    }
                }
                try {
                    rService.audioManager.startBluetoothSco();
                    rService.audioManager.setBluetoothScoOn(true);
                    rService.audioManager.setSpeakerphoneOn(false);
                    rService.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } catch (Exception e) {
                    createDialog(3).show();
                    return;
                }
                setBg(linearLayout04);
                rService.mode = 4;
                createDialog(2).show();
                break;
        }
    }


    /**
     * Takes no argument and branches on toggleButton1's checked state, so every caller sets that
     * state first.
     */
    public void runAct(){
        Intent intent = new Intent(getBaseContext(), SpeakerService.class);

        if(toggleButton1.isChecked()){

            // Rebinding with the same rConnection makes onServiceConnected refresh rService and
            // the UI for the new run.
            bindService(intent, rConnection, Context.BIND_AUTO_CREATE);
            setBg(linearLayout01);

            //서비스 다시 실행
            this.getBaseContext().stopService(intent);
            // Stopping before starting restarts a service that is already running. From Oreo on,
            // startForegroundService is used for the start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android Oreo 버전 이상
                this.getBaseContext().startForegroundService(intent);
            }else{
                this.getBaseContext().startService(intent);
            }

        }else{

            // Stop branch: clears the highlight, stops record and play, resets the audio mode,
            // then removes all of the app's notifications before stopping and unbinding.
            setBg(null);
            if(rService != null) {
                rService.stopRecordAndPlay();
                if(rService.audioManager != null)rService.audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            //노티바 지우기
            NotificationManager mNotificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
            mNotificationManager.cancelAll();

            this.getBaseContext().stopService(intent);
            // rService is cleared here, so handlers that dereference it must check it first, as
            // the route buttons do.
            if (rConnection != null) {
                // Once stopped and unbound, the service can be destroyed when it has no other
                // bound clients.
                unbindService(rConnection);
                rService = null;
            }
        }
    }



    /**
     * Connection callback that caches the service and brings the screen in line with its current
     * state.
     */
    private ServiceConnection rConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            SpeakerService.LocalBinder binder = (SpeakerService.LocalBinder) service;
            rService = binder.getService();
            rBound = true;

            // A fresh helper is built through mThis; a null or "false" value means mono and any
            // other value means stereo.
            MyDBHelper dbHelper = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sStereo = dbHelper.getKeyData(db, "s_stereo");
            if(sStereo == null || sStereo.equals("false")){
                Common.b_stereo =false;
            }else{
                Common.b_stereo =true;
            }
            db.close();

            if(Common.b_stereo) {
                // setChecked does not fire the OnClickListener, so syncing the toggles here does
                // not call runAct.
                toggleButton0.setChecked(true);
                buttonBack.setImageDrawable(getResources().getDrawable(R.drawable.bg022));
            }

            if (rService.isMicPlaying) {
                toggleButton1.setChecked(true);
                // A mode value outside 1 to 4 leaves the highlights as they were.
                if(rService.mode == 1)setBg(linearLayout01);
                if(rService.mode == 2)setBg(linearLayout02);
                if(rService.mode == 3)setBg(linearLayout03);
                if(rService.mode == 4)setBg(linearLayout04);
            } else {
                if(Common.b_stereo) {
                    toggleButton0.setChecked(true);
                }
                toggleButton1.setChecked(false);
                setBg(null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            rBound = false;
            rService = null;
        }
    };


    //선택창 다이얼로그
    protected Dialog createDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (id == 1) {
            builder.setMessage(getResources().getString(R.string.sSettingStr));
            builder.setPositiveButton(getResources().getString(R.string.sSetting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The system write-settings screen is needed because setsound2 writes
                    // Settings.System.VOLUME_MUSIC.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + mThis.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            builder.setNeutralButton(getResources().getString(R.string.sExit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    mThis.finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    mThis.finish();
                }
            });
        }
        if (id == 2) {
            builder.setMessage(getResources().getString(R.string.sReconnect));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                }
            });
        }
        if (id == 3) {
            builder.setMessage(getResources().getString(R.string.sCheck));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                }
            });
        }
        return builder.create();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic setProgress calls also reach setsound2.
        if (seekBar.getId() == seekBarS2.getId()) {
            setsound2(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /**
     * Activity가 화면에 보여지기 시작할 때 불려집니다.
     */
    @Override
    protected void onStart() {

        // Below Android M neither branch runs, so the bar is first filled by the next click. On M
        // and later it is filled only once system-settings write access exists; otherwise dialog 1
        // asks for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                getSound2();
            } else {
                createDialog(1).show();
            }
        }
        super.onStart();
    }


    /**
     * Clamps to the range 0 to max; for example, with a 15-step stream a progress of 20 becomes 15
     * and -1 becomes 0. FLAG_PLAY_SOUND plays a feedback tone, and the level is also written to
     * the system volume setting.
     */
    private void setsound2(int progress) {
        if (progress < 0)
            progress = 0;
        else if (progress > am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            progress = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
        Settings.System.putInt(getContentResolver(), Settings.System.VOLUME_MUSIC, progress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // rService is null after runAct's stop branch, which has already unbound, so the
        // connection is released only once.
        if (rService !=null ) {
            unbindService(rConnection);
        }
        MainActivityAd.AdDestroy();
    }

    @Override
    public void onPause() {
        MainActivityAd.AdmobPause();
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        MainActivityAd.AdmobResume();
    }

    /**
     * Clears all four rows before painting one, so at most one row is highlighted; null just
     * clears them all.
     */
    public void setBg(View v){
        linearLayout01.setBackgroundColor(Color.TRANSPARENT);
        linearLayout02.setBackgroundColor(Color.TRANSPARENT);
        linearLayout03.setBackgroundColor(Color.TRANSPARENT);
        linearLayout04.setBackgroundColor(Color.TRANSPARENT);
        if(v ==null)return;
        v.setBackgroundColor(Color.WHITE);
    }

    //6.0이상 권한획득
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkMPermission(){

        //권한 요청
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
        //권한 체크 필요함유무
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)return true;
        //권한 확인
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            // requestPermissions is asynchronous, so a first tap returns false even if the user
            // then grants; the outcome arrives in onRequestPermissionsResult.
            return false;
        }
        return true;
    }

    /**
     * Same pattern as checkMPermission, but for the BLUETOOTH permission that the Bluetooth routes
     * need.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkMPermission2(){

        //권한 요청
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, PERMISSION);
        //권한 체크 필요함유무
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)return true;
        //권한 확인
        if(checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        return true;
    }

    //권한 받았는지 callback 받기
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty arrays mean the request was interrupted, so nothing is shown.
        if(permissions.length < 1) return;
        switch (requestCode) {
            case PERMISSION: {
                if (grantResults.length > 0) {
                    for(int i=0; i<grantResults.length; i++){
                        // The first denied entry shows the dialog for permissions[0] and stops
                        // checking.
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            dialogPermission(1, permissions[0]).show();
                            return;
                        }
                    }
                }else{
                    // No results at all is treated as a denial.
                    dialogPermission(1, permissions[0]).show();
                }
            }
        }
    }

    //권한 없는 어플 실행시
    @TargetApi(Build.VERSION_CODES.M)
    protected Dialog dialogPermission(int id, String permission) {

        // Only id 1 gets content. Retry calls checkMPermission, which asks for RECORD_AUDIO again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (id == 1) {
            builder.setMessage(getResources().getString(R.string.sNoAgree));
            // This returns false once the user has chosen not to be asked again, so the button
            // opens the settings screen instead of retrying.
            if(shouldShowRequestPermissionRationale(permission)) {
                builder.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        checkMPermission();
                    }
                });
            }else{
                builder.setPositiveButton(getResources().getString(R.string.sSetting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        goPermissionSetting();
                    }
                });
            }
            // The Exit button has an empty handler and only closes the dialog.
            builder.setNeutralButton(getResources().getString(R.string.sExit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

        }

        return builder.create();
    }

    //어플 권한 설정 화면 열기
    public void goPermissionSetting(){
        // Opens this app's details screen for the fixed package name; NO_HISTORY keeps it out of
        // the back stack once the user leaves it, and EXCLUDE_FROM_RECENTS hides it from the
        // recents list.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:com.calretix.micspeaker"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
