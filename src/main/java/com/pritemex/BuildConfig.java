package com.pritemex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
