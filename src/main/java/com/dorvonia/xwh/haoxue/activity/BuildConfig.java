package com.dorvonia.xwh.haoxue.activity;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
