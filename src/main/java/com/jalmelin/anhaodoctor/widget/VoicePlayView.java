/*
 * A chat-bubble widget that plays a voice message fetched from a URL. startPlay looks for a cached
 * file under external storage named from the URL. If the file exists it plays at once; otherwise a
 * spinner is shown and the network connector downloads the raw bytes, which the callback writes to
 * that file before posting to a Handler (what 0 carries error text, what 1 the ready file).
 * Playback starts a frame animation and hands the path to the VoicePlayer from getInstance, which
 * reports back through onStop or onError to restore the static icon. The role picks which length
 * label and which icon set every other method uses.
 */
package com.jalmelin.anhaodoctor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.sound.VoicePlayer;
import com.jalmelin.anhaodoctor.utils.FileUtils;
import com.jalmelin.anhaodoctor.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VoicePlayView extends LinearLayout implements VoicePlayer.VoicePlayerCallback{
    
    private NetworkConnector connector;
    private VoicePlayer player;
    private View root;
    private String url;
    private ProgressBar loadView;
    private ImageView playView;
    private TextView otherLen;
    private TextView selfLen;
    /**
     * Defaults to OTHER, so until setRole is called setText and setTextColor write to the
     * other-side label.
     */
    private ChatRole role = ChatRole.OTHER;
    
    /**
     * Holds the short clip played in onStop when playback ends; SoundPool.load is asynchronous, so
     * soundId may not be playable immediately after construction.
     */
    private SoundPool soundPool;
    private int soundId;
    
    /**
     * Id of the latest download request, kept so stopPlay and onDestory can cancel it; it stays 0
     * until the first download starts.
     */
    private long sessionId;
    
    private VoicePlayerListener listener;
    
    private String errorInfo;
    private String voiceCache;
    
    public static enum ChatRole {
        OTHER, SELF
    }

    public VoicePlayView(Context context) {
        super(context);
        initView(context);
    }

    public VoicePlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    private void initView(Context context){
        errorInfo = context.getString(R.string.play_voice_error);
        connector = NetworkConnector.getInstance(getContext());
        
        // At most one stream plays at a time, on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.voice_play_over, 0);
        
        voiceCache = AnhaoApplication.getApp().getConfiguration().voiceCache;
        
        player = VoicePlayer.getInstance();
        
        com.jalmelin.anhaodoctor.widget.VoicePlayView.LayoutParams lp = new  LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Inflated without a parent, so the layout params applied come only from lp in addView
        // below.
        root = LayoutInflater.from(context).inflate(R.layout.layout_voice_record, null);
        otherLen = (TextView) root.findViewById(R.id.layout_voice_record_other_voice_length);
        selfLen = (TextView) root.findViewById(R.id.layout_voice_record_self_voice_length);
        playView = (ImageView) root.findViewById(R.id.layout_voice_record_voice_play);
        loadView = (ProgressBar) root.findViewById(R.id.layout_voice_record_voice_load);
        addView(root, lp);
    }
    
    /**
     * Also swaps in the matching static icon, because the icon set differs per role.
     */
    public void setRole(ChatRole role){
        this.role = role;
        switch (role) {
        case OTHER:
            otherLen.setVisibility(VISIBLE);
            selfLen.setVisibility(GONE);
            playView.setImageResource(R.drawable.voice_other_4);
            break;

        case SELF:
            otherLen.setVisibility(GONE);
            selfLen.setVisibility(VISIBLE);
            playView.setImageResource(R.drawable.voice_self_4);
            break;
        }
    }
    
    /**
     * Only the label for the current role is changed, so call setRole first or the text lands on
     * the hidden label.
     */
    public void setText(String length){
        switch (role) {
        case OTHER:
            otherLen.setText(length);
            break;
            
        case SELF:
            selfLen.setText(length);
            break;
        }
    }
    
    public void setText(int resId){
        setText(getContext().getString(resId));
    }
    
    public void setTextColor(int color){
        switch (role) {
        case OTHER:
            otherLen.setTextColor(color);
            break;
            
        case SELF:
            selfLen.setTextColor(color);
            break;
        }
    }
    
    public void setUrl(String url){
        this.url = url;
    }
    
    /**
     * Used after errors and by stopPlay: hides the spinner, stops any running frame animation and
     * puts back the role's still icon.
     */
    private void resetView(){
        loadView.setVisibility(GONE);
        playView.setVisibility(VISIBLE);
        Drawable d = playView.getDrawable();
        if(d instanceof AnimationDrawable){
            ((AnimationDrawable)d).stop();
        }
        switch (role) {
        case OTHER:
            playView.setImageResource(R.drawable.voice_other_4);
            break;
            
        case SELF:
            playView.setImageResource(R.drawable.voice_self_4);
            break;
        }
    }
    
    public void startPlay(){
        String tagName = FileUtils.getCacheFileName(url);
        // No separator is inserted between voiceCache and the file name, so voiceCache is joined
        // directly to the name.
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + voiceCache  + tagName);
        if(f.exists()){
            play(f);
        }else{
            // The spinner replaces the icon until the Handler receives either outcome of the
            // download.
            loadView.setVisibility(VISIBLE);
            playView.setVisibility(GONE);
            try {
                // The request can fail synchronously with AnhaoException, in which case errorInfo
                // is formatted with the exception message and the view is reset right here.
                sessionId = connector.sendDirectByteRequest(url, new RequestVoiceSessionCallback(f));
            } catch (AnhaoException e) {
                e.printStackTrace();
                ToastUtils.popUpToast(String.format(errorInfo, e.getMessage()));
                resetView();
            }
        }
    }
    
    public boolean isPlaying(){
        // Asks the player object, not this view, so it reports whatever that player is currently
        // doing.
        return player.isPlaying();
    }
    
    /**
     * Resets the UI and cancels any pending download before stopping; the player is stopped only
     * if it reports playing.
     */
    public void stopPlay(){
        resetView();
        connector.cancel(sessionId);
        if(isPlaying()){
            player.stop(true);
        }
    }
    
    private void play(File f){
        switch (role) {
        case OTHER:
            playView.setImageResource(R.drawable.anim_other_voice_play);
            break;
            
        case SELF:
            playView.setImageResource(R.drawable.anim_self_voice_play);
            break;
        }
        // The cast holds only because both animation resources set just above are
        // AnimationDrawable resources.
        AnimationDrawable anim = (AnimationDrawable) playView.getDrawable();
        anim.start();
        // The callback is registered before play so this view's onStop and onError receive the
        // outcome.
        player.setCallback(this);
        player.play(f.getAbsolutePath());
    }

    /**
     * Cancels only the pending download; it does not stop a playback already under way.
     */
    public void onDestory(){
        connector.cancel(sessionId);
    }
    
    /**
     * Mirrors the icon reset in resetView but leaves spinner visibility alone, since playback only
     * begins once the spinner is hidden.
     */
    @Override
    public void onStop() {
        Drawable d = playView.getDrawable();
        if(d instanceof AnimationDrawable){
            ((AnimationDrawable)d).stop();
        }
        switch (role) {
        case OTHER:
            playView.setImageResource(R.drawable.voice_other_4);
            break;
            
        case SELF:
            playView.setImageResource(R.drawable.voice_self_4);
            break;
        }

        // Full volume on both channels, priority 0, no loop, normal rate.
        soundPool.play(soundId, 1, 1, 0, 0, 1);
        if(listener != null){
            listener.onStop();
        }
    }
    
    @Override
    public void onError(AnhaoException ex) {
        ToastUtils.popUpToast(ex.getMessage());
        resetView();
    }
    
    public static interface VoicePlayerListener{
        void onStop();
    }
    
    public void registeListener(VoicePlayerListener listener){
        this.listener = listener;
    }
    
    public void unregisteListener(){
        this.listener = null;
    }
    
    /**
     * Message codes: 0 means msg.obj is an error String to toast before resetting; 1 means msg.obj
     * is the downloaded File to play.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                String error = (String) msg.obj;
                ToastUtils.popUpToast(error);
                resetView();
                break;
            case 1:
                loadView.setVisibility(GONE);
                playView.setVisibility(VISIBLE);
                // The spinner is swapped back for the icon before play, which then replaces the
                // icon with the animation.
                play((File)msg.obj);
                break;
            }
        }
    };
    
    private void sendMessage(int what, Object obj){
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }
    
    /**
     * Every outcome is posted through sendMessage, so all view changes happen in handleMessage
     * rather than in these callbacks.
     */
    private class RequestVoiceSessionCallback implements SessionCallback{
        
        private File f;
        
        public RequestVoiceSessionCallback(File f){
            this.f = f;
        }
        
        @Override
        public void validateError() {
            
        }

        @Override
        public void responseError(AnhaoException ex) {
            // errorInfo is a format string; the exception message fills its placeholder.
            sendMessage(0, String.format(errorInfo, ex.getMessage()));
        }

        @Override
        public void responseData(String url, RequestResult result) {
            OutputStream os = null;
            try {
                // An empty body writes nothing and reports voice_file_error instead of creating an
                // empty cache file.
                if(result.bytes.length > 0){
                    
                    if(!f.exists()){
                        // Missing parent directories are created first, because createNewFile
                        // fails when the parent path does not exist.
                        if(!f.getParentFile().exists()){
                            f.getParentFile().mkdirs();
                        }
                        f.createNewFile();
                    }
                    
                    // FileOutputStream truncates any existing file, so a rewrite never leaves
                    // stale trailing bytes.
                    os = new BufferedOutputStream(new FileOutputStream(f));
                    
                    os.write(result.bytes);
                    // Flushed before posting so the buffered bytes reach the file before the
                    // player opens the path.
                    os.flush();
                    
                    sendMessage(1, f);
                }else{
                    sendMessage(0, getContext().getString(R.string.voice_file_error));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file is removed so the next startPlay downloads again instead
                // of treating it as a cached hit.
                if (f.exists()) {
                    f.delete();
                }
                String errorText = AnhaoApplication.getApp().getString(R.string.play_voice_error);
                sendMessage(0, String.format(errorText, e.getMessage()));
            }finally{
                // The stream is closed whether or not the write succeeded; a failed close is only
                // logged.
                if(os != null){
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        

        @Override
        public void noNetworkError() {
            // With no network the spinner is cleared through the same error path, showing the
            // offline warning.
            sendMessage(0, getContext().getString(R.string.offline_warn));
        }
    }

    

}
