package jp.melvoza.nowsoku;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
