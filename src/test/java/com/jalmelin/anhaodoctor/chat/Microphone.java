package com.jalmelin.anhaodoctor.chat;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/** Stand-in for the device's microphone: a recording started into a file fills the file with what was said. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    /** What the doctor says into the microphone. */
    static byte[] sound = "#!AMR\n".getBytes();

    @Implementation
    @Override
    protected void start() {
        super.start();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(sound);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
