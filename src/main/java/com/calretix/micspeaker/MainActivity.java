/*
 * Screen that switches a microphone-to-speaker SpeakerService on and off, routes its audio
 * according to Common.mode, stores a stereo flag and drives the music volume from a seek bar.
 * onCreate first checks the stored agreement key, then binds the service; rConnection fills
 * rService and restores the toggles and the highlighted mode row. Turning on runs onClickONOFF: a
 * permission check, then runAct to restart the service, then after 500 ms handler1 applies the
 * AudioManager routing on the UI thread. Turning off, leaving, or destroying the screen goes
 * through runAct's stop path. State is shared through the static Common fields, the static mThis
 * and mDBHelper, and rService.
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

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * toggleButton0 is the stereo switch, whose clicks write s_stereo. toggleButton1 is the on/off
	 * switch, whose state decides which path runAct and handler1 take.
	 */
	ToggleButton toggleButton0,toggleButton1;
	ImageView buttonBack, buttonFront, buttonBlueH, buttonBlueS;
	SeekBar seekBarS2;
	Button button0;
	/**
	 * There is one row per routing mode 1 to 4. setBg shows at most one of them.
	 */
	LinearLayout linearLayout01, linearLayout02, linearLayout03, linearLayout04;
	AudioManager am = null;
	/**
	 * Set in onCreate. The service connection callback and the dialog buttons use it as the
	 * activity and context.
	 */
	static MainActivity mThis;
	static MyDBHelper mDBHelper;
	/**
	 * Set only in onServiceConnected, and cleared on disconnect and in runAct's stop path, so
	 * every use checks for null first.
	 */
	SpeakerService rService;
	private boolean rBound = false;

	/**
	 * The handler is created while the activity is constructed on the UI thread, so its messages
	 * run there and may touch views. It does nothing unless the toggle is on and the service and
	 * its AudioManager exist. A Common.mode outside 1 to 4 changes nothing.
	 */
	final Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			if(!toggleButton1.isChecked() || rService == null || rService.audioManager == null) return;

			// Mode 1 uses communication mode with Bluetooth SCO and speakerphone both off.
			if(Common.mode == 1) {
				rService.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				rService.audioManager.stopBluetoothSco();
				rService.audioManager.setBluetoothScoOn(false);
				rService.audioManager.setSpeakerphoneOn(false);
				setBg(linearLayout01);
				rService.mode = 1;
			}

			// Mode 2 uses in-call mode with speakerphone on and SCO off.
			if(Common.mode == 2) {
				rService.audioManager.setMode(AudioManager.MODE_IN_CALL);
				rService.audioManager.stopBluetoothSco();
				rService.audioManager.setBluetoothScoOn(false);
				rService.audioManager.setSpeakerphoneOn(true);
				setBg(linearLayout02);
				rService.mode = 2;
			}

			if(Common.mode == 3) {
				// On API 23+ the Bluetooth modes need BLUETOOTH already granted. checkMPermission2
				// only starts an asynchronous request, so if it is missing this message returns
				// without routing and is not retried.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkMPermission2()) {
					return;
				}

				// If any SCO call throws, dialog 3 is shown and neither the highlighted row nor
				// rService.mode changes.
				try {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						rService.audioManager.setMode(AudioManager.MODE_NORMAL);
						rService.audioManager.startBluetoothSco();
						rService.audioManager.setBluetoothScoOn(true);
						rService.audioManager.setSpeakerphoneOn(false);
					} else {
						rService.audioManager.setMode(AudioManager.MODE_NORMAL);
						rService.audioManager.startBluetoothSco();
						rService.audioManager.setBluetoothScoOn(true);
						rService.audioManager.setSpeakerphoneOn(false);
					}
				} catch (Exception e) {
					Dialog d = createDialog(3);
					d.show();
					return;
				}

				setBg(linearLayout03);
				rService.mode = 3;
			}

			// Unlike mode 3, mode 4 starts SCO first and sets communication mode last, instead of
			// normal mode.
			if(Common.mode == 4) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkMPermission2()) {
					return;
				}
				try {
					rService.audioManager.startBluetoothSco();
					rService.audioManager.setBluetoothScoOn(true);
					rService.audioManager.setSpeakerphoneOn(false);
					rService.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				} catch (Exception e) {
					Dialog d = createDialog(3);
					d.show();
					return;
				}

				setBg(linearLayout04);
				rService.mode = 4;
			}
		}
	};

	/**
	 * Runs on the UI thread once binding completes, from onCreate or runAct.
	 */
	private ServiceConnection rConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			SpeakerService.LocalBinder binder = (SpeakerService.LocalBinder) service;
			rService = binder.getService();
			rBound = true;

			// Opens its own helper through mThis and reloads the stereo flag. A missing key or
			// "false" means mono, and any other value means stereo.
			MyDBHelper mDBHelperTmp = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
			SQLiteDatabase db = mDBHelperTmp.getWritableDatabase();
			String stereo = mDBHelperTmp.getKeyData(db, "s_stereo");
			if(stereo == null || stereo.equals("false")) Common.b_stereo = false;
			else Common.b_stereo = true;
			db.close();

			if(Common.b_stereo) {
				toggleButton0.setChecked(true);
				buttonBack.setImageDrawable(getResources().getDrawable(R.drawable.bg022));
			}

			// If the service is already playing, for example when the screen is reopened, the
			// toggle is turned back on. The service's mode is highlighted first, then Common.mode
			// overrides it when it is positive. For example, with rService.mode 2 and Common.mode
			// 3 only row 3 stays visible, because each setBg hides the others.
			if (rService.isMicPlaying) {
				toggleButton1.setChecked(true);
				if(rService.mode == 1) setBg(linearLayout01);
				if(rService.mode == 2) setBg(linearLayout02);
				if(rService.mode == 3) setBg(linearLayout03);
				if(rService.mode == 4) setBg(linearLayout04);
				if(Common.mode > 0) {
					if(Common.mode == 1) setBg(linearLayout01);
					if(Common.mode == 2) setBg(linearLayout02);
					if(Common.mode == 3) setBg(linearLayout03);
					if(Common.mode == 4) setBg(linearLayout04);
				}
			} else {
				if (Common.b_stereo) toggleButton0.setChecked(true);
				toggleButton1.setChecked(false);
			}
		}

		// Android calls this only when the connection is lost, not after unbindService, which is
		// why runAct clears rService itself.
		public void onServiceDisconnected(ComponentName className) {
			rBound = false;
			rService = null;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView (R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must be set before the binding below, because the connection callback reads mThis.
		mThis = this;

        linearLayout01 = (LinearLayout) findViewById(R.id.linearLayout01);
        linearLayout02 = (LinearLayout) findViewById(R.id.linearLayout02);
        linearLayout03 = (LinearLayout) findViewById(R.id.linearLayout03);
        linearLayout04 = (LinearLayout) findViewById(R.id.linearLayout04);
        button0 = (Button) findViewById(R.id.button0);
        button0.setOnClickListener(this);
        toggleButton1  = (ToggleButton) findViewById(R.id.toggleButton1);
        toggleButton1.setOnClickListener(this);
        toggleButton0  = (ToggleButton) findViewById(R.id.toggleButton0);
        toggleButton0.setOnClickListener(this);
		buttonFront  = (ImageView) findViewById(R.id.buttonFront);
		buttonFront.setOnClickListener(this);
        buttonBack  = (ImageView) findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
		buttonBlueS  = (ImageView) findViewById(R.id.buttonBlueS);
		buttonBlueS.setOnClickListener(this);
		buttonBlueH  = (ImageView) findViewById(R.id.buttonBlueH);
		buttonBlueH.setOnClickListener(this);

		seekBarS2 = (SeekBar) findViewById(R.id.seekBarS2);
		seekBarS2.setOnSeekBarChangeListener(this);

		// Starts with every row hidden, then shows the row for the current Common.mode.
		setBg(null);
		if(Common.mode == 1) setBg(linearLayout01);
		if(Common.mode == 2) setBg(linearLayout02);
		if(Common.mode == 3) setBg(linearLayout03);
		if(Common.mode == 4) setBg(linearLayout04);

		mDBHelper = new MyDBHelper(MainActivity.this, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String agree = mDBHelper.getKeyData(db, "agreePermissions");
		db.close();

		// Until agreePermissions is exactly "Y", the screen hands over to Alert0 and finishes
		// before the audio manager, the service binding and the ads are set up.
		if(agree == null || !agree.equals("Y")) {
			Intent i = new Intent(this, Alert0.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			return;
		}

		// The hardware volume keys then act on the music stream, the same stream the seek bar
		// controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am = (AudioManager) getSystemService(AUDIO_SERVICE);

		Intent serviceIntent = new Intent(getBaseContext(), SpeakerService.class);
		bindService(serviceIntent, rConnection, Context.BIND_AUTO_CREATE);

		MainActivityAd.initAd(this);


		// One-shot check 500 ms later on a Timer thread. When Common.Main0YN is set, it is cleared
		// and the service is stopped on the UI thread. Exceptions are only printed. The timer is then
		// cancelled, which ends its thread.
		Timer timer0 = new Timer();
		TimerTask myTimerTask = new TimerTask() {
			public void run() {
				try {
					if(Common.Main0YN) {
						Common.Main0YN = false;
						runOnUiThread(() -> {
							toggleButton1.setChecked(false);
							runAct();
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				timer0.cancel();
			}
		};
		timer0.schedule(myTimerTask, 500);
	}

	/**
	 * Needs am, which is set only after the agreement check. Changing the progress fires
	 * onProgressChanged, so this also writes the current volume back through setsound2.
	 */
	public void getSound2() {
		int streamVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		seekBarS2.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekBarS2.setProgress(streamVolume);
	}

	@Override
	public void onClick(View v) {
		// Every click first refreshes the seek bar from the music volume.
		getSound2();
		switch(v.getId()) {
			// Opens Main0 and finishes this screen. Its onDestroy then stops the service.
			case R.id.button0: {
				Intent i = new Intent(this, Main0.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			}
			break;
			// ToggleButton flips its checked state before onClick, so onClickONOFF sees the new
			// state. The loading overlay is hidden 1 s later.
			case R.id.toggleButton1:{
				CDialog.showLoadingAd(this);
				onClickONOFF();
				hideLoading();
			}
			break;
			// The flag goes into both the database key s_stereo, which rConnection reads, and the
			// preference b_stereo, and the button background image shows which is set.
			case R.id.toggleButton0:{
				CDialog.showLoadingAd(this);
				SQLiteDatabase db = mDBHelper.getWritableDatabase();
				if(toggleButton0.isChecked()) {
					buttonBack.setImageDrawable(getResources().getDrawable(R.drawable.bg022));
					Common.b_stereo = true;
					mDBHelper.putKeyData(db, "s_stereo", "true");
					PrefsUtil.saveBoolean(this, "b_stereo", true);
				} else {
					buttonBack.setImageDrawable(getResources().getDrawable(R.drawable.bg02));
					Common.b_stereo = false;
					mDBHelper.putKeyData(db, "s_stereo", "false");
					PrefsUtil.saveBoolean(this, "b_stereo", false);
				}
				db.close();
				// Unchecking makes runAct take its stop path. Checking again before onClickONOFF
				// makes it take the start path, so a running service is restarted with the new
				// flag.
				if(toggleButton1.isChecked()) {
					toggleButton1.setChecked(false);
					runAct();
					toggleButton1.setChecked(true);
					onClickONOFF();
				}
				hideLoading();
			}
			break;


		}
	}

	/**
	 * The hide runs on a Timer thread 1000 ms later, not on the UI thread.
	 */
	public void hideLoading() {
		TimerTask myTimerTask = new TimerTask () {
			public void run() {
				CDialog.hideLoadingAd();
			}
		};
		Timer timer1 = new Timer();
		timer1.schedule(myTimerTask, 1000);
	}


	/**
	 * Precondition: toggleButton1 already holds the wanted state. On API 23+ without RECORD_AUDIO
	 * the toggle is reset and nothing starts. The routing message is sent 500 ms after runAct, and
	 * handler1 skips it if rService is still null by then.
	 */
	public void onClickONOFF(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkMPermission()) {
			toggleButton1.setChecked(false);
			return;
		}

		runAct();


		TimerTask timerTask2 = new TimerTask() {
			public void run() {
				try {
					handler1.sendMessage(handler1.obtainMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Timer timer2 = new Timer();
		timer2.schedule(timerTask2, 500);
	}


	/**
	 * The start path binds, stops any running instance, then starts a fresh one, as a foreground
	 * service on API 26+. The stop path halts playback, resets the audio mode, cancels every
	 * notification of the app, stops the service and unbinds.
	 */
	public void runAct() {
		Intent i = new Intent(getBaseContext(), SpeakerService.class);

		if (toggleButton1.isChecked()) {
			bindService(i, rConnection, Context.BIND_AUTO_CREATE);
			getBaseContext().stopService(i);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getBaseContext().startForegroundService(i);
			} else {
				getBaseContext().startService(i);
			}
		} else {
			if (rService != null) {
				rService.stopRecordAndPlay();
				if(rService.audioManager != null) rService.audioManager.setMode(AudioManager.MODE_NORMAL);
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			getBaseContext().stopService(i);
			// Unbinding happens only while rService is set, that is, after a connection callback
			// and before a disconnect. Clearing it afterwards stops a second call from unbinding
			// again.
			if (rService != null && rConnection != null) {
				unbindService(rConnection);
				rService = null;
			}
		}
	}

	/**
	 * Id 1 asks for the write-settings permission, and its exit and cancel actions finish the
	 * screen. Id 2 is a reconnect notice and id 3 a Bluetooth check notice. Any other id gives an
	 * empty dialog.
	 */
	protected Dialog createDialog(int id) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		if(id == 1) {
			alertDlg.setMessage(getResources().getString(R.string.sSettingStr));
			alertDlg.setPositiveButton(getResources().getString(R.string.sSetting), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + mThis.getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}});
			alertDlg.setNeutralButton(getResources().getString(R.string.sExit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mThis.finish();
				}});
			alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mThis.finish();
				}});
		}
		if(id == 2) {
			alertDlg.setMessage(getResources().getString(R.string.sReconnect));
			alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}});
		}
		if(id == 3) {
			alertDlg.setMessage(getResources().getString(R.string.sCheck));
			alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}});
		}

		return alertDlg.create();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for user drags and also for programmatic setProgress from getSound2.
		if(seekBar.getId() == seekBarS2.getId()) {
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
	 * On API 23+, without write-settings permission, dialog 1 is shown instead of syncing the seek
	 * bar, because setsound2 writes Settings.System. Below API 23 nothing is synced here.
	 */
	@Override
	protected void onStart() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				getSound2();
			} else {
				Dialog d = createDialog(1);
				d.show();
			}
		}

		super.onStart();
	}

	/**
	 * The value is clamped to 0 through the stream maximum: with a maximum of 15, an input of 20
	 * becomes 15 and an input of -1 becomes 0. The volume is set with a feedback sound and also
	 * stored in the system VOLUME_MUSIC setting.
	 */
	private void setsound2(int newVolume){
		if(newVolume < 0) newVolume = 0;
		else { if(newVolume > am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) { newVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); }}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_PLAY_SOUND);
		Settings.System.putInt(getContentResolver(), Settings.System.VOLUME_MUSIC, newVolume);
	}


	/**
	 * Forces runAct's stop path, so the service is stopped and unbound whenever this screen is
	 * destroyed.
	 */
	public void onDestroy() {
		super.onDestroy();

		toggleButton1.setChecked(false);
		runAct();

		if(rService != null) unbindService(rConnection);

		MainActivityAd.AdDestroy();
	}

	@Override
	public void onPause() {
		MainActivityAd.AdmobPause();
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		MainActivityAd.AdmobResume();
	}


	/**
	 * The request is made on every call, even when already granted. The return value is the state
	 * at call time, and the user's answer arrives later in onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkMPermission() {
		requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkMPermission2() {
		requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, PERMISSION);
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Any denied entry, or an empty result, shows dialogPermission for the first requested
	 * permission.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(permissions.length < 1) return;
		switch (requestCode) {
			case PERMISSION: {
				if(grantResults.length > 0) {
					for(int i=0; i< grantResults.length; i++) {
						if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Dialog d = dialogPermission(1, permissions[0]);
							d.show();
							return;
						}
					}
				} else {
					Dialog d = dialogPermission(1, permissions[0]);
					d.show();
					return;
				}
			}
		}
	}

	/**
	 * Request code shared by both the RECORD_AUDIO and the BLUETOOTH requests.
	 */
	final int PERMISSION = 1;

	/**
	 * When Android still allows a rationale, the button retries through checkMPermission.
	 * Otherwise it opens the app's settings page. Exit only closes the dialog.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected Dialog dialogPermission(int id, String permission) {
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);

		if(id == 1) {
			alertDlg.setMessage(getResources().getString(R.string.sNoAgree));

			if (shouldShowRequestPermissionRationale(permission)) {
				alertDlg.setPositiveButton(getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkMPermission();
					}
				});
			} else {
				alertDlg.setPositiveButton(getResources().getString(R.string.sSetting), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goPermissionSetting();
					} });
			}
			alertDlg.setNeutralButton(getResources().getString(R.string.sExit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				} });
		}

		return alertDlg.create();
	}

	/**
	 * Opens the system details page for this app's package, kept out of the back stack and the
	 * recent-apps list.
	 */
	public void goPermissionSetting() {
		Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:com.calretix.micspeaker"));
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(i);
	}


    /**
     * Clears the backgrounds and hides all four rows, then shows only targetView. A null target
     * leaves every row hidden.
     */
    public void setBg(View targetView) {
    	linearLayout01.setBackgroundColor(Color.TRANSPARENT);
    	linearLayout02.setBackgroundColor(Color.TRANSPARENT);
    	linearLayout03.setBackgroundColor(Color.TRANSPARENT);
    	linearLayout04.setBackgroundColor(Color.TRANSPARENT);

    	linearLayout01.setVisibility(View.GONE);
    	linearLayout02.setVisibility(View.GONE);
    	linearLayout03.setVisibility(View.GONE);
    	linearLayout04.setVisibility(View.GONE);


    	if(targetView == null) return;
    	targetView.setVisibility(View.VISIBLE);
    }

}
