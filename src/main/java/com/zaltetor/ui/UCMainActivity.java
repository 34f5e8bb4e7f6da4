package com.zaltetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.UserProfile;
import com.umeng.analytics.MobclickAgent;

/**
 * The signed-in user's page, shown as the third tab of MainActivity: orders, change password and
 * sign out.
 */
public class UCMainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uc_main);
		findViewById(R.id.item_order_list).setOnClickListener(this);
		findViewById(R.id.item_change_password).setOnClickListener(this);
		findViewById(R.id.logout_btn).setOnClickListener(this);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_order_list:
			startActivity(new Intent(this, UCOrderListActivity.class));
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			break;
		case R.id.item_change_password:
			startActivity(new Intent(this, UCChangePasswordActivity.class));
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			break;
		case R.id.logout_btn:
			logout();
			break;
		default:
			break;
		}
	}

	/** Signs out as More's sign-out row does, and puts the sign-in page back on the tab. */
	private void logout() {
		UserProfile userProfile = new UserProfile();
		userProfile.setUserType(0);
		GHCApplication.profile = userProfile;
		if (getParent() instanceof MainActivity) {
			MainActivity main = (MainActivity) getParent();
			main.pageViews.remove(2);
			main.pageViews.add(2, main.loginPageView());
			main.pagerAdapter.notifyDataSetChanged();
		}
	}
}
