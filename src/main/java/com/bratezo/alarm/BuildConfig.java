package com.bratezo.alarm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
