/*
 * Registration screen that takes a mobile number and a password, checks them locally, then sends
 * them through PassportClient on a background RegisteTask. The task shows a cancellable loading
 * dialog and calls register off the main thread. On success it saves the returned account to the
 * "user" preferences and to GHCApplication.profile, then opens MainActivity. A "showPassword" flag
 * in the "config" preferences keeps the password field's visibility across visits. The activity
 * adds itself to GHCApplication in onCreate and removes itself when it leaves or is destroyed.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * class:UCRegisteActivity　　　　用户注册页面
 *
 *注册用户类：手机号和密码
 */
public class UCRegisteActivity extends Activity implements View.OnClickListener{
	
	private ImageView leftButton;     
	private ImageView rightButton;   
	private TextView titleView;
	private EditText mobileEdit;
	private EditText passwordEdit;
	private LinearLayout checkboxLayout;
	private CheckBox showPasswordCheckBox;
	private LinearLayout registeButton;
	/**
	 * Created in RegisteTask.onPreExecute, cancelled at the end of onPostExecute, and dismissed
	 * again in onDestroy.
	 */
	private Dialog loadingDialog;
	/**
	 * Assigned only after validation passes, just before execute, so RegisteCancelListener always
	 * finds a task to cancel.
	 */
	private RegisteTask registeTask;
	/**
	 * The "config" preferences file; here it holds only the "showPassword" flag.
	 */
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uc_registe);
		preferences=getSharedPreferences("config", MODE_PRIVATE);
		GHCApplication.getInstance().addActivity(this);
		initViews();
		// Must run after initViews, because it reads the checkbox and writes the password field's
		// input type.
		restorePasswordVisibility();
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
	//初始化
	private void initViews() {
		titleView=(TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.uc_registe);
		
		leftButton=(ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		
		rightButton=(ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		
		mobileEdit=(EditText) this.findViewById(R.id.mobile_edit);
		passwordEdit=(EditText) this.findViewById(R.id.password_edit);
		checkboxLayout=(LinearLayout) this.findViewById(R.id.checkbox_l);
		checkboxLayout.setOnClickListener(this);
		showPasswordCheckBox=(CheckBox) this.findViewById(R.id.cb_remember);
		
		registeButton=(LinearLayout) this.findViewById(R.id.registe_btn);
		registeButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.CommonTitleViewBtnLeft:
            goBack(view);
            break;
		case R.id.CommonTitleViewBtnRight:
            openHome(view);
            break;
		case R.id.registe_btn:
			submitRegiste(view);
			break;
		// The surrounding row is the click target, so togglePasswordVisibility flips the checkbox
		// itself.
		case R.id.checkbox_l:
			togglePasswordVisibility();
			break;
		}
	}
	/**
	 * 方法：密码显示和隐藏之切换
	 */
	private void togglePasswordVisibility(){
        // Reads the state before flipping it. A checked box (password visible) switches to masked
        // input, stores false and unchecks the box, so the field, the stored flag and the checkbox
        // stay in step.
        if(showPasswordCheckBox.isChecked()){
        	passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD );
        }else{
        	passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
        }
		preferences.edit().putBoolean("showPassword", !showPasswordCheckBox.isChecked()).commit();
		showPasswordCheckBox.setChecked(!showPasswordCheckBox.isChecked()?true:false);
	}
	
	/**
	 * 方法：恢复密码的可见性
	 */
	private void restorePasswordVisibility(){
        // Defaults to false, so on a first visit the password is masked.
        showPasswordCheckBox.setChecked(preferences.getBoolean("showPassword", false));
		if(showPasswordCheckBox.isChecked())
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
		else
			passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD );
	}
	/**
	 * 方法：验证用户注册的数据
	 */
	private void submitRegiste(View view) {
		String mobile=mobileEdit.getText().toString().trim();
		String password=passwordEdit.getText().toString().trim();
		// Checks run in order: non-empty mobile, leading "1", exactly 11 characters, then
		// non-empty password. Each failure shows its own toast and sends no request. For example,
		// "1381234567" has 10 characters and gets notice_error_mobile. Both values are trimmed
		// first, so an all-space password counts as empty.
		if(!mobile.equals("")) {
			if(mobile.startsWith("1"))
			{
				if(mobile.toCharArray().length == 11){
					if(password.equals("")) {
							ToastUtil.show(this, getApplication()
									.getResources().getString(
											R.string.notice_no_password));
						}else{						
							registeTask = new RegisteTask();
							// The order matters: doInBackground reads the mobile as params[0] and
							// the password as params[1].
							registeTask.execute(mobile, password);
					}		
				}else{
					ToastUtil.show(this, getApplication()
							.getResources().getString(
									R.string.notice_error_mobile));
				}
			}else{
				ToastUtil.show(this, getApplication().getResources()
						.getString(R.string.notice_error_mobile));
			}
		} else
		{
			ToastUtil.show(this, getApplication()
					.getResources().getString(R.string.notice_no_mobile));
		}
	}
	
	/**
	 * 方法：跳至主页面
	 */
	private void openHome(View view) {
		GHCApplication.getInstance().navigateToMain(this);
	}
	/**
	 * 方法：关闭当前页面
	 */
	private void goBack(View view){
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,R.anim.anim_fragment_close_out);	
	}
	/**
	 * 销毁Activity
	 */
	@Override
	protected void onDestroy() {
		// Closes the loading dialog so it does not outlive the activity, even if the task is still
		// running.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * class:RegisteCancelListener　　用户注册取消获取数据
	 */
	class RegisteCancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			// cancel(true) interrupts the background call, and AsyncTask then skips onPostExecute,
			// so none of the result handling below runs.
			registeTask.cancel(true);
			Toast.makeText(UCRegisteActivity.this.getApplicationContext(), getString(R.string.operation_cancel),Toast.LENGTH_LONG).show();
			
		}		
	}
	
	/**
	 * class:RegisteTask　　　异步请求用户注册
	 */
	class RegisteTask extends AsyncTask<String, Integer, HttpResult> {

		private String logTag = "异步任务";
		
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so the dialog is showing
			// while the request runs.
			loadingDialog = DialogUtils
					.createLoadingDialog(UCRegisteActivity.this, getResources()
							.getString(R.string.loading_process),
							new RegisteCancelListener());
			loadingDialog.show();
		}

		@Override
		protected HttpResult doInBackground(String... params) {
			Log.i(logTag, "doInBackground(Params... params) called");
			HttpResult result = null;
			//PassportClient方法类
			try {
				PassportClient client = new PassportClient();
				result = client.register(params[0], params[1]);
			} catch (Exception e) {
				Log.e(logTag, String.valueOf(e.getMessage()));
				result = new HttpResult();
				result.setCode(999);
			}

			return result;
		}
		@Override
		protected void onPostExecute(HttpResult result) {
			Log.i(logTag, "onPostExecute(Result result) called");
			//判断网络是否连接
			 if ((!NetworkUtils.isNetworkAvailable(getApplicationContext()))) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet),
							Toast.LENGTH_LONG).show();
				} else if (result == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata),
							Toast.LENGTH_LONG).show();
				} else if (result.getCode() == 999) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data),
							Toast.LENGTH_LONG).show();
				}else {
					// Code 0 means success; any other code shows the server's message.
					if (result.getCode() == 0) {
						// The data is cast to TicketOrder; a null id is stored as an empty string.
						TicketOrder account = (TicketOrder) result.getData();
						UserProfile profile = new UserProfile();
						String userId= account.getId();
						profile.setUserId(userId==null?"":userId);
						profile.setUsername(account.getUsername());
						profile.setMobile(account.getMobile());
						profile.setEmail(account.getEmail());// email
						profile.setPassword(account.getPassword());// password
						profile.setName(account.getName());
						// User type 1 and "islogin" 1 mark a logged-in user;
						// WelcomeActivity.loadUser reads "islogin" back as the user type.
						profile.setUserType(1);
						// This local variable shadows the field and opens the "user" file, not
						// "config".
						SharedPreferences preferences = getSharedPreferences(
								"user", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("id", profile.getUserId());
						editor.putString("username", profile.getUsername());
						editor.putString("mobile", profile.getMobile());
						editor.putString("email", profile.getEmail());
						editor.putString("password", profile.getPassword());
						editor.putString("name", profile.getName());
						editor.putInt("islogin", 1);
						editor.commit();
						GHCApplication.profile = profile;
						Intent intent = new Intent(UCRegisteActivity.this,
								MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("number", 2);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_fragment_in,R.anim.anim_fragment_out);
						// The new screen is started before this activity removes itself from
						// GHCApplication.
						GHCApplication.getInstance().removeActivity(UCRegisteActivity.this);
					} else {
						Toast.makeText(getApplicationContext(), result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
			 // Runs after every outcome, success or failure, so the loading dialog never stays up.
			 if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
		}
	}
}
