/*
 * Handles progress messages posted by VolumeMonitorRunnable while recording. Code 10 carries a
 * volume level in arg1 and a tick count in arg2, which go to the record listener. Any other code
 * returns false so the handler can process it elsewhere.
 */
package cn.bmob.newim.core;

import android.os.Handler;
import android.os.Message;

final class RecordHandlerCallback implements Handler.Callback {

    private BmobRecordManager recordManager;

    RecordHandlerCallback(BmobRecordManager recordManager){
        this.recordManager = recordManager;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        boolean handled = true;
        if (msg.what == 10) {
            int volumeRatio = msg.arg1;
            int time = msg.arg2;
            if(recordManager.listener!=null){
                recordManager.listener.onVolumnChanged(volumeRatio);
                //每次回调间隔100毫秒，除以10转换成秒
                if (time % 10 == 0) {
                    recordManager.listener.onTimeChanged(time / 10, recordManager.maxDuration);
                }
            }
        }else {
            handled = false;
        }
        return handled;
    }

}
