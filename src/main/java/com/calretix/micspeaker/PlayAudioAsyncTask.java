/*
 * Runs one loop that pipes microphone audio straight to the speaker, on a fresh background thread
 * per executeAsync call. All state lives on the static SpeakerService.mThis: its audioManager must
 * be non-null or nothing happens, and its audioRecord and audioTrack must already be set up. The
 * loop runs until another thread clears isMicPlaying. When Common.isSave is set, each chunk is
 * also appended to Common.audiofile, and every hundredth chunk updates the level bar on Mic.mThis.
 */
package com.calretix.micspeaker;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayAudioAsyncTask {

    public PlayAudioAsyncTask() {
    }

    public void executeAsync() {
        // A new single-thread executor is made per call, so two calls give two loops running at
        // once.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            recordAndPlay();
        });
        // shutdown lets the submitted loop run to completion but accepts no further tasks, so the
        // thread ends when the loop returns.
        executor.shutdown();
    }

    public void recordAndPlay() {
        int progress = 0;
        if (SpeakerService.mThis.audioManager != null) {

            byte[] buffer = new byte[SpeakerService.mThis.minBufferSize];

            try {
                if (Common.isSave) {
                    SpeakerService.mThis.setAudiofile();
                    SpeakerService.mThis.fos = new FileOutputStream(Common.audiofile);
                }

                int count = 0;
                while (SpeakerService.mThis.isMicPlaying) {

                    // The byte count requested is Common.framesPerBufferInt, not the buffer
                    // length, so it must not exceed minBufferSize.
                    int size = SpeakerService.mThis.audioRecord.read(buffer, 0, Common.framesPerBufferInt);
                    SpeakerService.mThis.audioTrack.write(buffer, 0, size);

                    // Write data only if saving is enabled
                    if (Common.isSave && SpeakerService.mThis.fos != null && size > 0) {
                        SpeakerService.mThis.fos.write(buffer, 0, size);
                    }

                    // Update the level meter every 100 buffers
                    if (size > 0 && count % 100 == 0) {
                        double sum = 0;
                        for (int i = 0; i + 1 < size; i += 2) {
                            // Little-endian pair: the cast to short absorbs the sign extension of
                            // the high byte, so bytes 0x00, 0x10 give 4096.
                            short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
                            sum += (double) sample * sample;
                        }
                        // Mean square over the size / 2 samples read.
                        double amplitude = sum / (size / 2);
                        if (Mic.mThis != null) {
                            // Root mean square of the 16-bit little-endian samples, so it tops out
                            // at 32768. If every sample is ±4096, progress is 4096.
                            progress = (int) (Math.sqrt(amplitude));
                            Mic.mThis.progressBar.setProgress(progress);
                        }
                    }
                    // Counts every chunk, so the meter refreshes on chunks 0, 100, 200 and so on.
                    count++;
                }
                if (Mic.mThis != null) {
                    // Resets the bar once isMicPlaying goes false.
                    progress = 0;
                    Mic.mThis.progressBar.setProgress(progress);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

}
