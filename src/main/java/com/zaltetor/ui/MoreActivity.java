/*
 * Builds the "more" settings screen, where each row is wired to onClick. Most rows log an
 * analytics event and open the matching account, feedback or about screen; the others sign in or
 * out, share, rate the app in the store or check for a new version. The share service is
 * configured once in onCreate and then reused by share, openUserCenter and onActivityResult.
 * Analytics sessions follow onResume and onPause. The activity is added to GHCApplication on
 * create and removed on destroy, which also dismisses the loading dialog from the latest version
 * check.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.ContactInfo;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.ToastUtil;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;

public class MoreActivity extends Activity implements View.OnClickListener {
	private RelativeLayout registLayout, repwdLayout, resetLayout, permissionCenterLayout, feedbackLayout, shareLayout, evaluationLayout, versionUpdateLayout;
	private TextView versionText;
	private LinearLayout loginOutLayout;
	private TextView loginOutText;
	private RelativeLayout aboutLayout;
	/**
	 * Stays null until the first version check, and each check replaces it, so onDestroy only
	 * dismisses the most recent loading dialog.
	 */
	Dialog loadingDialog;
	UMSocialService socialService;
	private String shareUrl = "http://m.ticketapp.example/";
	ContactInfo updateInfo;
	Handler handler = new MoreUpdateHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		GHCApplication.getInstance().addActivity(this);
		initViews();
		// Shows the installed package's versionName; the "2.1" fallback appears only when the
		// package lookup throws NameNotFoundException.
		versionText.setText(getVersionName("2.1"));
		// Must stay in onCreate, because share, openUserCenter and onActivityResult all use
		// socialService without a null check.
		initShare();
	}
	
	private void initShare() {
		socialService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		// The local copy holds the same value as the field, and both WeChat platforms get it as
		// their link target.
		String shareUrl = this.shareUrl;
		socialService.getConfig().supportWXPlatform(this, "YOUR_WECHAT_APP_ID",shareUrl);
		socialService.getConfig().supportWXCirclePlatform(this, "YOUR_WECHAT_APP_ID", shareUrl);
		socialService.setShareContent("我通过易行网手机app成功买到了火车票,你们也来试试把,下载地址:http://m.ticketapp.example");
		socialService.getConfig().setSsoHandler(new SinaSsoHandler());
		// Drops these platforms from the panel that openShare shows.
		socialService.getConfig().removePlatform(SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN,
				SHARE_MEDIA.EMAIL, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
		// Turns off single sign-on for QQ Zone and Tencent Weibo, while Sina keeps the SSO handler
		// set just above.
		socialService.getConfig().closeQQZoneSso();
		socialService.getConfig().closeTencentWBSso();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics SDK can time each visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initViews() {
		registLayout = (RelativeLayout) findViewById(R.id.rl_more_regist);
		registLayout.setOnClickListener(this);
		repwdLayout = (RelativeLayout) findViewById(R.id.rl_more_repwd);
		repwdLayout.setOnClickListener(this);
		resetLayout = (RelativeLayout) findViewById(R.id.rl_more_reset);
		resetLayout.setOnClickListener(this);
		permissionCenterLayout = (RelativeLayout) findViewById(R.id.rl_more_permission_center);
		permissionCenterLayout.setOnClickListener(this);
		feedbackLayout = (RelativeLayout) findViewById(R.id.rl_more_feedback);
		feedbackLayout.setOnClickListener(this);
		shareLayout = (RelativeLayout) findViewById(R.id.rl_more_share);
		shareLayout.setOnClickListener(this);
		evaluationLayout = (RelativeLayout) findViewById(R.id.rl_more_evaluation);
		evaluationLayout.setOnClickListener(this);
		versionUpdateLayout = (RelativeLayout) findViewById(R.id.rl_more_version_update);
		versionUpdateLayout.setOnClickListener(this);
		aboutLayout = (RelativeLayout) findViewById(R.id.rl_more_about);
		aboutLayout.setOnClickListener(this);
		versionText = (TextView) findViewById(R.id.tv_current_version_name);
		versionText.setOnClickListener(this);
		loginOutLayout = (LinearLayout) findViewById(R.id.ll_more_login_out);
		loginOutLayout.setOnClickListener(this);
		// Only the label is kept here; its clicks arrive through loginOutLayout.
		loginOutText = (TextView) findViewById(R.id.tv_more_login_out);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, and ids without a case fall to default and do nothing. Most
		// navigation cases log an event, start the screen from the application context and apply
		// the fragment slide animation.
		switch (v.getId()) {
		case R.id.ll_more_login_out:
			logout();
			break;
		case R.id.rl_more_regist:
			MobclickAgent.onEvent(this, "M_ClickShare");
			Intent intent = new Intent(getApplicationContext(), UCRegisteActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			break;
		case R.id.rl_more_repwd:
			MobclickAgent.onEvent(this, "M_ClickModifyPwd");
			Intent changePasswordIntent = new Intent(getApplicationContext(), UCChangePasswordActivity.class);
			startActivity(changePasswordIntent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			break;
		case R.id.rl_more_reset:
			MobclickAgent.onEvent(this, "M_ClickReset");
			Intent resetIntent = new Intent(getApplicationContext(), UCResetActivity.class);
			startActivity(resetIntent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			break;
		case R.id.rl_more_permission_center:
			openUserCenter();
			break;
		case R.id.rl_more_feedback:
			MobclickAgent.onEvent(this, "M_ClickFeedBack");
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			Intent feedbackIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.rl_more_share:
			share();
			break;
		case R.id.rl_more_evaluation:
			try {
			    // Opens this app's store page through a market: URI. If no app can handle it,
			    // startActivity throws ActivityNotFoundException, and the catch turns that into a
			    // toast.
			    String url = "market://details?id=" + getPackageName();
			    Intent evaluationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				evaluationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(evaluationIntent);
		    } catch (Exception e) {
		         ToastUtil.show(getApplicationContext(), getString(R.string.more_evaluation));
		    }
			break;
		case R.id.rl_more_version_update:
			checkVersionUpdate();
			break;
		case R.id.rl_more_about:
			MobclickAgent.onEvent(this, "M_ClickAbout");
			Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(aboutIntent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			break;
		default:
			break;
		}
	}

	private void logout() {
		// User type 1 counts as signed in, so the shared profile is swapped for a fresh one of
		// type 0 and the label changes to the sign-in text. Any other type opens UCLoginActivity
		// and leaves the profile untouched; for example, a type 0 profile goes straight to the
		// login screen.
		if (GHCApplication.profile.getUserType() == 1) {
			UserProfile userProfile = new UserProfile();
			userProfile.setUserType(0);
			GHCApplication.profile = userProfile;
			loginOutText.setText("登录");
		} else {
			Intent intent = new Intent(getApplicationContext(), UCLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the version-check dialog before super.onDestroy so that it is not left showing
		// on a destroyed window.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public void share() {
		socialService.openShare(this, false);
	}

	public void openUserCenter() {
		socialService.openUserCenter(this, 0x10);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the share config has an SSO handler for this request code, the sign-in result goes
		// to that handler; otherwise nothing more happens here.
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private String getVersionName(String defaultName) {
		String versionName = defaultName;
		try {
			// Flag 0 asks only for basic package info, which is enough to read versionName.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}
	
	protected void checkVersionUpdate() {
		// Shows a loading dialog and then starts MoreVersionCheckTask with this activity. Calling
		// this again creates a new dialog and overwrites the field.
		loadingDialog = DialogUtils.createLoadingDialog(this, getResources().getString(R.string.loading_process), new LoadingListener());
		loadingDialog.show();
		new MoreVersionCheckTask(this).start();
	}
	
	/**
	 * Cancel callback for the loading dialog; its onCancel does nothing to the running check.
	 */
	class LoadingListener implements DialogUtils.CancelCallback {
		@Override
		public void onCancel() {
		}
	}

	/**
	 * updateInfo must be set before this is called, because its message is read unguarded.
	 */
	protected void showUpgradeDialog() {
		DefineDialog.Builder builder = new DefineDialog.Builder(this, true, false);
		builder.setTitle("升级提醒");
		builder.setMessage(updateInfo.getMessage());
		// The button labelled 确定 gets MoreDownloadDialogListener and the one labelled 取消 gets
		// MoreDismissListener, and both listeners are built with this activity.
		builder.setNegativeButton("确定", new MoreDownloadDialogListener(this));
		builder.setPositiveButton("取消", new MoreDismissListener(this));
		builder.create().show();
	}
}
