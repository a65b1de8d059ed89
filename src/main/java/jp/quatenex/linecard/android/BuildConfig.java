package jp.quatenex.linecard.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
