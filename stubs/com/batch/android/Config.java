/*
 * Stand-in for the push service's configuration (the push SDK is not served here): it keeps
 * the API key it is given.
 */
package com.batch.android;

public class Config {

    private final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
