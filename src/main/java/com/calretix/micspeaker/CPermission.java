/*
 * Requests write access to external storage and builds the dialog shown after a denial, whose main
 * button either asks again or opens this app's settings page. Methods that request, check
 * rationale or finish cast the Context to Activity, so callers must pass one. checkAgree sends the
 * user to Alert0 and closes the caller until the agreePermissions preference is true.
 */
package com.calretix.micspeaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class CPermission {

	/**
	 * Serves as both the request code and the dialog id, so a result for this code pairs with
	 * createDialog(PERMISSION, ...).
	 */
	final static  int PERMISSION = 1;
	
	public static void checkMPermission(Context context) {
		((Activity)context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION);
	}
	
	// PERMISSION DIALOG 
	protected static Dialog createDialog(int id,Context context) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    // Any other id returns a bare dialog with no message or buttons.
	    switch(id) {
	    case PERMISSION:
	        builder.setMessage(context.getResources().getString(R.string.sNoAgree));
	        // False after the user chose don't ask again, when a new request shows no prompt, so
	        // the settings page is offered instead.
	        if (((Activity)context).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				builder.setPositiveButton(context.getResources().getString(R.string.retry), (dialog, whichButton) -> {
					checkMPermission(context);
				});
			} else builder.setPositiveButton(context.getResources().getString(R.string.sSetting), (dialog, whichButton) -> {
				goPermissionSetting(context);
			});
			builder.setNeutralButton(context.getResources().getString(android.R.string.cancel), (dialog, whichButton) -> { // Cancel has been clicked
			});
				break;
	    }
	    return builder.create();
	}
	
	public static void goPermissionSetting(Context context){
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + context.getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The other two flags keep the settings screen out of the back stack and recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	public static void checkAgree(Context context, MyDBHelper dbHelper) {
		if(!PrefsUtil.getBoolean(context, "agreePermissions", false)) {
			Intent intent = new Intent(context, Alert0.class);
			intent.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			((Activity)context).finish();
		}
	}

}
