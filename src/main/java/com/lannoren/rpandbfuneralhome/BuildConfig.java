package com.lannoren.rpandbfuneralhome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
