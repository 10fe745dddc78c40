/*
 * Starts a BmobRecordManager recording under Robolectric's MediaRecorder shadow and checks its
 * listener callbacks. The callbacks only arrive when the test idles the main looper. Time ticks
 * report elapsed seconds against a maximum of 60, and volume readings stay within 0 to 5. After
 * stopRecording the recorder is released and no further callbacks come.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import cn.bmob.newim.BmobIM;

@RunWith(RobolectricTestRunner.class)
public class BmobRecordManagerTest {

    @Test
    public void recordsIntoVoiceDirWithVolumeAndTimeCallbacksUntilStopped() throws Exception {
        final List<Integer> volumes = new ArrayList<>();
        final List<String> times = new ArrayList<>();
        BmobRecordManager manager = new BmobRecordManager();
        manager.setOnRecordChangeListener(new BmobRecordManager.OnRecordChangeListener() {
            @Override
            public void onVolumnChanged(int value) {
                volumes.add(value);
            }

            @Override
            public void onTimeChanged(int recordTime, int maxDuration) {
                times.add(recordTime + "/" + maxDuration);
            }
        });

        String path = manager.startRecording();
        MediaRecorder recorder = manager.recorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(path, shadow.getOutputPath());
        assertTrue(path.startsWith(BmobIM.BMOB_VOICE_DIR));
        // Waits up to 5 seconds, 50 rounds of 100 ms, for two time callbacks, idling the main
        // looper each round so posted callbacks are delivered.
        for (int i = 0; i < 50 && times.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the 0 and 1 second ticks, stopRecording must return at least 1. Idling once more
        // flushes callbacks posted before the stop.
        assertTrue(manager.stopRecording() >= 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0/60", times.get(0));
        assertEquals("1/60", times.get(1));
        assertTrue(volumes.size() >= 10);
        for (int volume : volumes) {
            assertTrue(volume >= 0 && volume <= 5);
        }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // 300 ms later, with the looper idled, the volume count must be unchanged: stopping ends
        // the volume callbacks.
        int delivered = volumes.size();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(delivered, volumes.size());
    }
}
