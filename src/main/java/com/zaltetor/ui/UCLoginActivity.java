/*
 * Signs a user in either with a username and password or with a phone number and a code sent by
 * SMS, showing one of two panels picked by a tab whose choice is saved in the "config"
 * preferences. Clicks go through onClick to helpers that check the input and start one of three
 * AsyncTasks. Each task shows the shared loadingDialog, runs its PassportClient call in the
 * background, turns any exception into a local result with code 999, and handles the HttpResult on
 * the UI thread. A successful login copies the account fields into GHCApplication.profile and the
 * "user" preferences, then hands this activity to GHCApplication.removeActivity. While the code
 * panel is visible, an SMS receiver fills the code box from incoming messages.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.DialogUtils.CancelCallback;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.SmsCodeParser;
import com.zaltetor.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * loadingDialog is overwritten by whichever task starts last. The three cancel listeners reach
 * their task only through loginTask, sendCodeTask and randomLoginTask, so each field is assigned
 * before its task is executed.
 */
public class UCLoginActivity extends Activity implements View.OnClickListener {

	private ImageView registerView;
	private TextView titleView;
	private ImageView titleBtnLeft;
	private EditText usernameEdit;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText randomCodeEdit;

	private LinearLayout loginButton;
	private CheckBox rememberCheckBox;
	private LinearLayout rememberLayout;

	private LoginTask loginTask;
	private RandomLoginTask randomLoginTask;
	private SendCodeTask sendCodeTask;
	/**
	 * Backs the "config" file; the keys remember, login_tab_left, autoLogin and loginRandomFlag
	 * are read or written through it.
	 */
	SharedPreferences prefs;
	Dialog loadingDialog;
	Class nextClass = null;
	HashMap argMap = null;
	TextView getCodeView;

	private LinearLayout commonLoginLayout;
	private TextView commonLoginTab;
	private LinearLayout randomCodeLayout;
	private TextView randomCodeTab;

	/**
	 * Gets its SSO handlers in onCreate; onActivityResult later looks up the matching handler by
	 * request code.
	 */
	final UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.share",
			RequestType.SOCIAL);
	/**
	 * Set from the "from_order" extra; on a successful login it causes one setResult(RESULT_OK)
	 * and is then cleared.
	 */
	Boolean fromOrder = false;
	private SmsReceiver smsReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before initViews, because initViews reads login_tab_left from it.
		prefs = this.getSharedPreferences("config", MODE_PRIVATE);
		setContentView(R.layout.activity_uc_login);
		GHCApplication.getInstance().addActivity(this);
		// A user already of type 1 is sent to UCMainActivity. There is no return here, so the
		// extras and views below are still set up for this activity.
		if (GHCApplication.profile.getUserType() == 1) {
			Intent intent = new Intent(this, UCMainActivity.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			GHCApplication.getInstance().removeActivity(this);
		}
		Bundle data = getIntent().getExtras();
		if (data != null) {
			if (data.getSerializable("next") != null) {
				this.nextClass = (Class) data.getSerializable("next");
			}
			if (data.getSerializable("argv") != null) {
				this.argMap = (HashMap) data.getSerializable("argv");
			}
			// getBoolean returns false when the key is absent, so fromOrder stays false unless the
			// caller set it.
			if (data.getBoolean("from_order")) {
				this.fromOrder = true;
			}
		}
		// Created before initViews, because initViews ends in switchLoginTab, which registers this
		// receiver right away when the code tab was last chosen.
		smsReceiver = new SmsReceiver();
		// 初始化控件
		initViews();

		// 添加新浪微博SSO授权
		socialService.getConfig().setSsoHandler(new SinaSsoHandler());

		// 添加腾迅微博SSO授权
		socialService.getConfig().setSsoHandler(new TencentWBSsoHandler());
	}

	@Override
	public void onResume() {
		// Restored on every resume; when "remember" was never stored, the box starts checked.
		boolean remember = prefs.getBoolean("remember", true);
		rememberCheckBox.setChecked(remember);

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化控件
	 * 
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.uc_login);
		titleBtnLeft = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		titleBtnLeft.setOnClickListener(this);

		registerView = (ImageView) findViewById(R.id.view_registe);
		registerView.setOnClickListener(this);

		commonLoginTab = (TextView) findViewById(R.id.tv_common_login);
		commonLoginTab.setOnClickListener(this);
		randomCodeTab = (TextView) findViewById(R.id.tv_random_code_login);
		randomCodeTab.setOnClickListener(this);

		// Defaults to true, so the first launch shows the password panel.
		boolean isLeft = prefs.getBoolean("login_tab_left", true);

		commonLoginLayout = (LinearLayout) findViewById(R.id.ll_common_login);
		randomCodeLayout = (LinearLayout) findViewById(R.id.ll_random_code_login);

		usernameEdit = (EditText) findViewById(R.id.username_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		phoneEdit = (EditText) findViewById(R.id.et_phone_number);
		randomCodeEdit = (EditText) findViewById(R.id.ev_random_code);
		getCodeView = (TextView) findViewById(R.id.tv_get_random_code);
		getCodeView.setOnClickListener(this);
		loginButton = (LinearLayout) findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);

		rememberCheckBox = (CheckBox) findViewById(R.id.cb_remember);
		rememberLayout = (LinearLayout) findViewById(R.id.checkbox_l);
		rememberLayout.setOnClickListener(this);

		// Runs last, after every view is found, since switchLoginPanel touches both layouts, both
		// edit fields and the SMS receiver.
		switchLoginTab(Boolean.valueOf(isLeft));
	}

	@Override
	public void onClick(View v) {
		// A view id not listed here does nothing.
		switch (v.getId()) {
		case R.id.tv_common_login:// 普通登录面板
			switchLoginTab(true);
			break;
		case R.id.tv_random_code_login:// 随机码登录面板
			switchLoginTab(false);
			break;
		case R.id.login_btn: // 登录
			handleLogin(v);
			break;
		case R.id.checkbox_l: // 点击布局改变记住密码选项
			toggleRemember(v);
			break;
		case R.id.view_registe: // 转到注册页面
			openRegister(v);
			break;
		case R.id.CommonTitleViewBtnLeft: // 关闭当前页面
			closeActivity(v);
			break;
		case R.id.tv_get_random_code:
			requestSmsCode();
			break;
		}
	}

	/**
	 * startCountdown sets this to 0 just before posting resendRunnable.
	 */
	int countdown;

	/**
	 * Runs the phone-and-code login. execute must receive a String[] of {mobile, code}, because
	 * doInBackground casts its params to String[].
	 */
	class RandomLoginTask extends AsyncTask {
		private String taskTag = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {// 第二步,业务处理
			// The cast works because a String[] passed to the raw execute(Object...) becomes the
			// varargs array itself and is not wrapped.
			String[] loginParams = (String[]) params;
			return loginWithCode(loginParams);
		}

		@Override
		protected void onPostExecute(Object result) {// 第三步
			HttpResult response = (HttpResult) result;
			onRandomLoginResult(response);
		}

		@Override
		protected void onPreExecute() {// 第一步,开启显示框
			// Replaces the shared loadingDialog; cancelling it stops randomLoginTask.
			loadingDialog = DialogUtils.createLoadingDialog(UCLoginActivity.this, getResources().getString(
					R.string.loading_process), new RandomLoginCancelListener());
			loadingDialog.show();
		}

		protected HttpResult loginWithCode(String... params) {
			Log.i(taskTag, "doInBackground(Params... params) called");
			try {
				// Uses loginRandomFlag when stored and otherwise a device id generated now;
				// nothing in this class writes loginRandomFlag.
				String flag = prefs.getString("loginRandomFlag", CommonUtil.generateDeviceId(getApplicationContext()));
				PassportClient pc = new PassportClient();
				// Mobile and code are encoded with the one-argument URLEncoder.encode, so a space
				// becomes "+" (for example "12 34" becomes "12+34").
				return pc.checkRandCode(URLEncoder.encode(params[0]), flag, URLEncoder.encode(params[1]));
			} catch (Exception e) {
				Log.e(taskTag, String.valueOf(e.getMessage()));
				HttpResult error = new HttpResult();
				// 999 marks a local failure, so onRandomLoginResult shows notice_no_data instead
				// of a server message.
				error.setCode(999);
				return error;
			}
		}

		protected void onRandomLoginResult(HttpResult result) {
			Log.i(taskTag, "onPostExecute(Result result) called");
			// The network check comes first, so with no connection the notice_nonet toast is shown
			// even when a result arrived.
			if (!NetworkUtils.isNetworkAvailable(UCLoginActivity.this)) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet), Toast.LENGTH_LONG).show();
			} else if (result == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata), Toast.LENGTH_LONG).show();
			} else if (result.getCode() == 999) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data), Toast.LENGTH_LONG).show();
			} else if (result.getCode() == 200) {
				// Success needs code 200 and non-empty data. A 200 with null or empty data shows
				// the server message instead.
				if (result.getData() != null && !"".equals(result.getData())) {
					TicketOrder account = (TicketOrder) result.getData();
					GHCApplication.getInstance();
					UserProfile loggedIn = GHCApplication.profile;
					loggedIn.setUserId(account.getId());
					loggedIn.setUserType(1);
					loggedIn.setMobile(account.getMobile());
					loggedIn.setName(account.getName());
					loggedIn.setPassword(account.getPassword());
					loggedIn.setUsername(account.getUsername());
					loggedIn.setEmail(account.getEmail());
					// The "user" file with islogin=1, plus autoLogin=true in "config", records the
					// session under the same keys LoginTask writes.
					SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
					Editor editor = preferences.edit();// 获取编辑器
					editor.putString("id", loggedIn.getUserId());
					editor.putString("username", loggedIn.getUsername());
					editor.putString("mobile", loggedIn.getMobile());
					editor.putString("email", loggedIn.getEmail());
					editor.putString("password", loggedIn.getPassword());
					editor.putString("name", loggedIn.getName());
					editor.putInt("islogin", 1);
					editor.commit();
					prefs.edit().putBoolean("autoLogin", true).commit();
					GHCApplication.profile = loggedIn;
					// Only a caller that passed from_order gets RESULT_OK. Clearing the flag keeps
					// a second success from setting it again.
					if (fromOrder) {
						fromOrder = false;
						setResult(RESULT_OK);
					}
					overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
					GHCApplication.getInstance().removeActivity(UCLoginActivity.this);
				} else {
					Toast.makeText(UCLoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else if (result.getCode() == 404) {
				Toast.makeText(UCLoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(UCLoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Runs after every branch, so the dialog closes on failures as well as on success.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.cancel();
		}
	}

	/**
	 * Field initializers run before onCreate. Both startCountdown and the 202 branch of
	 * SendCodeTask post resendRunnable on this handler.
	 */
	Handler handler = new LoginHandler(this);

	Runnable resendRunnable = new LoginCountdownTask(this);

	private void requestSmsCode() {
		String phone = phoneEdit.getText().toString().trim();
		if (phone == null || "".equals(phone)) {
			ToastUtil.show(getApplicationContext(), "手机号码不能为空");
		} else if (phone.toCharArray().length != 11) {
			ToastUtil.show(getApplicationContext(), "手机号码不合法");
		} else {
			// Assigned before execute so that SendCodeCancelListener can cancel it.
			sendCodeTask = new SendCodeTask();
			sendCodeTask.execute(new String[] { phoneEdit.getText().toString().trim() });
		}
	}

	class SendCodeTask extends AsyncTask {
		private String taskTag = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {// 第二步,业务处理
			String[] loginParams = (String[]) params;
			return requestCode(loginParams);
		}

		@Override
		protected void onPostExecute(Object result) {// 第三步
			HttpResult response = (HttpResult) result;
			onCodeResult(response);
		}

		@Override
		protected void onPreExecute() {// 第一步,开启显示框
			loadingDialog = DialogUtils.createLoadingDialog(UCLoginActivity.this, getResources().getString(
					R.string.loading_process), new SendCodeCancelListener());
			loadingDialog.show();
		}

		protected HttpResult requestCode(String... params) {
			Log.i(taskTag, "doInBackground(Params... params) called");
			try {
				// Always sends a newly generated device id, while RandomLoginTask prefers
				// loginRandomFlag from prefs.
				String device = CommonUtil.generateDeviceId(getApplicationContext());
				return new PassportClient().sendRandCode(params[0], device);
			} catch (Exception e) {
				Log.e(taskTag, String.valueOf(e.getMessage()));
				HttpResult error = new HttpResult();
				error.setCode(999);
				return error;
			}
		}

		protected void onCodeResult(HttpResult result) {
			Log.i(taskTag, "onPostExecute(Result result) called");
			if (!NetworkUtils.isNetworkAvailable(UCLoginActivity.this)) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet), Toast.LENGTH_LONG).show();
			} else if (result == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata), Toast.LENGTH_LONG).show();
			} else if (result.getCode() == 999) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data), Toast.LENGTH_LONG).show();
			} else if (result.getCode() == 200) {
				// 200 goes through startCountdown, which resets countdown, makes getCodeView
				// unclickable and posts resendRunnable.
				startCountdown();
			} else if (result.getCode() == 202) {
				Toast.makeText(UCLoginActivity.this, "验证码已发送,请注意查收!",
						Toast.LENGTH_LONG).show();
				// 202 only shows a toast and posts resendRunnable. It does not reset countdown or
				// disable getCodeView, unlike the 200 branch.
				handler.postDelayed(resendRunnable,1000);
			} else if (result.getCode() == 404) {
				Toast.makeText(UCLoginActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(UCLoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.cancel();
		}
	}

	/**
	 * 转换登录tab
	 */
	private void switchLoginTab(Boolean isLeft) {
		if (isLeft) {// 普通登录
			commonLoginTab.setBackgroundResource(R.color.transparent);
			randomCodeTab.setBackgroundResource(R.drawable.login_tab_right);
			switchLoginPanel(R.id.ll_common_login);
		} else {// 验证码登录
			commonLoginTab.setBackgroundResource(R.drawable.login_tab_left);
			randomCodeTab.setBackgroundResource(R.color.transparent);
			switchLoginPanel(R.id.ll_random_code_login);
		}
		// Saved so that initViews reopens the same tab next time; commit writes the value before
		// returning.
		prefs.edit().putBoolean("login_tab_left", isLeft).commit();
	}

	/**
	 * 验证码发送成功后启动定时任务
	 */
	private void startCountdown() {
		// countdown is zeroed before the first post. getCodeView is made unclickable here, and
		// nothing in this class makes it clickable again.
		countdown = 0;
		getCodeView.setClickable(false);
		Toast.makeText(getApplicationContext(), "验证码发送成功，如果您长时间未收到，请确认是否被安全软件拦截！",
				Toast.LENGTH_LONG).show();
		handler.postDelayed(resendRunnable, 1000);
	}

	private void switchLoginPanel(int panelId) {
		// Showing the code panel registers the SMS receiver and leaving it unregisters it, so
		// codes are read only while this panel is visible.
		if (panelId == R.id.ll_random_code_login) {// 随机码登录面板
			commonLoginLayout.setVisibility(View.GONE);
			randomCodeLayout.setVisibility(View.VISIBLE);
			phoneEdit.requestFocus();
			registerSmsReceiver();
		} else {// 普通登录面板
			commonLoginLayout.setVisibility(View.VISIBLE);
			randomCodeLayout.setVisibility(View.GONE);
			usernameEdit.requestFocus();
			unregisterSmsReceiver();
		}
	}

	/**
	 * 改变【记住密码】的选项
	 * 
	 * @param v
	 */
	private void toggleRemember(View v) {
		Editor editor = prefs.edit();
		// The new state is the opposite of the checkbox's current state. Taps reach this method
		// through the surrounding rememberLayout.
		if (rememberCheckBox.isChecked()) {
			editor.putBoolean("remember", false);
			rememberCheckBox.setChecked(false);
		} else {
			editor.putBoolean("remember", true);
			rememberCheckBox.setChecked(true);
		}
		editor.commit();
	}

	/**
	 * 登录（普通登录或验证码登录）
	 * 
	 * @param v
	 */
	private void handleLogin(View v) {
		// Connectivity is checked before any input is read.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {// 没有网络连接
			ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_nonet));
			return;
		}
		// The visible panel, not the saved tab preference, decides which login runs.
		if (randomCodeLayout.getVisibility() == View.VISIBLE) {
			// The code path trims its input, while the password path below does not, so spaces
			// there are sent as typed.
			String mobile = phoneEdit.getText().toString().trim();
			String randCode = randomCodeEdit.getText().toString().trim();
			// 有任意一个输入框为空，弹出提示信息。
			if (mobile.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.username_empty));
				return;
			}
			if (randCode.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.random_code_empty));
				return;
			}
			randomLoginTask = null;
			// A new task is built on every tap, because an AsyncTask instance can be executed only
			// once.
			randomLoginTask = new RandomLoginTask();
			randomLoginTask.execute(new String[] { mobile, randCode });
		} else {
			String username = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			// 有任意一个输入框为空，弹出提示信息。
			if (username.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.username_empty));
				return;
			}
			if (password.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.password_empty));
				return;
			}
			loginTask = null;
			loginTask = new LoginTask();
			loginTask.execute(new String[] { username, password });// 执行登录任务
		}
	}

	/**
	 * 开启注册页面
	 * 
	 * @param v
	 */
	private void openRegister(View v) {
		Intent intent = new Intent(UCLoginActivity.this, UCRegisteActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
	}

	/**
	 * 关闭当前Activity
	 * 
	 * @param v
	 */
	private void closeActivity(View v) {
		// Hands the activity to removeActivity, then applies the closing animation pair.
		GHCApplication.getInstance().removeActivity(UCLoginActivity.this);
		overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
	}

	/**
	 * 登录异步任务
	 * 
	 * 
	 */
	class LoginTask extends AsyncTask {

		private String taskTag = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {// 第二步,业务处理
			String[] loginParams = (String[]) params;
			return login(loginParams);
		}

		@Override
		protected void onPostExecute(Object result) {// 第三步
			HttpResult response = (HttpResult) result;
			onLoginResult(response);
		}

		@Override
		protected void onPreExecute() {// 第一步,开启显示框
			// Replaces the shared loadingDialog; cancelling it stops loginTask.
			loadingDialog = DialogUtils.createLoadingDialog(UCLoginActivity.this, getResources().getString(
					R.string.loading_process), new LoginCancelListener());
			loadingDialog.show();
		}

		protected HttpResult login(String... params) {
			Log.i(taskTag, "doInBackground(Params... params) called");
			try {
				PassportClient pc = new PassportClient();
				// Username and password are passed as typed, without URL encoding, unlike the code
				// login.
				return pc.login(params[0], params[1]);
			} catch (Exception e) {
				Log.e(taskTag, String.valueOf(e.getMessage()));
				HttpResult error = new HttpResult();
				error.setCode(999);
				return error;
			}
		}

		protected void onLoginResult(HttpResult result) {
			Log.i(taskTag, "onPostExecute(Result result) called");
			if (!NetworkUtils.isNetworkAvailable(UCLoginActivity.this)) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet), Toast.LENGTH_LONG).show();
			} else if (result == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata), Toast.LENGTH_LONG).show();
			} else if (result.getCode() == 999) {
				Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data), Toast.LENGTH_LONG).show();
			} else if (result.getCode() == 0) {
				TicketOrder account = (TicketOrder) result.getData();
				UserProfile loggedIn = new UserProfile();
				String userId = account.getId();
				// A null id is stored as "", so the "id" preference is never null. The other
				// fields are stored as returned.
				loggedIn.setUserId(userId == null ? "" : userId);
				loggedIn.setUsername(account.getUsername());
				loggedIn.setMobile(account.getMobile());
				loggedIn.setEmail(account.getEmail());
				loggedIn.setPassword(account.getPassword());
				loggedIn.setName(account.getName());
				loggedIn.setUserType(1);

				SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
				Editor editor = preferences.edit();// 获取编辑器
				editor.putString("id", loggedIn.getUserId());
				editor.putString("username", loggedIn.getUsername());
				editor.putString("mobile", loggedIn.getMobile());
				editor.putString("email", loggedIn.getEmail());
				editor.putString("password", loggedIn.getPassword());
				editor.putString("name", loggedIn.getName());
				editor.putInt("islogin", 1);
				editor.commit();
				prefs.edit().putBoolean("autoLogin", true).commit();

				GHCApplication.profile = loggedIn;
				if (fromOrder) {
					fromOrder = false;
					setResult(RESULT_OK);
				}
				overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
				// No startActivity follows, so the next screen depends on what removeActivity
				// does.
				GHCApplication.getInstance().removeActivity(UCLoginActivity.this);
			} else {
				Toast.makeText(UCLoginActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Closes the dialog after both success and failure.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.cancel();
		}
	}

	class LoginCancelListener implements CancelCallback {

		@Override
		public void onCancel() {
			// cancel(true) interrupts the background thread. AsyncTask then calls onCancelled
			// instead of onPostExecute, so onLoginResult never runs for this task.
			loginTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}

	class SendCodeCancelListener implements CancelCallback {

		@Override
		public void onCancel() {
			// Cancelling the send means onCodeResult is skipped, so no countdown starts.
			sendCodeTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}

	class RandomLoginCancelListener implements CancelCallback {

		@Override
		public void onCancel() {
			// Cancelling skips onRandomLoginResult, so the profile and preferences stay unchanged.
			randomLoginTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * SSO授权结果回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**
		 * 使用SSO授权必须添加如下代码
		 */
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
		// Only request codes that have a registered SSO handler are forwarded; all results still
		// reach super.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean receiverRegistered = false;

	public void registerSmsReceiver() {

		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Receivers with higher priority are reached first when the SMS broadcast is ordered.
		filter.setPriority(1000);
		this.registerReceiver(smsReceiver, filter);
		// This flag lets unregisterSmsReceiver and onDestroy skip unregisterReceiver when nothing
		// is registered, which would otherwise throw IllegalArgumentException.
		receiverRegistered = true;
	}

	public void unregisterSmsReceiver() {
		// Switching to the password panel before the code tab was ever shown reaches this with the
		// flag false and does nothing.
		if (smsReceiver != null && receiverRegistered) {
			this.unregisterReceiver(smsReceiver);
			receiverRegistered = false;
		}
	}

	class SmsReceiver extends BroadcastReceiver {
		private String logTag = "SmsReciver";
		private String lastCode;

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// The "pdus" extra holds one raw byte array for each part of the message.
			Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus != null && pdus.length > 0) {
				SmsMessage[] message = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					byte[] pdu = (byte[]) pdus[i];
					message[i] = SmsMessage.createFromPdu(pdu);
				}
				for (SmsMessage currentMessage : message) {
					String body = currentMessage.getMessageBody(); // 得到短信的内容
					String originAddress = currentMessage.getOriginatingAddress(); // 获取发送方号码
					// lastCode is overwritten for each part, so the result for the last part wins.
					lastCode = SmsCodeParser.extractCode(context, originAddress, body);
				}
			}
			// lastCode is a field, so a broadcast with no pdus writes the code from an earlier
			// message again.
			if (lastCode != null)
				randomCodeEdit.setText(lastCode);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes a receiver that is still registered to this activity when it is destroyed, and
		// the flag prevents a second removal.
		if (smsReceiver != null && receiverRegistered) {
			this.unregisterReceiver(smsReceiver);
			receiverRegistered = false;
		}
	}

}
