package com.sellerix.xiteng;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
