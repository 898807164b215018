/*
 * Holds process-wide static state that the app's screens share: output-mode ids, stream settings,
 * effect switches, recording metadata and storage paths. mkPkgDir creates the
 * Notifications/MicSpeaker/A and B folders under external storage, and moveFileNewDir moves files
 * there from the older top-level MicSpeaker folders. rawToWave writes a 44-byte PCM WAV header and
 * then appends the raw audio with fileMerge. setClickImg shows a pressed image at once and
 * restores the normal one 300 ms later through a main-looper Handler.
 */
package com.calretix.micspeaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Common {
	/**
	 * Last activity given to setClickImg; messageHandler reads it when the timer fires, so a newer
	 * call before then redirects the restore to the newer activity.
	 */
	static Activity activityA = null;
	public static File waveFile;
	public static File audiofile;
	public static int nMicSelect = 1;

	/**
	 * Ids 1 to 8 for output routes; mode starts at 0, which matches none of them.
	 */
	static final int ModeHeadset = 1;
	static final int ModeBlueHeadset = 2;
	static final int ModeBlueSpeaker = 3;
	static final int ModeCallSpeaker = 4;
	static final int ModeBodySpeaker = 5;
	static final int ModeAUX = 6;
	static final int ModePC = 7;
	static final int ModePCSpeaker = 8;

	public static boolean b_stereo = false;
	public static int mode;
	/** Set by Main0.goMain; MainActivity stops a running stream once and clears it. */
	public static boolean Main0YN = false;

	public static boolean bRecording = false;
	public static float effectLevel;
	/**
	 * Must be set before rawToWave, which writes it as the sample rate and derives the byte rate
	 * from it.
	 */
	public static int sampleRateInHz;
	public static int framesPerBufferInt;

	public static int nUserVoiceCallVolume = 0;
	public static int nUserMediaVolume = 0;
	public static int nUserBluetoothVolume = 0;

	public static int selectedPreset = 0;
	public static boolean noiseSuppressor = false;
	public static boolean acousticEchoCanceler = false;
	public static boolean automaticGainControl = false;
	public static final String sRelativePathA = Environment.DIRECTORY_NOTIFICATIONS+File.separator+"MicSpeaker"+File.separator+"A";
	public static final String sRelativePathB = Environment.DIRECTORY_NOTIFICATIONS+File.separator+"MicSpeaker"+File.separator+"B";
	/**
	 * Leading and trailing slashes let these be joined to the storage root and let moveFileNewDir
	 * match whole path segments.
	 */
	public static final String sNotifications = "/"+Environment.DIRECTORY_NOTIFICATIONS+"/";
	public static final String sMicSpeaker = sNotifications+"MicSpeaker"+"/";
	public static final String sA = sMicSpeaker+"A"+"/";
	public static final String sB = sMicSpeaker+"B"+"/";

	/**
	 * Parents are created before children because mkdir makes only one level and fails when the
	 * parent is missing.
	 */
	public static void mkPkgDir() {  // /Notifications/MicSpeaker/A
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sNotifications);
		if (!file.exists()) file.mkdir();
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sMicSpeaker);
		if (!file.exists()) file.mkdir();
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sA);
		if (!file.exists()) file.mkdir();
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sB);
		if (!file.exists()) file.mkdir();
	}

	public static final String sOld = "/MicSpeaker/";
	public static final String sOldA = sOld+"A"+"/";
	public static final String sOldB = sOld+"B"+"/";

	// 예전 /MicSpeaker 폴더의 파일을 /Notifications/MicSpeaker 로 옮긴다
	public static void moveFileNewDir(Context context) {
		// renameTo does not create folders, so the targets must exist first.
		mkPkgDir();
		File OldFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sOld);
		File OldFolderA = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sOldA);
		File OldFolderB = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), sOldB);
		// Old B files are handled only inside this branch, so they move only when old A also
		// exists.
		if (OldFolderA.exists()) {
			for (File file : OldFolderA.listFiles()) {
				// replaceAll takes a regex, but these paths hold no metacharacters and match
				// literally: root/MicSpeaker/A/x.wav becomes
				// root/Notifications/MicSpeaker/A/x.wav.
				File to = new File(file.getAbsolutePath().replaceAll(Common.sOldA, Common.sA));
				file.renameTo(to);
				Uri uri = Uri.fromFile(to);
				// The media scanner is told about the new path, whether or not the rename
				// succeeded.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				context.sendBroadcast(intent);
			}
			if (OldFolderB.exists()) {
				for (File file : OldFolderB.listFiles()) {
					File to = new File(file.getAbsolutePath().replaceAll(Common.sOldB, Common.sB));
					file.renameTo(to);
					Uri uri = Uri.fromFile(to);
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
					context.sendBroadcast(intent);
				}
				// Deleting a non-empty directory fails, so the folders are removed only when both
				// are empty, with the parent last.
				if (OldFolderA.listFiles().length == 0 && OldFolderB.listFiles().length == 0) {
					OldFolderA.delete();
					OldFolderB.delete();
					OldFolder.delete();
				}
			}
		}
	}



	public static boolean isAdFull = true;

	public static final Drawable getDrawable(Context context, int id){
		return ContextCompat.getDrawable(context, id);
	}

	public static void init() {
	}

	/**
	 * Runs on the main thread because the timer thread may not touch views; it restores drawable
	 * oid into view imgid.
	 */
	static android.os.Handler messageHandler = new android.os.Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			final int imgid = bundle.getInt("imgid");
			final int oid = bundle.getInt("oid");
			ImageView img = activityA.findViewById(imgid);
			Drawable drawable = ContextCompat.getDrawable(activityA, oid);
			img.setImageDrawable(drawable);
		}
	};

	public static void setClickImg(Activity activity, final int imgid, final int oid, int resid) {
		activityA = activity;
		ImageView img = activityA.findViewById(imgid);
		Drawable drawable = ContextCompat.getDrawable(activityA, resid);
		img.setImageDrawable(drawable);

		// Each call makes its own Timer thread, which ends through timer.cancel inside run.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					android.os.Message msg = messageHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("imgid", imgid);
					bundle.putInt("oid", oid);
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The one task has run, so the timer's thread can end.
				timer.cancel();
			}
		};
		timer.schedule(task, 300);
	}


	public static void rawToWave(final File inputFile, final File outputFile, int nChannel) throws IOException {
		DataOutputStream output = null;
		try {
			// Example with 44100 Hz stereo: 44100 × 2 × 16 = 1,411,200 bits per second, a byte
			// rate of 176,400 and a block align of 4. The product is computed in int before
			// widening.
			long nBPS = sampleRateInHz * nChannel * 16;//16 bit
			output = new DataOutputStream(new FileOutputStream(outputFile));
			// WAVE header
			writeString(output, "RIFF"); // chunk id
			// 36 counts 4 bytes for WAVE, 24 for the fmt chunk and 8 for the data header. WAV size
			// fields are 32-bit, so data over 2^31-1 bytes overflows the cast.
			writeInt(output, 36 + (int) inputFile.length()); // chunk size
			writeString(output, "WAVE"); // format
			writeString(output, "fmt "); // subchunk 1 id
			writeInt(output, 16); // subchunk 1 size
			writeShort(output, (short) 1); // audio format (1 = PCM)
			writeShort(output, (short) nChannel); // number of channels
			writeInt(output, sampleRateInHz); // sample rate
			writeInt(output, (int) nBPS / 8); // byte rate
			writeShort(output, (short) (nChannel * 2)); // block align
			writeShort(output, (short) 16); // bits per sample
			writeString(output, "data"); // subchunk 2 id
			writeInt(output, (int) inputFile.length()); // subchunk 2 size
		} finally {
			if (output != null) {
				output.close();
			}
		}


		fileMerge(inputFile, outputFile);


	}

	public static void fileMerge(File inFile, File outFile) throws IOException {

		FileInputStream inStream = new FileInputStream(inFile);
		FileOutputStream outStream = new FileOutputStream(outFile,true);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		// Append mode already writes at the end; this also places the channel there explicitly.
		outChannel.position(outChannel.size());
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();

	}

	/**
	 * WAV needs little-endian order while DataOutputStream.writeInt is big-endian, so bytes are
	 * written low first; write keeps only the low 8 bits, so 16 becomes 10 00 00 00.
	 */
	private static void writeInt(final DataOutputStream output, final int value) throws IOException {
		output.write(value >> 0);
		output.write(value >> 8);
		output.write(value >> 16);
		output.write(value >> 24);
	}

	private static void writeShort(final DataOutputStream output, final short value) throws IOException {
		output.write(value >> 0);
		output.write(value >> 8);
	}

	/**
	 * Writes each char's low byte, which fits the ASCII chunk tags.
	 */
	private static void writeString(final DataOutputStream output, final String value) throws IOException {
		for (int i = 0; i < value.length(); i++) {
			output.write(value.charAt(i));
		}
	}

	public static long RecordDate = 0;
	public static String RecordTitle = "";
	public static String RecordMemo = "";
	public static boolean isSave = false;


	/**
	 * The first two underscore tokens, joined, must read as yyyyMMddHHmmss, such as eight date
	 * digits then six time digits. On a parse failure or fewer tokens, sDate is used as epoch
	 * milliseconds. Null or empty becomes 0, and non-numeric text throws NumberFormatException.
	 */
	public static String convertRecordDate(String sFile, String sDate){
		String[] token = sFile.split("_");
		if(token.length >= 2){
			String date = token[0] + token[1];
			SimpleDateFormat myFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				sDate = myFormat.parse(date).getTime() +"";
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Short, locale-dependent date and time forms, joined by a space.
		DateFormat dfDate_day = DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat dfDate_time = DateFormat.getTimeInstance(DateFormat.SHORT);
		if(sDate == null || sDate.equals("")) sDate = "0";
		return  dfDate_day.format(Long.parseLong(sDate)) +" "+ dfDate_time.format(Long.parseLong(sDate));
	}


	/**
	 * True only when the country is KR, the language is ko, the manufacturer is samsung and the
	 * phone type is not PHONE_TYPE_NONE.
	 */
	public static boolean isCallOption(Context mContext){
		TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isCall = manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		if(Locale.getDefault().getCountry().equalsIgnoreCase("KR") &&  // 국가
				"ko".equalsIgnoreCase(Locale.getDefault().getLanguage())// os언어
				&& Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung") // 삼성폰
				&& isCall // CALL 지원 폰
		) return true;
		else return false;
	}
}
