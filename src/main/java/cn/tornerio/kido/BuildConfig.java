package cn.tornerio.kido;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
