/*
 * Opens the app's SQLite database at version dbVer and defines two tables: MicSpeakerConfig, a
 * key/data store, and MicSpeakerList, one row per recording with path, date, import flag, title,
 * memo and mediaId. The helper methods take a database already opened by the caller and never
 * close it. Config access uses bound arguments; the list helpers build SQL literals with single
 * quotes doubled.
 */
package com.calretix.micspeaker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * onUpgrade reruns onCreate. Every statement there uses IF NOT EXISTS, so an upgrade adds only
 * missing tables; the one column added since, mediaId (version 3), is added to an older table.
 */
public class MyDBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	public static int dbVer = 3;
	public static String dbNm = "eonMicSpeaker.db";

	public MyDBHelper(Context context, String dbNm, SQLiteDatabase.CursorFactory factory, int ver) {
		super(context, dbNm, factory, ver);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE  IF NOT EXISTS MicSpeakerConfig(_id INTEGER PRIMARY KEY AUTOINCREMENT,  key TEXT, data TEXT  );");

    	db.execSQL("CREATE TABLE "+" "
    			+ "IF NOT EXISTS "
    			+ "MicSpeakerList "
    			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
    			+ ", path varchar(3000)"
    			+ " ,RecordDur INTEGER(12)"
    			+ " ,RecordDate INTEGER(15)"
    			+ ", importYN varchar(1)"
    			+ ", f1 varchar(300)"
    			+ ", f2 varchar(300)"
    			+ ", f3 varchar(300)"
    			+ ", f4 varchar(300)"
    			+ ", f5 varchar(300)"
    			+ ", f6 varchar(300)"
    			+ ", f7 varchar(300)"
    			+ ", f8 varchar(300)"
    			+ ", f9 varchar(300)"
				+ ", delYn char(1)"
				+ ", regDt date"
				+ ", upDt date"
				+ ", title varchar(3000)"
				+ ", memo text"
				+ ", mediaId varchar(300)"
    			+ ");");

        db.execSQL("CREATE TABLE  IF NOT EXISTS MicSpeakerConfig(_id INTEGER PRIMARY KEY AUTOINCREMENT,  key TEXT, data TEXT  );");



	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

		onCreate(db);
		// LIMIT 0 returns no rows, but the cursor still carries the column names, which is enough
		// to check whether mediaId exists.
		Cursor cursor = db.rawQuery("SELECT * FROM MicSpeakerList LIMIT 0", null);
		if (cursor.getColumnIndex("mediaId") < 0) db.execSQL("ALTER TABLE MicSpeakerList ADD COLUMN mediaId varchar(300)");
		cursor.close();

	}

    /**
     * Returns the data stored under key in MicSpeakerConfig, or null when there is none.
     */
    public String getKeyData(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT data FROM MicSpeakerConfig WHERE key = ?", new String[]{key});
        String data = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return data;
    }

    /**
     * Upsert by key: inserts when no row has the key, otherwise updates the data of every row with
     * that key.
     */
    public void putKeyData(SQLiteDatabase db, String key, String data) {
        Cursor cursor = db.rawQuery("SELECT data FROM MicSpeakerConfig WHERE key = ?", new String[]{key});
        if (cursor.getCount() == 0) {
            db.execSQL("insert into MicSpeakerConfig (key, data) values (?, ?)", new Object[]{key, data});
        } else {
            db.execSQL("update MicSpeakerConfig set data = ? where key = ?", new Object[]{data, key});
        }
        cursor.close();
    }

    /**
     * "Y" rewrites every "/A/" in the path to "/B/", and any other value rewrites "/B/" to "/A/".
     * Example: "/x/A/r.wav" with "Y" becomes "/x/B/r.wav". The existing row is found by the old
     * path, then its flag and path are updated together.
     */
    public void putImportData(SQLiteDatabase db, String path, String importYN) {
        Cursor cursor = db.rawQuery("SELECT path FROM MicSpeakerList WHERE path='" + path.replaceAll("'","''") +  "'", null);

    	String set = "";
    	if(importYN.equals("Y")){
    		set = path.replace("/A/", "/B/");
    	}else{
    		set = path.replace("/B/", "/A/");
    	}

        if (cursor.getCount() == 0) {
            db.execSQL("insert into MicSpeakerList (path , importYN ) values "
            +" ( '" +  set.replaceAll("'","''") + "'"
                    + "  , '" + importYN + "'"
                    + ");");
        } else {

            db.execSQL("update MicSpeakerList set  importYN =   '" + importYN.replaceAll("'","''") + "' "
                     + " , path =   '" +  set.replaceAll("'","''") + "' "
                    + " where  path='" + path.replaceAll("'","''") + "'");
        }
        cursor.close();

    }

    /**
     * Inserts a row holding only mediaId when none has it yet; an existing mediaId is left
     * untouched.
     */
    public void putMediaIdData(SQLiteDatabase db, String mediaId) {
    	Cursor cursor = db.rawQuery("SELECT mediaId FROM MicSpeakerList WHERE mediaId='"
    			+ mediaId.replaceAll("'","''") +  "'", null);

    	if (cursor.getCount() == 0) {
    		db.execSQL("insert into "
    		+ "MicSpeakerList"
    		+ " (mediaId"
    		+ ")"
    		+ " values "
    		+ "  ( '"
    		+ mediaId.replaceAll("'","''") + "'"
    		+ "  );");
    	}
    	cursor.close();

    }


    public void removeMediaData(SQLiteDatabase db, long mediaId) {
        // mediaId is stored as text, so the long is written as a quoted literal to compare as a
        // string.
        db.execSQL("delete from " + "MicSpeakerList"
          + " where  mediaId =   '" + mediaId + "'  ;");
    }
}
