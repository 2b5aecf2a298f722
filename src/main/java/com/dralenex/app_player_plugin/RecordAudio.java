/*
 * Records 16-bit mono PCM at 8000 Hz and hands each buffer, tagged with the constructor's client
 * pointer, to the AudioRecordResult callback on a thread of its own. StartRecord starts capture
 * and the reading loop; releaseRecord clears the volatile running flag, waits for the loop to end,
 * then stops and frees the recorder.
 */
package com.dralenex.app_player_plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/** 对讲音频录制: PCM from the microphone, read on its own thread, each buffer handed to the result. */
public class RecordAudio {

    /** Receives each buffer recorded for the client. */
    public interface AudioRecordResult {
        void AudioRecordData(long clientPtr, byte[] data, int size);
    }

    private static final int SAMPLE_RATE = 8000;                        //对讲采样率

    private final AudioRecordResult result;
    private final long clientPtr;
    private final int bufferSize;
    private final AudioRecord audioRecord;
    private volatile boolean running;
    private Thread thread;

    /** withVoice: live sound plays too, so the echo-cancelling source is used. */
    public RecordAudio(AudioRecordResult result, boolean withVoice, long clientPtr) {
        this.result = result;
        this.clientPtr = clientPtr;
        // The smallest buffer the device accepts for this format; at 2 bytes per sample, 8000 Hz
        // mono is 16000 bytes a second, so a size of 640 would hold 20 ms.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int source = withVoice ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
        audioRecord = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    //开始录制
    public void StartRecord() {
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {  //无录音权限或设备
            return;
        }
        audioRecord.startRecording();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The same buffer is reused for every read, so a callback that keeps the bytes
                // past its return must copy them.
                byte[] data = new byte[bufferSize];
                while (running) {
                    int size = audioRecord.read(data, 0, data.length);
                    if (size < 0) {
                        break;
                    }
                    if (size > 0 && running) {
                        result.AudioRecordData(clientPtr, data, size);
                    }
                }
            }
        }, "RecordAudio");
        thread.start();
    }

    //停止并释放录制
    public void releaseRecord() {
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
            // Stop runs only when StartRecord got past the state check and started the thread, so
            // a recorder that never started is just released.
            audioRecord.stop();
        }
        audioRecord.release();
    }
}
