package com.welrotix.app;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int roodi_origin_10km = 0x7f010000;

        private raw() {
        }
    }
}
