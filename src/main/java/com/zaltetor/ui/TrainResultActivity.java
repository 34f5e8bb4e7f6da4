/*
 * Searches trains between two cities for one date, then shows the results as a list that can be
 * sorted and filtered. onCreate reads the route and date from the launching intent and calls
 * resetSortState, which starts loadTrains. TrainSearchTask fetches the query URL off the UI
 * thread, and showResult stores the parsed TicketQuery in the result field before calling
 * refreshList. refreshList asks getFilteredTrains to sort by sortMode and filter by filterMap,
 * then installs a new TrainAdapter that renders each row's price, seat class, sold-out mark and
 * discount mark. The cancelled flag, set when the loading dialog is cancelled, makes the sort and
 * filter clicks stop after restyling until the next loadTrains or retry.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainComparator;
import com.zaltetor.model.TicketQuery;
import com.zaltetor.model.UserInfo;
import com.zaltetor.util.DateUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.MathUtil;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.ResponseParser;
import com.zaltetor.util.SharedCache;
import com.zaltetor.widget.FilterDialog;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every field is read and written on the UI thread. The background fetch hands its result back
 * only through onPostExecute.
 */
public class TrainResultActivity extends Activity implements OnClickListener {
	private TextView titleText;
	private ImageView leftButton;
	private ImageView rightButton;
	private LinearLayout sortStartLayout;
	private LinearLayout sortDurationLayout;
	private LinearLayout filterLayout;

	private LinearLayout leftDateButton;
	private LinearLayout centerDateButton;
	private LinearLayout rightDateButton;
	private TextView dateText;

	private TextView sortStartText;
	private TextView sortDurationText;
	private TextView filterText;

	private TextView countText;
	private RelativeLayout noticeLayout;
	private TextView noticeText;
	private ImageView retryButton;

	private ImageView sortStartImage;
	private ImageView sortDurationImage;
	private ImageView filterImage;

	private ListView trainList;
	/**
	 * Taken once in onCreate. Its current time is what getFilteredTrains reads as nowDate.
	 */
	private Calendar calendar;
	/**
	 * The current day parsed from a zero-padded year-month-day string. onPrevDayClick uses it as
	 * the earliest allowed search date.
	 */
	private Date today;
	/**
	 * 执行异步任务，获取火车车次列表的任务对象
	 */
	private TrainSearchTask searchTask;
	private ArrayList pendingItems = new ArrayList();
	private Boolean hasLoaded = false;
	private TrainAdapter adapter;
	private String fromCity;
	private String toCity;
	/**
	 * The search date as text. It goes into the URL and is parsed back to a Date when stepping one
	 * day.
	 */
	String date;
	/**
	 * The "isD" extra, sent unchanged as the isd query parameter. loadTrains needs it to be
	 * non-null because String.replace rejects null.
	 */
	private String filterParam;
	/**
	 * Becomes gaotie=1 when true and gaotie=0 otherwise.
	 */
	private Boolean onlyGaotie;
	/**
	 * Never assigned here, so it keeps its default of 0. TrainAdapter.getView stores the toolbar
	 * of the row at this position in selectedToolbar.
	 */
	private int selectedPosition;
	private View selectedToolbar;
	/**
	 * The latest search result, set by showResult. It is null until the first search finishes, and
	 * getFilteredTrains returns null while it is.
	 */
	TicketQuery result;

	/**
	 * 排序，默认1：按出发时间升序, 2:按出发时间降序 ,7:按耗时升序, 8:按耗时降序
	 */
	private int sortMode = 1;

	/**
	 * Null means no filter. Otherwise each key maps to a map whose keys are the accepted values.
	 * onWindowFocusChanged replaces it from SharedCache.cache, and it carries over when the date
	 * changes.
	 */
	public HashMap filterMap = null;

	/**
	 * True after the loading dialog is cancelled. While it is true, the sort and filter handlers
	 * restyle their tabs but neither re-sort nor open the dialog.
	 */
	private Boolean cancelled = false;
	Handler handler = new TrainResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_result);
		GHCApplication.getInstance().addActivity(this);
		calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added. Both month and day are padded, so January 5th
		// becomes "-01-05" before parsing.
		try {
			today = DateUtil.parseDate(year + "-"
					+ (month + 1 < 10 ? "0" + (month + 1) : month + 1) + "-"
					+ (day < 10 ? "0" + day : day));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Intent intent = getIntent();
		// The intent must carry extras. getString on a null Bundle throws, and loadTrains cannot
		// encode a null city.
		Bundle data = intent.getExtras();
		fromCity = data.getString("from");
		toCity = data.getString("to");
		date = data.getString("date");
		filterParam = data.getString("isD");
		onlyGaotie = data.getBoolean("onlyGT");
		// The views must exist before resetSortState, which restyles them and starts the first
		// search.
		initViews();
		resetSortState();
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
	 * Called on creation and again on every day change. It looks up all views again and reattaches
	 * the listeners.
	 */
	private void initViews() {
		// 标题栏
		titleText = (TextView) findViewById(R.id.TextViewTitle);
		titleText.setText(R.string.menuitem_book);
		// Replaces the resource title set on the line above with the route text, for example
		// "A-B".
		titleText.setText(fromCity + "-" + toCity);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);

		// 用户可操作元素
		sortStartLayout = (LinearLayout) findViewById(R.id.sort1);
		sortStartLayout.setOnClickListener(this);

		sortDurationLayout = (LinearLayout) findViewById(R.id.sort2);
		sortDurationLayout.setOnClickListener(this);
		sortStartText = (TextView) findViewById(R.id.sort_button_txt1);
		sortStartImage = (ImageView) findViewById(R.id.sort_button_img1);
		sortDurationText = (TextView) findViewById(R.id.sort_button_txt2);
		sortDurationImage = (ImageView) findViewById(R.id.sort_button_img2);
		filterImage = (ImageView) findViewById(R.id.filter_button_img);
		filterText = (TextView) findViewById(R.id.sort_button_txt3);

		filterLayout = (LinearLayout) findViewById(R.id.filter);
		filterLayout.setOnClickListener(this);

		// 提示层
		noticeLayout = (RelativeLayout) findViewById(R.id.notice_img_layout);
		noticeText = (TextView) findViewById(R.id.notice_text);
		retryButton = (ImageView) findViewById(R.id.iv_retry);
		retryButton.setOnClickListener(this);

		// 底部导航
		leftDateButton = (LinearLayout) findViewById(R.id.ll_date_btn_left);
		leftDateButton.setOnClickListener(this);
		centerDateButton = (LinearLayout) findViewById(R.id.ll_date_btn_center);
		centerDateButton.setOnClickListener(this);
		dateText = (TextView) findViewById(R.id.tv_date_text_center);
		rightDateButton = (LinearLayout) findViewById(R.id.ll_date_btn_right);
		rightDateButton.setOnClickListener(this);

		// 车次列表
		countText = (TextView) findViewById(R.id.train_count);
		trainList = (ListView) findViewById(R.id.train_list);
		// On first creation result is still null and refreshList fills the list later. On a day
		// change, the previous day's first five trains are shown until the new search returns.
		if (result != null) {
			List filteredList = getFilteredTrains();
			if (filteredList != null && filteredList.size() != 0) {
				adapter = new TrainAdapter(this,
						android.R.layout.simple_expandable_list_item_1,
						new ArrayList());
				for (int i = 0; i < 5; i++) {
					if (i < filteredList.size())
						adapter.add(getFilteredTrains().get(i));
				}

				trainList.setAdapter(adapter);
			}
		}
		trainList.setOnItemClickListener(new TrainResultItemClickListener(this));
	}

	/**
	 * Shows only the message: the list and the retry button are hidden.
	 */
	void showNotice(String text) {
		noticeLayout.setVisibility(View.VISIBLE);
		trainList.setVisibility(View.INVISIBLE);
		retryButton.setVisibility(View.INVISIBLE);
		noticeText.setVisibility(View.VISIBLE);
		noticeText.setText(text);
	}

	/**
	 * Uses GONE, so the notice layout takes no space. hideNotice uses INVISIBLE, which keeps the
	 * space.
	 */
	private void showListView() {
		noticeLayout.setVisibility(View.GONE);
		trainList.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows only the retry button, which onClick routes to onRetryClick.
	 */
	private void showRetry() {
		noticeLayout.setVisibility(View.VISIBLE);
		noticeText.setVisibility(View.INVISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		trainList.setVisibility(View.INVISIBLE);
	}

	private void hideNotice() {
		noticeLayout.setVisibility(View.INVISIBLE);
		trainList.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores sort mode 1 and its tab styling, then starts a new search for the current date.
	 * Every date change relies on this call to reload. It leaves filterMap as it is.
	 */
	private void resetSortState() {
		sortMode = 1;
		sortStartImage.setBackgroundResource(R.drawable.icon_sort_rate_up_light);
		sortStartText.setTextColor(getResources().getColor(R.color.main_bg));
		sortStartLayout.setBackgroundResource(R.color.result_text_bg);

		sortDurationImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortDurationText.setTextColor(getResources().getColor(
				R.color.result_text_bg));
		sortDurationLayout.setBackgroundResource(R.color.main_bg);

		filterText
				.setTextColor(getResources().getColor(R.color.result_text_bg));
		filterImage.setBackgroundResource(R.drawable.icon_filter);
		filterLayout.setBackgroundResource(R.color.main_bg);

		loadTrains(fromCity, toCity, date);
		dateText.setText(date);
	}

	/**
	 * 过滤和排序车次
	 */
	private List getFilteredTrains() {
		// 如果查询结果不存在，返回null
		if (result == null || result.getTrainList() == null)
			return null;
		// The query's train list keeps every train; the trains that pass the filter go to a new
		// list, so a later filter can widen again, while setResultList receives every train in
		// sorted order.
		List resultList = result.getTrainList();
		// Collects every train in sorted order, whether or not it passes the filter.
		List sortedList = new ArrayList();
		// Each train is wrapped with the current sortMode, so Collections.sort orders the trains
		// by that mode's comparison.
		List<TrainComparator> sortList = new ArrayList<TrainComparator>();
		for (Train train : (List<Train>) resultList) {
			sortList.add(new TrainComparator(sortMode, train));
		}
		Collections.sort(sortList);
		resultList = new ArrayList();

		boolean checkFlag = false;
		try {
			checkFlag = DateUtil.parseDate(date).compareTo(today) == 0 ? true
					: false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date nowDate = calendar.getTime();
		for (TrainComparator trainCompared : sortList) {
			Train train = trainCompared.getTrain();
			HashMap seatMap = train.getFilters();
			sortedList.add(train);
			// 如果用户未过滤，返回全部
			if (filterMap == null) {
				resultList.add(train);
				continue;
			}
			// 逐一检查用户过滤条件
			boolean showFlag = true;
			for (String key : (Set<String>) filterMap.keySet()) {
				// A train one key rejects stays rejected, whatever the keys after it.
				if (!showFlag)
					break;
				// The accepted values for this filter key.
				Map filterMapTemp = (Map) filterMap.get(key);
				// 席位的判断
				if (key.equals("tickettypes")) {
					for (String seatKey : (Set<String>) seatMap.keySet()) {
						if (seatKey.startsWith("ticket")
								&& seatKey.endsWith("Type")) {
							if (!filterMapTemp.containsKey(seatKey)) {
								showFlag = false;
							} else {
								showFlag = true;
								break;
							}
						}
					}
				} else {
					// The filter key loses its last character and is lowercased, and then loses a
					// trailing "id". For example, "stationIds" becomes "stationid" and then
					// "station". The train's value under the matching key, compared ignoring case,
					// must be an accepted value.
					key = key.substring(0, key.length() - 1).toLowerCase();
					if (key.endsWith("id")) {
						key = key.substring(0, key.length() - 2).toLowerCase();
					}
					for (String filterKey : (Set<String>) seatMap.keySet()) {
						if (key.equalsIgnoreCase(filterKey)) {
							if (!filterMapTemp.containsKey(seatMap
									.get(filterKey))) {
								showFlag = false;
								break;
							}
						}
					}
				}
			}
			// 符合条件
			if (showFlag) {
				resultList.add(train);
			}

		}
		result.setResultList((ArrayList) sortedList);

		return resultList;
	}

	/**
	 * 根据ID区分按键功能
	 */
	@Override
	public void onClick(View v) {
		// Each tap is routed by view id. All but the title buttons and the date button also log an
		// analytics event first.
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			onLeftButtonClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			onRightButtonClick(v);
			break;
		case R.id.sort1:
			MobclickAgent.onEvent(this, "TL_ClickStartTimeOrder");
			onSortStartClick(v);
			break;
		case R.id.sort2:
			MobclickAgent.onEvent(this, "TL_ClickSpentTimeOrder");
			onSortDurationClick(v);
			break;
		case R.id.ll_date_btn_left:
			MobclickAgent.onEvent(this, "TL_ClickPreOrNextDay");
			onPrevDayClick(v);
			break;
		case R.id.ll_date_btn_center:
			onDateClick(v);
			break;
		case R.id.ll_date_btn_right:
			MobclickAgent.onEvent(this, "TL_ClickPreOrNextDay");
			onNextDayClick(v);
			break;
		case R.id.filter:
			MobclickAgent.onEvent(this, "TL_ClickFilter");
			onFilterClick(v);
			break;
		case R.id.iv_retry:
			// Retry clears the cancel flag before reloading the same route and date.
			cancelled = false;
			onRetryClick(v);
		default:
			break;
		}
	}

	private void onRetryClick(View v) {
		loadTrains(fromCity, toCity, date);
	}

	/**
	 * The filter tab is styled as selected before any check. So even when the dialog can't open,
	 * the tab looks chosen and the screen shows a notice instead.
	 */
	private void onFilterClick(View v) {
		filterLayout.setBackgroundResource(R.color.result_text_bg);
		sortStartImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortStartText.setTextColor(getResources()
				.getColor(R.color.result_text_bg));

		sortDurationImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortDurationText.setTextColor(getResources().getColor(
				R.color.result_text_bg));

		filterText.setTextColor(getResources().getColor(R.color.main_bg));
		filterImage.setBackgroundResource(R.drawable.icon_filter_pressed);

		sortStartLayout.setBackgroundResource(R.color.main_bg);

		sortDurationLayout.setBackgroundResource(R.color.main_bg);
		if (cancelled)
			return;
		// The dialog is built from the result's extra params, so nothing can be offered before a
		// search has returned them.
		if (result == null || result.getExtraParams() == null) {
			showFilterSelected();
			showNotice(getResources().getString(R.string.notice_nodata));
			return;
		}
		if (!isNetworkAvailable(getApplicationContext())) {
			showFilterSelected();
			showNotice(getResources().getString(R.string.no_net));
		} else {
			// The current filterMap goes to the dialog. onWindowFocusChanged then reads any new
			// choice from SharedCache.cache.
			FilterDialog mDialog = new FilterDialog(TrainResultActivity.this,
					R.style.filterDialog, result.getExtraParams(), filterMap);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenHeight = dm.heightPixels;
			int[] location = new int[2];
			filterLayout.getLocationOnScreen(location);
			int buttonY = location[1];
			int listHeight = mDialog.getListHeight();
			Window window = mDialog.getWindow();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.x = 0;
			// The offset is measured from the middle of the screen. For example, with a 1920
			// screen height, the button at y 1700, a list height of 400 and a tab height of 100,
			// this gives -960 + 1700 + 400 + 50 = 1190.
			lp.y = -screenHeight / 2 + buttonY + mDialog.getListHeight()
					+ filterLayout.getHeight() / 2;
			window.setAttributes(lp);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
		}
	}

	/**
	 * Adds one day with no upper limit. initViews briefly shows up to five trains from the old
	 * result, and resetSortState starts the new search. If parsing fails, the same date is loaded
	 * again.
	 */
	private void onNextDayClick(View v) {
		try {
			date = DateUtil.formatDate(DateUtil.addDays(
					DateUtil.parseDate(date), 1L));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		initViews();
		resetSortState();
	}

	private void onPrevDayClick(View v) {
		// 向前一天
		try {
			Date prevDate = DateUtil
					.subtractDays(DateUtil.parseDate(date), 1L);
			// 早于今天之前
			if (prevDate.compareTo(today) == -1) {
				Toast.makeText(TrainResultActivity.this,
						getApplication().getResources().getString(R.string.notice_beforenow), 2000).show();
			} else {
				date = DateUtil.formatDate(prevDate);
				initViews();
				resetSortState();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code 8 is matched in onActivityResult, which accepts only result code 16.
	 */
	private void onDateClick(View v) {
		Intent chooseDateIntent = new Intent(
				TrainResultActivity.this.getApplicationContext(),
				ChooseDateActivity.class);
		startActivityForResult(chooseDateIntent, 8);
		overridePendingTransition(R.anim.anim_fragment_in,
				R.anim.anim_fragment_out);
	}

	/**
	 * Toggles between modes 1 and 2. Coming from 7 or 8, the first tap gives 1. This re-sorts the
	 * stored result and sends no new request.
	 */
	private void onSortStartClick(View v) {
		// 排序
		if (sortMode == 1) {
			sortMode = 2;
			sortStartImage
					.setBackgroundResource(R.drawable.icon_sort_rate_down_light);
		} else {
			sortMode = 1;
			sortStartImage
					.setBackgroundResource(R.drawable.icon_sort_rate_up_light);
		}
		// 切换列表
		sortStartLayout.setBackgroundResource(R.color.result_text_bg);
		sortDurationImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortDurationLayout.setBackgroundResource(R.color.main_bg);

		// 设置字体颜色
		sortStartText.setTextColor(getResources().getColor(R.color.main_bg));
		sortDurationText.setTextColor(getResources().getColor(
				R.color.result_text_bg));
		filterText
				.setTextColor(getResources().getColor(R.color.result_text_bg));
		filterImage.setBackgroundResource(R.drawable.icon_filter);
		filterLayout.setBackgroundResource(R.color.main_bg);
		if (cancelled)
			return;
		refreshList();
	}

	/**
	 * Toggles between modes 7 and 8. Coming from 1 or 2, the first tap gives 7.
	 */
	private void onSortDurationClick(View v) {
		// 排序
		if (sortMode == 7) {
			sortMode = 8;
			sortDurationImage
					.setBackgroundResource(R.drawable.icon_sort_rate_down_light);
		} else {
			sortMode = 7;
			sortDurationImage
					.setBackgroundResource(R.drawable.icon_sort_rate_up_light);
		}
		// 切换列表
		sortDurationLayout.setBackgroundResource(R.color.result_text_bg);
		sortStartImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortStartLayout.setBackgroundResource(R.color.main_bg);

		// 设置字体颜色
		sortStartText.setTextColor(getResources().getColor(
				R.color.result_text_bg));
		sortDurationText.setTextColor(getResources().getColor(R.color.main_bg));
		filterText
				.setTextColor(getResources().getColor(R.color.result_text_bg));
		filterImage.setBackgroundResource(R.drawable.icon_filter);
		filterLayout.setBackgroundResource(R.color.main_bg);
		if (cancelled)
			return;
		refreshList();
	}

	private void onRightButtonClick(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	private void onLeftButtonClick(View v) {
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	/**
	 * Redraws from the stored result with a new adapter each time. A missing result or no network
	 * shows the no-data notice. If the filter leaves zero trains, the count reads "0条" and the
	 * notice replaces the list.
	 */
	final void refreshList() {
		// 刷新车次列表
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())
				|| getFilteredTrains() == null) {
			showNotice(getResources().getString(R.string.notice_nodata));
		} else {
			List mList = getFilteredTrains();
			countText.setText(mList.size() + "条");
			if (mList.size() == 0) {
				showNotice(getApplication().getResources().getString(R.string.notice_nodata));
			} else {
				showListView();
				adapter = new TrainAdapter(this,
						android.R.layout.simple_expandable_list_item_1, mList);
				trainList.setAdapter(adapter); // 填充listview数据
			}
		}
	}

	/**
	 * SharedCache.cache is a static slot, so it is cleared after use. Without that, every later
	 * focus change would apply the same filter again and redraw. Applying a filter re-filters the
	 * stored result and sends no request.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (SharedCache.cache != null) {
			filterMap = SharedCache.cache;
			refreshList();
			SharedCache.cache = null;
		}
	}

	/**
	 * Inflates a fresh row for every position, because convertView is not reused.
	 */
	class TrainAdapter extends ArrayAdapter {
		public TrainAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
		}

		/**
		 * Starts at 1 and drops to 0 once a train with ticket info is found to have seats. After
		 * that, rows whose train has no ticket info are marked sold out. Before it, they are not,
		 * so the marks depend on the order rows are drawn.
		 */
		private int ticketAvailable = 1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.list_item_train, null);
			Train mTrain = (Train) getItem(position);
			view.setTag(mTrain);
			View toolbar = view.findViewById(R.id.toolbar);
			if (selectedPosition == position) {
				selectedToolbar = toolbar;
			}
			((LinearLayout.LayoutParams) toolbar.getLayoutParams()).bottomMargin = -50;
			toolbar.setVisibility(View.GONE);

			// 填充车次号
			((TextView) view.findViewById(R.id.train_item_number))
					.setText(mTrain.getTrainCode());
			// 填充总时间
			((TextView) view.findViewById(R.id.train_item_wast_time))
					.setText(mTrain.getSpanTime());
			// 填充出发时间
			((TextView) view.findViewById(R.id.train_from_time))
					.setText(mTrain.getFromTime());
			// 填充到达时间
			((TextView) view.findViewById(R.id.train_to_time)).setText(mTrain
					.getToTime());
			// 填充出发地信息
			((TextView) view.findViewById(R.id.train_item_depart_info))
					.setText(mTrain.getFromStationName());
			// 填充目的地
			((TextView) view.findViewById(R.id.train_item_arrive_info))
					.setText(mTrain.getToStationName());
			// 填充票价
			float price = 0.0f;
			TextView priceTextView = (TextView) view
					.findViewById(R.id.train_item_price);
			TextView seatNameTextView = (TextView) view
					.findViewById(R.id.train_item_seat);
			String seatName = "";
			// Uses the first class the train offers, in this order: hard seat, soft seat, second
			// class, first class, hard berth, soft berth, advanced soft berth, special seat. -1
			// means the class is not offered. The discount map must hold a factor for the chosen
			// class, because unboxing a missing Float throws. Only the special-seat branch catches
			// that and falls back to the base price.
			if (mTrain.getHardSeat() != -1.0f) {
				// The base price is scaled by that class's factor from the discount map and
				// rounded only when the factor isn't 1. For example, 100 × 0.85 goes through
				// MathUtil.roundFloat, while 100 × 1.0 is left as is.
				price = mTrain.getHardSeat()
						* (Float) mTrain.getDiscountMap().get("yz");
				if ((Float) mTrain.getDiscountMap().get("yz") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "硬座";
			} else if (mTrain.getSoftSeat() != -1.0f) {
				price = mTrain.getSoftSeat()
						* (Float) mTrain.getDiscountMap().get("rz");
				if ((Float) mTrain.getDiscountMap().get("rz") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "软座";
			} else if (mTrain.getSecondClassSeat() != -1.0f) {
				price = mTrain.getSecondClassSeat()
						* (Float) mTrain.getDiscountMap().get("edz");
				if ((Float) mTrain.getDiscountMap().get("edz") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "二等座";
			} else if (mTrain.getFirstClassSeat() != -1.0f) {
				price = mTrain.getFirstClassSeat()
						* (Float) mTrain.getDiscountMap().get("ydz");
				if ((Float) mTrain.getDiscountMap().get("ydz") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "一等座";
			} else if (mTrain.getHardBerthLower() != -1.0f) {
				price = mTrain.getHardBerthLower()
						* (Float) mTrain.getDiscountMap().get("ywx");
				if ((Float) mTrain.getDiscountMap().get("ywx") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "硬卧";
			} else if (mTrain.getSoftBerthLower() != -1.0f) {
				price = mTrain.getSoftBerthLower()
						* (Float) mTrain.getDiscountMap().get("rwx");
				if ((Float) mTrain.getDiscountMap().get("rwx") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "软卧";
			} else if (mTrain.getAdvSoftBerthLower() != -1.0f) {
				price = mTrain.getAdvSoftBerthLower()
						* (Float) mTrain.getDiscountMap().get("gjrwx");
				if ((Float) mTrain.getDiscountMap().get("gjrwx") != 1.0f) {
					price = MathUtil.roundFloat(price);
				}
				seatName = "高级软卧";
			} else if (mTrain.getSpecialSeat() != -1.0f) {
				try {
					price = mTrain.getSpecialSeat()
							* (Float) mTrain.getDiscountMap().get("tdz");
					if ((Float) mTrain.getDiscountMap().get("tdz") != 1.0f) {
						price = MathUtil.roundFloat(price);
					}
				} catch (Exception e) {
					price = mTrain.getSpecialSeat();
				}
				seatName = "特等座";
			}
			// Trailing zeros and then a bare point are stripped. For example, 85.0 becomes "85."
			// and then "85", while 42.5 stays as it is. A zero price or no chosen class leaves
			// both text views unchanged.
			if (price != 0.0f && !seatName.equals("")) {
				priceTextView.setText("￥"
						+ String.valueOf(price)
								.replaceAll("0+$", "").replaceAll("[.]$", ""));
				seatNameTextView.setText(seatName);
			}
			// 标注起始站与终点站
			ImageView startImg = (ImageView) view.findViewById(R.id.start_img);
			ImageView endImg = (ImageView) view.findViewById(R.id.end_img);
			if (mTrain.isFirst() == true) {
				startImg.setBackgroundResource(R.drawable.icon_start);
			}
			if (mTrain.isLast() == true) {
				endImg.setBackgroundResource(R.drawable.icon_end);
			}

			// 插入标记
			UserInfo mUserInfo = mTrain.getTicketInfo();
			// Each offered class counts separately. The literal 有 or a count above 10 clears the
			// sold-out state. A count of 1 to 10, "0" or 无 leaves it unchanged, so "5" alone still
			// shows the train as sold out. Any other text makes Integer.parseInt throw.
			boolean isSoldOut = true;
			if (mUserInfo != null) {
				isSoldOut = true;
				if (mTrain.getHardSeat() != -1) {
					String mString = mUserInfo.getHardSeatCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getSoftSeat() != -1) {
					String mString = mUserInfo.getSoftSeatCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getSecondClassSeat() != -1) {
					String mString = mUserInfo.getSecondClassSeatCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getFirstClassSeat() != -1) {
					String mString = mUserInfo.getFirstClassSeatCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getHardBerthLower() != -1) {
					String mString = mUserInfo.getHardBerthCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getSoftBerthLower() != -1) {
					String mString = mUserInfo.getSoftBerthCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getAdvSoftBerthLower() != -1) {
					String mString = mUserInfo.getAdvSoftBerthCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (mTrain.getSpecialSeat() != -1) {
					String mString = mUserInfo.getSpecialSeatCount();
					if (!mString.equals("0") && !mString.equals("无")) {
						if (mString.equals("有")) {
							isSoldOut = false;
						} else if (Integer.parseInt(mString, 10) > 10) {
							isSoldOut = false;
						}
					}
				}
				if (!isSoldOut) {
					ticketAvailable = 0;
				}
			} else {
				isSoldOut = ticketAvailable == 1 ? false : true;
			}
			ImageView arrowImg = (ImageView) view
					.findViewById(R.id.train_img_arrow);
			ImageView imgTicket = (ImageView) view
					.findViewById(R.id.train_no_ticket);
			// The sold-out mark wins over the discount mark, and either one hides the arrow.
			if (isSoldOut) {
				arrowImg.setVisibility(View.GONE);
				// 标记"无票"
				imgTicket.setBackgroundResource(R.drawable.icon_train_novotes);
				imgTicket.setVisibility(View.VISIBLE);
			} else if (hasDiscount(mTrain)) {
				arrowImg.setVisibility(View.GONE);
				imgTicket.setBackgroundResource(R.drawable.discount);
				imgTicket.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 切换为筛选按钮选中的样式
	 */
	void showFilterSelected() {
		filterText.setBackgroundResource(R.color.main_bg);
		filterImage.setBackgroundResource(R.drawable.icon_filter_pressed);
		filterLayout.setBackgroundResource(R.color.result_text_bg);
		// 切换列表
		sortStartImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortDurationImage.setBackgroundResource(R.drawable.icon_sort_rate_up);
		sortStartLayout.setBackgroundResource(R.drawable.tab_glr_flight);
		sortDurationLayout.setBackgroundResource(R.drawable.tab_glr_flight);
	}

	/**
	 * 判断是否有特价票
	 */
	protected boolean hasDiscount(Train train) {
		boolean hasDiscount = false;
		if (!train.getDiscountMap().isEmpty()) {
			for (String key : (Set<String>) train.getDiscountMap().keySet()) {
				if (Float.valueOf(((Float) train.getDiscountMap().get(key)).floatValue()) < 1.0f) {
					hasDiscount = true;
					break;
				}

			}
		}
		return hasDiscount;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 8:
			if (resultCode == 16) {
				Bundle mBundle = data.getExtras();
				date = mBundle.getString("mDate");
				resetSortState();
				refreshList();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the loading dialog if one is still open, so it does not outlive the activity.
		DialogUtils.dismissDialog(loadingDialog);
		super.onDestroy();
	}

	Dialog loadingDialog;

	/**
	 * The URL's date comes from the date field. The city names are URL-encoded first.
	 */
	public void loadTrains(String fromCity, String toCity, String date) {
		String from = URLEncoder.encode(fromCity);
		String to = URLEncoder.encode(toCity);
		String url = "http://api.trains.example/svc/svc_mobile/trainlineService/?from=$FROM$&to=$TO$&isd=$FILTER$&date=$DATE$&deflate=0&yupiao=1&gaotie=$ONLY_GAOTIE$"
				.replace("$FROM$", from)
				.replace("$TO$", to).replace("$DATE$", this.date)
				.replace("$FILTER$", filterParam);
		if (onlyGaotie)
			gaotieFlag = "1";
		else
			gaotieFlag = "0";
		url = url.replace("$ONLY_GAOTIE$", gaotieFlag);
		System.out.println(url);
		searchTask = null;
		// A new search ends any earlier cancel, as retry does, so sorting and filtering work again.
		cancelled = false;
		// Each call makes a fresh task, because an AsyncTask instance can execute only once.
		searchTask = new TrainSearchTask();
		searchTask.execute(new String[] { url });
	}

	/**
	 * Holds "1" or "0" for the gaotie query parameter.
	 */
	private String gaotieFlag;

	/**
	 * doInBackground runs fetchTrains off the UI thread. onPreExecute and onPostExecute run on the
	 * UI thread, which is why showResult may touch views and fields.
	 */
	class TrainSearchTask extends AsyncTask {
		private String logTag = "异步任务";

		@Override
		protected Object doInBackground(Object... params) {
			return fetchTrains((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((TicketQuery) result);
		}

		@Override
		protected void onPreExecute() {
			// The list becomes visible, and a loading dialog opens whose CancelListener can stop
			// this task.
			showListView();
			Log.i(logTag, "onPreExecute() called");
			loadingDialog = DialogUtils.createLoadingDialog(
					TrainResultActivity.this,
					getResources().getString(R.string.loading_process),
					new CancelListener());
			loadingDialog.show();
		}

		protected TicketQuery fetchTrains(String... params) {
			Log.i(logTag, "doInBackground(Params... params) called");

			TicketQuery result;
			try {
				// A GET request with a LANG header, redirects followed and a timeout of 15000.
				String body = HttpRequest.get(params[0]).header(
						"LANG", "zh_CN").setFollowRedirects(true).setTimeout(
						15000).execute();
				// A local result: the activity's result field is set on the UI thread in showResult,
				// so a cancelled search, which never reaches onPostExecute, leaves it alone.
				result = ResponseParser.parseSearchResult(body);
			} catch (Exception e) {
				Log.e(logTag, String.valueOf(e.getMessage()));
				// A failed request yields an empty query flagged as failed. showResult turns that
				// into the retry view rather than a no-data notice.
				result = new TicketQuery();
				result.setFailed(true);
			}
			return result;
		}

		/**
		 * The result is stored before any check, so later sorting and filtering work from it. The
		 * network check comes first, so being offline at this point shows the no-network notice
		 * even for a parsed result. The loading dialog closes in every branch.
		 */
		protected void showResult(TicketQuery result) {
			Log.i(logTag, "onPostExecute(Result result) called");
			TrainResultActivity.this.result = result;
			if (!NetworkUtils.isNetworkAvailable(TrainResultActivity.this)) {
				showNotice(getString(R.string.notice_nonet));
			} else if (result == null) {
				showNotice(getString(R.string.notice_nodata));
			} else if (result.getFailed()) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_nodata), Toast.LENGTH_LONG)
						.show();
				showRetry();
			} else {
				hideNotice();
				refreshList();
			}
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}

		@Override
		protected void onCancelled() {
			Log.i(logTag, "onCancelled() called");
		}
	}

	/**
	 * Cancelling the loading dialog stops the search, sets cancelled and shows the retry view.
	 * searchTask is already set because loadTrains assigns it before execute creates the dialog.
	 */
	class CancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			searchTask.cancel(true);
			cancelled = true;
			showRetry();

		}

	}
}
