/*
 * Wraps one TextToSpeech engine behind a lazily created shared instance. It speaks free text at
 * once and floor announcements at a limited rate. getInstance builds the engine on first use, and
 * the engine's init callback then sets the default locale. destroy shuts the engine down and
 * clears the shared instance, so the next getInstance builds a fresh one.
 */
package com.alveno.websdk.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.alveno.websdk.utils.L;

import java.util.Locale;

public class VoiceManager {
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built object.
     */
    private volatile static VoiceManager instance;
    private Context context;
    private TextToSpeech mSpeech;
    private static final long VOICE_TIMER_STEP = 3000;
    /**
     * Set only by the one-argument tts, so textToVoice calls never delay floor announcements.
     */
    private long lastTimeStamp = 0 ;

    public VoiceManager(Context context){
        this.context = context;
        if (mSpeech != null){
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(context, new TTSListener());
        mSpeech.setPitch(1.0f);
        mSpeech.setSpeechRate(1.0f);
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored until destroy.
     */
    public static VoiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceManager.class) {
                if (instance == null) {
                    instance = new VoiceManager(context);
                }
            }
        }
        return instance;
    }

    public void setLanguage(Locale locale) {
        if(mSpeech != null && locale != null){
            mSpeech.setLanguage(locale);
        }
    }

    /**
     * 用完释放掉所有的资源
     */
    public void destroy(){
        if(mSpeech != null){
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        instance = null;
    }

    public boolean textToVoice(String text, boolean immediate ){
        tts(text, immediate);
        return true;
    }

    public boolean textToVoiceFloor(String text, boolean immediate){
        // Each '-' becomes 负, so a floor such as -2 is spoken as 负2.
        if (!TextUtils.isEmpty(text)) {
            text = text.replace("-","负");
        }

        if(immediate){
            tts(text);
        }else{
            // Example: the last floor was spoken at t=0. A non-urgent call at 2500 ms is dropped
            // and one at 3001 ms is spoken. Urgent floor calls queue behind current speech rather
            // than flushing it.
            if(System.currentTimeMillis() - lastTimeStamp > VOICE_TIMER_STEP){
                tts(text);
            }
        }
        return true;
    }

    /**
     * 播放文本，immediate 为 true 时清空播放队列
     */
    private boolean tts(String text, boolean immediate ){
        try{
            // The utterance ID is the current time in ms as text. After destroy mSpeech is null,
            // so speak throws and the catch returns false.
            mSpeech.speak(text, immediate ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "" + System.currentTimeMillis());
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private boolean tts(String text){
        lastTimeStamp = System.currentTimeMillis();
        return tts(text, false);
    }

    private final class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            L.e("初始化结果：", (status == TextToSpeech.SUCCESS) + "");
            if (mSpeech == null) {
                return;
            }
            // The language is set even when status is not SUCCESS, unless destroy came first.
            int result = mSpeech.setLanguage(Locale.getDefault());
            L.e("是否支持该语言：", (result != TextToSpeech.LANG_NOT_SUPPORTED) + "");
        }
    }
}
