/*
 * Lists the app's recordings from the shared audio media store and lets the user play, seek,
 * select, move and delete them. The `page` field picks folder A or folder B under
 * Notifications/MicSpeaker. getMp3Media does the loading on a worker thread: it matches each media
 * row against the local MicSpeakerList table for title, memo and date, fills MP3Service's arrays,
 * and then builds a ListPlayAdapter on the main thread. The static alCheck map holds the selected
 * list positions; the adapter's checkboxes and the select-all box fill it, and setImport and the
 * delete dialog read it. Between onStart and onStop, a one-second timer copies the playback
 * position into the seek bar.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ListPlay extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Set in onCreate and read statically; ListPlayAdapter uses it for its inflater, its drawables
	 * and the goMemo call.
	 */
	static ListPlay mThis;
	String sdcardDir = "";

	ListView		listView1;
	
	static TextView textViewArt;
	static TextView textViewTitle;
	static TextView textViewTime1;
	static TextView textViewTime2;
	
	ImageButton 	ImageButtonBack;
	ImageView 		imageViewP;
	ImageView 		imageViewM;
	ImageView 		imageViewPlay;
	ImageView 		imageViewTobe;
	ImageView 		imageViewAsis;
	CheckBox		checkBoxAll;
	ImageView 		imageViewImportRemove;
	ImageView 		imageViewImportAdd;
	ImageView 		imageViewDel;
	ImageView 		imageViewB60;
	ImageView 		imageViewF60;
	
	View 	ViewTemp;

	ListPlayAdapter 		adapter;
	
	/**
	 * 1 selects folder A and 2 selects folder B; getMp3Media reads it on its worker thread to
	 * build the media query.
	 */
	int page = 1;
	
	static final int DATE_DIALOG_ID_APPS  = 99;
	
	Timer 		mTimerA;
	TimerTask 	taskA;

	//Admob
	private String banner_id	= "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";	//배너
	private AdView adView;
	
	static MyDBHelper mDBHelper;
	
	/**
	 * Key and value are both the list position as a decimal string, e.g. "3" -> "3". getMp3Media
	 * creates a new map on every load, so a selection never survives a reload.
	 */
	static HashMap<String, String> alCheck;	
	
	SeekBar seekBar1;
	
	private boolean mBound = false;
	
	
	//====================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		setContentView(R.layout.lista);
		mThis = this;		
		Common.init();
		
		// On Q and below, Common.moveFileNewDir runs first; any exception is only logged, so the
		// screen still opens.
		if (Build.VERSION.SDK_INT <=Build.VERSION_CODES.Q) {
			try {
				Common.moveFileNewDir(this);
			} catch (Exception e) {
				Log.d("err ", e.toString());
			}
		}
		
		adView	= AdAdmob.loadBanner(this, banner_id);
		mDBHelper	= new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	    }
		else{
			sdcardDir = "unmounted";
		}

				
		textViewArt = (TextView) findViewById(R.id.textViewArt);
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTime1 = (TextView) findViewById(R.id.textViewTime1);
		textViewTime2 = (TextView) findViewById(R.id.textViewTime2);

		ImageButtonBack = (ImageButton) findViewById(R.id.ImageButtonBack);		
		ImageButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_ImageButtonBack();
			}
		});
		
		imageViewP = (ImageView) findViewById(R.id.imageViewP);
		imageViewP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewP();
			}
		});
		
		imageViewM = (ImageView) findViewById(R.id.imageViewM);
		imageViewM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewM();
			}
		});
		
		
		
		imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
		imageViewPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewPlay();
			}
		});
		
		imageViewTobe = (ImageView) findViewById(R.id.imageViewTobe);
		imageViewTobe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewTobe();
			}
		});
		
		imageViewAsis = (ImageView) findViewById(R.id.imageViewAsis);
		imageViewAsis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewAsis();
			}
		});	
		
		checkBoxAll = (CheckBox) findViewById(R.id.checkBoxAll); 
		checkBoxAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_checkBoxAll();
			}
		});
		
		imageViewImportRemove = (ImageView) findViewById(R.id.imageViewImportRemove);
		imageViewImportRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewImportRemove();
			}
		});
		// The screen starts on page 1 (folder A), which offers only the add/move button;
		// act_imageViewP and act_imageViewM swap which of the two buttons is visible.
		imageViewImportRemove.setVisibility(View.GONE);
		
		imageViewImportAdd = (ImageView) findViewById(R.id.imageViewImportAdd);
		imageViewImportAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewImportAdd();
			}
		});
		
		imageViewDel = (ImageView) findViewById(R.id.imageViewDel);
		imageViewDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewDel();
			}
		});
		
		imageViewB60 = (ImageView) findViewById(R.id.imageViewB60);
		imageViewB60.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewB60();
			}
		});
		
		imageViewF60 = (ImageView) findViewById(R.id.imageViewF60);
		imageViewF60.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				act_imageViewF60();
			}
		});
		
		
		ViewTemp = this.findViewById(R.id.ViewTemp);

		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		// Progress is in milliseconds, as onProgressChanged divides it by 1000 to get seconds.
		seekBar1.setMax(100000);
		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBarView) {
				// The seek is applied only when the finger lifts. An IllegalStateException from
				// the player is swallowed, so a seek while the player isn't ready just does
				// nothing.
				try{
					MP3Service.seekTo(seekBarView.getProgress());
				}
				catch(IllegalStateException lex){
					
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBarView) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
				// Formats progress as mm:ss. For example, 75500 gives tot 75, min 1 and sec 15,
				// which shows "01:15". Minutes are not capped, so 6000000 shows "100:00".
				int tot = progress/1000;
				int min = tot/60;
				int sec = tot%60;
				
				String sMin = ""+min;
				if(min < 10)
					sMin = "0" + min;
				
				String sSec = ""+sec;
				if(sec < 10)
					sSec = "0" + sec;
				
				String utotal = String.format("%s:%s", sMin, sSec) ;
				textViewTime1.setText(utotal);
			}
		});
		
		listView1 = (ListView)findViewById(R.id.launcherList);
		getMp3Media();
	}
	private void act_imageViewF60() {
		// Seeks 10000 ms past the bar's current progress; bounding the target is left to
		// MP3Service.seekTo.
		MP3Service.seekTo(seekBar1.getProgress()+10000);
	}
	private void act_imageViewB60() {
		// Seeks 10000 ms back; at progress 4000 the value passed is -6000, and MP3Service.seekTo
		// decides what that means.
		MP3Service.seekTo(seekBar1.getProgress()-10000);
	}
	private void act_imageViewDel() {
		
		// With nothing selected, only a toast appears and no confirmation dialog opens.
		if(alCheck.size() == 0){ 
			Toast.makeText(mThis, getResources().getString(R.string.s1), Toast.LENGTH_LONG).show(); 
			return;
		}
		
		createDialog(1).show();
	}
	private void act_imageViewImportAdd() {
		
		if(alCheck.size() == 0){ 
			Toast.makeText(mThis, getResources().getString(R.string.s1), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Mode 1 moves the checked rows from A to B. The reload is needed because the moved rows
		// leave this folder and the old positions in alCheck no longer match the list.
		setImport(1);
		getMp3Media();
	}
	private void act_imageViewImportRemove() {
		
		if(alCheck.size() == 0){ 
			Toast.makeText(mThis, getResources().getString(R.string.s1), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Mode 0 moves the checked rows from B back to A, then reloads for the same reason.
		setImport(0);
		getMp3Media();
	}
	
	private void act_checkBoxAll() {
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		
		// Copies the select-all state into every row's checked flag and into alCheck, so both
		// always agree after this method.
		if(checkBoxAll.isChecked() == false){
			for(int i=0; i<adapter.getCount(); i++){		
				adapter.checked[i]	= false;	
				alCheck.remove(i+"");
			}
		}
		else{
			if(checkBoxAll.isChecked()){
				for(int i=0; i<adapter.getCount(); i++){					
					adapter.checked[i]	= true;
					alCheck.put(i+"", i+"");
				}
			}
		}
		
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		listView1.requestFocus();
	}
	
	private void act_imageViewAsis() {
		Common.setClickImg(this, R.id.imageViewAsis, R.drawable.asis, R.drawable.asis2);
		
		// The pressed-image feedback runs first; the command goes to MP3Service only when the list
		// has at least one row.
		if(listView1.getCount() == 0)
			return;
		
		MP3Service.onStartCommand(2);
	}
	private void act_imageViewTobe() {
		Common.setClickImg(this, R.id.imageViewTobe, R.drawable.tobe, R.drawable.tobe2);
		
		if(listView1.getCount() == 0)
			return;
		
		MP3Service.onStartCommand(3);
	}
	
	private void act_imageViewPlay() {
		// An empty list blocks only starting playback; when something is already playing, the
		// pause branch still runs.
		if(listView1.getCount() == 0 && MP3Service.getIsPlay() == false)
			return;
		
		try{
			if(!MP3Service.getIsPlay()){
				MP3Service.setIsPlay(true);
				MP3Service.onStartCommand(1);
			}
			else{
				// Only the pause branch sets the icon here; setPlayImg handles the same reset when
				// it is called with false.
				MP3Service.setIsPlay(false);
				imageViewPlay.setImageDrawable(ContextCompat.getDrawable(mThis, R.drawable.play));
				MP3Service.pause();	
			}
		}
		catch(IllegalStateException exl){
			exl.printStackTrace();
		}
	}
	
	private void act_imageViewM() {
		// Switches to folder A and reloads. Rows in A can only be moved to B, so the add button
		// shows and the remove button hides.
		page = 1;
		getMp3Media();
		imageViewImportAdd.setVisibility(View.VISIBLE);
		imageViewImportRemove.setVisibility(View.GONE);
	}

	
	private void act_imageViewP() {
		// Switches to folder B and reloads; only the remove button, which moves rows back to A, is
		// shown.
		page = 2;
		getMp3Media();
		imageViewImportAdd.setVisibility(View.GONE);
		imageViewImportRemove.setVisibility(View.VISIBLE);
	}
	
	private void act_ImageButtonBack() {
		
		finish();
	}
	
	//========================================================================
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// alCheck is null only before the first load; onCreate normally loads already, so this
		// does not reload a second time.
		if(alCheck == null)
			getMp3Media();
		
		// Cancels any earlier timer and task first, so repeated onStart calls leave exactly one
		// polling task running.
		if(mTimerA != null)
			mTimerA.cancel();
		
		if(taskA != null)
			taskA.cancel();
		
		taskA = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's thread every 1000 ms. Exceptions are printed and ignored so
				// that later ticks still run.
				try{
					int pos = MP3Service.getPos();
					seekBar1.setProgress(pos);
				}
				catch(Exception exc){
					exc.printStackTrace();
				}
			}
		}; 
		
		mTimerA = new Timer();
		mTimerA.schedule(taskA, 0, 1000);
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// A cancelled Timer cannot be scheduled again, which is why onStart always creates a new
		// one.
		if(mTimerA != null)
			mTimerA.cancel();
		
		if(taskA != null)
			taskA.cancel();
	}
	

	
	public void getMp3Media(){

		CDialog.showLoading(this);
		// The map is replaced on the calling thread before the worker starts, so the old selection
		// is dropped immediately, even if the load fails.
		alCheck= new HashMap<String, String>();

		new Thread(new Runnable() {
            public void run() {
            	
				try {
					// Clears the service's lists so that they hold only this load's rows, in
					// cursor order.
					MP3Service.initArray();
					
					SQLiteDatabase db	= mDBHelper.getWritableDatabase();
					// The whole table is read once, newest first. It is rescanned for each media
					// row, so the work grows as media rows times table rows.
					String query		= "SELECT * FROM MicSpeakerList order by RecordDate desc";

					Cursor cursor2 		= db.rawQuery(query, null);
					
					ContentResolver cr 	= getContentResolver();					
					String divPath = "_data";
					String homeDir = "Notifications/MicSpeaker/";
					String selectionA = "A";
					String selectionB = "B";

					// Before Q, the "_data" column holds an absolute file path; from Q on,
					// RELATIVE_PATH holds only the folder. Either way, the LIKE filter matches by
					// substring, e.g. page 2 gives "relative_path like
					// '%Notifications/MicSpeaker/B%'".
					if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {
						divPath = MediaStore.Audio.Media.RELATIVE_PATH;
					}

					String[] columns = new String[] {
							BaseColumns._ID,
							divPath,
							MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DATE_ADDED,
							MediaStore.Audio.Media.SIZE };					
					
					String selection = "";

					if (page == 2) {
						selection = divPath + " like '%"+homeDir+selectionB + "%'";
						
					} else {
						selection = divPath + " like '%"+homeDir+selectionA + "%'";
						
					}
					
					Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection, null, "title DESC");

					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							long mediaId		= cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
							String filename		= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
							String size			= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
							String mmdate		= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));

							if(size == null)
								size = "0";

							String fullpath = cursor.getString(cursor.getColumnIndexOrThrow(divPath));
							// From Q on, the path is rebuilt from the folder, the title and a
							// ".wav" suffix, because RELATIVE_PATH has no file name.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
								fullpath+="/"+filename+".wav";
							}

							//DB query
							cursor2.moveToFirst();
							String dTitle 	= "";
							String dData 	= "";

							// The first table row whose path contains the title wins and supplies
							// title, memo and date. If none matches, dTitle and dData stay empty
							// and mmdate keeps DATE_ADDED.
							while(!cursor2.isAfterLast()){
								String path = cursor2.getString(cursor2.getColumnIndexOrThrow("path"));
								if(path != null && path.contains(filename)){
									dTitle 	= cursor2.getString(cursor2.getColumnIndexOrThrow("title"));
									dData 	= cursor2.getString(cursor2.getColumnIndexOrThrow("memo"));
									mmdate		= cursor2.getString(cursor2.getColumnIndexOrThrow("RecordDate"));
									break;
								}

								cursor2.moveToNext();

							}
							// size in MB, truncated to one decimal
							double nsize1 = (int)((Double.parseDouble(size)/1024)/1024*10)/10.0;

							// Example: 3250000 bytes gives 3.099 MB, times 10 is 30.99, truncated
							// to 30, which shows "3.0 MB". Any result of 0.1 or less, including a
							// null size read as 0, shows "0.1 MB".
							String nsize = ((nsize1<=0.1)?.1:nsize1)+" MB";

							// setImport and the delete dialog later use this per-item content URI
							// to update or delete the row.
							Uri cdata = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);

							mmdate = Common.convertRecordDate(filename, mmdate);

							// Rows are appended in cursor order, so a list position indexes the
							// same entry in every MP3Service array.
							MP3Service.addArrayList(mediaId,cdata, fullpath, filename, dData, mmdate, dTitle, nsize);

							cursor.moveToNext();
						}
						cursor.close();
						cursor = null;
					}
					cursor2.close();
					db.close();

					// Views may only be touched on the main thread, so building the adapter and
					// the buttons is posted there.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
		                
		                public void run() {
		                    // we are in the UI thread again

							List<String> alListTitle = MP3Service.getArrListTitle();

							listView1 = (ListView)findViewById(R.id.launcherList);
							// A new adapter per load sizes its checked and color arrays to the new
							// row count.
							adapter = new ListPlayAdapter(mThis,R.layout.listitem, alListTitle);
							listView1.setAdapter(adapter);
							
							if(page == 2){
								imageViewM.setImageDrawable(ContextCompat.getDrawable(mThis,R.drawable.del));
								imageViewP.setImageDrawable(ContextCompat.getDrawable(mThis,R.drawable.add1));
							}
							else{
								imageViewM.setImageDrawable(ContextCompat.getDrawable(mThis,R.drawable.del1));
								imageViewP.setImageDrawable(ContextCompat.getDrawable(mThis,R.drawable.add));
							}
							
							// Unchecks select-all to match the alCheck map that was just emptied.
							checkBoxAll.setChecked(false);

							MP3Service.initSetMP3();
							CDialog.hideLoading();
		                }
		            });
				} catch (Exception e) {
					e.printStackTrace();

					// On failure, only the loading dialog is hidden; the list keeps whatever
					// adapter it had before.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							// we are in the UI thread again

							CDialog.hideLoading();
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int positon, long arg3) {
		
	}
	
	//import
	public void setImport(int mode){
		
		// Iterates the selected positions, which refer to the last load, so the caller reloads
		// afterwards. From Q on, it rewrites the media row's RELATIVE_PATH. Below Q, it renames
		// the file by swapping the A/B folder segment, broadcasts a scan for the new path and
		// deletes the old media row.
		Iterator<Map.Entry<String, String>> it = alCheck.entrySet().iterator();
		
		while(it.hasNext()){
			int position = Integer.parseInt(it.next().getValue());
			
			Uri mediauri		= MP3Service.getUri(position);
			long mediaId		= MP3Service.getMediaId(position);
		
			ContentResolver cr = getApplicationContext().getContentResolver();
			
			// The item URI already names one row; the _ID selection restates the same id.
			String where = MediaStore.Audio.Media._ID+ " = ?";
			String[] selectionArgs = new String[] { mediaId + "" };
			
			ContentValues values = new ContentValues();
			
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q) {
				if (mode == 1) {
					values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Notifications/MicSpeaker/B");

				} else {
					values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Notifications/MicSpeaker/A");
				}

				cr.update(mediauri, values, where, selectionArgs);

			} else {

				Common.mkPkgDir();
				
			    File mediaFile = new File(MP3Service.getFullPath(position));
			    
			    File newPath = null;
			    // For example, ".../Notifications/MicSpeaker/A/x.wav" becomes
			    // ".../Notifications/MicSpeaker/B/x.wav". The segment contains no regex
			    // metacharacters, so replaceAll acts as a plain replace.
			    if(mode == 1){//move A to B
			    	newPath = new File(mediaFile.getAbsolutePath().replaceAll("/Notifications/MicSpeaker/A/", "/Notifications/MicSpeaker/B/"));
			    }
			    else{//move B to A
			    	newPath = new File(mediaFile.getAbsolutePath().replaceAll("/Notifications/MicSpeaker/B/", "/Notifications/MicSpeaker/A/"));
			    }
			    mediaFile.renameTo(newPath);
			    
			    // Notify media scanner
			    Uri fileUri = Uri.fromFile(newPath);
			    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
			    this.sendBroadcast(intent);
			    
				cr.delete(MP3Service.getUri(position), null, null);
			}
		}
	}
	

	
	/**
	 * Builds the dialog for id 1 (confirm deletion of the selection) or id 99 (an apps notice
	 * whose OK does nothing); any other id gives an empty dialog.
	 */
	protected Dialog createDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
	if(id == 1){
		builder.setTitle("Notice");
		builder.setMessage(getResources().getString(R.string.s11));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {

		    	Iterator<Map.Entry<String, String>> it = alCheck.entrySet().iterator();		
		    	while(it.hasNext()){
		    		int position = Integer.parseInt(it.next().getValue());
		    		
		    		//delete db
		    		if(getApplicationContext().getContentResolver().delete(MP3Service.getUri(position), null, null) > 0){
		    		
		    			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
							//delete file
							File fdelete = new File(MP3Service.getFullPath(position));
							fdelete.delete();							
		    			}
	    			
		    		}
		    	}
               	
		    	// Reloads so the list, the positions and alCheck reflect the deletions.
		    	getMp3Media();
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {       	
		          dialog.cancel();
		    }
		});

	}
	else if(id == DATE_DIALOG_ID_APPS){
		builder.setTitle("Notice");
		builder.setMessage("Google Play : Developer's Apps");
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		          dialog.cancel();
		    }
		});
 	
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {      	
		    }

		});
		
	}
	
	return builder.create();
    }
	//=========================================================================
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	//***********************************************************************
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Clears every highlight flag and then sets one. Position must be within 0..getCount()-1, or
	 * the array access throws.
	 */
	public void setSelectColor(int Position){
		for(int i=0; i<adapter.getCount(); i++){
			adapter.color[i] = false;
		}
		adapter.color[Position] = true;
		
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resets the icon only for false; a true value changes nothing here.
	 */
	public void setPlayImg(boolean isPlay){

		if(isPlay == false) imageViewPlay.setImageDrawable(ContextCompat.getDrawable(mThis, R.drawable.play));
		
	}

	
	public void goMemo(String filename, Uri media_uri, String path){
		
		// Finishes any open Memo screen first, so that only the one started below shows the chosen
		// recording.
		if (Memo.mThis != null) {
			Memo.mThis.finish();
		}
			
		Intent i = new Intent(mThis, Memo.class);
		i.putExtra("fileName", filename);
		i.putExtra("uri", media_uri.toString());
		i.putExtra("fullPath", path);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		mThis.startActivity(i);
	}


	@Override
	public void onDestroy() {
		// Tears down in this order: the loading dialog, the banner, MP3Service, and only then the
		// Activity itself.
		CDialog.dismissProgressDialog();

		AdAdmob.adDestroy(adView);
		MP3Service.onDestroy();

		super.onDestroy();
	}
	@Override
	public void onPause(){
		AdAdmob.adPause(adView);		
		super.onPause();
	}

	@Override
	public void onResume(){				
		super.onResume();		
		AdAdmob.adResume(adView);
	}
	
}
