package com.garlevia.filewrangler;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
