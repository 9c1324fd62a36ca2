package com.velnenix.forceblend.config;

/** When preparation runs: once per world, or on every server start. */
public enum RunMode {
    ONCE("once"),
    EVERY_OPEN("every-open");

    private final String value;

    RunMode(String value) {
        this.value = value;
    }

    /** The spelling used in settings files. */
    public String value() {
        return value;
    }
}
