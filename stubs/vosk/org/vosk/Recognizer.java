// Stand-in for the Vosk speech library (org.vosk), which can't be had here: only the members the
// app calls. No recognizer runs.
package org.vosk;

import java.io.IOException;

public class Recognizer {
    public Recognizer(Model model, float sampleRate) throws IOException {
    }
}
