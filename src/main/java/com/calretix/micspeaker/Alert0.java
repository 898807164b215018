package com.calretix.micspeaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Consent screen that Select, Mic, Main0 and MainActivity hand over to. It opens Alert1, whose
 * Next opens Alert2; Alert2's Yes comes back through goContent.
 */
public class Alert0 extends Activity {
    public static Alert0 mThis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mThis = this;

        startActivity(new Intent(this, Alert1.class));
    }

    public void goContent() {
        Intent intent = new Intent(this, Select.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
