package com.bratevik.xkcd.time;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
