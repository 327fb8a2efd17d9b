package com.mellario.browser;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
