// Stand-in for the Vosk speech library (org.vosk), which can't be had here: only the members the
// app calls. No microphone is read and no recognizer runs, so it only keeps the listener it is
// given; nothing is ever delivered to it.
package org.vosk.android;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    public RecognitionListener listener;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
    }

    public boolean startListening(RecognitionListener listener) {
        this.listener = listener;
        return true;
    }

    public void shutdown() {
        listener = null;
    }
}
