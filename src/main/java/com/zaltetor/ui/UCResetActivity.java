/*
 * Password-reset screen that takes a username and a mobile number, checks them locally, then calls
 * PassportClient.resetPassword on a background ResetTask. The task shows a cancellable loading
 * dialog and turns exceptions into code 999. Failures are reported with toasts. On code 0 it shows
 * a success toast and removes the activity from GHCApplication. The activity adds itself to
 * GHCApplication in onCreate and removes itself on back or destroy.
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
import com.zaltetor.util.ChineseUtils;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * class:UCResetActivity　　　用户找回密码页面
 * 通过用户名和手机号找回密码
 */
public class UCResetActivity extends Activity implements View.OnClickListener{
	
	private ImageView leftButton;     
	private ImageView rightButton;   
	private TextView titleView;
	private EditText usernameEdit;
	private EditText mobileEdit;
	private LinearLayout findButton;
	/**
	 * Replaced on every valid submit; ResetCancelListener cancels whichever instance was created
	 * last.
	 */
	private ResetTask resetTask;
	/**
	 * Created in ResetTask.onPreExecute, cancelled after onPostExecute, and dismissed in
	 * onDestroy.
	 */
	Dialog loadingDialog;
	Handler handler = new ResetPasswordHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uc_find);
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
	/**
	 * 
	 * 方法：初始化页面组件
	 */
	private void initViews() {
		titleView=(TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.uc_find);		
		leftButton=(ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);		
		rightButton=(ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);	
		usernameEdit=(EditText) this.findViewById(R.id.username_edit);
		mobileEdit=(EditText) this.findViewById(R.id.mobile_edit);		
		findButton=(LinearLayout) this.findViewById(R.id.find_btn);
		findButton.setOnClickListener(this);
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
		case R.id.find_btn:
			submitFind(view);
			break;
		}
	}
	private void submitFind(View view) {
		String username=usernameEdit.getText().toString().trim();
		String mobile=mobileEdit.getText().toString().trim();			
		// Checks run in order: non-empty username, at least 6 characters, no Chinese characters
		// (via ChineseUtils), then non-empty mobile, leading "1" and exactly 11 characters. For
		// example, "abc12" has 5 characters and gets reset_name_short. Each failure shows one
		// toast and sends nothing.
		if(username.equals("")) {
			ToastUtil.show(this, getApplication()
					.getResources().getString(R.string.notice_no_username));
			
    		}else{
    			if(username.toCharArray().length<6){
    				ToastUtil.show(this, getApplication()
    						.getResources().getString(R.string.reset_name_short));
    			}else{
    				if(ChineseUtils.containsChinese(username)==true){
    					ToastUtil.show(this, getApplication()
        						.getResources().getString(R.string.reset_name_chinese));
    					return;
    				}
    				if(mobile.equals("")) {
						ToastUtil.show(this, getApplication()
								.getResources().getString(
										R.string.notice_no_mobile));
					} else if (mobile.startsWith("1")) {
	    				if(mobile.toCharArray().length == 11){ 
	    					// An AsyncTask can execute only once, so each submit builds a new one.
	    					resetTask=null;
	    				    resetTask = new ResetTask();
	    				    // doInBackground reads the username as params[0] and the mobile as
	    				    // params[1].
	    				    resetTask.execute(username,mobile);						
	    				}else{
	    					ToastUtil.show(this, getApplication().getResources()
	    							.getString(R.string.notice_error_mobile));
	    				}
					} else {
						ToastUtil.show(this, getApplication().getResources()
								.getString(R.string.notice_error_mobile));
					}
    			}
			
			}	

	}
	
	private void openHome(View view) {
		GHCApplication.getInstance().navigateToMain(this);
	}
	private void goBack(View view){
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog before the window goes away, even if a reset is still in
		// flight.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
	/**
	 * class:ResetCancelListener　
	 * 异步找回密码取消处理
	 */
	class ResetCancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			// After cancel(true), AsyncTask skips onPostExecute, so no result toast follows the
			// cancel message.
			resetTask.cancel(true);
			Toast.makeText(UCResetActivity.this.getApplicationContext(), getString(R.string.operation_cancel),Toast.LENGTH_LONG).show();
			
		}		
	}
	class ResetTask extends AsyncTask<String, Integer, HttpResult> {

		private String logTag = "异步任务";
		
		@Override
		protected void onPreExecute() {
			loadingDialog = DialogUtils
					.createLoadingDialog(UCResetActivity.this, getResources()
							.getString(R.string.loading_process),
							new ResetCancelListener());
			loadingDialog.show();
		}

		@Override
		protected HttpResult doInBackground(String... params) {
			Log.i(logTag, "doInBackground(Params... params) called");
			HttpResult result = null;
			//PassportClient方法类
			try {
				PassportClient client = new PassportClient();
				result = client.resetPassword(params[0], params[1]);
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
			 if ((!NetworkUtils.isNetworkAvailable(UCResetActivity.this))) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet),
							Toast.LENGTH_LONG).show();
				} else if (result == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata),
							Toast.LENGTH_LONG).show();
				} else if (result.getCode() == 999) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data),
							Toast.LENGTH_LONG).show();
				}else {
					if (result.getCode() == 0) {
						Intent intent = new Intent(UCResetActivity.this, UCLoginActivity.class);
						Toast.makeText(UCResetActivity.this ,UCResetActivity.this.getApplication().getResources().getString(R.string.notice_reset_success), Toast.LENGTH_SHORT).show();
						// On success the activity shows notice_reset_success and then removes
						// itself from GHCApplication.
						GHCApplication.getInstance().removeActivity(UCResetActivity.this);
						
					} else {
						// Codes other than 0 and 999 show the message returned with the result.
						Toast.makeText(UCResetActivity.this, result.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
			 // Runs after every branch, so the loading dialog is always closed once a result
			 // arrives.
			 if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.cancel();
				}
		  }
	}
}
