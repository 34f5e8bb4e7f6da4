/*
 * Collects feedback text, a phone number and an email address and posts them to a feedback web
 * service. submitFeedback checks the network and the fields in a fixed order and reports the first
 * problem as a Message to handler; only when all checks pass does it start FeedbackTask. The task
 * opens loadingDialog and posts the three values as a UTF-8 form from a worker thread. It reads
 * the JSON reply through readStream, and showResult toasts the outcome and closes the dialog. task
 * and loadingDialog are shared with CancelListener and onDestroy.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private TextView title;
	private View leftButton, rightButton;
	private EditText contentEdit;
	/**
	 * Package-private, so same-package classes such as the watcher and focus listeners built with
	 * this activity can reach these views.
	 */
	EditText phoneEdit, emailEdit;
	TextView leftText;
	private Button submitButton;
	private FeedbackTask task;
	Dialog loadingDialog;
	/**
	 * Both helpers are created during field initialisation with this activity, before onCreate
	 * runs; contentWatcher is attached to contentEdit in initViews.
	 */
	TextWatcher contentWatcher = new FeedbackTextWatcher(this);
	Handler handler = new FeedbackHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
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
		title = (TextView) findViewById(R.id.TextViewTitle);
		title.setText(R.string.about_feedback);
		leftButton = findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		contentEdit = (EditText) findViewById(R.id.content);
		contentEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
		phoneEdit = (EditText) findViewById(R.id.phone);
		emailEdit = (EditText) findViewById(R.id.email);
		leftText = (TextView) findViewById(R.id.leftText);
		submitButton = (Button) findViewById(R.id.submit);
		contentEdit.addTextChangedListener(contentWatcher);
		phoneEdit.setOnFocusChangeListener(new FeedbackPhoneFocusListener(this));
		emailEdit.setOnFocusChangeListener(new FeedbackEmailFocusListener(this));
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			goBack(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			goHome(v);
			break;
		case R.id.submit:
			submitFeedback(v);
			break;
		}
	}

	private void submitFeedback(View v) {
		// One Message per tap: what 2 signals no network, and what 501 carries a validation text
		// under the key "info". It goes unused when the task starts.
		Message message = new Message();
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			message.what = 2;
			handler.sendMessage(message);
		} else if ("".equals(contentEdit.getText().toString().trim())) {
			message.what = 501;
			Bundle bundle = new Bundle();
			bundle.putString("info", "内容不能为空");
			message.setData(bundle);
			handler.sendMessage(message);
		} else if ("".equals(phoneEdit.getText().toString().trim())) {
			message.what = 501;
			Bundle bundle = new Bundle();
			bundle.putString("info", "手机号码不能为空");
			message.setData(bundle);
			handler.sendMessage(message);
		} else if (phoneEdit.getText().toString().startsWith("1")
				&& phoneEdit.getText().toString().trim().toCharArray().length == 11) {
			if ("".equals(emailEdit.getText().toString().trim())) {
				message.what = 501;// 错误反馈
				Bundle bundle = new Bundle();
				bundle.putString("info", "邮箱不能为空");
				message.setData(bundle);
				handler.sendMessage(message);
			} else if (!emailEdit.getText().toString().trim().contains("@")) {
				message.what = 501;
				Bundle bundle = new Bundle();
				bundle.putString("info", "邮箱格式不正确");
				message.setData(bundle);
				handler.sendMessage(message);
			} else {
				String content = contentEdit.getText().toString().trim();
				String tel = phoneEdit.getText().toString().trim();
				String email = emailEdit.getText().toString().trim();
				// A fresh task each time, since an AsyncTask executes only once; the field lets
				// CancelListener reach it.
				task = new FeedbackTask();
				task.execute(new String[] { content, tel, email });
			}
		} else {
			message.what = 501;
			Bundle bundle = new Bundle();
			bundle.putString("info", "手机号码不正确");
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	private void goHome(View view) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	private void goBack(View view) {
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	/**
	 * Concatenates lines with their line breaks dropped. On an IOException mid-read it returns
	 * what was read so far, and the finally block closes the stream in every case.
	 */
	private String readStream(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder buffer = new StringBuilder();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}

	@Override
	protected void onDestroy() {
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	class FeedbackTask extends AsyncTask<String, Void, HttpResult> {

		private String tag = "异步任务";

		@Override
		protected HttpResult doInBackground(String... params) {
			return sendFeedback(params);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = DialogUtils
					.createLoadingDialog(
							FeedbackActivity.this,
							FeedbackActivity.this.getResources().getString(
									R.string.loading_process),
							new CancelListener());
			loadingDialog.show();
		}

		protected HttpResult sendFeedback(String... params) {
			Log.i(tag, "doInBackground(Params... params) called");
			// Created up front, so every path returns a non-null result with code 0 or 999.
			HttpResult result = new HttpResult();
			try {
				String url = "http://service.trainbooking.example/cfeedback/mobileproposal/";
				HttpPost request = new HttpPost(url);
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("content", params[0]));
				postParameters.add(new BasicNameValuePair("tel", params[1]));
				postParameters.add(new BasicNameValuePair("email", params[2]));
				request.setEntity(new UrlEncodedFormEntity(postParameters,
						HTTP.UTF_8));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(request);
				String responseData = readStream(response.getEntity().getContent());
				System.out.println(responseData);
				JSONObject jObject = new JSONObject(responseData);
				// Code 0 only means the reply parsed as JSON and had an "info" field; invalid
				// JSON, a missing field or any transport error throws and becomes 999.
				String message = jObject.getString("info");
				result.setCode(0);
				result.setMessage(message);
			} catch (Exception e) {
				Log.e(tag, String.valueOf(e.getMessage()));
				result.setCode(999);
			}
			return result;
		}

		protected void showResult(HttpResult result) {
			Log.i(tag, "onPostExecute(Result result) called");
			// The network check comes first, so connectivity lost after the request hides even a
			// successful reply behind the no-network message.
			if (!NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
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
				// On code 0 the fixed success string is shown, not the server's "info" message
				// stored in the result.
				Toast.makeText(
						FeedbackActivity.this,
						getApplication().getResources().getString(
								R.string.success_feedback), Toast.LENGTH_SHORT)
						.show();
				GHCApplication.getInstance().removeActivity(
						FeedbackActivity.this);
			} else {
				Toast.makeText(FeedbackActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Runs after every branch, so the dialog closes whatever the outcome.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * cancel(true) may interrupt the request thread; a cancelled AsyncTask skips onPostExecute, so
	 * showResult never runs for that submission.
	 */
	class CancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			// cancel the waiting task
			task.cancel(true);
			Toast.makeText(getApplicationContext(),
					getString(R.string.operation_cancel), Toast.LENGTH_LONG)
					.show();
		}
	}

}
