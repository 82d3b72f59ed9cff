/*
 * Toggles microphone recording from one button built in code. The first tap asks for RECORD_AUDIO
 * on Android 6 and later if it is needed, then starts a MediaRecorder writing a new file; the next
 * tap stops and releases the recorder and shows the file's name. The recorder field doubles as the
 * recording flag: it is non-null exactly while a recording runs. onStop ends any running
 * recording, so the file is finished when the screen leaves.
 */
package com.allevia.voicerecorder.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevia.hamma.R;

import java.io.File;
import java.io.IOException;

/**
 * The voice recorder: one button records the microphone into the app's files folder and stops
 * again; the text names the saved file.
 */
public class MainActivity extends Activity {
    private MediaRecorder recorder;
    /**
     * This is the file of the latest recording; stopRecording reads its name, so it is set before
     * the recorder starts.
     */
    private File output;
    private Button recordButton;
    private TextView fileText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        recordButton = new Button(this);
        recordButton.setText(R.string.record);
        recordButton.setOnClickListener(v -> {
            if (recorder != null) {
                stopRecording();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Recording then starts from onRequestPermissionsResult once the user grants,
                // without a second tap.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            } else {
                startRecording();
            }
        });
        fileText = new TextView(this);
        layout.addView(recordButton);
        layout.addView(fileText);
        setContentView(layout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        }
    }

    private void startRecording() {
        // Each recording gets its own name from the current epoch milliseconds, so earlier
        // recordings in the private files folder are not overwritten.
        output = new File(getFilesDir(), "record_" + System.currentTimeMillis() + ".3gp");
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs the audio source, then the output format, then the encoder and the
        // file, all before prepare; the calls must keep this order.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(output.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
            recordButton.setText(R.string.stop);
        } catch (IOException | RuntimeException e) {
            // If prepare or start fails, the recorder is released and the field cleared, so the
            // button stays on Record and the next tap tries again.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException tooShort) {
            // a recording stopped before any sound was taken holds nothing
        }
        recorder.release();
        recorder = null;
        recordButton.setText(R.string.record);
        fileText.setText(getString(R.string.saved_to, output.getName()));
    }

    @Override
    public void onStop() {
        if (recorder != null) {
            stopRecording();
        }
        super.onStop();
    }
}
