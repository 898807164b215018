/*
 * Start screen that checks the stored permission answer and sends the user to Alert0 unless it is
 * "Y"; otherwise it sets up ads through Main0Ad. Each of the four image buttons sets Common.mode
 * to a value from 1 to 4 and hands control to Main0Ad.showInterstitial. That call reaches goMain,
 * which opens MainActivity, either at once or after an interstitial closes. Main0 publishes itself
 * and its database helper in static fields that Main0Ad reads, so onCreate must run before any
 * Main0Ad call. Pause, resume and destroy are forwarded to the banner.
 */
package com.calretix.micspeaker;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

public class Main0 extends AppCompatActivity  implements View.OnClickListener {
    /**
     * Set in onCreate. Main0Ad uses it as its context and to call goMain.
     */
    static Main0 mThis;

    ToggleButton toggleButton0;
    ToggleButton toggleButton1;
    Button button1;
    SeekBar seekBarS2;

    LinearLayout linearLayout01;
    LinearLayout linearLayout02;
    LinearLayout linearLayout03;
    LinearLayout linearLayout04;

    ImageView   buttonFront;
    ImageView   buttonBack;
    ImageView   buttonBlueS;
    ImageView   buttonBlueH;

    AudioManager am = null;

    SpeakerService rService;
    private boolean rBound = false;

    /**
     * Static so Main0Ad can read and write the ad counter in the same database.
     */
    static MyDBHelper mDBHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main0);

        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mThis = this;

        linearLayout01 = (LinearLayout)findViewById(R.id.linearLayout01);
        linearLayout02 = (LinearLayout)findViewById(R.id.linearLayout02);
        linearLayout03 = (LinearLayout)findViewById(R.id.linearLayout03);
        linearLayout04 = (LinearLayout)findViewById(R.id.linearLayout04);

        buttonFront = (ImageView)findViewById(R.id.buttonFront);
        buttonFront.setOnClickListener(this);
        buttonBack = (ImageView)findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);
        buttonBlueS = (ImageView)findViewById(R.id.buttonBlueS);
        buttonBlueS.setOnClickListener(this);
        buttonBlueH = (ImageView)findViewById(R.id.buttonBlueH);
        buttonBlueH.setOnClickListener(this);

        mDBHelper = new MyDBHelper(this, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String agreePermission = mDBHelper.getKeyData(db, "agreePermissions");
        db.close();
        // A null result covers a first launch with no stored key. Any value other than "Y",
        // including "N", sends the user to the consent flow.
        if(agreePermission == null || !agreePermission.equals("Y")) {
            Intent intent = new Intent(this, Alert0.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing here keeps Main0 from staying under Alert0.
            finish();

        } else {
            // Ads are set up only after consent. Without it, onPause and onDestroy still call
            // Main0Ad, whose banner methods check for a null view.
            Main0Ad.initAd();
        }


    } //end method

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonFront:
                // The mode is set before showInterstitial because goMain may run inside that call
                // or later when the ad closes. Either way, the value is already in place.
                Common.mode = 1;
                Main0Ad.showInterstitial();

                break;
            case R.id.buttonBack:
                Common.mode = 2;
                Main0Ad.showInterstitial();

                break;
            case R.id.buttonBlueS:
                Common.mode = 3;
                Main0Ad.showInterstitial();

                break;
            case R.id.buttonBlueH:
                Common.mode = 4;
                Main0Ad.showInterstitial();

                break;
            default:
                break;
        }
    } //end method

    @Override
    public void onDestroy() {
        super.onDestroy();
        Main0Ad.AdDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused before the superclass call and resumed after it.
        Main0Ad.AdmobPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        Main0Ad.AdmobResume();
    }

    public void goMain() {
        Common.Main0YN = true;
        // Main0 is not finished here, so it stays below the newly opened MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Main0YN", 1);
        startActivity(intent);

    }

} //end class
