/*
 * Shows the alert1 layout without a title bar; its single button opens the Alert2 screen and then
 * closes this one.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class Alert1 extends Activity implements View.OnClickListener {
    public static Alert1 mThis;
    Button ButtonNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert1);

        ButtonNext = (Button)findViewById(R.id.ButtonNext);
        ButtonNext.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ButtonNext:
                // The intent uses Alert0's static instance as its context, so Alert0 must still be
                // running when this button is tapped.
                startActivity(new Intent(Alert0.mThis, Alert2.class));
                finish();

                break;
            default:
                break;
        }
    }


}
