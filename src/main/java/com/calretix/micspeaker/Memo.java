/*
 * Edits the title and memo of one recording and can share or delete it. onCreate reads the
 * fileName, fullPath and uri extras, then loads the first MicSpeakerList row whose path contains
 * fileName. Save updates the matching rows or inserts a new one. Delete, confirmed through
 * createDialog, removes the media entry and, below Android Q, the file as well. After a save or
 * delete, the ListPlay list is rebuilt through getMp3Media and the screen closes.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public class Memo extends Activity {
	//image
    ImageButton ImageButtonBack;

    TextView TextViewDate;
	TextView TextViewFNm;

	ImageButton imageButtonCancel, imageButtonSave, imageButtonDel, imageButtonShare;

	EditText editTextMemo,editTextTitle;
	//DB
	static MyDBHelper mDBHelper;

	public static Memo  mThis;

	String fullPath = "";
	String fileName = "";
	String RecordDate   = "";
    String Memo = "";
    String Title= "";
	Uri artUri;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo);
        mThis = this;
		mDBHelper = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        editTextTitle      = (EditText) findViewById(R.id.editTextTitle);
		editTextMemo      = (EditText) findViewById(R.id.editTextMemo);
		TextViewFNm      = (TextView) findViewById(R.id.TextViewFNm);
		TextViewDate        = (TextView) findViewById(R.id.TextViewRecordDate);

		imageButtonCancel = (ImageButton) findViewById(R.id.imageButtonCancel);
		imageButtonCancel.setOnClickListener(view -> {
            act_imageButtonCancel();
        });

		imageButtonSave = (ImageButton) findViewById(R.id.imageButtonSave);
		imageButtonSave.setOnClickListener(view -> {
            act_imageButtonSave();
        });

		imageButtonDel = (ImageButton) findViewById(R.id.imageButtonDel);
		imageButtonDel.setOnClickListener(view -> {
            act_imageButtonDel();
        });

		imageButtonShare = (ImageButton) findViewById(R.id.imageButtonShare);
		imageButtonShare.setOnClickListener(view -> {
            act_imageButtonShare();
        });

        ImageButtonBack = (ImageButton)findViewById(R.id.ImageButtonBack);
        ImageButtonBack.setOnClickListener(view -> {
            act_ImageButtonBack();
        });

		Intent itnt    = getIntent(); // 데이터 수신
		fileName       = itnt.getStringExtra("fileName");
		fullPath       = itnt.getStringExtra("fullPath");
		artUri       = Uri.parse(itnt.getStringExtra("uri"));
		// Drops the external storage root from the path shown, so only the part under it is
		// displayed.
		String forDisp = fullPath.replaceAll(Environment.getExternalStorageDirectory().getAbsolutePath(),"");
		TextViewFNm.setText(forDisp);

		SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // LIKE '%name%' matches any path containing the file name, and only the first match is
        // read; single quotes are doubled so a name with an apostrophe stays inside the literal.
        Cursor cursor = db.rawQuery("SELECT * FROM MicSpeakerList WHERE path like '%"+fileName.replaceAll("'","''") +"%'", null);
		if (cursor.moveToNext()) {
			Memo = cursor.getString(cursor.getColumnIndexOrThrow("memo"));
            Title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			RecordDate = cursor.getString(cursor.getColumnIndexOrThrow("RecordDate"));
		}

        RecordDate = Common.convertRecordDate(fileName,RecordDate);

		cursor.close();
		db.close();

		TextViewDate.setText(""+RecordDate);

        editTextMemo.setText(""+Memo);
        editTextTitle.setText(""+Title);

	}

    private void act_ImageButtonBack() {
        finish();
    }

    private void act_imageButtonShare() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("audio/*");
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Shares the media Uri received in the intent, not the file path.
		shareIntent.putExtra(Intent.EXTRA_STREAM, artUri);
		startActivity(Intent.createChooser(shareIntent, null));
	}

	private void act_imageButtonDel() {

        createDialog(1).show();
	}

	private void act_imageButtonSave() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Uses the same contains-fileName match as onCreate to decide between update and insert;
        // the update then changes every row that matches.
        Cursor cursor = db.rawQuery("SELECT * FROM MicSpeakerList WHERE path like '%"+fileName.replaceAll("'","''") +"%'", null);
		if (cursor.moveToNext()) {
		db.execSQL("update  MicSpeakerList "
				+ " set "
				+ " memo = '"+editTextMemo.getText().toString().replaceAll("'","''")+"'"
				+ " , title = '"+editTextTitle.getText().toString().replaceAll("'","''")+"'"
				+ " where path like '%"+fileName.replaceAll("'","''")+"%'"
				);
		}else{
			// A new row stores fullPath as its path. Because fullPath contains fileName, the next
			// onCreate or save finds this row through the LIKE match.
			db.execSQL("insert into  MicSpeakerList  "
			+ " (path "
					   +" ,  memo "
				+ " , title  "
			+ " )  values "
			+ " (  '" + fullPath.replaceAll("'","''") +"'"
			+ ", '" + editTextMemo.getText().toString().replaceAll("'","''")+ "'"
			+ ", '" + editTextTitle.getText().toString().replaceAll("'","''")+ "'"
			+ ")  ;");
		}
		cursor.close();
		db.close();

		// Rebuilds the list in ListPlay only when that screen exists, so the new title shows when
		// the user returns.
		if(ListPlay.mThis!=null){
			ListPlay.mThis.getMp3Media();
		}

		finish();
	}

	private void act_imageButtonCancel() {
        finish();
    }

    /**
     * Only type 1 builds the delete confirmation; any other type returns a dialog with no title or
     * buttons.
     */
    protected Dialog createDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (type) {
			case 1: // AlertDialog

                builder.setTitle("Notice");
				builder.setMessage(getResources().getString(R.string.s11));
				builder.setPositiveButton("OK",
						(dialogInterface, which) -> {
                            // Deletes the recording through the content resolver using the Uri
                            // from the intent.
                            Memo.this.getApplicationContext().getContentResolver().delete(artUri, null, null);
                            // Below Android Q, the file at fullPath is also deleted directly.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){

                                File removeFile =  new File(fullPath);
                                removeFile.delete();

							}
                            if(ListPlay.mThis!=null){
                                ListPlay.mThis.getMp3Media();
                            }
                            finish();
                        });

				// cancle버튼
				// cancel버튼이 클릭되면
				builder.setNegativeButton("Cancel",
						(dialog1, which) -> {
                            dialog1.cancel();
                        });

				break;

			default:
				break;
		}
		return builder.create();
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
