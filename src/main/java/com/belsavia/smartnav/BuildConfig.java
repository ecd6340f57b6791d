package com.belsavia.smartnav;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
