/*
 * Runs the app's four-tab main screen. A ViewPager shows four pages: the window views of embedded
 * activities (booking, user center or login, more) started through the local activity manager, and
 * an order-list page that this class inflates and fills itself. selectTab keeps the tab icons and
 * the pager in step; icon clicks, the login icon and a page-change listener all call it. Two
 * AsyncTasks load and delete orders through OrderService and share the progress dialog, the orders
 * list, the adapter and the notice views; any exception in either becomes result code 999. The
 * back key uses a two-press exit guarded by a static flag and timer, and back presses also ask the
 * launcher once for a home-screen shortcut.
 */
package com.zaltetor.ui;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.OrderService;
import com.zaltetor.util.ToastUtil;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends ActivityGroup implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Static, so it outlives this instance. The first back press sets it to true, and a second
	 * press while it is still true ends the process.
	 */
	static Boolean exitPending = false;

	/**
	 * Index of the selected tab; only selectTab assigns it.
	 */
	private int currentTab = 0;
	private ViewPager viewPager;
	/**
	 * The four tab icons in page order; index i must line up with pageViews, eventNames and the
	 * drawable arrays in selectTab.
	 */
	private ArrayList tabIcons;
	/**
	 * Tab index taken from the "number" extra; it is read only in onCreate.
	 */
	private int startTab;
	private ImageView tabBuy;
	private ImageView tabOrders;
	private ImageView tabMyCenter;
	private ImageView tabMore;
	/** 页卡内容 */
	ArrayList pageViews;
	/** 订单管理 */
	View orderPageView;
	/** 个人中心 */
	private View ucPageView;

	/**
	 * The "config" preferences, which hold the "shortcut" flag so that createShortcut sends its
	 * broadcast only once.
	 */
	private SharedPreferences prefs;

	/**
	 * One analytics event per tab, indexed like tabIcons; selectTab logs eventNames[i] for the
	 * chosen i.
	 */
	private String[] eventNames = { "R_ClickBuyTicketBar",
			"R_ClickOrdersBar", "R_ClickMemberCenterBar", "R_ClickMoreBar" };
	String[] tabTitles = { "订票", "我的订单", "个人中心", "更多" };
	private RelativeLayout noticeLayout;
	private ImageView noticeRetry;
	private TextView noticeText;
	private ListView orderListView;
	ImageView loginIcon;
	TextView logoutText;
	TextView titleText;

	/**
	 * The latest load task. Each refresh replaces it, and DialogCancelListener cancels it.
	 */
	private LoadOrdersTask loadTask;
	/**
	 * The latest delete task; it stays null until the first long press on an order.
	 */
	private DeleteOrderTask deleteTask;
	/**
	 * One dialog shared by both tasks. Each onPreExecute replaces it, so onStop, onDestroy and the
	 * task callbacks only reach the most recently created dialog.
	 */
	private Dialog progressDialog;
	/**
	 * Raw list of TrainQuery from the last successful load. OrderListAdapter reads it directly and
	 * onDeleted removes from it, so it must be set before either runs.
	 */
	private List orders;
	private OrderListAdapter orderAdapter;
	/**
	 * Position captured at long press; on a successful delete, onDeleted removes this index.
	 */
	private int selectedOrderPos;
	/**
	 * Static, so a later back press can cancel an earlier timer before it opens a new two-second
	 * window.
	 */
	private static Timer exitTimer = null;
	TabPagerAdapter pagerAdapter;

	/**
	 * Builds pageViews in tab order. Each embedded activity runs under a fixed id, and its decor
	 * view becomes the page.
	 */
	protected void initPages() {
		pageViews = new ArrayList();
		View v = getLocalActivityManager()
				.startActivity(
						"TrainHomeActivity",
						new Intent(getApplicationContext(),
								TrainHomeActivity.class).setFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

		// The order page is a plain inflated layout, not an embedded activity. refreshOrderList
		// looks up its views here, before the pager or its adapter exists.
		orderPageView = View.inflate(getApplicationContext(),
				R.layout.activity_uc_order_list, null);
		refreshOrderList(orderPageView, AppConfig.testMode);

		View ucView = null;
		// The user-center page is chosen once, at creation: user type 1 gets UCMainActivity and
		// any other type gets the embedded login screen. A later login does not change what this
		// method added.
		if (GHCApplication.profile.getUserType() == 1) {
			ucView = getLocalActivityManager()
					.startActivity(
							"UCMainActivity",
							new Intent(this, UCMainActivity.class).setFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
		} else {
			ucView = getLocalActivityManager()
					.startActivity(
							"UCLoginActivityNoTitle",
							new Intent(this, UCLoginActivityNoTitle.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
		}
		ucPageView = ucView;

		View moreView = getLocalActivityManager()
				.startActivity(
						"MoreActivity",
						new Intent(this, MoreActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
		// The logout text lives inside the More page's view tree; onResume passes it to
		// CommonUtil.refreshLoginButton together with the login icon.
		logoutText = (TextView) moreView.findViewById(R.id.tv_more_login_out);
		// The order of these adds fixes the page indices used by selectTab and onClick: 0 booking,
		// 1 orders, 2 user center, 3 more.
		pageViews.add(v);
		pageViews.add(orderPageView);
		pageViews.add(ucPageView);
		pageViews.add(moreView);
	}

	/**
	 * Must run after initViews, because the four tab fields stay null until findViewById assigns
	 * them there.
	 */
	void initTabIcons() {
		tabIcons = new ArrayList();
		tabIcons.add(tabBuy);
		tabIcons.add(tabOrders);
		tabIcons.add(tabMyCenter);
		tabIcons.add(tabMore);
	}

	protected void initViews() {
		titleText = (TextView) findViewById(R.id.main_title_text);
		this.titleText.setText("订票");
		// 登录图标
		loginIcon = (ImageView) findViewById(R.id.ib_login);
		loginIcon.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.vPager);
		tabBuy = (ImageView) findViewById(R.id.text1);
		tabOrders = (ImageView) findViewById(R.id.text2);
		tabMyCenter = (ImageView) findViewById(R.id.text3);
		tabMore = (ImageView) findViewById(R.id.text4);

		tabBuy.setOnClickListener(this);
		tabMyCenter.setOnClickListener(this);
		tabOrders.setOnClickListener(this);
		tabMore.setOnClickListener(this);

		pagerAdapter = new TabPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.clearAnimation();
		// Keeps one page on each side of the current one attached. Pages further away are removed
		// through destroyItem and added back from pageViews when revisited.
		viewPager.setOffscreenPageLimit(1);
		// The listener is given this activity, so page swipes can reach back into it.
		viewPager.setOnPageChangeListener(new MainPageChangeListener(this));//viewPager监听事件
		
	}

	/**
	 * The loop visits all four icons. The chosen index gets its highlighted drawable, its
	 * analytics event and the pager move; every other icon gets the plain drawable. For example,
	 * selectTab(2) lights the user-center icon and shows ucPageView. An index outside 0 to 3
	 * matches no icon, so every icon is darkened, the pager stays put, and currentTab still takes
	 * the value.
	 */
	public void selectTab(int tabindex) {
		// Selected state icons
		int[] drawablesLight = new int[] { R.drawable.bottom_buy_st,
				R.drawable.bottom_orders_st, R.drawable.bottom_mycenter_st,
				R.drawable.bottom_more_st };
		// Non-selected state icons
		int[] drawablesDark = new int[] { R.drawable.bottom_buy,
				R.drawable.bottom_orders, R.drawable.bottom_mycenter,
				R.drawable.bottom_more };

		currentTab = tabindex;
		// Change tab icons
		for (int i = 0; i < tabIcons.size(); i++) {
			if (tabindex == i) {
				MobclickAgent.onEvent(this, eventNames[i]);
				((ImageView) tabIcons.get(tabindex))
						.setImageResource(drawablesLight[i]);
				viewPager.setCurrentItem(i);
			} else {
				((ImageView) tabIcons.get(i))
						.setImageResource(drawablesDark[i]);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GHCApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_maintab);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		// Extras may be absent. When present, "number" picks the start tab, and getInt returns 0
		// if that key is missing.
		Bundle bundle = getIntent().getExtras();
		// Order matters. initPages must fill pageViews before initViews gives the pager its
		// adapter, and initViews assigns the tab ImageViews that initTabIcons collects.
		initPages();
		initViews();
		initTabIcons();
		if (bundle == null) {
			selectTab(0);
		} else {
			startTab = bundle.getInt("number");
			selectTab(startTab);
		}
	}

	
	

	@Override
	protected void onResume() {
		// Runs on every return to this screen, for example after UCLoginActivity closes, so the
		// login icon and the More page's logout text follow the current login state.
		CommonUtil.refreshLoginButton(loginIcon, logoutText);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text1:
			selectTab(0);
			break;
		case R.id.text2:
			selectTab(1);
			break;
		case R.id.text3:
			selectTab(2);
			break;
		case R.id.text4:
			selectTab(3);
			break;
		// The retry icon on the order page reruns refreshOrderList; its second argument decides
		// whether a fetch starts at all.
		case R.id.notice_retry:
			refreshOrderList(orderPageView, AppConfig.autoUpdateEnabled);
			break;
		case R.id.ib_login:
			onLoginClicked(loginIcon);
			break;
		default:
			break;
		}
	}

	/**
	 * 登录后进入个人中心界面，没有登录则转到登录界面
	 */
	public void onLoginClicked(ImageView loginIcon) {
		// Logged-in users (type 1) switch to the user-center tab; everyone else gets the
		// full-screen login activity with a slide animation. The parameter is not read.
		if (GHCApplication.profile.getUserType() == 1) {
			this.selectTab(2);
		} else {
			startActivity(new Intent(this.getApplicationContext(), UCLoginActivity.class));
			this.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Handles back on key-up. The first press shows a "press again to exit" toast and schedules
	 * MainResetFlagTask 2000 ms later. A second press while exitPending is still true finishes
	 * every activity registered with GHCApplication and calls System.exit. Other keys get the
	 * default handling, and returning true marks back as consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Called on every back press; once the "shortcut" preference is true it does nothing.
			createShortcut();
			if (!exitPending) {
				exitPending = true;
				// Cancelling the old timer drops its pending task, so the flag is reset by at most
				// one timer at a time.
				if (exitTimer != null) {
					exitTimer.cancel();
				}
				exitTimer = new Timer();
				MainResetFlagTask timerTask = new MainResetFlagTask(this);
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTimer.schedule(timerTask, 2000);
			} else {
				this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				GHCApplication.getInstance().finishAll();
				System.exit(0);
			}
		} else {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	/**
	 * Broadcasts the launcher's install-shortcut intent with the app name, the icon and a launch
	 * intent for WelcomeActivity, with "duplicate" set to false. It then stores "shortcut" as
	 * true. Whether the launcher acts on the broadcast is not checked, so the send is attempted
	 * once unless the preferences are cleared.
	 */
	protected void createShortcut() {
		if (!prefs.getBoolean("shortcut", false)) {
			Intent intent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					getString(R.string.app_name));
			intent.putExtra("duplicate", false);
			ComponentName comp = new ComponentName("com.zaltetor.client.book", "com.zaltetor.ui.WelcomeActivity");
			intent.putExtra(
					Intent.EXTRA_SHORTCUT_INTENT,
					(new Intent(Intent.ACTION_MAIN).setComponent(comp)));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(this,
							R.drawable.icon));
			sendBroadcast(intent);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("shortcut", true);
			editor.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// Forwards back to whichever embedded activity the local activity manager reports as
		// current. Moving the pager does not change that, because selectTab never calls the
		// manager.
		getLocalActivityManager().getCurrentActivity().onBackPressed();
	}

	@Override
	protected void onStop() {
		// The dialog is closed so it is not left over a stopped window; the running tasks are not
		// cancelled here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onStop();
	}

	/**
	 * 用户未登录情况下的登录页面
	 */
	final View loginPageView() {
		// Starts or reuses the embedded login activity under id "UCLoginActivityNoTitle" and
		// returns its decor view for use as a page.
		return getLocalActivityManager()
				.startActivity(
						"UCLoginActivityNoTitle",
						new Intent(this, UCLoginActivityNoTitle.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
	}

	final View ucMainPageView() {
		// Starts UCMainActivity under the same id that loginPageView uses and returns its decor
		// view.
		return getLocalActivityManager()
				.startActivity(
						"UCLoginActivityNoTitle",
						new Intent(this, UCMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();
	}

	@Override
	protected void onDestroy() {
		// progressDialog is still null here if no task ever ran. Removing the activity from the
		// application's list keeps finishAll from reaching it later.
		DialogUtils.dismissDialog(progressDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Loads the user's orders off the UI thread. The shared dialog appears before the run, and
	 * onFetched rewrites the order page after it.
	 */
	class LoadOrdersTask extends AsyncTask {
		private String taskName = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {
			return fetchOrders((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFetched((HttpResult) result);
		}

		@Override
		protected void onPreExecute() {
			// Each run creates a new dialog wired to DialogCancelListener, replacing any earlier
			// reference.
			progressDialog = DialogUtils.createLoadingDialog(MainActivity.this,
					getResources().getString(R.string.loading_process),
					new DialogCancelListener());
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Fetch all orders through network
		 * 
		 * @return HttpResult
		 */
		protected HttpResult fetchOrders(String... parameter) {
			// The user id is read from the global profile when the task runs. Any exception
			// becomes code 999, which onFetched treats like a null result and shows the retry
			// icon.
			HttpResult result = null;
			try {
				String userId = GHCApplication.profile.getUserId();
				OrderService orderService = new OrderService();
				result = orderService.getOrderList(userId);
			} catch (Exception e) {
				result = new HttpResult();
				result.setCode(999);
			}
			return result;
		}

		/**
		 * When action fetch all orders finished,This method will be called,and
		 * refresh the order list
		 */
		@SuppressWarnings("unchecked")
		protected void onFetched(HttpResult result) {
			// The view first resets to the not-logged-in notice, and each branch below overrides
			// only what differs.
			noticeLayout.setVisibility(View.VISIBLE);
			orderListView.setVisibility(View.GONE);
			noticeText.setVisibility(View.VISIBLE);
			noticeText.setText("您还未登录,无法查看订单!");
			noticeRetry.setVisibility(View.GONE);
			// Outcomes: null or 999 shows only the retry icon; 0 with orders shows the list; 0
			// with an empty list shows "no orders"; any other code shows the server's message. For
			// example, code 0 with three orders hides the notice and shows three rows.
			if (result != null
					&& result.getCode() != 999) {
				if (result.getCode() == 0) {
					// Unchecked cast, so the data of a code-0 result must be a non-null List of
					// TrainQuery for the size check below.
					orders = (List<TrainQuery>) result.getData();
					if (orders.size() != 0) {
						noticeLayout.setVisibility(View.GONE);
						orderListView.setVisibility(View.VISIBLE);
						// A new adapter on each load. Because it reads orders live, later removals
						// only need notifyDataSetChanged.
						orderAdapter = new OrderListAdapter();
						orderListView.setAdapter(orderAdapter);

					} else {
						noticeText.setText("您没有订单");
					}
				} else {
					noticeText.setText(result.getMessage());
				}
			} else {
				noticeText.setVisibility(View.GONE);
				noticeRetry.setVisibility(View.VISIBLE);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}

	}

	/**
	 * 删除订单确认对话框
	 */
	private void showDeleteConfirm(final DeleteOrderTask task,
			final TrainQuery order, final int position) {
		// The sizes are 60% of the display height and 65% of its width, written into the activity
		// window's attribute object. On a 1280x720 display that gives 768 high by 468 wide.
		final Display display = getWindowManager().getDefaultDisplay();
		final WindowManager.LayoutParams params = getWindow().getAttributes();

		int height = (int) (display.getHeight() * 0.6);
		int width = (int) (display.getWidth() * 0.65);

		// 按屏幕百分比设置窗口宽度和高度
		params.height = height;
		params.width = width;
		// The confirm label is on the negative button, which is wired to MainPayDialogListener
		// with the task, order and position; the cancel label is on the positive button.
		new DefineDialog.Builder(this, false, true).setTitle("提醒")
				.setMessage("您确定要删除这个订单吗?")
				.setNegativeButton("确定", new MainPayDialogListener(this, task, order, position))
				.setPositiveButton("取消", new MainDismissListener(this)).create()
				.show();

	}

	/**
	 * Deletes one order off the UI thread, using the same shared dialog and cancel listener as
	 * LoadOrdersTask.
	 */
	class DeleteOrderTask extends AsyncTask {
		private String taskName = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {
			return deleteOrder((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleted((HttpResult) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createLoadingDialog(MainActivity.this,
					getResources().getString(R.string.loading_process),
					new DialogCancelListener());
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Delete an order through network
		 * 
		 * @return HttpResult
		 */
		protected HttpResult deleteOrder(String... parameter) {
			// The first two params go to OrderService.deleteOrder. Fewer than two throw inside the
			// try, and any exception becomes code 999.
			HttpResult result = null;
			try {
				OrderService orderService = new OrderService();
				result = orderService.deleteOrder(parameter[0], parameter[1]);
			} catch (Exception e) {
				result = new HttpResult();
				result.setCode(999);
			}
			return result;
		}

		/**
		 * When action delete an order finished,This method will be called. If
		 * the result is success,the order is removed from the list
		 */
		protected void onDeleted(HttpResult result) {
			// The network is checked again on completion. If the device is offline, only the
			// no-network toast appears, and the list is left alone whatever the result was.
			if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_net), Toast.LENGTH_LONG).show();
			} else {

				if (result != null
						&& result.getCode() != 999) {
					// Code 0 removes the row, code 1 shows the server's message, and any other
					// code shows the no-data notice.
					if (result.getCode() == 0) {
						// Removes by the position saved at long press. For example, deleting row 2
						// of 5 leaves 4 rows, and the old row 3 moves up to index 2.
						orders.remove(selectedOrderPos);
						orderAdapter.notifyDataSetChanged();
					} else if (result.getCode() == 1) {
						Toast.makeText(getApplicationContext(),
								result.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								MainActivity.this,
								MainActivity.this.getApplication()
										.getResources()
										.getString(R.string.notice_no_data),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.notice_no_data),
							Toast.LENGTH_LONG).show();
				}
			}
			// Runs on every path, including offline, so the dialog never outlives the task.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		}
	}

	class DialogCancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			// Cancels loadTask and deleteTask, as either may have opened the dialog. Because
			// onCancelled does nothing, the retry state is restored here, and only when the list
			// is known to be empty.
			loadTask.cancel(true);
			if (deleteTask != null) {
				deleteTask.cancel(true);
			}
			if (orders != null && orders.size() == 0) {
				orderListView.setVisibility(View.GONE);
				noticeLayout.setVisibility(View.VISIBLE);
				noticeText.setVisibility(View.GONE);
				noticeRetry.setVisibility(View.VISIBLE);
			}
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.operation_cancel),
					Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * Rebinds the notice and list fields from the given page on every call and registers this
	 * activity for retry and list clicks. With no network it shows the no-network notice. If the
	 * user type is 0 or the user id is blank, it shows the not-logged-in notice. Otherwise, update
	 * true starts a fresh load and update false shows the same notice onFetched starts from. This
	 * check accepts any nonzero type, while onLoginClicked and initPages test for type 1.
	 */
	final void refreshOrderList(View orderPageView, boolean update) {
		noticeLayout = (RelativeLayout) orderPageView
				.findViewById(R.id.notice_img_layout);
		noticeText = (TextView) orderPageView.findViewById(R.id.notice_txt);
		noticeRetry = (ImageView) orderPageView.findViewById(R.id.notice_retry);
		noticeRetry.setVisibility(View.GONE);
		noticeRetry.setOnClickListener(this);
		orderListView = (ListView) orderPageView.findViewById(R.id.order_list);
		orderListView.setOnItemClickListener(this);
		orderListView.setOnItemLongClickListener(this);
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// Check the user is already logged in
			if (GHCApplication.profile.getUserType() != 0
					&& !CommonUtil.isBlank(GHCApplication.profile.getUserId())) {
				noticeLayout.setVisibility(View.GONE);
				orderListView.setVisibility(View.VISIBLE);
				if (update) {
					noticeLayout.setVisibility(View.GONE);
					orderListView.setVisibility(View.VISIBLE);
					// An AsyncTask runs only once, so each call makes a new one. An earlier task
					// that is still running is not cancelled here.
					loadTask = null;
					loadTask = new LoadOrdersTask();
					loadTask.execute(new String[] {});
				} else {
					noticeLayout.setVisibility(View.VISIBLE);
					orderListView.setVisibility(View.GONE);
					noticeText.setVisibility(View.VISIBLE);
					noticeText.setText("您还未登录,无法查看订单!");
					noticeRetry.setVisibility(View.GONE);
				}
			} else {
				orderListView.setVisibility(View.GONE);
				noticeLayout.setVisibility(View.VISIBLE);
				noticeText.setText(R.string.notice_nologin);
				noticeRetry.setVisibility(View.GONE);

			}
		} else {
			// No network available
			noticeLayout.setVisibility(View.VISIBLE);
			orderListView.setVisibility(View.GONE);
			noticeText.setVisibility(View.VISIBLE);
			noticeRetry.setVisibility(View.GONE);
			noticeText.setText(R.string.notice_nonet);
		}

	}

	/**
	 * Serves the fixed views in pageViews. Each stored view is its own key, which is why
	 * isViewFromObject compares identity.
	 */
	class TabPagerAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View)object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView((View)pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			// No pager state is saved; restoreState does nothing to match.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}


		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and re-add every page.
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
	}

		/**
		 * Reads orders live; getItemId returns the position, since rows have no stable id.
		 */
		class OrderListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return orders.size();
			}

			@Override
			public Object getItem(int pos) {
				return orders.get(pos);
			}

			@Override
			public long getItemId(int pos) {
				return pos;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public View getView(int pos, View v, ViewGroup parent) {
				TrainQuery order = (TrainQuery) orders.get(pos);
				Train train = order.getExpectInfo().getTrain();
				// A new row is inflated on every call, and the recycled view passed in is ignored.
				v = LayoutInflater.from(MainActivity.this).inflate(R.layout.part_uc_order_list_item, null);
				TextView tv = (TextView) v.findViewById(R.id.order_id_tv);
				tv.setText(order.getOrderId());

				tv = (TextView) v.findViewById(R.id.station_tv);
				StringBuffer sb = new StringBuffer();
				sb.append(train.getTrainCode()).append(" ");
				sb.append(train.getFromStationName()).append(" - ").append(train.getToStationName());
				// Shows only the first seat name, so each order needs at least one.
				sb.append(" ").append((String) order.getExpectInfo().getSeatNames().get(0));
				tv.setText(sb.toString());
				tv = (TextView) v.findViewById(R.id.price_tv);
				// Drops trailing zeros and then a trailing dot. A price printed as 120.0 becomes
				// 120元, and one printed as 85.5 stays 85.5元.
				tv.setText(String.valueOf(order.getExpectInfo().getTotalPrice()).replaceAll("0+$", "").replaceAll("[.]$", "")
						+ "元");
				tv = (TextView) v.findViewById(R.id.create_time_tv);
				tv.setText(order.getCreateTime());
				tv = (TextView) v.findViewById(R.id.order_status_tv);
				tv.setText(order.getStatusText());
				return v;
			}

		}

		/**
		 * Opens the detail screen with the tapped TrainQuery as the serializable "order" extra,
		 * but only while the network is available; otherwise it shows a toast.
		 */
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				Intent intent = new Intent(getApplicationContext(),
						TrainOrderDetailActivity.class);

				Bundle bundle = new Bundle();
				bundle.putSerializable("order", (Serializable) orders.get(position));
				intent.putExtras(bundle);
				startActivity(intent);
				this.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			} else {
				ToastUtil.show(getApplicationContext(), "网络当前不可用,请检查网络连接!");
			}
		}

		/**
		 * Saves the position and a new DeleteOrderTask, then asks for confirmation. The task is
		 * not executed here; it goes to the dialog's confirm listener.
		 */
		@Override
		public boolean onItemLongClick(AdapterView parent, View view,
				int position, long id) {
			GHCApplication.profile.getUserId();
			this.selectedOrderPos = position;
			deleteTask = null;
			deleteTask = new DeleteOrderTask();
			showDeleteConfirm(deleteTask, (TrainQuery) orders.get(position),
					this.selectedOrderPos);
			// Consumed, so the tap's detail does not open under the dialog.
			return true;
		}

	}
