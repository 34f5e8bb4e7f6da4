/*
 * Application subclass that runs an initializer at startup and keeps a list of registered
 * activities, so they can be finished one at a time or all together. Static fields hold one
 * instance, a cache map and a UserProfile.
 */
package com.zaltetor.application;

import android.app.Activity;
import android.content.Intent;

import com.baidu.frontia.FrontiaApplication;
import com.zaltetor.model.UserProfile;
import com.zaltetor.thread.AppInitializer;
import com.zaltetor.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GHCApplication extends FrontiaApplication {
	
	private List activities = new ArrayList();
	
	private static GHCApplication instance;
	
	/**
	 * Null until getInstance first creates the instance.
	 */
	public static HashMap cacheMap;
	
	public static UserProfile profile = new UserProfile();
	
	@Override
	public void onCreate() {
		// The initializer receives the application context before the superclass's onCreate runs.
		AppInitializer.getInstance().init(getApplicationContext());
		super.onCreate();
	}

	public static GHCApplication getInstance() {
		if (instance == null) {
			instance = new GHCApplication();
			cacheMap = new HashMap();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
		activity.finish();
	}

	public void finishAll() {
		// The loop finishes each activity but does not remove it, so finished activities stay in
		// the list.
		for (Activity activity : (List<Activity>) activities) {
			activity.finish();
		}
	}
	
	public void navigateToMain(Activity activity){
		Intent it = new Intent(activity, MainActivity.class);
		activity.startActivity(it);
		// This goes through the static instance, not this. removeActivity finishes the calling
		// activity after MainActivity has been started.
		GHCApplication.getInstance().removeActivity(activity);
	}
}
