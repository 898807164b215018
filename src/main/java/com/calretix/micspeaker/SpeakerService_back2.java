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
import android.view.View;
import android.widget.Toast;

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

public class SpeakerService_back2 extends Service {
    /**
     * Set in onCreate and again in each onStartCommand; saveFileHandler uses it to reach the
     * notification manager.
     */
    static SpeakerService_back2 mThis;

    static float echoVolume = 0.5f;

    NotificationCompat.Builder mBuilder = null;

    /**
     * Written by the main thread in onStartCommand and by stopRecordAndPlay, and read on every
     * pass of the loop on playThread; volatile makes a cleared flag visible to that loop without
     * locking.
     */
    volatile boolean isMicPlaying = false;

    AudioManager audioManager = null;
    AudioRecord audioRecord = null;
    AudioTrack audioTrack = null;
    /**
     * Replaced by AudioRecord.getMinBufferSize in initRecordAndTrack before it is used;
     * recordAndPlay sizes its byte buffer from it.
     */
    int minBufferSize = 256;

    /**
     * Opened by recordAndPlay only when Common.isSave is set, and closed and nulled in that
     * method's finally block.
     */
    FileOutputStream fos = null;
    /** The thread that runs startRecordAndPlay and then the recordAndPlay loop. */
    Thread playThread = null;
    /** The thread that releases the last stream; the next start waits for it. */
    Thread releaseThread = null;

    /**
     * Effects attached to the track's audio session; created in initRecordAndTrack and released by
     * the release thread before the track itself.
     */
    AcousticEchoCanceler echoCancelerPlay;
    NoiseSuppressor noiseSuppressorPlay;

    /**
     * Effects attached to the recorder's session, with the same life span as the track effects
     * above.
     */
    AcousticEchoCanceler echoCancelerRec;
    NoiseSuppressor noiseSuppressorRec;
    AutomaticGainControl gainControl;

    /**
     * Created anew in each startRecordAndPlay on the track's session; setLoudLevel and
     * setLoudEnabled act on whichever instance is current.
     */
    LoudnessEnhancer loudnessEnhancerMic;

    /**
     * Bound to the main looper, so its work runs on the UI thread; it is reached through the
     * message posted at the end of the release thread, after the recorder and track are gone.
     */
    Handler saveFileHandler = new Handler(Looper.getMainLooper()) { // 녹음파일 저장
        @Override
        public void handleMessage(Message msg) {
            try {
                if (Common.isSave) {
                    // recordAndPlay normally closes and nulls fos itself, so this close applies
                    // only to a stream still open.
                    if (fos!=null) fos.close();  // 녹음 파일 저장

                    // The one-time MyWorker request is queued only when saving is on, and only
                    // after the close above.
                    OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(MyWorker.class).build();
                    WorkManager.getInstance(getApplicationContext()).enqueue(uploadWorkRequest);
                }
            } catch ( IOException e) {
                e.printStackTrace();
            }

            // stopService ends this service and leads to onDestroy, which restores the audio
            // settings; cancelAll also removes the foreground notification.
            Intent intent = new Intent(getBaseContext(), SpeakerService_back2.class);
            getBaseContext().stopService(intent);
            NotificationManager manager = (NotificationManager) mThis.getSystemService(NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    };

    /**
     * Builds the notification once per service instance; onStartCommand reuses mBuilder for
     * startForeground, and the Service lifecycle runs onCreate before any start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;

        Intent notificationIntent = new Intent(getApplicationContext(), Mic.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tap target reopens Mic, reusing an existing instance through SINGLE_TOP and
        // CLEAR_TOP; recent Android versions require a mutability flag such as FLAG_IMMUTABLE on a
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE );

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelName = getResources().getString(R.string.app_name);

        // Notification channels exist only from API 26; the app name serves as both channel id and
        // name, and IMPORTANCE_LOW keeps the notification silent. Creating a channel that already
        // exists does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelName, channelName, importance);
            notificationManager.createNotificationChannel(channel);
            mBuilder = new NotificationCompat.Builder(getApplicationContext(),channel.getId());
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }

        mBuilder.setSmallIcon(R.drawable.ic_mic_black_24dp);
        mBuilder.setTicker(channelName);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(channelName); // Define the title
        mBuilder.setContentText(channelName + " Application");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
    }

    /**
     * Each start promotes the service to foreground, prepares routing, builds a fresh recorder and
     * track and launches the capture thread; it returns while audio runs on playThread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        mThis = this;
        // From API 30 the call declares microphone and media playback foreground types; older
        // versions take no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(1, mBuilder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, mBuilder.build());
        }

        // Raised before playThread starts so the loop's first check passes; stopRecordAndPlay
        // clears it.
        isMicPlaying = true;

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        try {
            // If the communication mode is refused with an exception, the service falls back to
            // normal mode and continues.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        // Bluetooth SCO and the speakerphone are turned off before capture starts; onDestroy makes
        // the same calls again when the service ends.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        // These attributes serve only the focus request; the AudioTrack itself is built with the
        // STREAM_MUSIC stream type.
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // Focus is requested only on API 26 and later, with delayed gain allowed; the result is
        // not checked and the listener ignores every change, so capture starts whether or not
        // focus is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(audioFocusChangeListner)
                    .build();
            audioManager.requestAudioFocus(request);
        }

        // A stream stopped just before is released first, so its release cannot take this one's
        // objects.
        try {
            // join runs on the thread that delivered the start, normally the main thread, so it
            // blocks until the previous teardown has finished; an interrupt just ends the wait
            // early.
            if (releaseThread != null) releaseThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Throws a RuntimeException when no sample rate works, which leaves onStartCommand before
        // playThread is created.
        initRecordAndTrack();

        // startRecordAndPlay must finish before recordAndPlay, since the loop only runs while the
        // recorder reports that it is recording.
        playThread = new Thread() // 녹음 함수를 별도의 스레드(thread)로 동작하게 한다.
        {
            @Override
            public void run()
            {
                startRecordAndPlay();
                recordAndPlay();
            }
        };
        playThread.start();

        // Acts only if an enhancer already exists at this moment; startRecordAndPlay enables the
        // one it creates on playThread itself.
        setLoudEnabled(true);

        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // capture resumes only on a new start.
        return START_NOT_STICKY;
    }

    /**
     * Clients in the same process get the LocalBinder and, through getService, this instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return rBinder;
    }

    public final IBinder rBinder = new LocalBinder();

    /**
     * Resetting routing and volumes runs on a background thread so onDestroy returns at once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        new Thread(() -> {
            AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
                // Restores the music, Bluetooth and voice-call volumes from values held in Common;
                // the flag keeps each change from playing a sound or vibrating.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,Common.nUserMediaVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // 6: Bluetooth SCO stream
                audioManager.setStreamVolume(6,Common.nUserBluetoothVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,Common.nUserVoiceCallVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();


        // The release thread normally sets audioRecord to null before saveFileHandler stops the
        // service, so this branch only acts when the service is destroyed while a recorder is
        // still held.
        if (audioRecord !=null ) {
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
                }
                audioRecord = null;
            }).start();

        }
    }

    public class LocalBinder extends Binder {
        SpeakerService_back2 getService() {return SpeakerService_back2.this;}
    }

    /**
     * Empty, so focus losses and gains never pause or resume capture.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListner = focusChange -> {
    };

    /**
     * Fills audioRecord and audioTrack with matching rate, channel count and 16-bit PCM, then
     * attaches effects. The first attempt follows the native rate and the stereo preference; if it
     * throws, mono rates from a fixed list are tried in order. It runs after any previous release
     * has finished, because onStartCommand joins releaseThread first.
     */
    public void initRecordAndTrack() {

        // AudioManager returns the native output rate as a string or null; null and empty both
        // become "0", a non-number also gives 0, and 0 becomes 44100. For example "48000" gives
        // 48000 and null gives 44100.
        String pvNativeSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (pvNativeSampleRate == null) pvNativeSampleRate="";
        if (pvNativeSampleRate.equals("")) pvNativeSampleRate="0";

        try {
            Common.sampleRateInHz = Integer.parseInt(pvNativeSampleRate);
        } catch (Exception e) {
            Common.sampleRateInHz = 0;
        }
        if (Common.sampleRateInHz == 0) Common.sampleRateInHz = 44100;

        // Same parsing for the native frames per buffer, defaulting to 256; recordAndPlay passes
        // this value as a byte count to each read, capped by the buffer size.
        Common.framesPerBufferInt = 0;
        String pvNativeFramesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (pvNativeFramesPerBuffer == null) pvNativeFramesPerBuffer="";
        if (pvNativeFramesPerBuffer.equals("")) pvNativeFramesPerBuffer="0";
        try {
            Common.framesPerBufferInt = Integer.parseInt(pvNativeFramesPerBuffer);
        } catch (Exception e) {
            Common.framesPerBufferInt = 0;
        }
        if (Common.framesPerBufferInt == 0) Common.framesPerBufferInt = 256;

        boolean isSuccess = false;

        try {
            // The stereo preference is read on every start, so a change takes effect the next time
            // the service starts.
            Common.b_stereo = PrefsUtil.getBoolean(this,"b_stereo",false);

            int inChannels = (Common.b_stereo) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int outChannels = (Common.b_stereo) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

            // CAMCORDER is used only when Common.mode >= Common.ModeBodySpeaker and nMicSelect ==
            // 2 both hold; every other case, and every fallback attempt, records from MIC.
            int source = (Common.mode >= Common.ModeBodySpeaker && Common.nMicSelect == 2) ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC;

            if (Common.b_stereo) {
                minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, inChannels, AudioFormat.ENCODING_PCM_16BIT);
                // Only the stereo branch checks RECORD_AUDIO; without it the method returns here
                // before the success check, so no exception is raised and no new recorder is
                // built.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    return;
                audioRecord = new AudioRecord(source, Common.sampleRateInHz, inChannels, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                int minBuffer = AudioTrack.getMinBufferSize(Common.sampleRateInHz,outChannels, AudioFormat.ENCODING_PCM_16BIT);
                // Record and track are sized separately, each with its own minimum buffer for the
                // same rate and channel count.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Common.sampleRateInHz, outChannels, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);

            } else {
                minBufferSize = AudioRecord.getMinBufferSize(Common.sampleRateInHz, inChannels, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(source, Common.sampleRateInHz, inChannels, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                int minBuffer = AudioTrack.getMinBufferSize(Common.sampleRateInHz, outChannels, AudioFormat.ENCODING_PCM_16BIT);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, Common.sampleRateInHz,outChannels, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);

            }

            // Reached only if both constructors returned; a recorder or track whose native setup
            // failed is caught later by the getState checks in startRecordAndPlay.
            isSuccess = true;
        } catch (Exception e) {
            // The fallback drops stereo and the CAMCORDER source and tries these rates in order,
            // stopping at the first that builds both objects.
            int[] sampleRates = {44100, 48000, 22050, 16000, 11025};

            for (int rate : sampleRates) {
                int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns a negative error code for an unsupported rate, so such
                // rates are skipped without building anything.
                if (minBuffer <= 0) continue;

                try {
                    // A record left by the first attempt or an earlier rate is released first.
                    if (audioRecord != null) audioRecord.release();
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
                    int playBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // Skipping here keeps the recorder just built for this rate; the release at
                    // the top of the next iteration frees it. If this is the last rate, no success
                    // is recorded and the exception below is thrown.
                    if (playBuffer <= 0) continue;
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBuffer, AudioTrack.MODE_STREAM);
                    // The chosen rate and its buffer size are stored so that setPlaybackRate below
                    // and the read loop use what actually opened.
                    Common.sampleRateInHz = rate;
                    minBufferSize = minBuffer;
                    isSuccess = true;
                    Log.i("Audio", "AudioRecord initialized with fallback sample rate: " + rate);
                    break;
                } catch (Exception ex) {
                    // 다음 샘플레이트 시도
                }
            }
        }

        // Either the first attempt or a fallback rate must have succeeded; otherwise the failure
        // propagates to onStartCommand.
        if (!isSuccess) {
            throw new RuntimeException("Audio initialization failed: No valid sample rate or buffer size.");
        }

        // Each effect is created on the session of the object it processes and enabled from the
        // matching Common flag, and any failure is ignored so capture still runs without it; gain
        // control is attached to the recorder only.
        try {
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                gainControl.setEnabled(Common.automaticGainControl);
            }
        } catch (Exception e) {
        }

        try {
            // Echo cancellation and noise suppression are each attached to both the recorder and
            // the track session; create may return null, which is checked before enabling.
            if (AcousticEchoCanceler.isAvailable()) {
                echoCancelerRec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCancelerRec!=null) echoCancelerRec.setEnabled(Common.acousticEchoCanceler);
                echoCancelerPlay = AcousticEchoCanceler.create(audioTrack.getAudioSessionId());
                if (echoCancelerPlay!=null) echoCancelerPlay.setEnabled(Common.acousticEchoCanceler);
            }
        } catch (Exception e) {
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressorRec = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (noiseSuppressorRec!=null) noiseSuppressorRec.setEnabled(Common.noiseSuppressor);
                noiseSuppressorPlay = NoiseSuppressor.create(audioTrack.getAudioSessionId());
                if (noiseSuppressorPlay!=null) noiseSuppressorPlay.setEnabled(Common.noiseSuppressor);
            }
        } catch (Exception e) {
        }

        try {
            // Sets the track's playback rate to the rate used to build it, which after a fallback
            // is the rate stored above.
            if (audioTrack != null ) audioTrack.setPlaybackRate(Common.sampleRateInHz);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on playThread after startRecordAndPlay and returns at once if the manager, recorder or
     * track is missing. It copies each chunk from the recorder to the track, appends it to the PCM
     * file when saving, and refreshes the level bar; it ends when isMicPlaying is cleared or the
     * recorder stops recording.
     */
    public void  recordAndPlay() {
        if (audioManager != null && audioRecord != null && audioTrack != null) {
            int min = minBufferSize;
            // The buffer holds minBufferSize bytes, but each read asks for at most
            // framesPerBufferInt bytes; with 256 and 3584, 256 bytes, or 128 mono samples, are
            // read per pass.
            byte buff[] = new byte[min];
            int read;
            int loopCount=0;
            try {
                // The file name is chosen and the stream opened before the first read, so the file
                // starts with the first captured chunk.
                if (Common.isSave) {
                    setAudiofile();
                    fos = new FileOutputStream(Common.audiofile);  // 녹음 파일 저장
                }
                // stopRecordAndPlay ends this loop both by clearing the flag and by stopping the
                // recorder, which changes its recording state.
                while (isMicPlaying && audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING) {
                    read = audioRecord.read(buff,0,Math.min(Common.framesPerBufferInt,min));
                    // A zero or negative result, which AudioRecord uses for error codes, is
                    // skipped, and the loop tries again while the recorder is still recording.
                    if (read<=0) continue;
                    if (read>0 && audioTrack.getState()==AudioTrack.STATE_INITIALIZED) {
                        // Only whole 16-bit samples go to the track: a 255-byte read writes 254
                        // bytes.
                        int len = (read % 2 == 0) ? read : (read - 1);
                        if (len > 0) audioTrack.write(buff,0,len);
                    }
                    // The file receives the full read, including an odd last byte, as raw PCM with
                    // no header.
                    if (Common.isSave) if (fos!=null) fos.write(buff,0,read);
                    // The level is computed on the first pass and on every hundredth after it,
                    // from the RMS of that one chunk.
                    if (read>0 && loopCount%100==0) {
                        double sum = 0;
                        // Squares the 16-bit little-endian samples, so the bar goes up to 32768.
                        for (int i=0; i+1< read; i+=2) {
                            // The low byte is masked to stop sign extension while the high byte
                            // keeps its sign, forming a signed little-endian sample.
                            short sample = (short) ((buff[i]&0xff)|(buff[i+1]<<8));
                            sum += (double) sample*sample;
                        }

                        // The sum of squares over the sample count is the mean square, and its
                        // root the RMS: samples 1000 and -1000 give 2000000 / 2 = 1000000, so the
                        // bar shows 1000. A one-byte read gives 0 / 0, NaN, which casts to 0.
                        double amplitude = sum/(read/2);
                        if (Mic.mThis!=null&&Mic.mThis.progressBar!=null)  Mic.mThis.progressBar.setProgress((int) Math.sqrt(amplitude));
                    }
                    loopCount++;
                }
                // Resets the bar once the loop has ended.
                if (Mic.mThis != null&&Mic.mThis.progressBar !=null) Mic.mThis.progressBar.setProgress(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing and nulling here means the later close in saveFileHandler finds no open
                // stream on this path.
                if (fos != null) {
                    try { fos.close(); } catch (IOException e) {}
                    fos = null;
                }
            }
        }
    }

    /**
     * Synchronized with stopRecordAndPlay on this instance. Starts capture and playback only when
     * both objects report STATE_INITIALIZED; otherwise it shows a toast on the main thread and
     * runs stopRecordAndPlay, which with a null recorder only clears isMicPlaying.
     */
    public synchronized void startRecordAndPlay() { // 녹음과 재생 시작
        if (audioRecord !=null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                // Recording starts before playback, so the loop's first check on recording state
                // finds RECORDSTATE_RECORDING.
                audioRecord.startRecording();  // 녹음 시작
                audioTrack.play();
                // An enhancer left from an earlier start is released before a new one is bound to
                // the current track's session.
                if (loudnessEnhancerMic!=null) {
                    loudnessEnhancerMic.release();
                    loudnessEnhancerMic = null;
                }
                // IllegalStateException is a RuntimeException, so it must stay the first catch; if
                // construction succeeded but enabling failed, the enhancer is kept and the error
                // only logged.
                try {
                    loudnessEnhancerMic = new LoudnessEnhancer(audioTrack.getAudioSessionId());
                    loudnessEnhancerMic.setEnabled(true);
                } catch (IllegalStateException e) {
                    Log.e("SpeakerService", "LoudnessEnhancer enable failed", e);
                } catch (RuntimeException e) {
                    // Any other runtime failure leaves no enhancer and hides the Mic screen's
                    // loudness controls through the main thread.
                    Log.w("SpeakerService", "LoudnessEnhancer not supported on this device");
                    loudnessEnhancerMic = null;
                    if (Mic.mThis != null && Mic.mThis.LinearLayoutLoud != null) new Handler(Looper.getMainLooper()).post(() -> Mic.mThis.LinearLayoutLoud.setVisibility(View.GONE));
                }

                // Re-applies the Mic screen's current mic seek bar value through its setSoundMic
                // once the new objects are running.
                if (Mic.mThis!=null&&Mic.mThis.seekBarMic!=null) Mic.mThis.setSoundMic(Mic.mThis.seekBarMic.getProgress());
            } else {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "Failed to initialize AudioTrack.", Toast.LENGTH_LONG).show());
                stopRecordAndPlay();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "Failed to initialize AudioRecord.", Toast.LENGTH_LONG).show());
            stopRecordAndPlay();
        }
    }

    /**
     * Clears the flag at once, then moves all teardown off the calling thread. The order inside is
     * fixed: stop the recorder, wait for the loop, release effects, then the track, then the
     * recorder, then hand over to saveFileHandler.
     */
    public synchronized void stopRecordAndPlay() { // 녹음과 재생 중지
        isMicPlaying = false;
        // With no recorder there is nothing to release and no handler message is sent, so the
        // service is not stopped on this path.
        if (audioRecord == null) return;  // 객체 null 체크

        // 전체 코드를 별도 Thread에서 실행 (메인 스레드 차단 방지)
        // The read loop still uses the recorder and track, so it must end before they are released.
        // Stopping the recorder ends it even if a new start has raised the flag again.
        Thread loop = playThread;
        // Captured before the thread starts so the stop and join act on the stream of this call
        // even if the fields change.
        AudioRecord record = audioRecord;
        // onStartCommand joins this thread before building new objects, so the audioTrack and
        // audioRecord fields it reads and nulls below still belong to this stream.
        releaseThread = new Thread(() -> {
            try {
                // Stopping first makes the loop's recording-state check fail, so the join returns
                // even if the flag was raised again.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                if (loop != null) loop.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 1. 오디오 효과기 정리 (audioTrack/audioRecord release 이전에 수행)
            if (loudnessEnhancerMic != null) {
                try {
                    loudnessEnhancerMic.setEnabled(false);
                    loudnessEnhancerMic.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loudnessEnhancerMic = null;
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

            // 2. 오디오 트랙 정리
            if (audioTrack != null) {
                try {
                    // The track is stopped and flushed before release so queued audio is dropped
                    // rather than played; any failure is logged and the field is cleared anyway.
                    audioTrack.stop();
                    audioTrack.flush(); // 버퍼 비우기
                    audioTrack.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioTrack = null;
            }

            // 3. 오디오 레코드 정리
            if (audioRecord != null) {
                try {
                    // This stop normally finds the recorder already stopped by the first step;
                    // release follows either way.
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                audioRecord.release();
                audioRecord = null;
            }

            // 4. 파일 저장 핸들러 호출 (메인 스레드에서 UI 관련 작업 수행)
            new Handler(Looper.getMainLooper()).post(() -> saveFileHandler.sendMessage(saveFileHandler.obtainMessage()));
        });
        // The thread ends by posting to the main looper, where saveFileHandler closes any open
        // file, queues the worker when saving, and stops the service.
        releaseThread.start();
    }

    /**
     * Both names come from separate calls to the timestamp method, each of which also refreshes
     * Common.RecordDate; recordAndPlay writes only to the .pcm file.
     */
    public void setAudiofile(){
        String filePcmName = todayDateyyyyMMddHHmmssms()+".pcm";  // pcm 방식으로 저장
        String filePcm = getExternalCacheDir().getAbsolutePath() + "/" + filePcmName;
        String fileWaveName = todayDateyyyyMMddHHmmssms()+".wav";
        String fileWave = getExternalCacheDir().getAbsolutePath() + "/" + fileWaveName;
        Common.audiofile = new File(filePcm);
        Common.waveFile = new File(fileWave);
    }

    /**
     * Returns the date as yyyyMMdd, an underscore and the time as zero-padded hours, minutes and
     * seconds; a time of 9:05:07 gives the suffix _090507. It also stores the current time in
     * milliseconds in Common.RecordDate.
     */
    public String todayDateyyyyMMddHHmmssms() {  // 녹음파일 이름과 현재 종료 날짜를 저장하기 위한 날짜 구분
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date currentTime = new Date ( );
        String sTime = sdf.format ( currentTime );

        Calendar calendar = new GregorianCalendar();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String shour = "" + hour;
        String sminute = "" +minute;
        String ssecond = "" +second;

        if (hour < 10) shour = "0" + hour;
        if (minute < 10) sminute = "0" + minute;
        if (second < 10) ssecond = "0" + second;
        sTime +="_"+ shour + sminute + ssecond;

        Common.RecordDate = currentTime.getTime();

        return sTime;

    }

    /**
     * LoudnessEnhancer takes its target gain in millibels. With no enhancer the call raises an
     * exception that is caught and logged; NoClassDefFoundError is an Error, not an Exception, so
     * it needs its own catch.
     */
    public void setLoudLevel(int value) {

        try {
            if (audioTrack != null) loudnessEnhancerMic.setTargetGain(value);//소리 크기
        }
        catch (Exception e) {
            Log.d("IllegalArgument", e.toString());
        } catch (NoClassDefFoundError e) {
            Log.d("NoClassDefFoundError", e.toString());
        }
    }

    /**
     * The change runs on a new thread, so the caller is not blocked; an exception from the effect
     * is only printed.
     */
    public void setLoudEnabled(boolean isStatus) {
        if (loudnessEnhancerMic != null) new Thread(() -> {
            try {
                loudnessEnhancerMic.setEnabled(isStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
