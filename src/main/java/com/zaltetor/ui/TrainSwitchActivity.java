/*
 * Shows one train's times, stations and seat prices for a given date, loads the train's stop list
 * in the background, and lets the user pick a seat class to book. onCreate reads the train, date,
 * train code and insurance data from the launching Intent. initViews then fills the header and
 * builds one seat row per offered class, and FetchSitesTask downloads and parses the stops and
 * draws them through showSites. A buy click on an enabled row sends the same train, date and
 * insurance data, plus the chosen seat name, on to TrainBookActivity. The loading dialog and the
 * stop list are fields shared by the activity, its inner task and the cancel listener.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.PassengerInfo;
import com.zaltetor.model.Train;
import com.zaltetor.model.UserInfo;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.MathUtil;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.ResponseParser;
import com.zaltetor.util.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class TrainSwitchActivity extends Activity implements View.OnClickListener {

	private TextView titleView;
	private ImageView leftButton;
	private ImageView rightButton;

	private TextView fromDateView;
	private TextView fromStationView;
	private TextView toStationView;
	private TextView trainCodeView;
	private TextView fromTimeView;
	private TextView toTimeView;
	private LinearLayout seatListLayout;
	/**
	 * Must be set before initViews, which reads its stations, times, code, fares, discount map and
	 * ticket counts.
	 */
	private Train train;
	private String date;
	private LinearLayout siteLayout;
	private LinearLayout siteItemContainer;
	private String trainCode;

	private Dialog loadingDialog;
	private ScrollView scrollView;

	/**
	 * Only forwarded to the booking screen along with insureNames; this class never reads the
	 * contents of either.
	 */
	private HashMap forceInsure;

	private ArrayList insureNames;

	private ListView siteListView;

	/**
	 * A single AsyncTask instance, so it can run only once per activity. onCreate executes it, and
	 * onDestroy and the cancel listener cancel it.
	 */
	private FetchSitesTask fetchTask = new FetchSitesTask();

	/**
	 * Starts empty so that fetchSites has a non-null list to return when the request or parsing
	 * throws. It is replaced by the parsed list on success.
	 */
	private ArrayList<PassengerInfo> siteList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_switch);
		GHCApplication.getInstance().addActivity(this);

		// The launching Intent must carry extras, or the reads below throw a NullPointerException.
		Bundle data = this.getIntent().getExtras();
		train = (Train) data.getSerializable("train");
		date = data.getString("date");
		trainCode = data.getString("trainCode");

		forceInsure = (HashMap) data.getSerializable("forceInsure");
		insureNames = (ArrayList) data.getSerializable("insureName");
		// Views are filled after the extras are read because initViews dereferences train and
		// date. The fetch starts afterwards so that siteLayout exists when the result arrives.
		initViews();

		// Runs on the AsyncTask executor, and the parsed list reaches showResult back on the main
		// thread.
		fetchTask.execute("http://timetable.example/get_traininfo_by_traincode/?traincode=" + trainCode);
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
		titleView = (TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.train_switch);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.sv_bar);
		fromDateView = (TextView) findViewById(R.id.from_date);
		fromDateView.setText(date);
		fromStationView = (TextView) findViewById(R.id.from_station);
		fromStationView.setText(train.getFromStationName());
		toStationView = (TextView) findViewById(R.id.to_station);
		toStationView.setText(train.getToStationName());
		trainCodeView = (TextView) findViewById(R.id.train_code);
		trainCodeView.setText(train.getTrainCode());
		fromTimeView = (TextView) findViewById(R.id.from_time);
		fromTimeView.setText(train.getFromTime());
		toTimeView = (TextView) findViewById(R.id.to_time);
		toTimeView.setText(train.getToTime());
		seatListLayout = (LinearLayout) findViewById(R.id.seat_list_view);
		// Seat rows are appended in the order addSeatPrices checks the classes, before the stop
		// section is looked up.
		addSeatPrices();

		siteLayout = (LinearLayout) findViewById(R.id.ll_site);
		siteItemContainer = (LinearLayout) findViewById(R.id.ll_train_site_iterm);
		siteListView = (ListView) findViewById(R.id.lv_site);
	}

	// One row per offered seat class; booking is enabled when tickets are
	// marked as available or more than ten are left.
	private void addSeatPrices() {
		boolean enabled;
		UserInfo ticketInfo = train.getTicketInfo();
		// A fare of -1 marks a class the train does not offer, so no row is added for it.
		if (train.getHardSeat() != -1) {
			float rawPrice = train.getHardSeat()
					* (Float) train.getDiscountMap().get("yz");
			// The shown price is the fare times the class discount. A discount of exactly 1 shows
			// the raw product, and any other discount goes through MathUtil.roundFloat. For
			// example, a fare of 120 with discount 1 shows ￥120.0.
			float displayPrice = (Float) train.getDiscountMap().get("yz") == 1 ? rawPrice : MathUtil.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getHardSeatCount();
				// "0" or "无" disables the row and "有" enables it. Any other status must parse as a
				// base-10 integer and enables the row only above 10, so "8" gives a disabled row
				// and "25" an enabled one.
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				// Without ticket info, every offered class is still listed but cannot be booked.
				enabled = false;
			}
			addSeatItem("硬座", displayPrice, enabled);
		}

		// Each remaining class repeats the same price and status rules, with its own discount key
		// and count getter.
		if (train.getSoftSeat() != -1) {
			float rawPrice = train.getSoftSeat()
					* (Float) train.getDiscountMap().get("rz");
			float displayPrice = (Float) train.getDiscountMap().get("rz") == 1 ? rawPrice : MathUtil.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getSoftSeatCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				enabled = false;
			}
			addSeatItem("软座", displayPrice, enabled);
		}
		if (train.getSecondClassSeat() != -1) {
			float rawPrice = train.getSecondClassSeat()
					* (Float) train.getDiscountMap().get("edz");
			float displayPrice = (Float) train.getDiscountMap().get("edz") == 1 ? rawPrice : MathUtil.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getSecondClassSeatCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				enabled = false;
			}
			addSeatItem("二等座", displayPrice, enabled);
		}

		if (train.getFirstClassSeat() != -1) {
			float rawPrice = train.getFirstClassSeat()
					* (Float) train.getDiscountMap().get("ydz");
			float displayPrice = (Float) train.getDiscountMap().get("ydz") == 1 ? rawPrice : MathUtil.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getFirstClassSeatCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				enabled = false;
			}
			addSeatItem("一等座", displayPrice, enabled);
		}
		// Both berth rows are priced from the lower-berth fare.
		if (train.getHardBerthLower() != -1) {
			float rawPrice = train.getHardBerthLower()
					* (Float) train.getDiscountMap().get("ywx");
			float displayPrice = (Float) train.getDiscountMap().get("ywx") == 1 ? rawPrice : MathUtil.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getHardBerthCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				enabled = false;
			}
			addSeatItem("硬卧", displayPrice, enabled);
		}

		if (train.getSoftBerthLower() != -1) {
			float rawPrice = train.getSoftBerthLower()
					* (Float) train.getDiscountMap().get("rwx");
			float displayPrice = (Float) train.getDiscountMap().get("rwx") == 1 ? rawPrice
					: MathUtil.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getSoftBerthCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true : false));
			} else {
				enabled = false;
			}
			addSeatItem("软卧", displayPrice, enabled);
		}
		if (train.getAdvSoftBerthLower() != -1) {
			float rawPrice = train.getAdvSoftBerthLower()
					* (Float) train.getDiscountMap().get("gjrwx");
			float displayPrice = (Float) train.getDiscountMap().get("gjrwx") == 1 ? rawPrice : MathUtil
					.roundFloat(rawPrice);
			if (ticketInfo != null) {
				String status = ticketInfo.getAdvSoftBerthCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				enabled = false;
			}
			addSeatItem("高级软卧", displayPrice, enabled);
		}

		// Only this class guards its discount lookup. If reading "tdz" or multiplying throws, the
		// row shows the undiscounted special-seat fare.
		if (train.getSpecialSeat() != -1) {
			float displayPrice;
			try {
				float rawPrice = train.getSpecialSeat()
						* (Float) train.getDiscountMap().get("tdz");
				displayPrice = (Float) train.getDiscountMap().get("tdz") == 1 ? rawPrice
						: MathUtil.roundFloat(rawPrice);
			} catch(Exception e) {
				displayPrice = train.getSpecialSeat();
			}
			if (ticketInfo != null) {
				String status = ticketInfo.getSpecialSeatCount();
				enabled = (status.equals("0") || status.equals("无")) ? false
						: (status.equals("有") ? true
								: (Integer.parseInt(status, 10) > 10 ? true
										: false));
			} else {
				enabled = false;
			}
			addSeatItem("特等座", displayPrice, enabled);
		}
	}

	/**
	 * Inflates one row and appends it to seatListLayout. The price text is "￥" followed by the
	 * float's string form, so whole values keep a trailing ".0".
	 */
	private void addSeatItem(String name, float price, boolean enabled) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.part_train_switch_seat, null);
		((TextView) view.findViewById(R.id.item_seat_name)).setText(name);
		((TextView) view.findViewById(R.id.item_seat_price)).setText('￥'
				+ String.valueOf(price));
		Button buyBtn = (Button) view.findViewById(R.id.item_seat_buy_btn);
		// Disabled rows get no listener and no tag, so only enabled buttons ever reach
		// openBooking.
		if (!enabled) {
			buyBtn.setBackgroundResource(R.drawable.noticket);
		} else {
			buyBtn.setBackgroundResource(R.drawable.booking_ticket_selector);
			buyBtn.setOnClickListener(this);
			// Every buy button shares the id item_seat_buy_btn, so this seat-name tag is what
			// openBooking uses to tell the rows apart.
			buyBtn.setTag(name);
		}
		seatListLayout.addView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			onLeftButtonClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			onRightButtonClick(v);
			break;
		case R.id.item_seat_buy_btn:
			openBooking(v);
			break;
		}
	}

	private void openBooking(View v) {
		// The tag is the seat-class label set in addSeatItem, passed on under the key "seat".
		String seat = (String) v.getTag();
		Intent intent = new Intent(this, TrainBookActivity.class);
		Bundle data = new Bundle();
		data.putString("seat", seat);
		data.putString("date", date);
		data.putSerializable("train", train);
		data.putSerializable("forceInsure", forceInsure);
		data.putSerializable("insureName", insureNames);
		intent.putExtras(data);
		startActivity(intent);
		this.overridePendingTransition(R.anim.anim_fragment_in,
				R.anim.anim_fragment_out);
	}

	private void onRightButtonClick(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	private void onLeftButtonClick(View v) {
		// Leaves through the application's activity registry, then sets the closing animation.
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	@Override
	protected void onDestroy() {
		GHCApplication.getInstance().removeActivity(this);
		// Cancelling with interruption means onPostExecute never runs against destroyed views. The
		// dialog is dismissed before super.onDestroy so that its window does not outlive the
		// activity.
		fetchTask.cancel(true);
		DialogUtils.dismissDialog(loadingDialog);
		super.onDestroy();
	}

	private void showSites() {
		// Cleared first so that a repeated call never stacks duplicate rows. A null or empty list
		// leaves the section empty.
		siteItemContainer.removeAllViews();
		if (siteList == null || siteList.size() == 0)
			return;
		for (int i = 0; i < siteList.size(); i++) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.part__list_iterm_site, null);
			TextView tvNo = (TextView) view.findViewById(R.id.tv_no);
			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			TextView tvStopTime = (TextView) view
					.findViewById(R.id.tv_stoptime);
			TextView tvStartTime = (TextView) view
					.findViewById(R.id.tv_startime);
			TextView tvStayMinute = (TextView) view
					.findViewById(R.id.tv_stayminute);
			TextView tvDistance = (TextView) view.findViewById(R.id.tv_distance);
			int foreground = getResources().getColor(R.color.filter_right);
			// The stop whose getName matches the boarding or arrival station name is drawn in
			// the title colour; all others use filter_right.
			if (train.getFromStationName().equals(siteList.get(i).getName())
					|| train.getToStationName().equals(
							siteList.get(i).getName())) {
				foreground = getResources().getColor(R.color.switch_site_title);
			}
			tvNo.setTextColor(foreground);
			tvName.setTextColor(foreground);
			tvStopTime.setTextColor(foreground);
			tvStartTime.setTextColor(foreground);
			tvStayMinute.setTextColor(foreground);
			tvDistance.setTextColor(foreground);
			// PassengerInfo getters fill the columns: getNo for number, getName for station,
			// getStopTime and getStartTime for the two times, getStayMinute for stay minutes,
			// getDistance for distance.
			tvNo.setText(siteList.get(i).getNo());
			tvName.setText(siteList.get(i).getName());
			tvStopTime.setText(siteList.get(i).getStopTime());
			tvStartTime.setText(siteList.get(i).getStartTime());
			tvStayMinute.setText(siteList.get(i).getStayMinute());
			tvDistance.setText(siteList.get(i).getDistance());

			// Inserting at index i keeps the rows in the list's order.
			siteItemContainer.addView(view, i);
		}
	}


	/**
	 * Fetches and renders the stop list for trainCode. onPreExecute shows the loading dialog on
	 * the main thread, doInBackground delegates to fetchSites, and onPostExecute delegates to
	 * showResult.
	 */
	class FetchSitesTask extends AsyncTask<String, Void, ArrayList<PassengerInfo>> {

		private String logTag = "异步任务";

		@Override
		protected ArrayList<PassengerInfo> doInBackground(String... params) {
			return fetchSites(params);
		}

		@Override
		protected void onPostExecute(ArrayList<PassengerInfo> result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			Log.i(logTag, "onPreExecute() called");
			loadingDialog = DialogUtils
					.createLoadingDialog(TrainSwitchActivity.this,
							getResources().getString(R.string.loading_process),
							new TrainSwitchCancelListener());
			loadingDialog.show();
		}

		protected ArrayList<PassengerInfo> fetchSites(String... params) {
			Log.i(logTag, "doInBackground(Params... params) called");
			try {
				// Sends a GET with a LANG header, follows redirects and uses a 15-second timeout.
				// The response text goes to ResponseParser.parseStops.
				String response = HttpRequest.get(params[0]).header("LANG", "zh_CN").prepare()
						.setFollowRedirects(true).setTimeout(15000).execute();
				// siteList is assigned here on the worker thread and again in showResult on the
				// main thread.
				siteList = ResponseParser.parseStops(response);
				return siteList;
			} catch (Exception e) {
				// Failures are only logged. The current siteList, which is empty on the first run,
				// is returned, so the section is shown with no rows rather than hidden.
				Log.e(logTag, String.valueOf(e.getMessage()));
			}
			return siteList;
		}

		protected void showResult(ArrayList<PassengerInfo> result) {
			Log.i(logTag, "onPostExecute(Result result) called");
			siteList = result;
			// Connectivity is checked at display time, so being offline hides the section even if
			// a list arrived. A null list, which only parseStops could produce, also hides it.
			if (!NetworkUtils.isNetworkAvailable(TrainSwitchActivity.this)) {
				siteLayout.setVisibility(View.INVISIBLE);
			} else if (result == null) {
				siteLayout.setVisibility(View.INVISIBLE);
			} else {
				siteLayout.setVisibility(View.VISIBLE);
				showSites();
			}

			// Dismissing here covers every branch above. A cancelled task never reaches this
			// method, which is why the cancel listener dismisses the dialog itself.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * Runs when the loading dialog is cancelled. It hides the stop section with GONE, unlike the
	 * INVISIBLE that showResult uses.
	 */
	class TrainSwitchCancelListener implements DialogUtils.CancelCallback {
		@Override
		public void onCancel() {
			fetchTask.cancel(true);
			siteLayout.setVisibility(View.GONE);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			Toast.makeText(getApplicationContext(),
					getString(R.string.operation_cancel), Toast.LENGTH_LONG)
					.show();
		}
	}
}
