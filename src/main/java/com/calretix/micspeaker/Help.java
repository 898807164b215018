/*
 * Shows a help screen, using the Korean layout when the default locale's language is exactly ko
 * and the English layout for every other language. Its back button just finishes the activity.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageButton;

import java.util.Locale;

public class Help extends Activity  {
	ImageButton imageButtonBack;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang = Locale.getDefault().getLanguage();
		if (lang.equals("ko")){
			setContentView(R.layout.help_ko);
		}else{
			setContentView(R.layout.help_en);
		}
		
		imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		imageButtonBack.setOnClickListener(v -> act_imageButtonBack());

    }

	private void act_imageButtonBack() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
