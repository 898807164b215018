/*
 * Runs a foreground service that reads microphone PCM and writes each block straight to an
 * AudioTrack from a worker thread. When Common.isSave is set, it also appends the raw bytes to a
 * cache file, and it drives the Mic activity's level bar. onCreate posts the foreground
 * notification. onStartCommand switches the audio mode, requests focus, builds the recorder and
 * track in initRecordAndTrack, starts them in startRecordAndPlay, and then launches the loop
 * thread. stopRecordAndPlay clears isMicPlaying, stops both devices and posts to saveFileHandler,
 * which finishes the file and stops the service. onDestroy restores the audio mode and volumes and
 * releases the devices, with state shared through static Common fields and mThis.
 */
package com.calretix.micspeaker;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SpeakerService_back extends Service {
    /**
     * Latest instance, set in both onCreate and onStartCommand; saveFileHandler reads it to reach
     * the notification manager.
     */
    static SpeakerService_back mThis;

    static float echoVolume = 0.5f;

    /**
     * Written on the main thread by stopRecordAndPlay and read on each pass of the loop thread;
     * volatile makes the loop see the change and exit.
     */
    volatile boolean isMicPlaying = false;
    /** The thread that runs the recordAndPlay loop. */
    Thread thread = null;
    //オーディオマネージャー
    AudioManager audioManager = null;
    //オーディオレコーダー
    AudioRecord audioRecord = null;
    //オーディオトラック
    AudioTrack audioTrack = null;
    /**
     * Created and replaced only by setLoudLevel and released in onDestroy; stays null until
     * setLoudLevel runs with a track present.
     */
    LoudnessEnhancer loudnessEnhancerMic;

    /**
     * Byte length of the loop's read buffer; initRecordAndTrack replaces the 256 default with the
     * recorder's reported minimum.
     */
    int minBufferSize = 256;
    /**
     * Opened on the loop thread in recordAndPlay and closed on the main thread by saveFileHandler,
     * so the two threads hand it over through thread.join.
     */
    FileOutputStream fos = null;

    /**
     * Runs on the main looper after stopRecordAndPlay. It closes the recording file, queues
     * MyWorker, stops this service and cancels every notification this app has posted.
     */
    Handler saveFileHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            try {
                if(Common.isSave) {
                    // The loop's last write ends before the file is closed.
                    if(thread != null) thread.join();
                    if(fos != null) {
                        fos.close();
                    }
                    // The worker is queued only on the saving path and only after fos is closed,
                    // so it is never enqueued while the loop can still write.
                    OneTimeWorkRequest firstWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();
                    WorkManager mWorkManager = WorkManager.getInstance(getApplicationContext());
                    mWorkManager.enqueue(firstWorkRequest);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            // Stopping the service here leads to onDestroy, which releases the recorder and track
            // after the file work above is done.
            Intent svcIntent = new Intent(getBaseContext(), SpeakerService_back.class);
            getBaseContext().stopService(svcIntent);

            //NotificationManagerを取得する
            NotificationManager manager = (NotificationManager)
                    mThis.getSystemService(Context.NOTIFICATION_SERVICE);
            //全ての通知をキャンセルする
            manager.cancelAll();
        }
    };



    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
        // These flags bring an existing Mic activity to the top instead of stacking a new one when
        // the notification is tapped.
        Intent mIntent = new Intent(getApplicationContext(), Mic.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                mIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;
        //NotificationManagerを取得する
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // The app name serves as channel id, channel name, ticker and title, so they all change
        // together with that string.
        String CHANNEL_ID = getResources ().getString (R.string.app_name);
        // Notification channels exist only from Android O; older versions use the channel-less
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID,CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(mChannel);
            //ビルダーを作成する
            builder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());
        }
        else
        {
            //ビルダーを作成する
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_mic_black_24dp);
        builder.setTicker(CHANNEL_ID);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(CHANNEL_ID);
        builder.setContentText(CHANNEL_ID + " Application");
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);

        // From Android R the foreground start declares both media playback and microphone types,
        // because the service captures and plays audio in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            startForeground(1,
                    builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        }
        else
        {
            startForeground(1, builder.build());
        }
    }


    /**
     * Each start command rebuilds the recorder and track and starts a fresh loop thread;
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mThis = this;
        isMicPlaying = true;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before the recorder is built, and onDestroy sets it back to
        // MODE_NORMAL.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Bluetooth SCO and the speakerphone are switched off so capture and playback do not use
        // the headset voice link or the loud speaker.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        AudioAttributes mAudioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        // Focus is requested only from Android O, and the result is not checked, so playback goes
        // ahead even if focus is refused.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(mAudioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListner)
                    .build();

            audioManager.requestAudioFocus(mAudioFocusRequest);
        }

        // マイク、スピーカー初期化
        initRecordAndTrack();
        // マイク、スピーカー開始
        startRecordAndPlay();

        thread = new Thread() {
            @Override
            public void run() {
                // スレッドの処理内容を記述
                recordAndPlay();
            }
        };

        thread.start(); //スレッド開始

        // This has an effect only when setLoudLevel has already created an enhancer; otherwise it
        // does nothing.
        setLoudEnabled(true);
        return START_NOT_STICKY;
    }

    /**
     * Focus changes are received but ignored, so losing focus does not pause the loop.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListner = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    //レコーダーとトラックを作成
    public void initRecordAndTrack(){
        // The output sample rate arrives as a string; null, empty or unparsable values become 0
        // and then fall back to 44100. For example, "48000" yields 48000 and "" yields 44100.
        String mvalue = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if( mvalue == null || mvalue.equals(""))
            mvalue = "0";
        try {
            Common.sampleRateInHz = Integer.parseInt( mvalue );                                                 // サンプル周波数
        }catch(Exception e) {
            Common.sampleRateInHz = 0;
        }
        if(Common.sampleRateInHz  == 0) Common.sampleRateInHz = 44100;

        Common.framesPerBufferInt = 0;
        // Same fallback pattern: a missing or bad frames-per-buffer value ends up as 256.
        mvalue = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if( mvalue == null || mvalue.equals(""))
            mvalue = "0";
        try {
            Common.framesPerBufferInt = Integer.parseInt( mvalue );
        }catch(Exception e) {
            Common.framesPerBufferInt = 0;
        }
        if(Common.framesPerBufferInt == 0 ) Common.framesPerBufferInt = 256;

        try {
            Common.b_stereo = PrefsUtil.getBoolean(this, "b_stereo", false);

            int streo_mono = AudioFormat.CHANNEL_IN_MONO;         // モノラル
            if (Common.b_stereo)
                streo_mono = AudioFormat.CHANNEL_IN_STEREO;      // ステレオ

            int audioSource = MediaRecorder.AudioSource.CAMCORDER;  // デフォルト音声入力手段
            // CAMCORDER is used only when Common.mode is at least ModeBodySpeaker and nMicSelect
            // equals 2; every other case records from MIC.
            if(Common.mode < Common.ModeBodySpeaker || Common.nMicSelect != 2) {
                audioSource = MediaRecorder.AudioSource.MIC;
            }

            if (Common.b_stereo) {
                minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, streo_mono, AudioFormat.ENCODING_PCM_16BIT);

                // Without RECORD_AUDIO the method returns before creating the recorder, track and
                // effects; on a first start audioRecord stays null and startRecordAndPlay takes
                // its failure path.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                audioRecord = new AudioRecord(audioSource, Common.sampleRateInHz, streo_mono, AudioFormat.ENCODING_PCM_16BIT,  minBufferSize);

                // The track computes its own minimum buffer for stereo output rather than reusing
                // the recorder's size.
                int minBufferSizetmp = AudioTrack.getMinBufferSize(Common.sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);                       // トラックの最小バッファーサイズを取得
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Common.sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSizetmp, AudioTrack.MODE_STREAM);
            }
            else {
                // レコーダーの最小バッファーサイズを取得
                minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, streo_mono, AudioFormat.ENCODING_PCM_16BIT);
                // オーディオレコーダーを初期化
                audioRecord = new AudioRecord(audioSource, Common.sampleRateInHz, streo_mono, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                // トラックの最小バッファーサイズを取得
                int minBufferSizetmp = AudioTrack.getMinBufferSize(Common.sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // オーディオトラックを初期化
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Common.sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,  minBufferSizetmp, AudioTrack.MODE_STREAM);
            }
        }
        catch(Exception ex) {
            // Any exception during setup falls back to a mono MIC recorder and a mono track with
            // the same sample rate.
            int audioSource = MediaRecorder.AudioSource.MIC;
            int streo_mono = AudioFormat.CHANNEL_IN_MONO;         // モノラル
            // レコーダーの最小バッファーサイズを取得
            int minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, streo_mono, AudioFormat.ENCODING_PCM_16BIT);
            // オーディオレコーダーを初期化
            audioRecord = new AudioRecord(audioSource, Common.sampleRateInHz, streo_mono, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

            int minBufferSizetmp = AudioTrack.getMinBufferSize(Common.sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);                       // トラックの最小バッファーサイズを取得
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Common.sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSizetmp, AudioTrack.MODE_STREAM);
        }

        // Each effect is attached by audio session id in its own try block, so a device without an
        // effect, or one whose create fails, still finishes setup.
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                agc.setEnabled(Common.automaticGainControl);
            }
        }
        catch(Exception ex){}

        // Echo cancellation and noise suppression are attached to both the recorder and the track
        // sessions, with null checks because create can return null.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler aec_in = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if(aec_in != null) {
                    aec_in.setEnabled(Common.acousticEchoCanceler);
                }
                AcousticEchoCanceler aec_out = AcousticEchoCanceler.create(audioTrack.getAudioSessionId());
                if(aec_out != null) {
                    aec_out.setEnabled(Common.acousticEchoCanceler);
                }
            }
        }
        catch(Exception ex){}
        try {
            if(NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns_in = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if(ns_in != null) {
                    ns_in.setEnabled(Common.noiseSuppressor);
                }
                NoiseSuppressor ns_out = NoiseSuppressor.create(audioTrack.getAudioSessionId());
                if(ns_out != null) {
                    ns_out.setEnabled(Common.noiseSuppressor);
                }
            }
        }
        catch(Exception ex){}

        // Playback rate is pinned to the same sample rate the recorder uses, so audio is not
        // pitched up or down.
        audioTrack.setPlaybackRate(Common.sampleRateInHz);
    }

    //マイク、スピーカー処理を行う
    public void recordAndPlay(){

        // The guard returns when onStartCommand has not yet obtained the audio manager.
        if (audioManager == null) return;
        byte[] lin = new byte[minBufferSize];                             // サンプルの最小サイズで初期化

        int num = 0;

        try {
            if(Common.isSave) {
                setAudiofile();
                fos = new FileOutputStream(Common.audiofile);
            }

            int lineNumber = 0;
            while (isMicPlaying ){
                //データを読み込む
                num = audioRecord.read(lin, 0, Common.framesPerBufferInt);
                audioTrack.write(lin, 0, num);

                // 保存
                if(Common.isSave) {
                    if( fos != null && num > 0 ) {
                        fos.write(lin, 0, num);
                    }
                }

                // The level is computed only on every 100th pass (0, 100, 200, ...) to keep the
                // meter work light.
                if (num > 0 && lineNumber % 100 == 0) {
                    //2乗平均を計算
                    double sum = 0;
                    for (int i = 0; i + 1 < num; i += 2) {
                        // Squares the 16-bit little-endian samples, so the bar value stays between
                        // 0 and 32768. For example, samples 10, -10 give a sum of 200, a mean of
                        // 100 and a bar value of 10.
                        short sample = (short) ((lin[i] & 0xff) | (lin[i + 1] << 8));
                        sum += (double) sample * sample;      // 2乗の合計
                    }
                    // Dividing by num / 2 gives the mean over 16-bit samples. For example, num = 4
                    // bytes holding 10 and -10 gives 200 / 2 = 100.
                    double amplitude = sum / (num / 2);
                    if (Mic.mThis != null && Mic.mThis.progressBar != null)
                        Mic.mThis.progressBar.setProgress((int)(Math.sqrt(amplitude)));
                }
                lineNumber++;
            }
            // After the loop ends, the bar is reset so the activity does not show a stale level.
            if (Mic.mThis != null && Mic.mThis.progressBar != null) {
                Mic.mThis.progressBar.setProgress(0);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (IllegalStateException ex) {
            ex.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //マイク、スピーカー処理を開始
    public void startRecordAndPlay(){
        // If the recorder is missing or did not initialize, nothing is started; the user is told
        // and the stop path runs.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
            //レコーダーを開始
            audioRecord.startRecording();
            // The track is started together with the recorder so the first blocks the loop writes
            // are played at once.
            audioTrack.play();
            // The Mic activity's current seek bar value is pushed back through setSoundMic once
            // playback has begun.
            if(Mic.mThis != null && Mic.mThis.seekBarMic != null) {
                Mic.mThis.setSoundMic(Mic.mThis.seekBarMic.getProgress());
            }

        }else{
            Toast.makeText(this, "Failed to initialize AudioRecord.", Toast.LENGTH_LONG).show();
            // isMicPlaying becomes false here, so the loop thread that onStartCommand starts
            // afterwards exits without reading.
            stopRecordAndPlay();
        }
    }

    //マイク、スピーカー処理を停止
    public void stopRecordAndPlay(){
        // The flag is cleared first so the loop thread stops reading before the devices are
        // stopped under it.
        isMicPlaying = false;

        // With no recorder, the method returns before posting to saveFileHandler, so the service
        // is not stopped or its notification cancelled.
        if(audioRecord == null){
            return;
        }
        //レコーダーを停止
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();

        if(audioTrack != null) {
            audioTrack.stop();
            // flush discards data still queued in the track after stop.
            audioTrack.flush();
        }

        // The message is handled on the main looper; when this is called on the main thread, the
        // handler runs only after this method returns.
        saveFileHandler.sendMessage(saveFileHandler.obtainMessage());
    }



    /**
     * Gives clients in the same process direct access to this instance through getService.
     */
    public class LocalBinder extends Binder {
        SpeakerService_back getService() {
            return SpeakerService_back.this;
        }
    }

    public final IBinder rBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return rBinder;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The audio manager is fetched again because onStartCommand may never have run.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        try {
            // The three volume calls share one try block, so if one throws, the later ones are
            // skipped.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC ,Common.nUserMediaVolume , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);                 // ユーザーが変更したマルチメディアのボリュームに戻す
            audioManager.setStreamVolume(6 ,Common.nUserBluetoothVolume , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);       // ユーザーが変更したBluetoothのボリュームに戻す
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL ,Common.nUserVoiceCallVolume , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);          // ユーザーが変更した通話のボリュームに戻す
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // The recorder is stopped only if it is still recording, then released; the track and
        // enhancer are released after it.
        if(audioRecord != null){
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
            audioRecord.release();
        }
        if(loudnessEnhancerMic != null) loudnessEnhancerMic.release();
        if(audioTrack != null) audioTrack.release();
    }




    /**
     * Both paths sit in the external cache directory and share the same timestamp format. Each
     * name comes from a separate todayDateyyyyMMddHHmmssms call, and each call also rewrites
     * Common.RecordDate.
     */
    public void setAudiofile()
    {
        // PCMデータを格納するファイル
        String filePath = todayDateyyyyMMddHHmmssms() + ".pcm";
        filePath = this.getExternalCacheDir().getAbsolutePath() + "/" + filePath;
        // WAVデータを格納するファイル
        String filePath2 = todayDateyyyyMMddHHmmssms() + ".wav";
        filePath2 = this.getExternalCacheDir().getAbsolutePath() + "/" + filePath2;
        Common.audiofile = new File(filePath);
        Common.waveFile = new File(filePath2);
    }

    /**
     * Takes the day from a Date and the time from a separate Calendar, zero-padding hour, minute
     * and second. At 9:05:03, for example, the result ends in "_090503".
     */
    public String todayDateyyyyMMddHHmmssms() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        String sDt = dateFormat.format( date );

        Calendar cal = new GregorianCalendar();
        String strHour, strMin, strSec;
        //時、分、秒を取得する
        int nHour = cal.get ( Calendar.HOUR_OF_DAY );//時
        int nMin = cal.get ( Calendar.MINUTE );//分
        int nSec = cal.get ( Calendar.SECOND );//秒
        strHour = nHour + "";
        strMin = nMin + "";
        strSec = nSec + "";
        if ( nHour < 10 ) strHour = "0" + strHour;
        if ( nMin < 10 ) strMin = "0" + strMin;
        if ( nSec < 10 ) strSec = "0" + strSec;
        sDt += "_"+ strHour + strMin + strSec ;
        // Stores the same moment as epoch milliseconds alongside the text name.
        Common.RecordDate = date.getTime();

        return sDt;
    }

    /**
     * Does nothing while there is no track. Errors only go to the log, including
     * NoClassDefFoundError where the enhancer class is missing.
     */
    public void setLoudLevel(int value) {
        try {
            if (audioTrack != null) {
                // Each call releases the enhancer held in the field and attaches a new one to the
                // track's session. The target gain is in millibels.
                if (loudnessEnhancerMic != null) loudnessEnhancerMic.release();
                loudnessEnhancerMic = new LoudnessEnhancer(audioTrack.getAudioSessionId());
                loudnessEnhancerMic.setEnabled(true);
                loudnessEnhancerMic.setTargetGain(value);
            }
        }
        catch(Exception ex){
            Log.d("IllegalArgument", ex.toString());
        }catch(NoClassDefFoundError ex){
            Log.d("NoClassDefFoundError", ex.toString());
        }
    }

    /**
     * This only toggles an enhancer that setLoudLevel has already created; with none, the call has
     * no effect.
     */
    public void setLoudEnabled(boolean enabled) {
        if (loudnessEnhancerMic != null) {
            loudnessEnhancerMic.setEnabled(enabled);
        }
    }

}
