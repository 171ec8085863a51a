package cn.talsarel.taotie;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
