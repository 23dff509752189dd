/*
 * Sends Vosk speech-recognition callbacks back to the activity. Partial, intermediate and final
 * hypotheses all go to one handler, while an error or timeout clears the activity's listening flag
 * and schedules a wake restart.
 */
package com.welrotix.app;

import org.vosk.android.RecognitionListener;

class RoodiVoskRecognitionListener implements RecognitionListener {

    private final MainActivity activity;

    RoodiVoskRecognitionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPartialResult(String hypothesis) {
        activity.handleRoodiVoskHypothesis(hypothesis);
    }

    @Override
    public void onResult(String hypothesis) {
        activity.handleRoodiVoskHypothesis(hypothesis);
    }

    @Override
    public void onFinalResult(String hypothesis) {
        activity.handleRoodiVoskHypothesis(hypothesis);
    }

    @Override
    public void onError(Exception exception) {
        // An error waits 3000 ms before the restart, three times the 1000 ms delay used after a
        // timeout.
        activity.roodiVoskListening = false;
        activity.scheduleRoodiVoskWakeRestart(3000L);
    }

    @Override
    public void onTimeout() {
        activity.roodiVoskListening = false;
        activity.scheduleRoodiVoskWakeRestart(1000L);
    }
}
