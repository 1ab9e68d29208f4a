// Stand-in for the iFlytek cloud speech-evaluation service (not served): records locally;
// the score it gives is its own (share of loud samples), not the cloud service's.
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {
    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
