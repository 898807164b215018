/*
 * Finishes a recording as background work, using state left in Common's static fields. It writes
 * the raw capture in Common.audiofile out as a WAV file at Common.waveFile, with one or two
 * channels chosen by Common.b_stereo, and deletes the raw file. It then publishes the WAV under
 * Notifications/MicSpeaker/A: through MediaStore on Android Q and later, or by moving the file and
 * requesting a media scan below Q. Last, it records the WAV in MicSpeakerList and deletes
 * Common.waveFile.
 */
package com.calretix.micspeaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyWorker extends Worker {

    public MyWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // convert from raw to wav file
        int channels = Common.b_stereo ? 2 : 1;
        try {
            Common.rawToWave(Common.audiofile, Common.waveFile, channels);
        } catch (IOException e) {
            // A conversion error is rethrown, so the raw file is not deleted and no row is
            // written.
            throw new RuntimeException(e);
        }
        Common.audiofile.delete();    // delete audiofile, keep meaningful wavfile

        //Insert wave file into media store
        Uri contentUri = null;

        // On Q and later the file is inserted into MediaStore under the relative path and its
        // bytes are copied in. If that fails, the work fails: the WAV stays in the cache and no
        // database row is written.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            ContentValues newSongDetails = new ContentValues();
            newSongDetails.put(MediaStore.Audio.Media.TITLE,Common.waveFile.getName());
            newSongDetails.put(MediaStore.Audio.Media.DISPLAY_NAME,Common.waveFile.getName());
            newSongDetails.put(MediaStore.Audio.Media.MIME_TYPE,"audio/*");
            newSongDetails.put(MediaStore.Audio.Media.RELATIVE_PATH,"Notifications/MicSpeaker/A");

            contentUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newSongDetails);
            try (ParcelFileDescriptor fds = contentResolver.openFileDescriptor(contentUri, "w")) {
                if (fds != null) {
                    try (
                            FileInputStream in  = new FileInputStream(Common.waveFile);
                            FileOutputStream out = new FileOutputStream(fds.getFileDescriptor());
                    ) {
                        FileUtils.copy(in, out);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return Result.failure();
            }

        } else {
            // Builds the target path by replacing the app's cache folder segment with the shared
            // recording folder, then moves the WAV there.
            File f = new File(Common.waveFile.getAbsolutePath().replaceAll("Android/data/"+this.getApplicationContext().getPackageName()+"/cache","Notifications/MicSpeaker/A"));
            Common.mkPkgDir();

            Common.waveFile.renameTo(f);
            contentUri = Uri.fromFile(f);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
            this.getApplicationContext().sendBroadcast(mediaScanIntent);
        }

        MyDBHelper mDBHelper = new MyDBHelper(this.getApplicationContext(), MyDBHelper.dbNm, null, MyDBHelper.dbVer);

        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        // Common.RecordTitle is overwritten with "Title" before the insert, so every new row
        // starts with that title.
        Common.RecordTitle = "Title";
        db.execSQL("insert into MicSpeakerList "
                + " ( RecordDate "
                + ", path "
                + ", importYN "
                + ", title "
                + ", memo"
                + ")  values "
                + " ( '" +    String.valueOf(Common.RecordDate).replaceAll("'","''") + "'"
                + ", '" +   Common.waveFile.getName().replaceAll("'","''") + "'"
                + ", '" +   "N" + "'"
                + ", '" +   String.valueOf(Common.RecordTitle).replaceAll("'","''")  + "'"
                + ", '" +   String.valueOf(Common.RecordMemo).replaceAll("'","''")  + "'"

                + ");");
        db.close();
        // On Q and later this removes the cached copy, since its bytes were already copied into
        // MediaStore.
        Common.waveFile.delete();

        return Result.success();

    }

}
