package com.dalnono.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
