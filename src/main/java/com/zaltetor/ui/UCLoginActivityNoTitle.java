/*
 * Runs a login screen with two forms, username and password or phone number plus one-time code,
 * switched by two tabs whose last choice is stored in the "config" preferences. Each network call
 * runs in its own AsyncTask. onPreExecute shows the shared loading dialog, whose cancel callback
 * cancels that task; doInBackground calls PassportClient and turns any exception into a result
 * with code 999. onPostExecute either toasts an error or saves the user to the "user" preferences,
 * sets GHCApplication.profile and opens MainActivity. While the code form is shown, an SMS
 * receiver fills the code field from incoming messages, and a handler-posted runnable drives the
 * resend step after a code is sent.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

import java.net.URLEncoder;
import java.util.HashMap;

public class UCLoginActivityNoTitle extends Activity implements View.OnClickListener {
    /**
     * Filled from the "next" and "argv" extras of the starting intent when present; both stay null
     * when there are no extras or the keys are absent.
     */
    private Class nextClass = null;
    private HashMap extraArgs = null;

    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox rememberCheckBox;
    private LinearLayout rememberLayout;

    private EditText phoneEdit;
    private EditText randomCodeEdit;
    private LinearLayout loginButton;
    /**
     * Package-private, like countdownSeconds and handler, so other code in this package can reach
     * it; startCountdown makes it unclickable when a code has been sent.
     */
    TextView getCodeButton;

    /**
     * Shared by all three tasks: each onPreExecute replaces it with a new dialog, and each
     * onPostExecute cancels whichever dialog is stored here if it is still showing.
     */
    Dialog loadingDialog;
    private LoginTask loginTask;
    private SendCodeTask sendCodeTask;
    private RandomLoginTask randomLoginTask;
    private TextView commonLoginTab;
    private TextView randomCodeTab;
    private LinearLayout commonLoginLayout;
    private LinearLayout randomCodeLayout;
    /**
     * Private "config" file holding "login_tab_left", "remember" and "autoLogin"; it must be set
     * before initViews and onResume because both read it.
     */
    SharedPreferences prefs;

    final UMSocialService shareService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

    private SmsReceiver smsReceiver;
    /**
     * Tracks registration so unregisterReceiver, which throws IllegalArgumentException for a
     * receiver that is not registered, is called only after registerSmsReceiver.
     */
    private boolean receiverRegistered = false;
    int countdownSeconds;
    /**
     * Both the handler and the resend runnable are built from this activity during field
     * initialization, before onCreate runs.
     */
    Handler handler = new NoTitleLoginHandler(this);

    Runnable resendCodeRunnable = new CodeCountdownTask(this);



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Assigned first because initViews calls switchTab, which both reads and commits the tab
        // preference.
        prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_uc_login_no_title);
        GHCApplication.getInstance().addActivity(this);

        // User type 1 is what both successful login paths write into the profile; the user-center
        // screen is started, but this activity is not finished, so it stays on the stack and the
        // rest of onCreate still runs.
        if (GHCApplication.profile.getUserType() == 1) {
			Intent intent= new Intent(this, UCMainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
		}

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getSerializable("next") != null) {
                nextClass = (Class)bundle.getSerializable("next");
            }
            if (bundle.getSerializable("argv") != null) {
                extraArgs = (HashMap)bundle.getSerializable("argv");
            }
        }
        // Created before initViews because switchTab may show the code form, which registers this
        // receiver at once.
        smsReceiver = new SmsReceiver();


        initViews();

        // 设置新浪SSO handler
        shareService.getConfig().setSsoHandler(new SinaSsoHandler());
	}

    /**
     * The checkbox is restored every time the activity returns to the foreground; with no saved
     * value it defaults to checked.
     */
    @Override
    public void onResume() {
        // 读取记住我配置
        boolean isRemember = prefs.getBoolean("remember", true);
        rememberCheckBox.setChecked(isRemember);
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	/**
	 * Binds every view and routes all clickable ones to onClick; the checkbox row, not the
	 * checkbox itself, takes the click. The stored tab is applied last, defaulting to true, which
	 * opens the password form.
	 */
	private void initViews() {

        usernameEdit = (EditText) this.findViewById(R.id.username_edit);
        passwordEdit = (EditText) this.findViewById(R.id.password_edit);
        loginButton = (LinearLayout) this.findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        commonLoginTab = (TextView) this.findViewById(R.id.tv_common_login);
        commonLoginTab.setOnClickListener(this);
        randomCodeTab = (TextView) this.findViewById(R.id.tv_random_code_login);
        randomCodeTab.setOnClickListener(this);

        boolean loginTabLeft = prefs.getBoolean("login_tab_left", true);

        commonLoginLayout = (LinearLayout) this.findViewById(R.id.ll_common_login);
        randomCodeLayout = (LinearLayout) this.findViewById(R.id.ll_random_code_login);

        phoneEdit = (EditText) this.findViewById(R.id.et_phone_number);
        randomCodeEdit = (EditText) this.findViewById(R.id.ev_random_code);
        getCodeButton = (TextView) this.findViewById(R.id.tv_get_random_code);
        getCodeButton.setOnClickListener(this);

        rememberCheckBox = (CheckBox)this.findViewById(R.id.cb_remember);
        rememberLayout = (LinearLayout)this.findViewById(R.id.checkbox_l);
        rememberLayout.setOnClickListener(this);

        // Must run after every findViewById above, since showLoginForm touches both layouts and
        // both focus targets and may register the SMS receiver.
        switchTab(loginTabLeft);
    }

    @Override
    public void onClick(View v) {
        // The view id selects the action; unknown ids are ignored.
        switch (v.getId()) {
            case R.id.tv_common_login:
                switchTab(true);
                break;
            case R.id.tv_random_code_login:
                switchTab(false);
                break;
            case R.id.checkbox_l:
                toggleRemember(v);
                break;
            case R.id.tv_get_random_code:
                requestRandomCode();
                break;
            case R.id.login_btn:
                attemptLogin(v);
                break;
            default:
                break;
        }
    }

    /**
     * Only two checks are made on the trimmed text: it must not be empty and it must be exactly 11
     * characters long. For example "12345" gives the second toast, and any 11 characters pass.
     */
    private void requestRandomCode() {
        String requestPhoneNumber = phoneEdit.getText().toString().trim();
        if (null == requestPhoneNumber || "".equals(requestPhoneNumber)) {
            ToastUtil.show(getApplicationContext(), "手机号码不能为空");
            return;
        }
        if (requestPhoneNumber.toCharArray().length != 11) {
            ToastUtil.show(getApplicationContext(), "手机号码不合法");
            return;
        }

        // A new task per request, because an AsyncTask instance can be executed only once; the
        // field lets SendCodeCancelListener cancel it.
        sendCodeTask = new SendCodeTask();
        sendCodeTask.execute(phoneEdit.getText().toString().trim());
    }

    /**
     * True shows the password form and false the code form; the chosen tab gets a transparent
     * background and the other gets its tab drawable. The choice is committed synchronously, so
     * the next launch opens the same tab.
     */
    private void switchTab(Boolean loginTabLeft) {
        if (loginTabLeft) {
            commonLoginTab.setBackgroundResource(R.color.transparent);
            randomCodeTab.setBackgroundResource(R.drawable.login_tab_right);
            showLoginForm(R.id.ll_common_login);
        } else {
            commonLoginTab.setBackgroundResource(R.drawable.login_tab_left);
            randomCodeTab.setBackgroundResource(R.color.transparent);
            showLoginForm(R.id.ll_random_code_login);
        }
        prefs.edit().putBoolean("login_tab_left", loginTabLeft).commit();
    }

    /**
     * 启动重发验证码定时任务
     */
    private void startCountdown() {
        // Resets the counter, disables the code button, and posts the resend runnable one second
        // ahead; the receiver is registered so the arriving code can be filled in.
        countdownSeconds = 0;
        getCodeButton.setClickable(false);
        Toast.makeText(getApplicationContext(), "验证码发送成功，如果您长时间未收到，请确认是否被安全软件拦截！", Toast.LENGTH_LONG).show();
        handler.postDelayed(resendCodeRunnable, 1000);
        registerSmsReceiver();
    }

    /**
     * Any id other than the code layout shows the password form. The SMS receiver is registered
     * only while the code form is visible and unregistered when the password form is shown.
     */
    private void showLoginForm(int formId) {
        if (formId == R.id.ll_random_code_login) {
            commonLoginLayout.setVisibility(View.GONE);
            randomCodeLayout.setVisibility(View.VISIBLE);
            phoneEdit.requestFocus();
            registerSmsReceiver();
        } else {
            commonLoginLayout.setVisibility(View.VISIBLE);
            randomCodeLayout.setVisibility(View.GONE);
            usernameEdit.requestFocus();
            unregisterSmsReceiver();
        }
    }

    /**
     * The network is checked first, and then the visible layout decides the login path. Only
     * fields that are exactly empty are rejected; the text is passed on untrimmed.
     */
    private void attemptLogin(View v) {
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_nonet));
            return;
        }

        if (randomCodeLayout.getVisibility() == View.VISIBLE) {
            String phoneNumber = phoneEdit.getText().toString();
            String randomCode = randomCodeEdit.getText().toString();
            if (phoneNumber.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.username_empty));
                return;
            }
            if (randomCode.equals("")) {
                ToastUtil.show(this, getApplication().getResources().getString(R.string.random_code_empty));
                return;
            }
            // A fresh task each time, because an AsyncTask instance cannot be executed twice; the
            // field is what RandomLoginCancelListener cancels.
            randomLoginTask = null;
            randomLoginTask = new RandomLoginTask();
            randomLoginTask.execute(phoneNumber, randomCode);
        } else {
            String username = usernameEdit.getText().toString();
            String pwdString = passwordEdit.getText().toString();
            // 检查参数是否合法
            if (username.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.username_empty));
                return;
            } else if (pwdString.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.password_empty));
                return;
            }

            // Same reason as the code path: a new instance per attempt, kept in the field for
            // LoginCancelListener.
            loginTask = null;
            loginTask = new LoginTask();
            loginTask.execute(username, pwdString);
        }
    }

    /**
     * Flips the checkbox against its current state and commits the new value to "remember", which
     * onResume reads back.
     */
    private void toggleRemember(View v) {
        SharedPreferences.Editor editor = prefs.edit();
        if (rememberCheckBox.isChecked()) {
            editor.putBoolean("remember", false);
            rememberCheckBox.setChecked(false);
        } else {
            editor.putBoolean("remember", true);
            rememberCheckBox.setChecked(true);
        }
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes with a registered SSO handler, the Sina handler set in onCreate, are
        // forwarded, so that authorization can finish; all others go straight to the default
        // handling.
        UMSsoHandler ssoHandler = shareService.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 开启短信接收器
     */
    public void registerSmsReceiver() {
        // Listens for the SMS_RECEIVED broadcast. Priority 1000 places this receiver early among
        // receivers of that ordered broadcast.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(1000);
        registerReceiver(smsReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * 关闭短信接收器
     */
    public void unregisterSmsReceiver() {
        // Safe to call repeatedly: the flag makes the second call a no-op.
        if (smsReceiver != null && receiverRegistered == true) {
            unregisterReceiver(smsReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same guard as unregisterSmsReceiver, so destroying the activity while the password form
        // is shown does not unregister twice.
        if (smsReceiver != null && receiverRegistered == true) {
            unregisterReceiver(smsReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // The release of the back key is first passed to the hosting parent activity, then handled
        // by the default key processing.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            getParent().onKeyUp(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Expects params[0] to be the username and params[1] the password, as passed by attemptLogin.
	 */
	class LoginTask extends AsyncTask<String, Integer, HttpResult> {

		private String description = "异步任务";

		@Override
		protected void onPreExecute() {
            loadingDialog = DialogUtils.createLoadingDialog(UCLoginActivityNoTitle.this, getResources().getString(R.string.loading_process), new LoginCancelListener());
            loadingDialog.show();
		}

		@Override
        protected HttpResult doInBackground(String... params) {
			Log.i(description, "doInBackground(Params... params) called");
			HttpResult result = null;
			try {
				// Any exception, including a missing parameter, becomes a result with code 999, so
				// onPostExecute shows notice_no_data instead of crashing.
				result = new PassportClient().login(params[0], params[1]);
			} catch (Exception e) {
				Log.e(description, String.valueOf(e.getMessage()));
				result = new HttpResult();
				result.setCode(999);
			}
			return result;
		}

        @Override
        protected void onPostExecute(HttpResult result) {
			Log.i(description, "onPostExecute(Result result) called");

			// The network is checked again first, so even a successful result is discarded with a
			// no-network toast if the connection dropped during the request.
			if (!NetworkUtils.isNetworkAvailable(UCLoginActivityNoTitle.this)) {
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
                // Code 0 is the only success code here; the data is cast to TicketOrder, and a
                // null id is replaced by an empty string so the stored "id" is never null.
                TicketOrder jsonUser = (TicketOrder) result.getData();

                //将用户信息转换为 UserProfile
                UserProfile userProfile = new UserProfile();
                String userId = jsonUser.getId();
                if (null == userId) {
                    userId = "";
                }
                userProfile.setUserId(userId);
                userProfile.setUsername(jsonUser.getUsername());
                userProfile.setMobile(jsonUser.getMobile());
                userProfile.setEmail(jsonUser.getEmail());
                userProfile.setPassword(jsonUser.getPassword());
                userProfile.setName(jsonUser.getName());
                userProfile.setUserType(1);

                // Saved synchronously into the "user" file with islogin set to 1, alongside the
                // other user fields.
                SharedPreferences preferences = getSharedPreferences("user",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("id", userProfile.getUserId());
				editor.putString("username", userProfile.getUsername());
				editor.putString("mobile", userProfile.getMobile());
				editor.putString("email", userProfile.getEmail());
				editor.putString("password", userProfile.getPassword());
				editor.putString("name", userProfile.getName());
				editor.putInt("islogin", 1);
				editor.commit();

				// 保存登录历史
				prefs.edit().putBoolean("autoLogin", true).commit();
                // The global profile is replaced with the new object before MainActivity is
                // started with "number" set to 2.
                GHCApplication.profile = userProfile;

                Intent intent = new Intent(UCLoginActivityNoTitle.this, MainActivity.class);
				Bundle bundle = new Bundle();
                bundle.putInt("number", 2);
                intent.putExtras(bundle);
				startActivity(intent);
                GHCApplication.getInstance().removeActivity(UCLoginActivityNoTitle.this);
            } else {
				Toast.makeText(UCLoginActivityNoTitle.this,
						result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

            // Runs after every branch, so the dialog closes on both success and error.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
		}

	}

    class LoginCancelListener implements DialogUtils.CancelCallback{

        @Override
        public void onCancel() {

            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so none of
            // the result branches or the dialog cancel at its end run.
            loginTask.cancel(true);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.operation_cancel), Toast.LENGTH_LONG)
                    .show();

        }
    }

    /**
     * Expects params[0] to be the trimmed phone number; it is URL-encoded and sent with the
     * generated device id.
     */
    class SendCodeTask extends AsyncTask<String, Integer, HttpResult> {

        private String description = "异步任务";

        @Override
        protected void onPreExecute() {
            loadingDialog = DialogUtils.createLoadingDialog(UCLoginActivityNoTitle.this, getResources().getString(R.string.loading_process), new SendCodeCancelListener());
            loadingDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            Log.i(description, "doInBackground(Params... params) called");
            HttpResult result = null;
            try {
                String imei = CommonUtil.generateDeviceId(getApplicationContext());
                String phoneNumber = URLEncoder.encode(params[0]);
                result = new PassportClient().sendRandCode(phoneNumber, imei);
            } catch (Exception e) {
                Log.e(description, String.valueOf(e.getMessage()));
                result = new HttpResult();
                result.setCode(999);
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            Log.i(description, "onPostExecute(Result result) called");

            if (!NetworkUtils.isNetworkAvailable(UCLoginActivityNoTitle.this)) {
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
            } else if (result.getCode() == 200) {
                startCountdown();
            } else if (result.getCode() == 202) {
                Toast.makeText(UCLoginActivityNoTitle.this, "验证码已发送,请注意查收!", Toast.LENGTH_LONG).show();
                handler.postDelayed(resendCodeRunnable, 1000);
            } else if (result.getCode() == 404) {
                Toast.makeText(UCLoginActivityNoTitle.this, result.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UCLoginActivityNoTitle.this,
                        result.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }

    }

    class SendCodeCancelListener implements DialogUtils.CancelCallback {

        @Override
        public void onCancel() {
            // Once the task is cancelled, onPostExecute is skipped, so no countdown starts.
            sendCodeTask.cancel(true);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.operation_cancel), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Expects params[0] to be the phone number and params[1] the code; both are URL-encoded before
     * the check.
     */
    class RandomLoginTask extends AsyncTask<String, Integer, HttpResult> {

        private String description = "异步任务";

        @Override
        protected void onPreExecute() {
            loadingDialog = DialogUtils.createLoadingDialog(UCLoginActivityNoTitle.this, getResources().getString(R.string.loading_process), new RandomLoginCancelListener());
            loadingDialog.show();
        }

        @Override
        protected HttpResult doInBackground(String... params) {
            Log.i(description, "doInBackground(Params... params) called");
            HttpResult result = null;
            try {
                // The id comes from "loginRandomFlag" when stored, otherwise from the generated
                // device id. SendCodeTask always sends the generated id, so the two match only
                // when the preference is absent or holds that same value. The fallback is computed
                // on every call.
                String imei = prefs.getString("loginRandomFlag", CommonUtil.generateDeviceId(getApplicationContext()));

                String phoneNumber = URLEncoder.encode(params[0]);
                String randcode = URLEncoder.encode(params[1]);
                result = new PassportClient().checkRandCode(phoneNumber, imei, randcode);
            } catch (Exception e) {
                Log.e(description, String.valueOf(e.getMessage()));
                result = new HttpResult();
                result.setCode(999);
            }
            return result;
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            Log.i(description, "onPostExecute(Result result) called");

            if (!NetworkUtils.isNetworkAvailable(UCLoginActivityNoTitle.this)) {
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
            } else if (result.getCode() == 200) {
                // Success needs code 200 and data that is non-null and not an empty String;
                // otherwise the server message is toasted.
                if (result.getData() != null && !"".equals(result.getData())) {
                    TicketOrder jsonUser = (TicketOrder) result.getData();
                    GHCApplication app = GHCApplication.getInstance();
                    // Unlike LoginTask, this path updates the existing global profile in place
                    // through the instance, and the id is copied without null replacement.
                    UserProfile up = app.profile;
                    up.setUserId(jsonUser.getId());
                    up.setUserType(1);
                    up.setMobile(jsonUser.getMobile());
                    up.setName(jsonUser.getName());
                    up.setPassword(jsonUser.getPassword());
                    up.setUsername(jsonUser.getUsername());
                    up.setEmail(jsonUser.getEmail());

                    SharedPreferences preferences = getSharedPreferences("user",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("id", up.getUserId());
                    editor.putString("username", up.getUsername());
                    editor.putString("mobile", up.getMobile());
                    editor.putString("email", up.getEmail());
                    editor.putString("password", up.getPassword());
                    editor.putString("name", up.getName());
                    editor.putInt("islogin", 1);
                    editor.commit();

                    // 保存登录历史
                    prefs.edit().putBoolean("autoLogin", true).commit();

                    GHCApplication.profile = up;

                    Intent intent = new Intent(UCLoginActivityNoTitle.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("number", 2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    GHCApplication.getInstance().removeActivity(UCLoginActivityNoTitle.this);

                } else {
                    Toast.makeText(UCLoginActivityNoTitle.this,
                            result.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (result.getCode() == 404) {
                // Same output as the fallback branch below; both toast the server message briefly.
                Toast.makeText(UCLoginActivityNoTitle.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UCLoginActivityNoTitle.this,
                        result.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }

    }

    class RandomLoginCancelListener implements DialogUtils.CancelCallback {

        @Override
        public void onCancel() {
            // Cancelling skips onPostExecute, so no user data is written.
            randomLoginTask.cancel(true);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.operation_cancel), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Each PDU in the broadcast becomes an SmsMessage, and SmsCodeParser extracts a code from its
     * sender and body. lastCode keeps only the result for the last message, and a null result
     * overwrites an earlier one. The value also survives between broadcasts, so a broadcast with
     * no PDUs writes the previous code again.
     */
    class SmsReceiver extends BroadcastReceiver {

        private String lastCode;
        private String tag = "SmsReciver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");

            if (pdus != null && pdus.length > 0) {
                SmsMessage[] messages = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                for (SmsMessage message : messages) {
                    String body = message.getMessageBody();
                    lastCode = SmsCodeParser.extractCode(context, message.getOriginatingAddress(), body);

                }
            }

            if (lastCode != null) {
                // onReceive runs on the main thread for a receiver registered without a handler,
                // so the edit text can be set directly.
                randomCodeEdit.setText(lastCode);
            }

        }
    }
}
