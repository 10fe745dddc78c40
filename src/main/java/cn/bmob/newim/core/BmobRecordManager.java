/*
 * Records microphone audio into a new AMR file and reports progress to a listener while recording
 * runs. startRecording prepares and starts a MediaRecorder, stamps the start time, sets
 * isRecording and launches a monitoring thread that receives this manager. stopRecording clears
 * the flag and ends that thread, then stops and releases the recorder and returns the rounded
 * duration. The two calls must alternate: stopRecording acts only after a successful
 * startRecording. The handler runs its callback on the main looper.
 */
package cn.bmob.newim.core;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.util.IMLogger;

/**
 * 录制语音：录到BmobIM.BMOB_VOICE_DIR下的文件，录音时每100毫秒在主线程回调音量和时长
 */
public class BmobRecordManager {

    /**
     * 录音的监听
     */
    public interface OnRecordChangeListener {

        /**
         * 音量变化
         *
         * @param value 音量等级0-5
         */
        void onVolumnChanged(int value);

        /**
         * 录音时长变化，每秒一次
         *
         * @param recordTime  已录制的秒数
         * @param maxDuration 最长录音秒数
         */
        void onTimeChanged(int recordTime, int maxDuration);
    }

    /**
     * 最长录音时长，单位秒
     */
    final int maxDuration = 60;

    /**
     * Null until setOnRecordChangeListener is called.
     */
    OnRecordChangeListener listener;

    /**
     * Set only after the recorder has started, and cleared atomically by stopRecording, so a
     * second stop, or a stop after a failed start, returns 0 at once.
     */
    final AtomicBoolean isRecording = new AtomicBoolean(false);

    MediaRecorder recorder;

    /**
     * Bound to the main looper, so its callback runs on the UI thread whichever thread posts to
     * it.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new RecordHandlerCallback(this));

    private Thread volumeThread;

    private String recordPath;

    private long startTime;

    public void setOnRecordChangeListener(OnRecordChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 开始录音
     *
     * @return 录音文件的路径，录音器准备失败时为null
     */
    public String startRecording() {
        File dir = new File(BmobIM.BMOB_VOICE_DIR);
        dir.mkdirs();
        // Named by the current time in milliseconds, so each call writes a new file.
        recordPath = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, all before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 60 seconds times 1000 gives the 60000 millisecond limit that the recorder enforces.
        recorder.setMaxDuration(maxDuration * 1000);
        recorder.setOutputFile(recordPath);
        try {
            recorder.prepare();
        } catch (IOException e) {
            IMLogger.logException(e);
            // A failed prepare releases the recorder and leaves isRecording false, so a later
            // stopRecording returns 0 without touching it.
            recorder.release();
            recorder = null;
            return null;
        }
        recorder.start();
        startTime = System.currentTimeMillis();
        isRecording.set(true);
        volumeThread = new Thread(new VolumeMonitorRunnable(this));
        volumeThread.start();
        return recordPath;
    }

    /**
     * 停止录音
     *
     * @return 录音时长(秒)，未在录音或录音无效时为0
     */
    public int stopRecording() {
        if (!isRecording.getAndSet(false)) {
            return 0;
        }
        // The monitoring thread is interrupted and joined before the recorder is stopped and
        // nulled, so that thread, which holds this manager, is no longer running when the recorder
        // goes away.
        volumeThread.interrupt();
        try {
            volumeThread.join();
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag, which the interrupted join cleared.
            Thread.currentThread().interrupt();
        }
        // Rounded to the nearest second: 2400 ms gives 2, 2600 ms gives 3, and anything under 500
        // ms gives 0.
        int seconds = (int) Math.round((System.currentTimeMillis() - startTime) / 1000d);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 录音太短没有数据时stop会抛出异常，文件无效
            IMLogger.logException(e);
            new File(recordPath).delete();
            seconds = 0;
        } finally {
            // Release runs even when stop failed, so the recorder is freed and nulled on every
            // path through a stop.
            recorder.release();
            recorder = null;
        }
        return seconds;
    }
}
