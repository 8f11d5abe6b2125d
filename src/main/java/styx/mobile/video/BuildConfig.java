package styx.mobile.video;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
