/*
 * Polls the recorder's amplitude every 100 ms while isRecording is true. It scales the amplitude
 * to a level capped at 5 and posts it, with a running tick count, to the record manager's handler
 * as message code 10.
 */
package cn.bmob.newim.core;

import android.os.Message;

final class VolumeMonitorRunnable implements Runnable {

    private BmobRecordManager recordManager;

    VolumeMonitorRunnable(BmobRecordManager recordManager){
        this.recordManager = recordManager;
    }

    @Override
    public final void run() {
        int time = 0;
        while (recordManager.isRecording.get()) {
            // An amplitude of 16384 gives 5 * 16384 / 32768 = 2 in integer division.
            int volume = 5 * recordManager.recorder.getMaxAmplitude() / 32768; // 0-32767
            if (volume > 5) {
                volume = 5;
            }
            // 0-5
            Message msg = new Message();
            msg.arg1 = volume;
            msg.arg2 = time;
            msg.what = 10;
            recordManager.handler.sendMessage(msg);
            try {
                Thread.sleep(100);
                time++;
            } catch (InterruptedException e) {
                // Restoring the interrupt flag and breaking ends polling even if isRecording is
                // still true.
                Thread.currentThread().interrupt();
                break;
            }

        }
    }
}
