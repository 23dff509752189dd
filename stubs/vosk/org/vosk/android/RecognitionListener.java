// Stand-in for the Vosk speech library (org.vosk), which can't be had here: the listener interface
// as the app implements it.
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
