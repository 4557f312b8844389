/*
 * Stand-in for the push service (the push SDK is not served here): it keeps what the app gives
 * it and sends nothing.
 */
package com.batch.android;

public final class Batch {

    private static Config config;

    private Batch() {
    }

    public static void setConfig(Config newConfig) {
        config = newConfig;
    }

    public static final class Push {

        private static String senderId;

        private Push() {
        }

        public static void setGCMSenderId(String id) {
            senderId = id;
        }
    }
}
