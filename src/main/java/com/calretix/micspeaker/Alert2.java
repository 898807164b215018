/*
 * Records the user's permission answer as "Y" or "N" under the "agreePermissions" key through
 * MyDBHelper. Either button closes both this screen and Alert0, and a yes also saves a preference
 * flag and tells Alert0 to continue first.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Alert2 extends Activity implements View.OnClickListener {
    public static Alert2 mThis;

    MyDBHelper mDBHelper;
    Button ButtonNo;
    Button ButtonYes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert2);

        mDBHelper = new MyDBHelper(this, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        ButtonNo = (Button)findViewById(R.id.ButtonNo);
        ButtonNo.setOnClickListener(this);
        ButtonYes = (Button)findViewById(R.id.ButtonYes);
        ButtonYes.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        switch(v.getId()) {
            case R.id.ButtonNo:
                // Main0 treats "N" the same as a missing value, so the consent screens appear
                // again on the next launch.
                mDBHelper.putKeyData(db, "agreePermissions", "N");
                db.close();
                Alert0.mThis.finish();
                finish();

                break;
            case R.id.ButtonYes:
                mDBHelper.putKeyData(db, "agreePermissions", "Y");
                // A yes is stored in both the database and preferences; Main0 checks the database
                // value.
                PrefsUtil.saveBoolean(this, "agreePermissions", true);
                db.close();
                // Alert0 is told to continue before it is finished, and this screen closes last.
                Alert0.mThis.goContent();
                Alert0.mThis.finish();
                finish();

                break;
            default:
                break;
        }
    }


}
