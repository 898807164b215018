/*
 * Plays back a list of recordings through static state shared with the ListPlay screen. initArray
 * clears the parallel lists, and addArrayList appends one entry per track: metadata, a Uri and its
 * own MediaPlayer, all at the same index. startMP3 moves listSeq by a step, wrapping at both ends,
 * then resets the current player and loads the target one; its prepared listener fills ListPlay's
 * views and starts playback when isPlay is set. onDestroy saves the index and position to prefs
 * and initSetMP3 restores them, so ListPlay.mThis must exist before any load.
 */
package com.calretix.micspeaker;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MP3Service{
    /**
     * One player per track, kept at the same index as arrListUri; startMP3 reuses the player
     * stored at listSeq instead of creating a new one.
     */
    static List < MediaPlayer > arrListMP3;
    static AudioManager audioManager;
    static List < Long >        arrListMediaId;
    static List < Uri >         arrListUri;
    static List < String >           arrListTitle;
    static List < String >           arrListFileNm;
    static List < String >           arrListFullPath;
    static List <String>           arrListMemo;
    static List <String>           arrListRecordeSize;
    static List <String>           arrListRecordeType;
    static List <String>           arrListRecordeTitle;
    static List <String>            arrListRecordeDate;
    /**
     * The player currently loaded, or null before the first load and after onDestroy.
     */
    static MediaPlayer nowMP3;
    /**
     * Index of the current track, used by every parallel list; startMP3 keeps it inside the list
     * bounds.
     */
    static int           listSeq;
    static boolean isPlay = false;
    /**
     * Counts consecutive failed loads and stops automatic skipping at 100; the prepared listener
     * sets it back to 0.
     */
    static int errCnt = 0;


    /**
     * Command 1 resumes or loads the current track, 2 goes back, 3 goes forward; any other value
     * only refreshes audioManager.
     */
    public static void onStartCommand(int cmd){
        if (cmd == 1){
            startMP3(0, 0,false);
        } else if (cmd == 2){
            beforePlay();
        }else if (cmd == 3){
            NextPlay();
        }
        audioManager = (AudioManager) ListPlay.mThis.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Playback position in milliseconds, or 0 when no player is loaded.
     */
    public static int getPos(){
        if(nowMP3!=null) {
            return nowMP3.getCurrentPosition();
        }else{
            return 0;
        }
    }

    /**
     * Saves listSeq and the position so initSetMP3 can restore them. A position of 0 is not
     * written, so any earlier saved position stays in the prefs. The stopped player is let go, so
     * the next list loads its track afresh.
     */
    public static void onDestroy() {
        PrefsUtil.saveInt(ListPlay.mThis, "listSeq", listSeq);
        if(nowMP3!=null){
            if(nowMP3.getCurrentPosition()!=0){
                PrefsUtil.saveInt(ListPlay.mThis, "CurrentPosition", nowMP3.getCurrentPosition());
            }
        }
        isPlay = false;
        if(nowMP3!=null) {
            nowMP3.stop();
            nowMP3 = null;
        }
    }


    public static void NextPlay(){
        startMP3(1,0,false);
    }

    /**
     * Under 10 seconds into a track, goes to the previous one; later than that, restarts the
     * current track from 0 and resumes only if playing.
     */
    public static void beforePlay(){
        try {
            if(nowMP3!=null) {
                if (nowMP3.getCurrentPosition() < 10000) {
                    startMP3(-1,0,false);
                } else {
                    nowMP3.seekTo(0);
                    if(isPlay){
                        nowMP3.start();
                    }
                }
            }
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * n is a step added to listSeq, pos is a start position in milliseconds applied once prepared,
     * and pause=true forces a reload even when n is 0. Example with 3 tracks: listSeq 2 with n=1
     * gives 3, which wraps to 0; listSeq 0 with n=-1 gives -1, which wraps to 2.
     */
    public static void startMP3(int n, int pos,boolean pause){
        listSeq = listSeq + n;
        // An empty or unset list returns before touching any player.
        if (arrListUri == null || arrListUri.size() == 0) {
            return;
        } else if (listSeq >= arrListUri.size()){
            listSeq = 0;
        } else if (listSeq < 0) {
            listSeq = arrListUri.size()-1;
        }

        // Same track without a forced reload: only resume if playing.
        if (n == 0  && nowMP3 != null  && !pause) {
            if (isPlay && nowMP3!=null) {
                nowMP3.start();
                if (ListPlay.mThis != null) {
                    ListPlay.mThis.imageViewPlay.setImageDrawable(ContextCompat.getDrawable(ListPlay.mThis, R.drawable.pause));
                }
            }
            return;
        }

        if(nowMP3!=null){
            // Returns the previous player to its idle state so it can take a data source again the
            // next time it is used.
            nowMP3.reset();
        }
        Uri artUri = arrListUri.get(listSeq);
        try {

            nowMP3 = arrListMP3.get(listSeq);
            nowMP3.setDataSource(ListPlay.mThis.getApplication(), artUri);
            nowMP3.prepare();

        }catch (IllegalArgumentException e) {
            // Each failing load skips ahead by calling NextPlay recursively. The cap of 100 keeps
            // a list with no playable track from recursing without end.
            errCnt = errCnt+1;
            if(errCnt<100) {
                NextPlay();
            }
            e.printStackTrace();

        } catch (SecurityException e) {
            errCnt = errCnt+1;
            if(errCnt<100) {
                NextPlay();
            }
            e.printStackTrace();

        } catch (IllegalStateException e) {
            errCnt = errCnt+1;
            if(errCnt<100) {
                NextPlay();
            }
            e.printStackTrace();

        } catch (IOException e) {
            errCnt = errCnt+1;
            if(errCnt<100) {
                NextPlay();
            }
            e.printStackTrace();

        }
        // Shows the date and title, resets the elapsed time and seek bar, and marks the row. It
        // then seeks to pos when it is non-zero.
        nowMP3.setOnPreparedListener((mediaPlayer) -> {
            if (ListPlay.mThis != null) {
                ListPlay.textViewArt.setText(arrListRecordeDate.get(listSeq));
                ListPlay.textViewTitle.setText(arrListTitle.get(listSeq));
                ListPlay.textViewTime1.setText("00:00");
            }
            if (isPlay) {
                nowMP3.start();
                if (ListPlay.mThis != null) {
                    ListPlay.mThis.imageViewPlay.setImageDrawable(ContextCompat.getDrawable(ListPlay.mThis, R.drawable.pause));
                }
            }

            if (ListPlay.mThis != null) {
                ListPlay.mThis.seekBar1.setProgress(0);
                ListPlay.mThis.seekBar1.setMax(nowMP3.getDuration());
                ListPlay.mThis.setSelectColor(listSeq);
            }
            // Formats the duration as mm:ss. Example: 125000 ms gives 125 s, which is 2 min 5 s,
            // shown as "02:05".
            int nowTime = nowMP3.getDuration() / 1000;
            int min = nowTime / 60;
            int sec = nowTime % 60;
            String time = (min < 10 ? (0 + "" + min) : (min + ""))
                    + ":"
                    + (sec < 10 ? (0 + "" + sec) : (sec + ""));
            ListPlay.textViewTime2.setText(time);
            if(pos != 0){
                nowMP3.seekTo(pos);
            }
            errCnt = 0;

        });
        nowMP3.setOnCompletionListener(mediaPlayer -> {
        });
    }



    /**
     * Jumps to pos in milliseconds and keeps playing if playback was on.
     */
    public static void seekTo(int pos){
        if(nowMP3!=null){
            nowMP3.seekTo(pos);
            if(isPlay){ nowMP3.start(); }
        } else {
            return; }
    }

    /**
     * Must run before addArrayList, because it creates the lists that addArrayList appends to.
     */
    public static void initArray(){
        // The previous list's players are released, except the one still in use.
        if (arrListMP3 != null) {
            for (MediaPlayer mp : arrListMP3) if (mp != nowMP3) mp.release();
        }
        arrListMediaId = new ArrayList<Long>();
        arrListUri = new ArrayList<Uri>();
        arrListTitle = new ArrayList<String>();
        arrListFileNm = new ArrayList<String>();
        arrListFullPath = new ArrayList<String>();
        arrListMP3 = new ArrayList<MediaPlayer>();

        arrListMemo = new ArrayList<String>();
        arrListRecordeType = new ArrayList<String>();
        arrListRecordeDate = new ArrayList<String>();
        arrListRecordeSize = new ArrayList<String>();
        arrListRecordeTitle = new ArrayList<String>();

    }
    /**
     * Title is recordTitle when it is non-empty, otherwise fileName. When both are empty the title
     * is empty, so arrListTitle stays in step with the other lists.
     */
    public static void addArrayList(
      long mediaId, Uri uri
    , String fullPath, String fileName, String memo, String recordDate
    , String recordTitle, String recordSize
    ) {
        arrListMediaId.add(mediaId);
        arrListUri.add(uri);
        arrListFullPath.add(fullPath);

        if(recordTitle == null || (recordTitle != null && recordTitle.equals(""))) {
            if(fileName.equals("")){ arrListTitle.add(""); }
            else { arrListTitle.add(fileName); }
        } else {
            arrListTitle.add(recordTitle);
        }

        arrListMemo.add(memo);
        arrListFileNm.add(fileName);

        arrListRecordeDate.add(recordDate);
        arrListRecordeSize.add(recordSize);
        arrListRecordeTitle.add(recordTitle);
        // Each entry gets a fresh player, so arrListMP3 keeps the same size and order as the
        // metadata lists.
        MediaPlayer mp3 = new MediaPlayer();
        arrListMP3.add(mp3);

    }

    public static List <String> getArrListTitle() {
        return arrListTitle;
    }

    public static boolean getIsPlay() {
        return isPlay;
    }

    public static void setIsPlay(boolean is) {
        isPlay = is;
    }

    public static void pause(){
        if(nowMP3!=null){ nowMP3.pause(); }
    }

    /**
     * listSeq is zeroed so seq works as an absolute index. isPlay=true makes the prepared listener
     * start playback, and pause=true reloads even for seq 0.
     */
    public static void moveMP3(int seq){
        listSeq = 0;
        isPlay = true;
        startMP3(seq,0,true);
    }
    public static String getFileNmlist(int seq) {
        return arrListFileNm.get(seq);
    }

    /**
     * Restores only while not playing and only when both prefs exist; -1 means absent. listSeq is
     * zeroed so the saved seq is used as an absolute index, and pause=true loads it even for seq 0.
     */
    public static void initSetMP3(){
        if(!isPlay){
            int seq = PrefsUtil.getInt(ListPlay.mThis, "listSeq", -1);
            int pos = PrefsUtil.getInt(ListPlay.mThis, "CurrentPosition", -1);
            if(seq != -1 && pos != -1){
                listSeq = 0;
                startMP3(seq,pos,true);
            }
        }
    }

    public static String getFullPath(int seq) {
        return arrListFullPath.get(seq);
    }
    public static CharSequence getDate(int seq) {
        // Date and memo joined by three spaces for a single list row.
        return arrListRecordeDate.get(seq) + "   " +arrListMemo.get(seq);
    }

    public static CharSequence getSize(int seq) {
        return arrListRecordeSize.get(seq);
    }

    /**
     * Out-of-range indexes return null here, while the other getters pass the index straight to
     * List.get.
     */
    public static Uri getUri(final int seq) {
        if(seq<0 || seq>=arrListUri.size()) {
            return null;
        }

        return arrListUri.get(seq);
    }

    public static long getMediaId(final int seq) {
        return arrListMediaId.get(seq);
    }
}
