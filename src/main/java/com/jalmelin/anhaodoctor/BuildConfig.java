package com.jalmelin.anhaodoctor;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
