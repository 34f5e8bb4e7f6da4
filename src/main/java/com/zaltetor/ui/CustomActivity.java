/*
 * Shows the layout named custom_activity, looked up by name through getIdentifier at run time
 * rather than by an R constant.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.os.Bundle;

public class CustomActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = this.getResources().getIdentifier("custom_activity","layout", this.getPackageName());
		this.setContentView(id);
	}
}
