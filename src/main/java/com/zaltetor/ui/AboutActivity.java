/*
 * Shows the about screen: a titled bar with back and close buttons, and the app version prefixed
 * with "V". The activity registers with GHCApplication on create and is removed through it on back
 * and on destroy. Resume and pause are reported to MobclickAgent analytics.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.util.AppUpdater;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity implements OnClickListener {

	private TextView titleView;
	private ImageView leftButton;
	private ImageView rightButton;
	private TextView versionView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// Registering lets GHCApplication's navigateToMain and removeActivity act on this screen.
		GHCApplication.getInstance().addActivity(this);
		initViews();
	}

	 @Override 
	 public void onResume() { 
	 super.onResume();
	 MobclickAgent.onResume(this);
	 }
	 
	 @Override 
	 public void onPause() { 
	 super.onPause();
	 MobclickAgent.onPause(this);
	}
	 
	 private void initViews() {
		 titleView = (TextView) findViewById(R.id.TextViewTitle);
		 titleView.setText(R.string.about_zaltetor);
		 
		 leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		 leftButton.setOnClickListener(this);
		 
		 rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		 rightButton.setOnClickListener(this);
		 
		 versionView = (TextView) findViewById(R.id.tv_version);
		 // AppUpdater.getVersionName supplies the text. For example, a version name of 2.3
		 // displays as "V2.3".
		 versionView.setText("V" + AppUpdater.getVersionName(getApplicationContext()));
		 
	 }
	 
	 @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			onBackClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			onCloseClick(v);
			break;
		default:
			break;
		}
	}
	 
	 private void onCloseClick(View v) {
			GHCApplication.getInstance().navigateToMain(this);
	 }
	 
	 private void onBackClick(View v) {
			 // Back goes through GHCApplication.removeActivity rather than calling finish here,
			 // then sets the close animation.
			 GHCApplication.getInstance().removeActivity(this);
			 this.overridePendingTransition(R.anim.anim_fragment_close_in,
						R.anim.anim_fragment_close_out);
			 
	 }
	 
	 @Override
		protected void onDestroy() {
			// removeActivity is called again here, so it runs however the screen ends, including
			// after the back button has already called it.
			GHCApplication.getInstance().removeActivity(this);
			super.onDestroy();
		}

}
