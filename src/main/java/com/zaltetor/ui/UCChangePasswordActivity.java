/*
 * Lets a signed-in user change their password. submit checks the three fields locally, then
 * ChangePasswordTask sends the user id and the typed passwords through
 * PassportClient.changePassword off the main thread. The result code decides what follows: 0
 * resets the shared profile and opens the login screen, 999 marks a local failure, and any other
 * code shows the server's message. The loading dialog is a field that the task creates and that
 * showResult or onDestroy dismisses.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class UCChangePasswordActivity extends Activity implements
		View.OnClickListener {

	private TextView titleView;
	private ImageView leftButton;
	private ImageView rightButton;

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;

	private LinearLayout okButton;
	/**
	 * Created in ChangePasswordTask.onPreExecute, so it stays null until a submit passes
	 * validation.
	 */
	Dialog loadingDialog;

	/**
	 * Replaced by a fresh task on each valid submit, because an AsyncTask instance can execute
	 * only once.
	 */
	private ChangePasswordTask changeTask;

	Handler handler = new ChangePasswordHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uc_change_password);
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
		titleView.setText(R.string.change_password);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);

		oldPasswordEdit = (EditText) findViewById(R.id.password_edit);
		newPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.new_password2_edit);
		okButton = (LinearLayout) findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_btn:
			submit(v);
			break;
		case R.id.CommonTitleViewBtnLeft:
			onLeftButtonClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			onRightButtonClick(v);
			break;
		default:
			break;
		}
	}

	private void submit(View v) {
		String oldPassword = oldPasswordEdit.getText().toString();
		String password = newPasswordEdit.getText().toString();
		String password2 = confirmPasswordEdit.getText().toString();

		// The checks run in order and stop at the first failure: empty old, empty new, empty
		// confirm, then mismatch. The server is contacted only when all four pass; for example,
		// new "abc" with confirm "abd" shows the mismatch notice and sends nothing.
		if (oldPassword.equals("")) {
			ToastUtil.show(
					this,
					this.getApplication().getResources()
							.getString(R.string.notice_no_old_password));
			return;
		}
		if (password.equals("")) {
			ToastUtil.show(
					this,
					this.getApplication().getResources()
							.getString(R.string.notice_no_password2));
			return;
		}
		if (password2.equals("")) {
			ToastUtil.show(
					this,
					this.getApplication().getResources()
							.getString(R.string.notice_no_password2));
			return;
		}
		if (!password.equals(password2)) {
			ToastUtil.show(
					UCChangePasswordActivity.this,
					getApplication().getResources().getString(
							R.string.notice_no_equals_password));
			return;
		}
		// Argument order is user id, typed old, new, confirm; requestChange passes params[0..3] to
		// changePassword in that order.
		String userId = GHCApplication.profile.getUserId();
		changeTask = null;
		changeTask = new ChangePasswordTask();
		changeTask.execute(userId, oldPassword,
				password, password2);
	}

	private void onRightButtonClick(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	private void onLeftButtonClick(View v) {
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy so that its window does not outlive the
		// activity.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Sends the change request. onPreExecute shows the loading dialog with a cancel listener,
	 * doInBackground delegates to requestChange, and onPostExecute delegates to showResult.
	 */
	class ChangePasswordTask extends AsyncTask<String, Void, HttpResult> {

		private String logTag = "异步任务";

		@Override
		protected HttpResult doInBackground(String... params) {
			return requestChange(params);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = DialogUtils.createLoadingDialog(UCChangePasswordActivity.this,
					getResources().getString(R.string.loading_process),
					new ChangePasswordCancelListener());
			loadingDialog.show();
		}

		protected HttpResult requestChange(String... params) {
			Log.i(logTag, "doInBackground(Params... params) called");
			try {
				// Any exception from the client becomes an HttpResult with code 999, so showResult
				// gets a code it reports as a failed request.
				return new PassportClient().changePassword(params[0],
						params[1], params[2], params[3]);
			} catch (Exception e) {
				Log.e(logTag, String.valueOf(e.getMessage()));
				HttpResult res = new HttpResult();
				res.setCode(999);
				return res;
			}
		}

		protected void showResult(HttpResult result) {
			Log.i(logTag, "onPostExecute(Result result) called");
			// A missing network takes precedence over any result, followed by null, then 999, then
			// success 0. Any other code only shows the server's message and leaves the typed
			// fields in place.
			if (!NetworkUtils.isNetworkAvailable(UCChangePasswordActivity.this)) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_nonet), Toast.LENGTH_LONG)
						.show();
			} else if (result == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_nodata), Toast.LENGTH_LONG)
						.show();
			} else if (result.getCode() == 999) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_no_data), Toast.LENGTH_LONG)
						.show();
			} else if (result.getCode() == 0) {
				// On success, the profile's user type is set to 0 and its stored password emptied
				// before the login screen opens. This activity is then removed from the registry.
				GHCApplication.profile.setUserType(0);
				GHCApplication.profile.setPassword("");
				Intent intent = new Intent(UCChangePasswordActivity.this,
						UCLoginActivity.class);
				startActivity(intent);
				UCChangePasswordActivity.this.overridePendingTransition(
						R.anim.anim_fragment_in, R.anim.anim_fragment_out);
				Toast.makeText(UCChangePasswordActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT).show();
				GHCApplication.getInstance().removeActivity(
						UCChangePasswordActivity.this);
			} else {
				Toast.makeText(UCChangePasswordActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT).show();
			}

			// Dismissed after every branch, including the success branch, which has already
			// started the login screen.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * Cancels the running task with interruption, so onPostExecute and showResult do not run for
	 * it. changeTask is non-null here because this listener is only created inside that task's
	 * onPreExecute.
	 */
	class ChangePasswordCancelListener implements DialogUtils.CancelCallback {
		@Override
		public void onCancel() {
			changeTask.cancel(true);
			Toast.makeText(getApplicationContext(),
					getString(R.string.operation_cancel), Toast.LENGTH_LONG)
					.show();
		}
	}

}
