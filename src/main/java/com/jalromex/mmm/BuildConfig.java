package com.jalromex.mmm;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
