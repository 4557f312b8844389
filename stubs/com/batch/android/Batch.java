/*
 * Stand-in for the push service (the push SDK is not served here): it takes what the app gives
 * it and sends nothing.
 */
package com.batch.android;

public final class Batch {

    private Batch() {
    }

    public static void setConfig(Config config) {
    }

    public static final class Push {

        private Push() {
        }

        public static void setGCMSenderId(String id) {
        }
    }
}
