package com.peldavex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
