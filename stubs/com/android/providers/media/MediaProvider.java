/*
 * Entries live in an in-memory database opened by SQLiteDatabase.create(null), so they are lost
 * when the process ends, unlike the system's provider, which keeps them; every uri reads the one
 * audio table.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the system's media provider (authority "media"), which the host lacks. It keeps the
 * audio entries in a small SQLite table and their bytes in files under external storage at
 * relative_path/_display_name. As the system's scanner does for a file without tags, the title
 * is the display name without its extension, and the size is the file's length. The host
 * registers it; the app's manifest does not declare it.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "audio";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, _data TEXT,"
                + " date_added INTEGER, _size INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is ignored here: each insert goes into the audio table, and the returned uri
        // always points into the audio external collection.
        ContentValues row = new ContentValues(values);
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        int dot = name.lastIndexOf('.');
        row.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        row.put(MediaStore.MediaColumns.DATA, file(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), name).getAbsolutePath());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // Size starts at 0; each query first fills it in from the length of the entry's file.
        row.put(MediaStore.MediaColumns.SIZE, 0);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try (Cursor rows = db.query(TABLE, new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                db.execSQL("UPDATE " + TABLE + " SET _size = ? WHERE _id = ?",
                        new Object[]{new File(rows.getString(1)).length(), rows.getLong(0)});
            }
        }
        return db.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    /** A new relative_path moves each matching entry's file there. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath != null) {
            try (Cursor rows = db.query(TABLE, new String[]{"_id", "_data", "_display_name"},
                    where(uri, selection), args(uri, selectionArgs), null, null, null)) {
                while (rows.moveToNext()) {
                    File to = file(relativePath, rows.getString(2));
                    to.getParentFile().mkdirs();
                    new File(rows.getString(1)).renameTo(to);
                    db.execSQL("UPDATE " + TABLE + " SET _data = ? WHERE _id = ?", new Object[]{to.getAbsolutePath(), rows.getLong(0)});
                }
            }
        }
        return db.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = db.query(TABLE, new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null)) {
            while (rows.moveToNext()) new File(rows.getString(0)).delete();
        }
        return db.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = db.query(TABLE, new String[]{"_data"}, where(uri, null), args(uri, null), null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor row = db.query(TABLE, new String[]{"mime_type"}, where(uri, null), args(uri, null), null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public void shutdown() {
        db.close();
    }

    private static File file(String relativePath, String displayName) {
        return new File(new File(Environment.getExternalStorageDirectory(), relativePath), displayName);
    }

    /** An item uri (…/media/ID) narrows the selection to that entry. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }
}
