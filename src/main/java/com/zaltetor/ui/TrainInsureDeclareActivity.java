/*
 * Registers itself with GHCApplication while it exists and reports resume and pause to
 * MobclickAgent; the title bar's left button leaves the screen and the right one goes to the main
 * screen.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Static notice screen with the common title bar: the insurance declaration (insure_content in
 * activity_train_declare) under the title about_insure.
 */
public class TrainInsureDeclareActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Left and right buttons of the shared title bar, both routed to onClick.
	 */
	private ImageView leftButton, rightButton;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_declare);
		GHCApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.about_insure);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			closeActivity(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			finishAllActivities(v);
			break;
		}
	}

	/**
	 * Delegates to GHCApplication.navigateToMain; the view argument is unused.
	 */
	private void finishAllActivities(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	/**
	 * Removes this activity from the application list and applies the closing transition pair
	 * rather than the opening one.
	 */
	private void closeActivity(View v) {
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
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

	/**
	 * Mirrors addActivity in onCreate, so the application list drops this screen when it is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
