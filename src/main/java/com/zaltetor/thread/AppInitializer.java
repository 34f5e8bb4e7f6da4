package com.zaltetor.thread;

import android.content.Context;

import com.zaltetor.application.GHCApplication;

/**
 * App-wide setup run once when the process starts.
 */
public class AppInitializer {
	private static AppInitializer instance;

	public static synchronized AppInitializer getInstance() {
		if (instance == null) {
			instance = new AppInitializer();
		}
		return instance;
	}

	/** Makes the shared activity list and cache before any screen uses them. */
	public void init(Context context) {
		GHCApplication.getInstance();
	}
}
