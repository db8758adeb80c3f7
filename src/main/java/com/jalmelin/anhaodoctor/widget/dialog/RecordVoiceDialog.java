/*
 * Shows a voice-recording dialog that drives a SoundMeter and animates a volume icon while
 * recording. startRecord shows the dialog, notes the start time, starts the meter and posts this
 * Runnable. Its run method reads the amplitude, updates the icon and reposts itself every
 * POLL_INTERVAL ms until stopRecord or dismiss removes it. stopRecord returns the duration in
 * whole seconds. A zero-second recording switches to the error view and closes after two seconds
 * instead of at once.
 */
package com.jalmelin.anhaodoctor.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.widget.SoundMeter;

public class RecordVoiceDialog extends Dialog implements Runnable {

    private SoundMeter soundMeter;

    private ImageView volume;
    private View recordContainer;
    private View errorContainer;
    private View cancelContainer;

    private static final int POLL_INTERVAL = 300;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the dialog, and that thread must have one.
     */
    private Handler handler  = new Handler();
    private long startVoiceT;
    private long endVoiceT;
    /**
     * Non-null only while a delayed dismiss after a too-short recording is waiting. It is posted
     * on, and removed from, the volume view.
     */
    private Runnable pendingDismiss;

    public RecordVoiceDialog(Context context) {
        super(context, R.style.AnhaoDialog);
        soundMeter = new SoundMeter();
        initView();
    }

    private void initView() {
        View dialogContentView = getLayoutInflater().inflate(R.layout.dialog_record_voice,null);

        volume = (ImageView)dialogContentView.findViewById(R.id.dialog_voice_record_volume);
        recordContainer = dialogContentView.findViewById(R.id.dialog_voice_record_record);
        errorContainer = dialogContentView.findViewById(R.id.dialog_voice_record_error);
        cancelContainer = dialogContentView.findViewById(R.id.dialog_voice_record_cancel);

        setContentView(dialogContentView);
    }

    public void startRecord(){
        // A new recording during the two-second error display cancels that dismiss and restores
        // the record view, which the cancelled runnable would otherwise have done.
        if (pendingDismiss != null) {
            volume.removeCallbacks(pendingDismiss);
            pendingDismiss = null;
            setMode(Mode.MODE_RECORD);
        }
        show();
        startVoiceT = System.currentTimeMillis();
        soundMeter.start();
        handler.postDelayed(this, POLL_INTERVAL);
    }

    public void setMode(Mode mode){

        switch (mode){
            case MODE_RECORD:
                recordContainer.setVisibility(View.VISIBLE);
                errorContainer.setVisibility(View.GONE);
                cancelContainer.setVisibility(View.GONE);
                break;
            case MODE_ERROR:
                recordContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.VISIBLE);
                cancelContainer.setVisibility(View.GONE);
                break;
            case MODE_CANCEL:
                recordContainer.setVisibility(View.GONE);
                errorContainer.setVisibility(View.GONE);
                cancelContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A dismiss without stopRecord (a cancelled recording) ends the recording and the polling too.
     */
    @Override
    public void dismiss() {
        handler.removeCallbacks(this);
        soundMeter.stop();
        super.dismiss();
    }

    public int stopRecord(){

        endVoiceT = System.currentTimeMillis();
        // Integer division truncates, so 999 ms gives 0 and 1999 ms gives 1.
        int time = (int) ((endVoiceT - startVoiceT) / 1000);
        volume.setImageResource(R.drawable.volume1);
        handler.removeCallbacks(this);
        soundMeter.stop();
        // Zero seconds counts as too short, so the error view is shown instead of closing.
        if (time == 0) {
            recordContainer.setVisibility(View.GONE);
            errorContainer.setVisibility(View.VISIBLE);
            // delay dismiss the dialog so the error can be seen
            pendingDismiss = new Runnable() {
                @Override
                public void run() {
                    pendingDismiss = null;
                    dismiss();
                    // The record view is restored after the dialog closes, so the next show starts
                    // in record mode.
                    setMode(Mode.MODE_RECORD);
                }
            };
            volume.postDelayed(pendingDismiss, 2000);
        } else {
            dismiss();
        }
        return time;
    }

    private void updateDisplay(double signalEMA) {

        // The amplitude is truncated to an int and grouped in pairs: 5.7 becomes 5 and shows
        // volume3, and any value outside 0 to 9 shows volume6.
        switch ((int) signalEMA) {
            case 0:
            case 1:
                volume.setImageResource(R.drawable.volume1);
                break;
            case 2:
            case 3:
                volume.setImageResource(R.drawable.volume2);
                break;

            case 4:
            case 5:
                volume.setImageResource(R.drawable.volume3);
                break;
            case 6:
            case 7:
                volume.setImageResource(R.drawable.volume4);
                break;
            case 8:
            case 9:
                volume.setImageResource(R.drawable.volume5);
                break;
            default:
                volume.setImageResource(R.drawable.volume6);
                break;
        }
    }

    @Override
    public void run() {
        double amp = soundMeter.getAmplitude();
        updateDisplay(amp);
        // Reposting keeps the poll going; only removeCallbacks in stopRecord or dismiss ends it.
        handler.postDelayed(this, POLL_INTERVAL);
    }

    public String getFileName() {
        return soundMeter.getFileName();
    }

    /**
     * Each mode makes exactly one of the record, error and cancel views visible in setMode.
     */
    public enum Mode {
        MODE_RECORD,
        MODE_ERROR,
        MODE_CANCEL
    }
}
