/*
 * A form screen for adding a frequent passenger by name and number. Submit checks the trimmed
 * fields, then runs PassportClient.addContact on an AsyncTask with a cancellable loading dialog.
 * With no network at result time, a no-network toast is shown. Otherwise, a null result or code
 * 999 shows a no-data toast, code 0 sets result 12 and leaves the screen, and any other code shows
 * the server's message. Cancelling the dialog cancels the running task.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.umeng.analytics.MobclickAgent;

public class AddContectActivity extends Activity implements OnClickListener {

	private TextView titleView;
	private ImageView leftButton;
	private ImageView rightButton;
	private EditText nameEdit;
	private EditText numberEdit;
	/**
	 * The row found by R.id.ll_more_login_out is the submit button.
	 */
	private LinearLayout submitLayout;
	/**
	 * Created in onPreExecute. It is closed in showResult or, if the screen goes away first, in
	 * onDestroy.
	 */
	private Dialog progressDialog;
	/**
	 * Holds the latest task so DialogCancelListener can cancel it.
	 */
	private AddContectTask addTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contect);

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
		titleView.setText(R.string.add_contect);

		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);

		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.contect_name_edit);
		numberEdit = (EditText) findViewById(R.id.contect_no_edit);
		submitLayout = (LinearLayout) findViewById(R.id.ll_more_login_out);
		submitLayout.setOnClickListener(this);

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
		case R.id.ll_more_login_out:
			onSubmitClick(v);
			break;
		default:
			break;
		}

	}

	private void onSubmitClick(View v) {
		String contectName = nameEdit.getText().toString().trim();
		String contectNumber = numberEdit.getText().toString().trim();
		String userId = GHCApplication.profile.getUserId();
		// 校验信息
		if (contectName.equals("")) {
			Toast.makeText(this, getApplication().getResources().getString(R.string.notice_no_passenger_name),
					Toast.LENGTH_SHORT).show();
		} else if (contectNumber.equals("")) {
			Toast.makeText(this, getApplication().getResources().getString(R.string.notice_no_passenger_no),
					Toast.LENGTH_SHORT).show();
		} else {
			addTask = null;
			// A new task is built for every submit, because an AsyncTask instance can be executed
			// only once.
			addTask = new AddContectTask();
			// The order name, number, userId must match params[0], params[1], params[2] in
			// submitContact.
			addTask.execute(new String[] { contectName, contectNumber, userId });
		}

	}

	private void onBackClick(View v) {
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);

	}

	private void onCloseClick(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog if the activity is destroyed while a request is still
		// running.
		DialogUtils.dismissDialog(progressDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	// 添加常用乘车人异步任务
	class AddContectTask extends AsyncTask {
		private String tag = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {
			// execute was given a String[], which Java passes as the Object... array itself, so
			// the cast to String[] succeeds.
			return submitContact((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((HttpResult) result);
		}

		@Override
		protected void onPreExecute() {
			Log.i(tag, "onPreExecute() called");
			// Created on the UI thread before doInBackground starts. Cancelling it goes to
			// DialogCancelListener.
			progressDialog = DialogUtils.createLoadingDialog(
					AddContectActivity.this,
					getResources().getString(R.string.loading_process),
					new DialogCancelListener());
			progressDialog.show();
		};

		protected HttpResult submitContact(String... params) {
			Log.i(tag, "doInBackground(Params... params) called");
			HttpResult httpResult = null;
			try {
				PassportClient passportClient = new PassportClient();
				httpResult = passportClient.addContact(params[0], params[1],
						params[2]);
			} catch (Exception e) {
				Log.e(tag, String.valueOf(e.getMessage()));
				httpResult = new HttpResult();
				httpResult.setCode(999);
			}
			return httpResult;
		}

		protected void showResult(HttpResult result) {
			// Network state is checked when the result arrives, and no network wins over any
			// result, even a successful one.
			if (!NetworkUtils.isNetworkAvailable(AddContectActivity.this)) {
				Toast.makeText(AddContectActivity.this.getApplicationContext(), getResources().getString(R.string.notice_nonet),
						Toast.LENGTH_LONG).show();
			} else if (result == null || result.getCode() == 999) {
				Toast.makeText(AddContectActivity.this.getApplicationContext(),
						getResources().getString(R.string.notice_no_data), Toast.LENGTH_LONG).show();
			} else {
				if (result.getCode() == 0) {
					// Result code 12 tells the caller that a contact was added.
					AddContectActivity.this.setResult(12);
					AddContectActivity.this.overridePendingTransition(R.anim.anim_fragment_close_in,
							R.anim.anim_fragment_close_out);
					GHCApplication.getInstance().removeActivity(AddContectActivity.this);
				} else {
					Toast.makeText(AddContectActivity.this, result.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
			// Closes the dialog after every branch, including the error toasts.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	/**
	 * 异步线程取消回调
	 */
	class DialogCancelListener implements DialogUtils.CancelCallback {
		@Override
		public void onCancel() {
			// cancel(true) may interrupt the request. After a cancel, onPostExecute does not run,
			// so showResult and its toasts are skipped.
			addTask.cancel(true);
			Toast.makeText(
					AddContectActivity.this.getApplicationContext(),
					AddContectActivity.this.getString(R.string.operation_cancel),
					Toast.LENGTH_LONG).show();
		}
	}
}
