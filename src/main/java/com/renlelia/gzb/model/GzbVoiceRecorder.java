/*
 * Records mono AMR-NB audio from the microphone into a file under the voice directory and reports
 * its amplitude through a callback. startRecording releases any previous recorder, builds a fresh
 * one and starts a thread that samples the amplitude every 100 ms while the recording flag is set.
 * Each sample is handed to the executor. stopRecording and cancelRecording clear that flag, which
 * ends the sampling thread, and release the recorder. stopRecording keeps a non-empty file and
 * returns its length in seconds, while cancelRecording deletes the file.
 */
package com.renlelia.gzb.model;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.text.format.Time;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;

public class GzbVoiceRecorder {

    public interface CallBack {
        void onRecordAmplitudeChanged(int amplitude, int min);
    }

    private CallBack callBack;
    /**
     * Runs each amplitude callback, so the caller chooses which thread sees them.
     */
    private Executor executor;
    MediaRecorder recorder;

    public GzbVoiceRecorder(CallBack callBack, Executor executor) {
        this.callBack = callBack;
        this.executor = executor;
    }

    private boolean recording = false;
    private long startTime;
    private File outputFile;
    private String filePath = null;
    private String fileName = null;


    public String startRecording(Context context) {
        // Cleared first so that the returned path belongs only to this attempt.
        outputFile = null;
        try {
            if(recorder != null) {
                recorder.release();
                recorder = null;
            }

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1); // MONO
            recorder.setAudioSamplingRate(8000); // 8000Hz
            recorder.setAudioEncodingBitRate(64);
            fileName = buildFileName(GzbIMClient.getInstance().getCurrentUserJid());
            filePath = PATHConstant.VOICE_PATH + fileName;
            outputFile = new File(filePath);
            recorder.setOutputFile(outputFile.getAbsolutePath());

            recorder.prepare();
            // Set only once prepare has succeeded; the sampling thread below runs while this stays
            // true.
            recording = true;
            recorder.start();
        } catch (IOException e) {
            Logger.e("GzbVoiceRecorder", "prepare() failed", e);
        }

     new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                while (recording) {
                    // Any exception from the recorder, including when the field has been set to
                    // null by a stop, ends the loop and is logged.
                    int s = recorder.getMaxAmplitude();
                    dispatchAmplitude(s);
                    SystemClock.sleep(100);
                }
                } catch (Exception e) {
                    Logger.e("GzbVoiceRecorder", e.toString());
                }

            }
        }, "GzbVoiceRecordThread").start();

        startTime = new Date().getTime();
        return outputFile != null ? outputFile.getAbsolutePath() : null;
    }

    private void dispatchAmplitude(final int amplitude) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callBack.onRecordAmplitudeChanged(amplitude, 32767);
            }
        });
    }

    public void cancelRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                if (outputFile != null && outputFile.exists() && !outputFile.isDirectory()) {
                    outputFile.delete();
                }
            } catch (IllegalStateException ex) {
                // ignored
            } catch (RuntimeException ex) {
                // stop failed
            }
            // The flag is cleared even when stop or release throws, so the sampling thread still
            // ends.
            recording = false;
        }
    }

    public int stopRecording() {
        int duration = -1;
        if (recorder != null) {
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.e("GzbVoiceRecorder", "stop() failed", e);
                recorder.release();
                recorder = null;
                if (outputFile != null && outputFile.isFile()) {
                    outputFile.delete();
                }
                // A failed stop discards the partial file and returns -1.
                return duration;
            }
            recorder.release();
            recorder = null;

            if (outputFile == null || !outputFile.exists() || !outputFile.isFile())
                return duration;
            if (outputFile.length() == 0) {
                // An empty file is deleted and the method returns -1.
                outputFile.delete();
            } else {
                // Duration is whole seconds of wall time since startTime was taken at the end of
                // startRecording, for example 65400 ms gives 65.
                duration = (int) (new Date().getTime() - startTime) / 1000;
                Logger.d("GzbVoiceRecorder", "voice recording finished. seconds:" + duration +" file length:" + outputFile.length());
            }
        } else {
            // With no recorder, 0 is returned, which is distinct from the -1 failure cases.
            duration = 0;
        }
        return duration;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (recorder != null)
            recorder.release();
    }

    private String buildFileName(String userName) {
        Time now = new Time();
        now.setToNow();
        // Names the file from the user's jid and the first 15 characters of the current Time's
        // string form, with an .amr suffix.
        return userName + "_" + now.toString().substring(0, 15) + ".amr";
    }

    public boolean isRecording() {
       return recording;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
