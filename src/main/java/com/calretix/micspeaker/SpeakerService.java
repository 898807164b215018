/*
 * Captures microphone audio with AudioRecord and plays it straight back through AudioTrack inside
 * a foreground service, optionally writing the raw PCM to a cache file and attaching platform
 * audio effects. onStartCommand starts an init thread that waits for any earlier release thread,
 * builds the record and track in initRecordAndTrack, then starts playThread, which runs
 * startRecordAndPlay and then the recordAndPlay loop. stopRecordAndPlay clears isMicPlaying and
 * starts releaseThread, which stops the record, joins the loop, releases every effect and stream,
 * then posts to saveFileHandler. That handler queues MyWorker when saving is on, stops the service
 * and cancels notifications. The audio fields are shared by the main, init, play and release
 * threads, and settings come from the static fields in Common.
 */
package com.calretix.micspeaker;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.media.audiofx.PresetReverb;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * One pipeline at a time lives in the instance fields below. A stop nulls them from its release
 * thread, and the next start waits for that thread before it creates new ones.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class SpeakerService extends Service {
    /**
     * Built once in onCreate and reused by each onStartCommand for startForeground, so onCreate
     * must have run first, which the platform ensures.
     */
    NotificationCompat.Builder mBuilder = null;
    /**
     * Volatile because it is written by the main thread and by stopRecordAndPlay, and read by the
     * play loop on playThread.
     */
    volatile boolean isMicPlaying = false;
    /** The route (1-4) that MainActivity last applied. */
    int mode;

    static float echoVolume = .5f;
    AudioManager audioManager = null;

    AudioRecord audioRecord = null;
    AudioTrack audioTrack = null;
    /**
     * Replaced in initRecordAndTrack by AudioRecord.getMinBufferSize. It sizes the loop's byte
     * buffer and caps each read.
     */
    int minBufferSize = 256;
    AutomaticGainControl gainControl;
    AcousticEchoCanceler echoCancelerRec;
    AcousticEchoCanceler echoCancelerPlay;
    NoiseSuppressor noiseSuppressorRec;
    NoiseSuppressor noiseSuppressorPlay;
    PresetReverb reverb;
    LoudnessEnhancer loudnessEnhancerMic;
    AudioFocusRequest audioFocusRequest;
    /**
     * Opened by recordAndPlay only when Common.isSave is set. The loop's finally block closes it
     * and sets it back to null.
     */
    FileOutputStream fos = null;
    /** The thread that runs startRecordAndPlay and then the recordAndPlay loop. */
    Thread playThread = null;
    /** The thread that releases the last stream; the next start waits for it. */
    Thread releaseThread = null;

    /**
     * Runs on the main looper after the release thread has freed everything, so each stop that
     * reaches it ends the service. This happens whether or not saving was on.
     */
    Handler saveFileHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            try {
                if (Common.isSave) {

                    // The release thread joins the loop before posting here, so the loop's finally
                    // has normally already closed and cleared fos. This close only covers a stream
                    // that is still open.
                    if (fos != null) {
                        fos.close();

                    }
                    // The job is queued only when saving is on, and only after the loop has
                    // finished writing the PCM file.
                    OneTimeWorkRequest mywork =
                            new OneTimeWorkRequest.Builder(MyWorker.class)
                                    .build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(mywork);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent intentService = new Intent(getBaseContext(), SpeakerService.class);
            getBaseContext().stopService(intentService);
            NotificationManager notificationManager = (NotificationManager) SpeakerService.mThis.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll also removes the foreground notification posted with id 1, together with
            // any other notification from this app.
            notificationManager.cancelAll();


        }
    };


    /**
     * Lets in-process clients that bind to the service get the running instance directly.
     */
    public class LocalBinder extends Binder {
        SpeakerService getService() {
            // Return this instance of SpeakerService so clients can call public methods
            return SpeakerService.this;
        }
    }

    /**
     * Set in onCreate and again on each onStartCommand. saveFileHandler reads it to reach the
     * NotificationManager.
     */
    static SpeakerService mThis;

    public final IBinder rBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        // Binder given to clients
        return rBinder;
    }


    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onCreate() {
        super.onCreate();

        mThis = this;

        Intent contentIntent = new Intent(getApplicationContext(), Mic.class);
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification bring an existing Mic activity
        // forward instead of stacking a new one.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. Request code 0
        // means repeated creations resolve to the same PendingIntent.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getResources().getString(R.string.app_name);
        // The user-visible name of the channel.
        CharSequence channelName = getResources().getString(R.string.app_name);

        // Notification channels exist from Android O on. Creating a channel with an id that
        // already exists leaves it in place, so repeated creation does no harm. The app name
        // serves as both the channel id and the channel name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), mChannel.getId());

        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setSmallIcon(R.drawable.ic_mic_black_24dp);
        mBuilder.setTicker(channelId);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(channelId);
        mBuilder.setContentText(getResources().getString(R.string.app_name) + " Application");
        mBuilder.setContentIntent(contentPendingIntent);
        mBuilder.setAutoCancel(true);
    }


        @SuppressLint("InlinedApi")

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            mThis = this;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android R on, the media playback and microphone foreground types are
                // declared along with the notification, so the service may keep recording from the
                // foreground.
                startForeground(1, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1, mBuilder.build());
            }
            // Raised before the init thread starts, so the loop condition already holds when
            // playThread reaches recordAndPlay. A stop that comes in meanwhile clears it again.
            isMicPlaying = true;

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            try {
                // If communication mode is refused with an exception, the mode falls back to
                // normal and setup continues.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            } catch (Exception e) {

                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            // Initialize AudioRecord and AudioTrack on a background thread

            Thread release = releaseThread;
            // releaseThread is read on the main thread before this thread starts. The join
            // therefore waits for the stop that came just before this start, not for one that
            // comes later.
            new Thread(() -> {
                try {
                    // A stream stopped just before is released first, so its release cannot take
                    // this one's objects.
                    if (release != null) release.join();

                    // Stop Bluetooth SCO and reset audio settings
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.stopBluetoothSco();
                    }
                    // Bluetooth SCO and the speakerphone are switched off so the track plays on
                    // the default media route.
                    audioManager.setBluetoothScoOn(false);
                    audioManager.setSpeakerphoneOn(false);

                    // Initialize AudioRecord and AudioTrack
                    initRecordAndTrack();

                    // Request audio focus
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Focus is requested with media attributes and delayed gain accepted. The
                        // result is not checked, so playback starts whether or not focus is
                        // granted.
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build();

                        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(audioAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(audioFocusChangeListner)
                                .build();
                        audioManager.requestAudioFocus(audioFocusRequest);
                    }

                    // Start recording and playback in a separate thread
                    playThread = new Thread(() -> {startRecordAndPlay(); recordAndPlay();});
                    playThread.start();

                } catch (Exception e) {
                    // The RuntimeException that initRecordAndTrack throws when no fallback rate
                    // works also ends up here. The service then stays in the foreground with no
                    // playback until it is stopped.
                    Log.e("SpeakerService", "Audio init failed", e);
                }
            }).start();

            // This only acts on an enhancer that exists right now. The new one is created and
            // enabled later by startRecordAndPlay on playThread.
            setLoudEnabled(true);

            // If the process is killed, the service is not recreated.
            return START_NOT_STICKY;
        }


    /**
     * Reads the device output sample rate and frames per buffer. A null, empty, non-numeric or
     * zero property falls back to 44100 Hz or 256 frames. For example, a null rate becomes "0",
     * parses to 0 and ends up as 44100. It then builds a 16-bit PCM record and track with the same
     * channel count, and attaches the available effects to their sessions.
     */
    public void initRecordAndTrack() {
        String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (sampleRateStr == null || sampleRateStr.equals("")) sampleRateStr = "0";

        try {
            Common.sampleRateInHz = Integer.parseInt(sampleRateStr);
        } catch (Exception e) {
            Common.sampleRateInHz = 0;
        }

        if (Common.sampleRateInHz == 0) {
            Common.sampleRateInHz = 44100;
        }

        // recordAndPlay passes this value to read() as a byte count. With 256 and a minBufferSize
        // of 3840, each read takes at most 256 bytes, which is 128 mono samples.
        Common.framesPerBufferInt = 0;
        String bufferSizeStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (bufferSizeStr == null || bufferSizeStr.equals("")) bufferSizeStr = "0";

        try {
            Common.framesPerBufferInt = Integer.parseInt(bufferSizeStr);
        } catch (Exception e) {
            Common.framesPerBufferInt = 0;
        }

        if (Common.framesPerBufferInt == 0) {
            Common.framesPerBufferInt = 256;
        }

        try {
            // The stereo preference is read again on every start, so a change takes effect at the
            // next start.
            Common.b_stereo = PrefsUtil.getBoolean(this, "b_stereo",  false);
            int recordChannelConfig= AudioFormat.CHANNEL_IN_STEREO;
            int playChannelConfig= AudioFormat.CHANNEL_OUT_STEREO;

            if (!Common.b_stereo ) {
                recordChannelConfig= AudioFormat.CHANNEL_IN_MONO;
                playChannelConfig= AudioFormat.CHANNEL_OUT_MONO;

            }
            // The CAMCORDER source is used only when Common.mode is at least ModeBodySpeaker and
            // nMicSelect is 2. Every other case records from MIC.
            int audioSource = Common.mode >= Common.ModeBodySpeaker && Common.nMicSelect == 2 ?
                    MediaRecorder.AudioSource.CAMCORDER :
                    MediaRecorder.AudioSource.MIC;


            // In this branch, a missing permission makes the method return before the track and
            // every effect are built. audioRecord is left as the last release set it, null, so
            // startRecordAndPlay shows its failure toast and calls stopRecordAndPlay.
            if (Common.b_stereo ) {
                // minBufferSize가 먼저 계산되어야 합니다.
                minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT);

                // AudioRecord를 초기화하기 전에 권한을 체크합니다.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없으면 초기화하지 않고 종료합니다.
                    return;
                }

                // 권한이 있는 경우에만 AudioRecord를 초기화합니다.
                audioRecord = new AudioRecord(
                        audioSource,
                        Common.sampleRateInHz,
                        recordChannelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize
                );

                // The track's minimum buffer is computed on its own, from the output channel mask,
                // because it can differ from the record's.
                int minBufferSize_track = AudioTrack.getMinBufferSize(Common.sampleRateInHz, playChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        Common.sampleRateInHz,
                        playChannelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize_track,
                        AudioTrack.MODE_STREAM);

            } else {
                // 스테레오가 아닌 경우, 기본 모노 설정으로 AudioRecord 초기화
                minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT);


                audioRecord =new AudioRecord(
                        audioSource,
                        Common.sampleRateInHz,
                        recordChannelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize
                );
                int minBufferSize_track = AudioTrack.getMinBufferSize(Common.sampleRateInHz, playChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        Common.sampleRateInHz,
                        playChannelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize_track,
                        AudioTrack.MODE_STREAM);

            }
        } catch (Exception e) {
            // The fallback always uses mono and the MIC source. It tries rates in this order and
            // keeps the first one where both buffer sizes are positive and neither constructor
            // throws, then stores that rate in Common and its buffer size in minBufferSize. The
            // objects may still be uninitialized; startRecordAndPlay checks their state.
            boolean isInitialized = false;
            int[] validRates = {44100, 48000, 22050, 16000, 11025};

            for (int rate : validRates) {
                int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufferSize > 0) {
                    try {
                        // A record left by the main branch or an earlier rate is released first.
                        if (audioRecord != null) audioRecord.release();
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC,
                                rate,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize
                        );

                        int trackBufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        // When the track has no valid size at this rate, the record just built is
                        // kept and is released at the top of the next iteration. After the last
                        // rate, it remains in place.
                        if (trackBufferSize <= 0) continue;

                        audioTrack= new AudioTrack(
                                AudioManager.STREAM_MUSIC,
                                rate,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                trackBufferSize,
                                AudioTrack.MODE_STREAM
                        );

                        Common.sampleRateInHz = rate; // 성공한 sampleRate 저장
                        minBufferSize = bufferSize;
                        isInitialized = true;
                        Log.i("Audio", "AudioRecord initialized with fallback sample rate: " + rate);
                        break;
                    } catch (Exception ex) {
                        // 다음 sampleRate로 넘어감
                    }
                }
            }

            if (!isInitialized) {
                // The init thread in onStartCommand catches this and only logs it, so playThread
                // is never started.
                throw new RuntimeException("Audio initialization failed: No valid sample rate or buffer size.");
            }
        }

            // Initialize Audio Effects

        try {
            // Automatic gain control is attached only to the record's session. Each effect block
            // has its own try, so one failing effect does not stop the next from being set up.
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                gainControl.setEnabled(Common.automaticGainControl);
            }
        } catch (Exception e) {
            // No automatic gain control on this device
        }
            try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCancelerRec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCancelerRec != null)
                    echoCancelerRec.setEnabled(Common.acousticEchoCanceler);
                // A second canceler is created on the track's session. Both start from
                // Common.acousticEchoCanceler, and setEchoCanceler toggles them together.
                echoCancelerPlay = AcousticEchoCanceler.create(audioTrack.getAudioSessionId());
                if (echoCancelerPlay != null)
                    echoCancelerPlay.setEnabled(Common.acousticEchoCanceler);
            }
        }catch (Exception e ){

            // No Echo Canceler on this device
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressorRec = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (noiseSuppressorRec != null)
                noiseSuppressorRec.setEnabled(Common.noiseSuppressor);
                // As with echo cancelling, suppressors go on both the record and track sessions
                // and share the Common.noiseSuppressor setting.
                noiseSuppressorPlay = NoiseSuppressor.create(audioTrack.getAudioSessionId());
                if (noiseSuppressorPlay != null)
                noiseSuppressorPlay.setEnabled(Common.noiseSuppressor);

            } }catch (Exception e ){
            // no noise suppressor
        }

            try {
                // Sets playback to the same rate the track was built with, so the recorded frames
                // play at normal speed.
                if (audioTrack != null)
                    audioTrack.setPlaybackRate(Common.sampleRateInHz);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

    }
    /**
     * Runs on playThread right after startRecordAndPlay. It returns at once if either stream is
     * missing, which is the case after a failed start that was already released. Otherwise it
     * creates the reverb and then copies each read straight to the track and, when saving, to the
     * file. It ends when the flag is cleared or the record stops recording.
     */
    public void recordAndPlay() {

        if (audioManager == null) return;
        if (audioRecord == null || audioTrack == null) return;
        if (reverb != null) {
            reverb.release();
            reverb = null;
        }
        try{

            // Priority 1 on session 0, the output mix, which is the session auxiliary effects must
            // use. The reverb is created even for preset 0, so setEffectType can later attach it
            // during playback.
            reverb = new PresetReverb(1, 0);
            reverb.setPreset(((short) Common.selectedPreset));

            if (Common.selectedPreset > 0) {
                reverb.setEnabled(true);
                audioTrack.attachAuxEffect(reverb.getId());
                audioTrack.setAuxEffectSendLevel(Common.effectLevel);
            }


        }catch (Exception e){
            // The toast is shown only when the user actually chose a preset. Either way the loop
            // runs on without reverb.
            if (Common.selectedPreset > 0) {
                // 메인 스레드에서 Toast 메시지 출력
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_support2), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, -200);
                    toast.show();
                });
            }
            reverb = null;
        }


        // Reads are capped at minBufferSize bytes, so they always fit this buffer.
        byte[] buffer = new byte[minBufferSize];

        try {
            if (Common.isSave) {
                // The file name is taken from the current time, and the stream is opened once for
                // the whole run of the loop.
                setAudiofile(); // 파일 설정
                fos = new FileOutputStream(Common.audiofile);
            }
            int bytesRead=0;
            int frameCounter = 0;
            // The recording-state check lets the release thread end the loop by stopping the
            // record, even if a new start has raised the flag again.
            while (isMicPlaying && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                 // A zero or negative result, including an error code, is skipped. The loop
                 // condition is then checked again, so a stopped record still ends the loop.
                 bytesRead = audioRecord.read(buffer, 0, Math.min(Common.framesPerBufferInt, minBufferSize));
                if (bytesRead <= 0) {
                    continue; // 읽은 값이 없으면 다음 루프로 이동
                }

                // Audio 출력 부분
                if (bytesRead > 0 && audioTrack.getState() == AudioTrack.STATE_INITIALIZED){
                    // An odd trailing byte is dropped so only whole 16-bit samples are written;
                    // for example, 255 bytes read gives a 254-byte write. In stream mode the write
                    // blocks until the data is queued, which paces the loop.
                    int validBytes = (bytesRead % 2 == 0) ? bytesRead : bytesRead - 1;
                    if (validBytes > 0) {
                        audioTrack.write(buffer, 0, validBytes);
                    }
                }

                // 파일 저장 부분
                if (Common.isSave && fos != null) {
                    // The file receives every byte read, odd byte included, as raw PCM with no
                    // header.
                    fos.write(buffer, 0, bytesRead);
                }

                // 볼륨 계산 및 ProgressBar 업데이트
                if (bytesRead > 0 && frameCounter % 100 == 0) {
                    double v = 0;
                    // 바이트 배열에서 직접 계산
                    for (int i = 0; i + 1 < bytesRead; i += 2) {
                        // This is the mean of the squared 16-bit little-endian samples, so the
                        // square root lies between 0 and 32768, the bar's maximum. If every sample
                        // is ±4096, v is 16777216 and the bar is set to 4096.
                        short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                        v += (double) sample * sample;
                    }
                    // The divisor is the integer sample count. A single-byte read gives 0/0, which
                    // is NaN, and casts to a bar value of 0.
                    v /= bytesRead / 2; // 평균 계산
                    if (Mic.mThis != null && Mic.mThis.progressBar != null)
                        Mic.mThis.progressBar.setProgress((int) Math.sqrt(v));
                }
                frameCounter++;
            }

            // The meter is reset only when the loop ends without an exception.
            if (Mic.mThis != null && Mic.mThis.progressBar != null)
                Mic.mThis.progressBar.setProgress(0);

        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 파일 리소스 닫기
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // 닫기 오류 처리
                }
                // Cleared so that saveFileHandler, which runs after this, finds no stream left to
                // close.
                fos = null; // 리소스 닫은 후 참조해제
            }
        }
    }

    // Focus changes are ignored
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListner = focusChange -> {};

    /**
     * Synchronized with stopRecordAndPlay. If either stream is not initialized, it shows a toast
     * and stops; the flag is then clear, so the recordAndPlay that follows on this thread never
     * enters its loop. If no record exists at all, the stop only clears the flag, and the service
     * stays in the foreground.
     */
    public synchronized void startRecordAndPlay() {
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(getApplicationContext(), "Failed to initialize AudioRecord.", Toast.LENGTH_LONG).show()
            );
            stopRecordAndPlay();
            return;
        }

        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(getApplicationContext(), "Failed to initialize AudioTrack.", Toast.LENGTH_LONG).show()
            );
            stopRecordAndPlay();
            return;
        }

        // Recording starts before the track plays, so the first reads have somewhere to go.
        audioRecord.startRecording();
        audioTrack.play();

        // Release any previous LoudnessEnhancer
        if (loudnessEnhancerMic != null) {
            loudnessEnhancerMic.release();
            loudnessEnhancerMic = null;
        }

        try {
            // The enhancer is tied to this track's session, so it has to be rebuilt on every start
            // along with the track.
            loudnessEnhancerMic = new LoudnessEnhancer(audioTrack.getAudioSessionId());
            loudnessEnhancerMic.setEnabled(true);
        } catch (IllegalStateException e) {
            Log.e("SpeakerService", "LoudnessEnhancer enable failed", e);
        } catch (RuntimeException e) {
            Log.w("SpeakerService", "LoudnessEnhancer not supported on this device");
            loudnessEnhancerMic = null;

            if (Mic.mThis != null && Mic.mThis.LinearLayoutLoud != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        Mic.mThis.LinearLayoutLoud.setVisibility(View.GONE)
                );
            }
        }

        // Apply UI sound settings
        if (Mic.mThis != null && Mic.mThis.seekBarMic != null) {
            // The mic seek bar's current value is applied again to the new pipeline.
            Mic.mThis.setSoundMic(Mic.mThis.seekBarMic.getProgress());
        }
    }

    /**
     * The flag is cleared and the record stopped so the recordAndPlay loop ends, and the release
     * waits for that loop to finish. When no AudioRecord exists, nothing is released and the save
     * handler is not triggered.
     */
    @SuppressLint("ObsoleteSdkInt")
    public synchronized void stopRecordAndPlay() {
        isMicPlaying = false;

        if (audioRecord == null) return;

        // The loop thread and record are captured now, so the release thread stops and joins this
        // pipeline even if the fields are replaced later.
        Thread loop = playThread;
        AudioRecord record = audioRecord;
        releaseThread = new Thread(() -> {
            try {
                // Stopping the record ends the loop even if a new start has raised the flag again.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                if (loop != null) loop.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These fields are read when the release thread runs, after the loop has ended, so
            // nothing is freed while the loop still uses it.
            if (loudnessEnhancerMic != null) {
                try {
                    loudnessEnhancerMic.setEnabled(false);
                    loudnessEnhancerMic.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loudnessEnhancerMic = null;
            }
            if (reverb != null) {
                reverb.release();
                reverb = null;
            }
            if (gainControl != null) {
                gainControl.release();
                gainControl = null;
            }
            if (echoCancelerRec != null) {
                echoCancelerRec.release();
                echoCancelerRec = null;
            }
            if (echoCancelerPlay != null) {
                echoCancelerPlay.release();
                echoCancelerPlay = null;
            }
            if (noiseSuppressorRec != null) {
                noiseSuppressorRec.release();
                noiseSuppressorRec = null;
            }
            if (noiseSuppressorPlay != null) {
                noiseSuppressorPlay.release();
                noiseSuppressorPlay = null;
            }
            // The track is stopped and flushed before release, so queued audio is dropped rather
            // than played out.
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioTrack = null;
            }
            if (audioRecord != null) {
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecord.release();
                audioRecord = null;
            }
            // A focus request exists only on Android O and later, so on older versions nothing is
            // abandoned.
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                audioFocusRequest = null;
            }

            // The message goes out only after every release above, so the worker and stopService
            // run on a finished file and freed streams.
            new Handler(Looper.getMainLooper()).post(() -> {
                saveFileHandler.sendMessage(saveFileHandler.obtainMessage());
            });

        });
        releaseThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        new Thread(() -> {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);

                // The volumes come from the values kept in Common and are set without a sound or
                // vibration.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Common.nUserMediaVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // 6: Bluetooth SCO stream
                audioManager.setStreamVolume(6, Common.nUserBluetoothVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, Common.nUserVoiceCallVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        // AudioRecord 자원 해제를 별도 스레드에서 처리
        if (audioRecord != null) {
            new Thread(() -> {
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        audioRecord.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    audioRecord = null;
                }
            }).start();
        }
    }


    /**
     * Sets the .pcm and .wav paths in the external cache directory. Each path calls the time
     * function separately, so their names differ if a second passes between the calls, and
     * Common.RecordDate keeps the later time.
     */
    public void setAudiofile() {
        String saveFileName = todayDateyyyyMMddHHmmssms();
        String savefilepath = getExternalCacheDir().getAbsolutePath();
        String filename = savefilepath + "/" + saveFileName + ".pcm";
        String wavfilename = getExternalCacheDir().getAbsolutePath() + "/" + todayDateyyyyMMddHHmmssms() + ".wav";
        Common.audiofile = new File(filename);
        Common.waveFile = new File(wavfilename);
    }

    /**
     * Returns yyyyMMdd_HHmmss, with each part padded by hand; for example, 9:05:03 gives "090503".
     * It also stores the current time in milliseconds in Common.RecordDate.
     */
    public String todayDateyyyyMMddHHmmssms() {


        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        String strDate = sdfDate.format(now); //날짜

        GregorianCalendar currentCalendar = new GregorianCalendar();
        int Hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        int Minute = currentCalendar.get(Calendar.MINUTE);
        int Second = currentCalendar.get(Calendar.SECOND);
        String strHour = "" + Hour;
        String strMinute = "" + Minute;
        String strSecond = "" + Second;

        if (Hour < 10) {
            strHour = "0" + strHour;
        }

        if (Minute < 10) {
            strMinute = "0" + strMinute;
        }

        if (Second < 10) {
            strSecond = "0" + strSecond;
        }

        String strTime = strHour + strMinute + strSecond;
        Common.RecordDate = now.getTime();

        strDate = strDate + "_" + strTime;
        return strDate;

    }

    public void setLoudLevel(int level) {

        try {
            // LoudnessEnhancer takes the gain in millibels. The guard checks only the track, so
            // when no enhancer exists the call throws, and the exception is logged.
            if(audioTrack != null)	loudnessEnhancerMic.setTargetGain(level);
        }
        catch (Exception e) {
            Log.d("IllegalArgument", "" + e.toString());
        }
        catch (NoClassDefFoundError e) {
            Log.d("NoClassDefFoundError", "" + e.toString());
        }
    }


    /**
     * The field is read again inside the new thread, so if a release has cleared it by then, the
     * exception is only printed.
     */
    public void setLoudEnabled(boolean enabled) {

        if (loudnessEnhancerMic != null) {
            new Thread(() -> {
                try {
                    loudnessEnhancerMic.setEnabled(enabled);
                } catch (Exception e) {  e.printStackTrace();}
            }).start();
        }

    }


    /**
     * This does nothing when the device had no echo canceler. Common is not updated here, so the
     * next start uses Common.acousticEchoCanceler again.
     */
    public void setEchoCanceler( boolean enabled) {
        if (echoCancelerRec != null) {
            echoCancelerRec.setEnabled(enabled);
        }
        if (echoCancelerPlay != null) {
            echoCancelerPlay.setEnabled(enabled);
        }
    }

    /**
     * Both suppressors are switched together. Any that was not created on this device is skipped.
     */
    public  void setNoiseSuppressor( boolean enabled) {
        if (noiseSuppressorRec != null) {
            noiseSuppressorRec.setEnabled(enabled);
        }
        if (noiseSuppressorPlay != null) {
            noiseSuppressorPlay.setEnabled(enabled);
        }
    }

    /**
     * Only the record side has gain control, so only that one is switched.
     */
    public  void setGainControl( boolean enabled) {
        if (gainControl != null) {
            gainControl.setEnabled(enabled);
        }
    }


    /**
     * This works only while a loop has a reverb. It does nothing before start, after release, or
     * when creating the reverb failed. Preset 0 disables the reverb but leaves it attached, and
     * any other preset enables it and attaches it at Common.effectLevel.
     */
    public void setEffectType() {


        if (reverb != null && audioTrack != null) {
            reverb.setPreset(((short) Common.selectedPreset));


            if(Common.selectedPreset == 0) {
                reverb.setEnabled(false);
                return ;
            }

            reverb.setPreset(((short) Common.selectedPreset));
            reverb.setEnabled(true);

            audioTrack.attachAuxEffect(reverb.getId());
            audioTrack.setAuxEffectSendLevel(Common.effectLevel);
        }


    }

    /**
     * Changes only the track's send level to the reverb. The level is a linear gain from 0 to 1
     * taken from Common.effectLevel.
     */
    public void setEffectLevel() {

        if (reverb == null || audioTrack == null) return;

        audioTrack.setAuxEffectSendLevel(Common.effectLevel);

    }
}
