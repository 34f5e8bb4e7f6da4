/*
 * Serves as the train ticket search form. It prefills the departure and arrival cities and a date
 * from the latest saved "book" query, lists recent routes as tappable shortcuts, and launches the
 * city picker, date chooser and result screen. onCreate must set prefs, calendar, departDate and
 * the three saved strings before initViews, because initViews and initDepartDate read them. Picker
 * results come back through onActivityResult under request codes 1 and 8. Each search is written
 * to QueryHistoryDb as "from:to:date", the same form that onCreate and loadSearchHistory split
 * apart, and the high-speed-only choice lives in the "onlyGT" preference.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.CardInfo;
import com.zaltetor.util.DateUtil;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.QueryHistoryDb;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TrainHomeActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TextView fromCityView;
	private TextView toCityView;
	private ImageButton swapCityButton;
	private TextView departDateView;
	private LinearLayout highSpeedLayout;
	private LinearLayout searchButton;
	private LinearLayout historyLayout;

	private String fromCity;
	private String toCity;
	/**
	 * Date part of the latest saved query, as text; empty when there is no such query or it did
	 * not split into three parts.
	 */
	private String savedDepartDate;

	private SharedPreferences prefs;
	private CheckBox highSpeedCheckBox;
	/**
	 * Earliest date a saved query may still show: today plus two days, parsed from the same
	 * zero-padded text form that setDepartDate writes.
	 */
	private Date departDate;
	/**
	 * Moved two days ahead once in onCreate and read again by initDepartDate for the fallback
	 * date.
	 */
	private Calendar calendar;

	/**
	 * Raw list of CardInfo records from QueryHistoryDb.listRecent; loadSearchHistory casts each
	 * element.
	 */
	private List history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_home);
		GHCApplication.getInstance().addActivity(this);

		prefs = getSharedPreferences("config", MODE_PRIVATE);

		calendar = Calendar.getInstance();
		// Calendar rolls the month and year over, so a start on the 30th of a 31-day month gives
		// the 1st of the next month.
		calendar.add(Calendar.DATE, 2);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		String lastQuery = null;
		CardInfo latest = QueryHistoryDb.getInstance(getApplicationContext())
				.findLatestByType("book");

		history = QueryHistoryDb.getInstance(getApplicationContext())
				.listRecent();
		try {
			loadSearchHistory();
			// Calendar months are zero-based, hence month + 1, and both month and day are padded
			// to two digits, so March 5 ends in "-03-05".
			String dateStr = year + "-"
					+ ((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
					+ "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
			departDate = DateUtil.parseDate(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// With no saved query, blank values make initViews fall back to default city names and
		// initDepartDate to the computed date.
		if (latest == null) {
			fromCity = "";
			toCity = "";
			savedDepartDate = "";
		} else {
			lastQuery = latest.getQuery();
			String[] components = lastQuery.split(":");
			// Only an exact from:to:date triple is used; a query such as "X:Y", or one whose city
			// holds an extra colon, gives another count and resets all three fields to empty.
			if (components.length == 3) {
				fromCity = components[0];
				toCity = components[1];
				savedDepartDate = components[2];
			} else {
				fromCity = "";
				toCity = "";
				savedDepartDate = "";
			}
		}

		// Must follow the field setup above, since initViews reads fromCity, toCity,
		// savedDepartDate and departDate, and restoreHighSpeed needs the checkbox that initViews
		// finds.
		initViews();
		restoreHighSpeed();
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
		fromCityView = (TextView) findViewById(R.id.train_from);
		// An empty saved city means no usable history, so a fixed default name is shown instead.
		if (fromCity.equals("")) {
			fromCityView.setText("北京");
		} else {
			fromCityView.setText(fromCity);
		}
		fromCityView.setOnClickListener(this);
		toCityView = (TextView) findViewById(R.id.train_to);
		if (toCity.equals("")) {
			toCityView.setText("上海");
		} else {
			toCityView.setText(toCity);
		}
		toCityView.setOnClickListener(this);
		swapCityButton = (ImageButton) findViewById(R.id.changeCity);
		swapCityButton.setOnClickListener(this);
		departDateView = (TextView) findViewById(R.id.train_depart_date);
		departDateView.setOnClickListener(this);
		highSpeedLayout = (LinearLayout) findViewById(R.id.checkbox_ll);
		highSpeedLayout.setOnClickListener(this);
		highSpeedCheckBox = (CheckBox) findViewById(R.id.checkbox);
		searchButton = (LinearLayout) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);
		initDepartDate();
	}

	private void initDepartDate() {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		Date savedDepartDateObj;
		try {
			if (!savedDepartDate.equals("")) {
				savedDepartDateObj = DateUtil.parseDate(savedDepartDate);
				// A saved date is kept only when it is not before departDate; an earlier one is
				// replaced by the two-days-ahead date.
				if (savedDepartDateObj.compareTo(departDate) != -1) {
					departDateView.setText(savedDepartDate);
				} else {
					setDepartDate(year, month, dayOfMonth);
				}
			} else {
				setDepartDate(year, month, dayOfMonth);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats the date as year-MM-dd with zero padding, the same shape onCreate parses into
	 * departDate.
	 */
	private void setDepartDate(int year, int month, int dayOfMonth) {
		departDateView.setText(year
				+ "-"
				+ ((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
				+ "-"
				+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.train_from:
			MobclickAgent.onEvent(this, "R_ClickCity");
			openCitySelector(v, AppConfig.fromCityFlag);
			break;
		case R.id.changeCity:
			swapCities();
			break;
		case R.id.train_to:
			MobclickAgent.onEvent(this, "R_ClickCity");
			openCitySelector(v, AppConfig.toCityFlag);
			break;
		case R.id.train_depart_date:
			MobclickAgent.onEvent(this, "R_ClickDestCity");
			// These global AppConfig values are set before the date chooser launches and keep
			// their new values after this screen.
			AppConfig.defaultTicketType = 1;
			AppConfig.noneValue = 0;
			openDateChooser(v);
			break;
		case R.id.checkbox_ll:
			MobclickAgent.onEvent(this, "R_ClickHighSpeed");
			toggleHighSpeed(v);
			break;
		case R.id.search_btn:
			String fromCityName = fromCityView.getText().toString().trim();
			String toCityName = toCityView.getText().toString().trim();
			startSearch(fromCityName, toCityName, v);
			break;
		}
	}


	/**
	 * Without a network connection nothing is saved or started, and a dialog asks whether to turn
	 * on the network, its buttons handled by TrainHomeDismissListener and
	 * TrainHomeWirelessListener.
	 */
	void startSearch(String fromCityName, String toCityName, View v) {
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			String departDay = departDateView.getText().toString().trim();

			// The filter comes from the stored preference rather than from the checkbox, which
			// toggleHighSpeed keeps in step with it.
			boolean onlyGT = prefs.getBoolean("onlyGT", false);
			// Saved before launching, so this route becomes the latest "book" query that prefills
			// the form the next time onCreate runs.
			saveLastSearch(fromCityName, toCityName, departDay);
			Intent intent = new Intent(this,
					TrainResultActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("data", v.getId());
			bundle.putString("from", fromCityName);
			bundle.putString("to", toCityName);
			bundle.putString("date", departDay);
			bundle.putString("isD", "0");
			bundle.putBoolean("onlyGT", onlyGT);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
		} else {
			DefineDialog dialog = new DefineDialog.Builder(this, true, false)
					.setTitle("无网络可用").setMessage("是否打开网络?")
					.setPositiveButton("取消", new TrainHomeDismissListener(this))
					.setNegativeButton("确定", new TrainHomeWirelessListener(this))
					.create();
			dialog.show();
		}

	}

	private void saveLastSearch(String from, String to, String date) {
		CardInfo cardInfo = new CardInfo();
		cardInfo.setQueryType("book");
		cardInfo.setQuery(from + ":" + to + ":" + date);
		QueryHistoryDb.getInstance(getApplicationContext()).saveEntry(cardInfo);
	}

	private void openDateChooser(View v) {

		Intent intent = new Intent(this, ChooseDateActivity.class);
		// Request code 8 is matched in onActivityResult, which accepts only result code 16 and
		// reads the "mDate" extra.
		startActivityForResult(intent, 8);
		overridePendingTransition(R.anim.anim_fragment_in,
				R.anim.anim_fragment_out);
	}

	private void openCitySelector(View v, int cityFlag) {
		Intent intent = new Intent(this,
				CitySelectorActivity.class);
		Bundle bundle = new Bundle();
		// The flag tells the selector which side is being picked, and both current names go along
		// with it.
		bundle.putInt("flag", cityFlag);
		bundle.putString("fromCity", fromCityView.getText().toString());
		bundle.putString("toCity", toCityView.getText().toString());
		intent.putExtras(bundle);
		// Request code 1 pairs with result code 9 in onActivityResult, which overwrites both city
		// fields from the returned extras.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.anim_fragment_in,
				R.anim.anim_fragment_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other pairing of codes, such as a picker closed without a result, leaves the form
		// unchanged.
		if (requestCode == 1 && resultCode == 9) {

			fromCityView.setText(data.getStringExtra("fromCity"));
			toCityView.setText(data.getStringExtra("toCity"));

		} else if (requestCode == 8 && resultCode == 16) {
			Bundle bundle = data.getExtras();
			String mDate = bundle.getString("mDate");
			departDateView.setText(mDate);
		}
	}

	/**
	 * Each view slides by the gap between the two left edges: with left edges at 40 and 300, the
	 * origin view moves +260 and the destination -260 over 200 ms.
	 */
	protected void swapCities() {

		float fromLocationX = fromCityView.getLeft();
		float toLocationX = toCityView.getLeft();
		float distance = fromLocationX - toLocationX;
		Animation translateAnimation = new TranslateAnimation(0,
				toLocationX - fromLocationX, 0, 0);
		translateAnimation.setDuration(200);
		translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		fromCityView.startAnimation(translateAnimation);

		translateAnimation = new TranslateAnimation(0, distance, 0, 0);

		translateAnimation.setDuration(200);
		translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		toCityView.startAnimation(translateAnimation);

		// TranslateAnimation moves only the drawing, not the layout, so the views return to their
		// places when it ends; swapping the texts at once makes each name appear where the other
		// slid to.
		String originalFromCity = fromCityView.getText().toString();
		fromCityView.setText(toCityView.getText());
		toCityView.setText(originalFromCity);
	}

	/**
	 * Flips the stored "onlyGT" value rather than the checkbox's own state, sets the checkbox to
	 * match, and commits synchronously.
	 */
	protected void toggleHighSpeed(View v) {
		boolean isOnlyGT = prefs.getBoolean("onlyGT", false);
		SharedPreferences.Editor editor = prefs.edit();
		highSpeedCheckBox.setChecked(!isOnlyGT);
		editor.putBoolean("onlyGT", !isOnlyGT);
		editor.commit();
	}

	/**
	 * Syncs the checkbox with the saved preference, which reads as unchecked when the key was
	 * never written.
	 */
	protected void restoreHighSpeed() {
		boolean isOnlyGT = prefs.getBoolean("onlyGT", false);
		highSpeedCheckBox.setChecked(isOnlyGT);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		toggleHighSpeed(buttonView);
	}

	/**
	 * Deregisters from the GHCApplication list that onCreate added this activity to.
	 */
	@Override
	protected void onDestroy() {
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Rebuilds the shortcut list from scratch on each call, removing any earlier items first.
	 */
	private void loadSearchHistory() {
		historyLayout = (LinearLayout) this
				.findViewById(R.id.ll_search_history_iterm);
		historyLayout.removeAllViews();
		if (history == null || history.size() == 0) {
			return;
		}
		String fromStation = null;
		String toStation = null;
		int i = 0;
		int k = 0;
		// Only entries next to an identical shown route are dropped: the history A:B, A:B, C:D,
		// A:B shows A-B, C-D, A-B.
		while (i < history.size()) {
			CardInfo info = (CardInfo) history.get(i);
			String[] infos = info.getQuery().split(":");
			String from = null, to = null;
			if (infos.length == 3) {
				from = infos[0];
				to = infos[1];
				Boolean isNewRoute = true;
				if (fromStation != null && toStation != null) {
					if (fromStation.equals(from) && toStation.equals(to)) {
						isNewRoute = false;
					} else {
						isNewRoute = true;
					}
				}
				if (!isNewRoute || from.equals("") || to.equals("")) {
					// same route as the last shown entry, or incomplete: skip
				} else {
					View historyItem = View.inflate(
							getApplicationContext(),
							R.layout.part__serch_history_iterm, null);
					TextView historyText = (TextView) historyItem
							.findViewById(R.id.tv_serch_text);
					historyText.setText(from + "-" + to);
					// Tapping a shortcut hands its from and to cities to TrainHomeClickListener.
					historyItem.setOnClickListener(new TrainHomeClickListener(this,
							from, to));
					// k counts the items added so far, so each new item goes after the previous
					// one and the list keeps history order.
					historyLayout.addView(historyItem, k);
					k = k + 1;
					// only a shown entry is compared with the next ones
					fromStation = from;
					toStation = to;
				}
			}
			i++;
		}
	}

}
