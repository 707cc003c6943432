package com.coloros.oppomorningsystem;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
