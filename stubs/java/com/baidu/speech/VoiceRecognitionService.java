// Stand-in for the Baidu speech SDK's recognition service, which can't be had here: a plain
// android.speech.RecognitionService that recognises nothing. In Robolectric the SpeechRecognizer
// shadow stands in for the recogniser itself.
package com.baidu.speech;

import android.content.Intent;
import android.speech.RecognitionService;

public class VoiceRecognitionService extends RecognitionService {

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
    }

    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
