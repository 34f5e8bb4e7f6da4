/*
 * Screen that collects a username and mobile number, checks both locally and, once every check
 * passes, shows a loading dialog and starts a FindRequestTask thread with the two values as
 * parameters. The two title-bar buttons and the find button all go through the one onClick switch.
 * The handler field is built with a reference to this activity when the object is constructed. The
 * loading dialog is kept in a field so that onDestroy can dismiss it.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.ChineseUtils;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UCFindActivity extends Activity implements View.OnClickListener {
	private TextView titleView;
	private View leftButton;
	private View rightButton;
	private EditText usernameEdit;
	private EditText mobileEdit;
	private LinearLayout findButton;
	Dialog loadingDialog; // 加载对话框
	/**
	 * Built during field initialization, so it already exists before onCreate runs.
	 */
	Handler handler = new FindHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uc_find);
		// Registers this screen with the application-wide instance, and onLeftButtonClick later
		// passes the same object to removeActivity.
		GHCApplication.getInstance().addActivity(this);
		// 初始化views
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
		titleView.setText(R.string.uc_find);
		leftButton = findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		usernameEdit = (EditText) findViewById(R.id.username_edit);
		mobileEdit = (EditText) findViewById(R.id.mobile_edit);
		findButton = (LinearLayout) findViewById(R.id.find_btn);
		findButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			onLeftButtonClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			onRightButtonClick(v);
			break;
		case R.id.find_btn:
			submitFind(v);
			break;
		default:
			break;
		}
	}

	private void submitFind(View v) {
		// Both inputs are trimmed first, so a field that holds only spaces counts as empty.
		String username = usernameEdit.getText().toString().trim();
		String mobile = mobileEdit.getText().toString().trim();
		// The checks run in a fixed order and stop at the first failure, so each tap shows at most
		// one message: empty username, username under six characters, username with Chinese
		// characters, empty mobile, then a malformed mobile.
		if (username.equals("")) {
			ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_no_username));
		} else if (username.toCharArray().length < 6) {
			// The length counts chars of the trimmed text, so "abc12" has 5 and is rejected, while
			// "abc123" passes this check.
			ToastUtil.show(this, getApplication().getResources().getString(R.string.reset_name_short));
		} else if (ChineseUtils.containsChinese(username)) {
			ToastUtil.show(this, getApplication().getResources().getString(R.string.reset_name_chinese));
		} else if (mobile.equals("")) {
			ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_no_mobile));
		} else if (!mobile.startsWith("1") || mobile.toCharArray().length != 11) {
			// Only 11 characters starting with 1 are accepted, so "13800000000" passes, but
			// "23800000000" and the 10-character "1380000000" are rejected; the characters after
			// the first are not checked for digits.
			ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_error_mobile));
		} else {
			// The dialog is stored in the field before the thread starts, so onDestroy can dismiss
			// it; NetCancelListener supplies the cancel callback.
			loadingDialog = DialogUtils.createLoadingDialog(this, getResources().getString(R.string.loading_submit), new NetCancelListener());
			loadingDialog.show();
			RequestThread task = new FindRequestTask(this);
			// A raw HashMap keyed by "username" and "mobile" is handed to the task through
			// setParams, and this must happen before start.
			HashMap params = new HashMap();
			params.put("username", username);
			params.put("mobile", mobile);
			task.setParams(params);
			task.start();
		}
	}

	private void onRightButtonClick(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	private void onLeftButtonClick(View v) {
		GHCApplication.getInstance().removeActivity(this);
		// Sets the closing animation pair for the transition away from this screen.
		this.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The field is still null if no submission reached the request step, and that null value
		// is passed to dismissDialog as it is.
		DialogUtils.dismissDialog(loadingDialog);
		super.onDestroy();
	}

	class NetCancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			// Runs only when DialogUtils invokes the cancel callback, and builds the message from
			// this activity's resources.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notice_net_cancel), Toast.LENGTH_SHORT).show();
		}

	}

}
