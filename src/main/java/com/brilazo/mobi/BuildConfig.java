package com.brilazo.mobi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
