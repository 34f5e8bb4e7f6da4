/*
 * Launch screen. On first use, shown by the "isFirstUse" flag in "config" preferences, it shows a
 * three-page guide ViewPager with dot indicators and clears the flag. On later launches it shows
 * the welcome view, records the start time and starts a WelcomeLoadTask. Both paths first load the
 * saved user into GHCApplication.profile and start Baidu push. The guide's enter button sends
 * message 501 to WelcomeHandler. enterMain reloads the user, opens MainActivity and removes this
 * activity from GHCApplication.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.ContactInfo;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.AppPrefs;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.util.ArrayList;

/**
 * class:WelcomeActivity 欢迎开始页面
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {
	private PackageManager packageManager;

	protected boolean splashActive = true;
	protected int splashDelay = 1000;
	/**
	 * Set only on the non-first-use path, just before WelcomeLoadTask starts; it stays 0 while the
	 * guide is shown.
	 */
	long startTime = 0;
	/**
	 * Cleared on the first enter tap, so message 501 is sent at most once.
	 */
	Boolean canEnter=true;
	private SharedPreferences preferences;
	/**
	 * Read by showUpgradeDialog for the title label and the message.
	 */
	ContactInfo upgradeInfo;
	// 引导图片资源
	ArrayList pageViews;
	// 引导图片下标标志资源
	ImageView[] dotImages;
	// 引导图片下标标志
	ImageView dotImage;
	// 选择进入主页面按钮
	private ImageView enterButton;

	// 当前引导页下标
	int currentPage;
	// 引导页
	ViewPager viewPager;  //定义ViewPager对象　
	
	/**
	 * WelcomeHandler is given this activity and receives the 501 message from the enter button.
	 */
	Handler handler = new WelcomeHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.LOG = true;
		preferences=getSharedPreferences("config",MODE_PRIVATE);	
		setContentView(R.layout.activity_welcome);
		RelativeLayout welcomeView = (RelativeLayout) findViewById(R.id.rl_welcome);
		FrameLayout guideView = (FrameLayout) findViewById(R.id.fl_welcome);
		MobclickAgent.onError(this);
		GHCApplication.getInstance().addActivity(this);
		loadUser();
		initPush();
		// The default true makes a fresh install show the guide. The flag is written false right
		// after the guide is set up, so the next launch takes the countdown path.
		if(preferences.getBoolean("isFirstUse", true)){
			welcomeView.setVisibility(View.GONE);
			guideView.setVisibility(View.VISIBLE);
			initGuide();	
			preferences.edit().putBoolean("isFirstUse", false).commit();
		}else{
			welcomeView.setVisibility(View.VISIBLE);
			guideView.setVisibility(View.GONE);
	        packageManager = getPackageManager();
			startTime = System.currentTimeMillis();		
			startCountdown();
		}							
	}
	

	protected void startCountdown() {
		new WelcomeLoadTask(this).start();
	}
	public void enterMain() {
		// Reloads the profile at entry time, so preference changes made since onCreate are picked
		// up.
		loadUser();
		Intent mainIntent = new Intent(getApplicationContext(),MainActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.anim_fragment_in,R.anim.anim_fragment_out);
		GHCApplication.getInstance().removeActivity(this);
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
	 * method:loadUser　　方法：加载用户信息，填充用户配置
	 */
	protected void loadUser() {
		// Both flags default to true. Only when both are true is the profile filled from the
		// "user" file, with "islogin" as its user type (1 after registration, otherwise 0). If
		// either flag is false, the profile gets an empty id and type 0, and its other fields are
		// left unset.
		boolean autoLogin = preferences.getBoolean("autoLogin", true);
		boolean remember = preferences.getBoolean("remember", true);
		UserProfile profile = new UserProfile();
		if (autoLogin && remember) {
			SharedPreferences userPreferences = getSharedPreferences("user", MODE_PRIVATE);
			profile.setUserId(userPreferences.getString("id", ""));
			profile.setUsername(userPreferences.getString("username", ""));
			profile.setMobile(userPreferences.getString("mobile", ""));
			profile.setEmail(userPreferences.getString("email", ""));
			profile.setPassword(userPreferences.getString("password", ""));
			profile.setName(userPreferences.getString("name", ""));
			profile.setUserType(userPreferences.getInt("islogin", 0));
		} else {
			profile.setUserId("");
			profile.setUserType(0);
		}
		GHCApplication.profile = profile;
	}

	protected void showUpgradeDialog() {
		String title = "升级提醒";
		// A non-empty label is appended in parentheses; label "X" gives "升级提醒(X)".
		if (upgradeInfo != null && upgradeInfo.getLabel() != null
				&& !"".equals(upgradeInfo.getLabel())) {
			title += "(" + upgradeInfo.getLabel() + ")";
		}

		DefineDialog.Builder builder = new DefineDialog.Builder(this, true,
				false);
		// "确定" is on the negative button and triggers WelcomeUpdateClickListener; "取消" is on the
		// positive button and triggers WelcomeDismissListener.
		builder.setTitle(title).setMessage(upgradeInfo.getMessage())
				.setNegativeButton("确定", new WelcomeUpdateClickListener(this))
				.setPositiveButton("取消", new WelcomeDismissListener(this))
				.create().show();
	}

	@Override
	protected void onDestroy() {
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * 方法：百度推送启动
	 */
	public void initPush() {
		Resources resource = this.getResources();
		String pkgName = this.getPackageName();
		AppPrefs.logText=AppPrefs.getLogText(getApplicationContext());
		// Push: 启动推送服务
		if(!AppPrefs.isBound(getApplicationContext())){
			
			PushManager.startWork(getApplicationContext(),
					0,
					AppPrefs.readMetaData(this, "api_key"));
			// Push: 设置地理围栏
			PushManager.enableLbs(getApplicationContext());
		}
		// Push: 设置自定义的通知样式
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				getApplicationContext(),
				resource.getIdentifier(
						"notification_custom_builder",
						"layout", pkgName),
				resource.getIdentifier("notification_icon",
						"id", pkgName),
				resource.getIdentifier("notification_title",
						"id", pkgName),
				resource.getIdentifier("notification_text",
						"id", pkgName));
		// 设置通知标志
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		// 设置默认声音和振动
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		// 设置状态栏图标
		cBuilder.setStatusbarIcon(R.drawable.icon_28);
		// 设置大图标
		cBuilder.setLayoutDrawable(resource.getIdentifier("ic_launcher", "drawable", pkgName));
		// The custom builder is registered under id 1.
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}

	private void initGuide() {
		// 引导图片资源
		int[] pics = { R.layout.start_item1, R.layout.start_item2,
				R.layout.start_item3 };
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList();
		// One page per layout in pics, so its length, 3, sets both the page count and the dot
		// count.
		for (int i = 0; i < pics.length; i++) {
			View view = inflater.inflate(pics[i], null);
			pageViews.add(view);
		}
		dotImages = new ImageView[pageViews.size()];
		ViewGroup dots=(ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		enterButton = (ImageView) findViewById(R.id.iv_enter);
		enterButton.setOnClickListener(this);
		// 创建小圆点图片
		for (int i = 0; i < pageViews.size(); i++) {
			// Dots are added to both dotImages and the view group in page order, so dot i belongs
			// to page i.
			dotImage = new ImageView(this);
			dotImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dotImage.setPadding(10, 0, 10, 0);

			// 添加小圆点图片资源
			dotImages[i] = dotImage;
			// 默认引导图片第一张，则该图片下标标志为亮
			if (i == 0) {
				dotImages[i].setBackgroundResource(R.drawable.start_dot_show);
			} else {
				dotImages[i].setBackgroundResource(R.drawable.start_dot_hide);
			}
			dots.addView(dotImage);
		}

		viewPager.setAdapter(new GuidePagerAdapter());
		// 绑定页面切换监听
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		// 绑定动作事件
		viewPager.setOnTouchListener(new WelcomeSwipeTouchListener(this));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_enter:
			if(canEnter){
				canEnter=false;
				Message message = new Message();
				// WelcomeHandler handles the 501 message.
				message.what = 501;
				handler.sendMessage(message);
			}			
			break;
		default:
			break;
		}
	}
	// 指引页面数据适配器
		class GuidePagerAdapter extends PagerAdapter {

			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			/**
			 * Removes by position from the same list, so the view removed is the one
			 * instantiateItem added for that position.
			 */
			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
				((ViewPager) arg0).removeView((View) pageViews.get(arg1));
			}

			@Override
			public Object instantiateItem(View arg0, int arg1) {
				((ViewPager) arg0).addView((View) pageViews.get(arg1));
				// The page view itself is returned as the key, which is why isViewFromObject can
				// compare identities.
				return pageViews.get(arg1);
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}

			@Override
			public Parcelable saveState() {
				// Returning null saves no pager state.
				return null;
			}

		    @Override
		    public void startUpdate(View arg0) {
		    }

		    @Override
		    public void finishUpdate(View arg0) {
		    }
		}

		// 指引页面更改事件监听器
		class GuidePageChangeListener implements
				ViewPager.OnPageChangeListener {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				currentPage = arg0;
				// Every pass sets the selected dot to shown and hides every other one. For page 1,
				// dots 0 and 2 end hidden and dot 1 shown.
				for (int i = 0; i < dotImages.length; i++) {
					dotImages[arg0]
							.setBackgroundResource(R.drawable.start_dot_show);
					if (arg0 != i) {
						dotImages[i]
								.setBackgroundResource(R.drawable.start_dot_hide);
					}
				}
				// Index 2 is the last of the three pages, so the enter button is visible only
				// there.
				if (arg0 == 2) {
					enterButton.setVisibility(View.VISIBLE);
				} else {
					enterButton.setVisibility(View.GONE);
				}
			}
		}
}
