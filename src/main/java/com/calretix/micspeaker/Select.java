/*
 * Start screen where the user picks an audio output route before going to the Mic screen. Each
 * route button writes its Common mode constant to Common.mode and also saves it under the
 * preferences key "mode", then opens Mic. onCreate sends the user to Alert0 and ends this screen
 * until "agreePermissions" is true, and only after that check passes does it run the ad privacy
 * flow and the rating check. The list button opens ListPlay, through a permission request first
 * below API 29. Banner ads are set up once by afterLoadBanner, and the lifecycle callbacks pass
 * the banner view to AdAdmob.
 */
package com.calretix.micspeaker;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

public class Select extends AppCompatActivity {

    /**
     * Static handle to the latest instance, set in onCreate; the permission callback uses it to
     * build and show dialogs.
     */
    static Select mThis;

    /**
     * Replaced by a new helper on every onCreate and shared statically with other screens.
     */
    static MyDBHelper mDBHelper;

    ImageButton ImageButtonPlayList;

    ImageButton b_menu;

    ImageView buttonBlueHeadset;
    ImageView buttonBlueSpeaker;
    ImageView buttonCallSpeaker;
    ImageView buttonBodySpeaker;
    ImageView buttonheadSet;
    ImageView buttonAUX;
    ImageView buttonPC;
    ImageView buttonPcSpeaker;

    LinearLayout linearLayoutCallSpeaker;
    LinearLayout linearLayout02;
    LinearLayout linearLayoutBlueSpeaker;
    LinearLayout linearLayoutBlueHeadset;


    private AdView adView;
    /**
     * Ad unit id handed to AdAdmob.loadBanner in afterLoadBanner.
     */
    private String banner_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Ensures the banner is created at most once for this Activity instance.
     */
    private boolean bannerLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Assigned before any listener or permission path can run, since those go through mThis.
        mThis = this;

        // Runs before a route button can set Common.mode.
        Common.init();

        linearLayoutCallSpeaker = (LinearLayout)findViewById(R.id.linearLayoutCallSpeaker);
        linearLayoutBlueSpeaker = (LinearLayout)findViewById(R.id.linearLayoutBlueSpeaker);
        linearLayoutBlueHeadset = (LinearLayout)findViewById(R.id.linearLayoutBlueHeadset);

        ImageButtonPlayList = (ImageButton) findViewById(R.id.ImageButtonList);
        ImageButtonPlayList.setOnClickListener((v) -> {
            act_ImageButtonList();
        });

        buttonBlueHeadset = (ImageView) findViewById(R.id.buttonBlueHeadset);
        buttonBlueHeadset.setOnClickListener((v) -> {
            act_buttonBlueHeadset();
        });

        buttonBlueSpeaker = (ImageView) findViewById(R.id.buttonBlueSpeaker);
        buttonBlueSpeaker.setOnClickListener((v) -> {
            act_buttonBlueSpeaker();
        });

        buttonCallSpeaker = (ImageView) findViewById(R.id.buttonCallSpeaker);
        buttonCallSpeaker.setOnClickListener((v) -> {
            act_buttonCallSpeaker();
        });

        buttonBodySpeaker = (ImageView) findViewById(R.id.buttonBodySpeaker);
        buttonBodySpeaker.setOnClickListener((v) -> {
            act_buttonBodySpeaker();
        });

        buttonheadSet = (ImageView) findViewById(R.id.buttonHeadset);
        buttonheadSet.setOnClickListener((v) -> {
            act_buttonHeadset();
        });

        buttonAUX = (ImageView) findViewById(R.id.buttonAUX);
        buttonAUX.setOnClickListener((v) -> {
            act_buttonAUX();
        });

        buttonPC = (ImageView) findViewById(R.id.buttonPC);
        buttonPC.setOnClickListener((v) -> {
            act_buttonPC();
        });

        buttonPcSpeaker = (ImageView) findViewById(R.id.buttonPcSpeaker);
        buttonPcSpeaker.setOnClickListener((v) -> {
            act_buttonPcSpeaker();
        });

        b_menu = (ImageButton) findViewById(R.id.b_menu);
        b_menu.setOnClickListener((v) -> {
            act_b_menu();
        });

        // Created before the agreement check, so it exists even when the screen is about to close.
        mDBHelper = new MyDBHelper(this, MyDBHelper.dbNm, null, MyDBHelper.dbVer);

        boolean agree = PrefsUtil.getBoolean(this, "agreePermissions", false);
        if (agree == false) {
            Intent intent = new Intent(this, Alert0.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // finish plus return skip the ad privacy and rating steps below until agreement has
            // been stored.
            finish();
            return;
        }

        // Reached only when agreement is already saved.
        AdAdmob.AdPrivacy(this);
        CRate.checkRate(this);

    }

    private void act_b_menu() {
        // 팝업 메뉴 generating
        final PopupMenu popupMenu = new PopupMenu( this, b_menu);
        final Menu menu = popupMenu.getMenu();
        getMenuInflater().inflate( R.menu.activity_main, menu );

        // The privacy entry shows only when AdAdmob.privacy_menu_visiable is true.
        popupMenu.getMenu().findItem(R.id.menu_app_privacy).setVisible(AdAdmob.privacy_menu_visiable);
        popupMenu.setOnMenuItemClickListener( item -> {
            clickMenu( item );
            // Returning true marks the click as handled.
            return true;
        });

        // 팝업 메뉴 보이기
        popupMenu.show();

    }

    private void act_buttonPcSpeaker() {
        // Every route handler follows this pattern: set Common.mode, persist it as "mode", then
        // open Mic.
        Common.mode = Common.ModePCSpeaker;

        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonPC() {
        Common.mode = Common.ModePC;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonAUX() {
        Common.mode = Common.ModeAUX;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonHeadset() {
        Common.mode = Common.ModeHeadset;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonBodySpeaker() {
        Common.mode = Common.ModeBodySpeaker;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonCallSpeaker() {
        Common.mode = Common.ModeCallSpeaker;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonBlueSpeaker() {
        Common.mode = Common.ModeBlueSpeaker;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_buttonBlueHeadset() {
        Common.mode = Common.ModeBlueHeadset;
        PrefsUtil.saveInt(this, "mode", Common.mode);
        goNextPage();
    }

    private void act_ImageButtonList() {
        // Below API 29, opening the list goes through a permission check first. goList is then
        // reached from onRequestPermissionsResult with CPermission's request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            CPermission.checkMPermission(mThis);
            return;
        }
        goList();
    }

    public void afterLoadBanner() {
        // 배너 광고 요청
        if (bannerLoaded || !AdAdmob.canRequestAds()) {
            return;
        }
        AdAdmob.initAdmob(this);
        adView = AdAdmob.loadBanner(this, banner_id);
        AdAdmob.insertAd(this);
        // Set only after the three steps, so a call that returned early can be retried later.
        bannerLoaded = true;
    }

    public void visibleMenu() {
        b_menu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void goList() {
        Intent intent = new Intent(Select.this, ListPlay.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing ListPlay in the task is brought forward
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
   }

    public void goNextPage() {
        Intent intent = new Intent(Select.this, Mic.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extra "Main0YN" set to 1 goes with every route choice made here.
        intent.putExtra("Main0YN",1);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        // adView stays null until afterLoadBanner has run, and is passed to AdAdmob as it is.
        AdAdmob.adPause(adView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdAdmob.adResume(adView);
    }

    @Override
    public void onDestroy() {
        AdAdmob.adDestroy(adView);
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only CPermission's request code is handled; other codes are ignored.
        switch (requestCode) {
            case CPermission.PERMISSION:
                // An empty grantResults means the request was interrupted and no answer was given;
                // that case shows the dialog later, below.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        // A single denied entry shows the dialog and stops, so goList runs only
                        // when every permission was granted.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            //denied
                            Dialog dialog = CPermission.createDialog(CPermission.PERMISSION, mThis);
                            dialog.show();
                            return;
                        }
                    }
                    goList();
                } else {
                    // Shows the dialog after 200 ms, then checks whether the screen is finishing
                    // or destroyed, so no dialog is attached to a closed Activity.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if (mThis.isFinishing() || mThis.isDestroyed()) {
                            return;
                        }
                        Dialog dialog = CPermission.createDialog(CPermission.PERMISSION, mThis);
                        dialog.show();
                    },200);
                }
                break;
        }
    }

    public void clickMenu( MenuItem item ){
        switch (item.getItemId()){
            case R.id.menu_app_apps:{
                // Opens the link in whatever app handles ACTION_VIEW; if no app can, startActivity
                // throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
                startActivity(intent);
                break;
            }
            case R.id.menu_app_folder_music:{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.FolderMusic"));
                startActivity(intent);
                break;
            }
            case R.id.menu_app_privacy:{
                // Shows the ad privacy options form from AdAdmob.
                AdAdmob.presentForm(this);
                break;
            }
            default:
                break;
        }
    }

}
