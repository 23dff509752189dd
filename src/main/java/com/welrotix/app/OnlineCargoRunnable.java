package com.welrotix.app;

/**
 * Holds a fixed copy of the arguments for performCreateOnlineCargo, so the call can be handed off
 * and run later with the same values.
 */
final class OnlineCargoRunnable implements Runnable {
    private final MainActivity activity;
    private final int index;
    private final String text1;
    private final String text2;
    private final String text3;
    private final String text4;
    private final String text5;
    private final String text6;
    private final String text7;
    private final double latitude;
    private final double longitude;

    OnlineCargoRunnable(MainActivity activity, int index, String text1,
                        String text2, String text3, String text4,
                        String text5, String text6, String text7,
                        double latitude, double longitude) {
        this.activity = activity;
        this.index = index;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        // Fields are final, so every run passes exactly the values given at construction.
        activity.performCreateOnlineCargo(index, text1, text2, text3, text4, text5, text6, text7, latitude, longitude);
    }
}
