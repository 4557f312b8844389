/*
 * Stand-in for the push service's configuration (the push SDK is not served here): it takes
 * the API key and keeps nothing.
 */
package com.batch.android;

public class Config {

    public Config(String apiKey) {
    }
}
