/*
 * Runs the train order screen for one train, seat type and travel date passed in the intent,
 * together with a map of insurance settings. onCreate fixes the per-ticket fare, and updatePrice
 * turns that fare, the insurance choice and the passenger count into the displayed total.
 * Passengers and the contact come back through onActivityResult, and after each passenger change
 * the count is reset and the total recomputed. Paying either submits at once for a user of type 1
 * with an id, or first runs LoginTask, whose success path stores the profile and calls
 * createOrder. SubmitOrderTask then sends the order and opens PaySwitchActivity on code 200.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.AccountInfo;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.RouteInfo;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.BaiduInsertLauncher;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.MathUtil;
import com.zaltetor.util.OrderService;
import com.zaltetor.util.ToastUtil;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TrainBookActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView titleText;

	private ImageView leftButton;
	private ImageView rightButton;

	private TextView monthText;
	private TextView dayText;
	private ImageView fromIcon;
	private TextView fromStationText;
	private TextView fromTimeText;
	private TextView trainText;
	private ImageView toIcon;
	private TextView toStationText;
	private TextView toTimeText;
	private TextView seatText;
	private TextView priceText;
	private ImageView passengerAddButton;
	private LinearLayout passengerLayout;
	private EditText nameEdit;
	private TextView phoneEdit;
	private ImageView contactAddButton;
	TextView insureText;
	private RelativeLayout insuranceLayout;
	private TextView payText;
	private TextView payButton;

	/**
	 * Kept so SubmitLoadingCancelListener can cancel the running submit; createOrder replaces it
	 * on each submit.
	 */
	private SubmitOrderTask submitTask;

	/**
	 * Kept so LoginLoadingCancelListener can cancel the running check; loginBeforeOrder replaces
	 * it on each attempt.
	 */
	private LoginTask loginTask;
	/**
	 * Created in LoginTask.onPreExecute and cancelled by handleLoginResult, the cancel listener or
	 * onDestroy.
	 */
	private Dialog loginDialog;
	/**
	 * Created in SubmitOrderTask.onPreExecute and cancelled by handleSubmitResult or the cancel
	 * listener.
	 */
	private Dialog submitDialog;

	private Train train;
	/**
	 * Set to checkedPassengers.size() on each passenger result. It multiplies every total in
	 * updatePrice, and 0 makes checkInput refuse the order.
	 */
	private int passengerCount;
	/**
	 * Read through CommonUtil.splitDate, whose elements 1 and 2 are shown as month and day. It is
	 * also sent unchanged through setTravelDate.
	 */
	private String travelDate;
	private String seatType;
	/**
	 * Per-ticket fare after the seat discount. It is set once in onCreate and is 0 for a seat name
	 * that matches no branch.
	 */
	private float ticketPrice;
	/**
	 * Shared index into insureNames (AppConfig.priceList) and AppConfig.insurePrices, so both lists
	 * must stay in the same order. 0 means no insurance product is chosen: the text shows
	 * insure_daigou and the total uses sAgentPrice.
	 */
	int insureIndex;
	/**
	 * Holds the last value computed by updatePrice, and createOrder sends it unchanged.
	 */
	private float totalPrice;
	/**
	 * Built by createOrder and read again by handleSubmitResult for getOrderId, so it must be set
	 * before a submit finishes.
	 */
	private TrainQuery orderInfo;

	private ArrayList passengers = new ArrayList();
	private ArrayList passengerTexts = new ArrayList();
	/**
	 * Maps a passenger key to its SeatInfo. It stays null until choosePassenger or a passenger
	 * result sets it, which is why onWindowFocusChanged checks for null.
	 */
	private HashMap checkedPassengers = null;
	private Calendar calendar;
	private SharedPreferences prefs;

	/**
	 * Filled by readContacts. onItemClick indexes this list by row position, so the popup must
	 * show this same list.
	 */
	private ArrayList contacts;
	private ContactAdapter contactAdapter;
	private PopupWindow contactPopup;

	/**
	 * Projection for the phone query in readContacts, which reads index 0 as the number and index
	 * 1 as the name, so the order matters.
	 */
	String[] contactColumns = { "data1", "display_name", "_id" };
	/**
	 * Insurance settings from the intent. The code reads the keys "bForce", "sForcePrice",
	 * "sForcePriceCopy", "sForceDesc" and "sAgentPrice", and casts each value to String.
	 */
	private HashMap forceInsure;
	/**
	 * Initial checked row of the insurance dialog, copied from insureIndex each time chooseInsure
	 * runs.
	 */
	private int selectedInsure;
	ArrayList insureNames;
	private int selectedContactIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		GHCApplication.getInstance().addActivity(this);
		prefs = getSharedPreferences("config", MODE_PRIVATE);
		// The extras must be present, since d is dereferenced at once. The keys read are "train",
		// "date", "seat" and "forceInsure".
		Bundle d = getIntent().getExtras();
		train = (Train) d.getSerializable("train");
		travelDate = (String) d.getSerializable("date");
		seatType = (String) d.getSerializable("seat");
		forceInsure = (HashMap) d.getSerializable("forceInsure");
		insureNames = AppConfig.priceList;
		// Each seat type scales its base fare by the factor stored under its key in
		// getDiscountMap, for example "yz" for 硬座. A factor of exactly 1.0 keeps the base fare
		// untouched, and any other factor goes through MathUtil.roundFloat. For example, base 100
		// with factor 0.9 gives about 90 before rounding. Outside the 特等座 branch the key must be
		// present, since unboxing a missing Float throws.
		if (seatType.equals("硬座")) {
			float hardSeat = train.getHardSeat();
			ticketPrice = (Float) train.getDiscountMap().get("yz");
			ticketPrice = ticketPrice * hardSeat;
			if ((Float) train.getDiscountMap().get("yz") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("软座")) {
			float softSeat = train.getSoftSeat();
			ticketPrice = (Float) train.getDiscountMap().get("rz");
			ticketPrice = ticketPrice * softSeat;
			if ((Float) train.getDiscountMap().get("rz") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("硬卧")) {
			float hardSleep = train.getHardBerthLower();
			ticketPrice = (Float) train.getDiscountMap().get("ywx");
			ticketPrice = ticketPrice * hardSleep;
			if ((Float) train.getDiscountMap().get("ywx") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("软卧")) {
			float softSleep = train.getSoftBerthLower();
			ticketPrice = (Float) train.getDiscountMap().get("rwx");
			ticketPrice = ticketPrice * softSleep;
			if ((Float) train.getDiscountMap().get("rwx") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("高级软卧")) {
			float softSleep = train.getAdvSoftBerthLower();
			ticketPrice = (Float) train.getDiscountMap().get("gjrwx");
			ticketPrice *= softSleep;
			if ((Float) train.getDiscountMap().get("gjrwx") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("一等座")) {
			float firstClassSeat = train.getFirstClassSeat();
			ticketPrice = (Float) train.getDiscountMap().get("ydz");
			ticketPrice = ticketPrice * firstClassSeat;
			if ((Float) train.getDiscountMap().get("ydz") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("二等座")) {
			float secondClassSeat = train.getSecondClassSeat();
			ticketPrice = (Float) train.getDiscountMap().get("edz");
			ticketPrice = ticketPrice * secondClassSeat;
			if ((Float) train.getDiscountMap().get("edz") == 1.0F)
				;
			else
				ticketPrice = MathUtil.roundFloat(ticketPrice);
		} else if (seatType.equals("特等座")) {
			// Only this branch catches exceptions. A missing "tdz" factor therefore falls back to
			// the undiscounted special-seat fare instead of throwing.
			try {
				float businessSeat = train.getSpecialSeat();
				ticketPrice = (Float) train.getDiscountMap().get("tdz");
				ticketPrice *= businessSeat;
				if ((Float) train.getDiscountMap().get("tdz") == 1.0F)
					;
				else
					ticketPrice = MathUtil.roundFloat(ticketPrice);
			} catch (Exception e) {
				ticketPrice = train.getSpecialSeat();
			}
		} else {
			// An unknown seat name gives fare 0, so any total then holds only the insurance or
			// agent part.
			ticketPrice = 0f;
		}
		// Starts with slot 1 selected, so with "bForce" "0" the first total already includes
		// insurePrices[1] and the label reads insureNames.get(1).
		insureIndex = 1;
		// No passengers yet, so the first total computed by updatePrice is 0.
		passengerCount = 0;
		// findViews must run first because fillData and updatePrice write to the view fields,
		// which are null until then. updatePrice comes last so that its pay text replaces the one
		// fillData writes.
		findViews();
		fillData();
		updatePrice();
	}

	private void fillData() {
		titleText.setText(R.string.create_order);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// Month and day come from elements 1 and 2 of the split date and get the 月 and 日 suffixes.
		monthText.setText((new StringBuilder())
				.append(CommonUtil.splitDate(travelDate)[1]).append("月")
				.toString());
		dayText.setText((new StringBuilder())
				.append(CommonUtil.splitDate(travelDate)[2]).append("日")
				.toString());
		// Stations that begin or end the route get their own icons, and every other station gets
		// the default icon.
		if (train.isFirst())
			fromIcon.setBackgroundResource(R.drawable.icon_start);
		else
			fromIcon.setBackgroundResource(R.drawable.icon_default);
		if (train.isLast())
			toIcon.setBackgroundResource(R.drawable.icon_end);
		else
			toIcon.setBackgroundResource(R.drawable.icon_default);
		fromStationText.setText(train.getFromStationName());
		fromTimeText.setText((new StringBuilder()).append("(")
				.append(train.getFromTime()).append(")").toString());
		trainText.setText(train.getTrainCode());
		toStationText.setText(train.getToStationName());
		toTimeText.setText((new StringBuilder()).append("(")
				.append(train.getToTime()).append(")").toString());
		seatText.setText(seatType);
		// The float is appended as Java prints it, so a fare of 90 shows "￥90.0" and 90.5 shows
		// "￥90.5".
		priceText.setText((new StringBuilder()).append("￥").append(ticketPrice)
				.toString());
		passengerAddButton.setOnClickListener(this);
		contactAddButton.setOnClickListener(this);
		// A user of type 1 gets the contact fields prefilled from the profile. handleLoginResult
		// stores the name through setName and the phone through setMobile, so these getters
		// read them back.
		if (GHCApplication.profile.getUserType() == 1) {
			nameEdit.setText(GHCApplication.profile.getName().trim());
			phoneEdit.setText(GHCApplication.profile.getMobile().trim());
		}
		insuranceLayout.setOnClickListener(this);
		// During onCreate totalPrice is still 0, so this shows "￥0.0" until updatePrice writes the
		// "订单总额" text.
		payText.setText((new StringBuilder()).append("￥").append(totalPrice)
				.toString());
		payButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics session follows this screen's
		// visibility.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findViews() {
		titleText = (TextView) findViewById(R.id.TextViewTitle);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		monthText = (TextView) findViewById(R.id.tv_book_date_month);
		dayText = (TextView) findViewById(R.id.tv_book_date_day);
		fromIcon = (ImageView) findViewById(R.id.iv_book_infor_from_icon);
		fromStationText = (TextView) findViewById(R.id.tv_book_infor_from_station);
		fromTimeText = (TextView) findViewById(R.id.tv_book_infor_from_time);
		trainText = (TextView) findViewById(R.id.tv_book_infor_trains);
		toIcon = (ImageView) findViewById(R.id.iv_book_infor_to_icon);
		toStationText = (TextView) findViewById(R.id.tv_book_infor_to_station);
		toTimeText = (TextView) findViewById(R.id.tv_book_infor_to_time);
		seatText = (TextView) findViewById(R.id.tv_book_infor_seat);
		priceText = (TextView) findViewById(R.id.tv_book_infor_price);
		passengerAddButton = (ImageView) findViewById(R.id.iv_book_passenger_add);
		passengerLayout = (LinearLayout) findViewById(R.id.ll_book_passenger);
		nameEdit = (EditText) findViewById(R.id.et_book_name);
		// The field is typed TextView, which EditText extends, so only TextView methods are used
		// on the phone field.
		phoneEdit = (EditText) findViewById(R.id.et_book_phonenumber);
		contactAddButton = (ImageView) findViewById(R.id.iv_book_contact_add);
		insuranceLayout = (RelativeLayout) findViewById(R.id.rl_book_baoxian);
		insureText = (TextView) findViewById(R.id.tv_book_count);
		payText = (TextView) findViewById(R.id.tv_book_pay_text);
		payButton = (TextView) findViewById(R.id.tv_book_pay_btn);
	}

	final void updatePrice() {
		// The insurance label is refreshed first, from the current passengerCount and insureIndex.
		updateInsureText();

		if (train.getHardSeat() != -1F) {
			float hardSeat = train.getHardSeat();
			float price = (Float) train.getDiscountMap().get("yz") * hardSeat;
			if ((Float) train.getDiscountMap().get("yz") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getSoftSeat() != -1F) {
			float softSeat = train.getSoftSeat();
			float price = (Float) train.getDiscountMap().get("rz") * softSeat;
			if ((Float) train.getDiscountMap().get("rz") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getSecondClassSeat() != -1F) {
			float secondClassSeat = train.getSecondClassSeat();
			float price = (Float) train.getDiscountMap().get("edz") * secondClassSeat;
			if ((Float) train.getDiscountMap().get("edz") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getFirstClassSeat() != -1F) {
			float firstClassSeat = train.getFirstClassSeat();
			float price = (Float) train.getDiscountMap().get("ydz") * firstClassSeat;
			if ((Float) train.getDiscountMap().get("ydz") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getHardBerthLower() != -1F) {
			float hardBerthLower = train.getHardBerthLower();
			float price = (Float) train.getDiscountMap().get("ywx") * hardBerthLower;
			if ((Float) train.getDiscountMap().get("ywx") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getSoftBerthLower() != -1F) {
			float softBerthLower = train.getSoftBerthLower();
			float price = (Float) train.getDiscountMap().get("rwx") * softBerthLower;
			if ((Float) train.getDiscountMap().get("rwx") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getAdvSoftBerthLower() != -1F) {
			float advSoftBerthLower = train.getAdvSoftBerthLower();
			float price = (Float) train.getDiscountMap().get("gjrwx") * advSoftBerthLower;
			if ((Float) train.getDiscountMap().get("gjrwx") == 1.0F)
				;
			else
				MathUtil.roundFloat(price);
		} else if (train.getSpecialSeat() != -1F) {
			try {
				float businessSeat = train.getSpecialSeat();
				float price = (Float) train.getDiscountMap().get("tdz") * businessSeat;
				if ((Float) train.getDiscountMap().get("tdz") == 1.0F)
					;
				else
					MathUtil.roundFloat(price);
			} catch (Exception e) {
				float businessSeat = train.getSpecialSeat();
			}
		}

		// There are three pricing rules. Forced ("bForce" "1", both force keys present): (fare +
		// sForcePrice * sForcePriceCopy) * passengers, with fallbacks 20 and 1 for unparsable
		// values; fare 100, "20", "2" and 3 passengers give (100 + 40) * 3 = 420. If a force key
		// is absent, the total keeps its previous value. Optional with a product chosen: (fare +
		// insurePrices[insureIndex]) * passengers; fare 100, slot 10 and 2 passengers give 220.
		// Anything else, including a missing or unknown "bForce": (fare + sAgentPrice, fallback 5)
		// * passengers.
		if ("1".equals(forceInsure.get("bForce"))) {
			if (forceInsure.get("sForcePrice") == null
					|| forceInsure.get("sForcePriceCopy") == null)
				;
			else
				totalPrice = (ticketPrice + CommonUtil.parseIntOr((String) forceInsure
						.get("sForcePrice"), 20)
						* CommonUtil.parseIntOr((String) forceInsure
								.get("sForcePriceCopy"), 1))
						* passengerCount;
		} else if ("0".equals(forceInsure.get("bForce")) && insureIndex != 0)
			totalPrice = ticketPrice * passengerCount + AppConfig.insurePrices[insureIndex] * passengerCount;
		else
			totalPrice = (ticketPrice + CommonUtil.parseIntOr((String) forceInsure
					.get("sAgentPrice"), 5))
					* passengerCount;
		// Only updatePrice writes the pay text with the "订单总额" prefix.
		payText.setText((new StringBuilder()).append("订单总额:￥")
				.append(totalPrice).toString());
	}

	/**
	 * Rebuilds the passenger rows from checkedPassengers. Numbering follows HashMap iteration
	 * order, not the order in which passengers were picked. getIdCardType() is used as a 1-based index
	 * into AppConfig.idCardTypeList, so 0 or a value past the end of the list throws.
	 */
	private void refreshPassengers() {
		passengers.clear();
		passengerTexts.clear();
		// Old rows are removed first, so repeated calls rebuild the list instead of appending to
		// it.
		passengerLayout.removeAllViews();
		int i = 1;
		String key;
		for (Iterator iterator = checkedPassengers.keySet().iterator(); iterator
				.hasNext();) {
			key = (String) iterator.next();
			SeatInfo s = (SeatInfo) checkedPassengers.get(key);
			passengers.add((new StringBuilder()).append("乘客").append(i).append(
					":").append(s.getName()).toString());
			passengerTexts.add((new StringBuilder())
					.append((String) AppConfig.idCardTypeList.get(s
							.getIdCardType() - 1)).append(s.getIdNumber())
					.toString());
			View v = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.part__list_iterm_passenger, null);
			TextView nameText = (TextView) v.findViewById(R.id.tv_name);
			TextView numberText = (TextView) v.findViewById(R.id.tv_number);
			ImageView line = (ImageView) v.findViewById(R.id.iv_line);
			nameText.setText((new StringBuilder()).append("乘客").append(i)
					.append(":").append(s.getName()).toString());
			numberText
					.setText((new StringBuilder())
							.append((String) AppConfig.idCardTypeList.get(s
									.getIdCardType() - 1)).append(s.getIdNumber())
							.toString());
			// Only the last row hides its divider. With three passengers, rows 1 and 2 show the
			// line and row 3 does not.
			if (i == checkedPassengers.size())
				line.setVisibility(View.GONE);
			else
				line.setVisibility(View.VISIBLE);
			// Inserting at i - 1 appends each row in iteration order, matching the numbers in the
			// labels.
			passengerLayout.addView(v, i - 1);
			i++;
		}
	}

	@Override
	public void onClick(View v) {
		// Only views whose listener fillData registers reach this method, and each is matched by
		// its id.
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			backPage(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			closePage(v);
			break;
		case R.id.iv_book_passenger_add:
			MobclickAgent.onEvent(this, "PO_ClickPassengerSelect");
			choosePassenger(v);
			break;
		case R.id.iv_book_contact_add:
			MobclickAgent.onEvent(this, "PO_ClickContacts");
			pickContact(v);
			break;
		case R.id.rl_book_baoxian:
			MobclickAgent.onEvent(this, "PO_ClickInsurance");
			chooseInsure(v);
			break;
		case R.id.tv_book_pay_btn:
			pay();
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order (passengers, name, phone), and only the first failure is toasted.
	 * Whitespace-only input counts as empty because of trim.
	 */
	private boolean checkInput() {
		if (passengerCount == 0) {
			ToastUtil.show(getApplicationContext(),
					getString(R.string.notice_no_passenger));
			return false;
		}
		if (nameEdit.getText().toString().trim().equals("")) {
			ToastUtil.show(getApplicationContext(),
					getString(R.string.notice_no_contact_name));
			return false;
		}
		if (phoneEdit.getText().toString().trim().equals("")) {
			ToastUtil.show(getApplicationContext(),
					getString(R.string.notice_no_contact_phone));
			return false;
		}
		return true;
	}

	/**
	 * A type 1 user with a non-empty user id submits directly, while a type 1 user without a
	 * user id does nothing. Any other user is validated first and logged in, and the order then
	 * follows from handleLoginResult.
	 */
	private void pay() {
		// The type 1 path skips checkInput here, but createOrder runs it before building anything.
		if (GHCApplication.profile.getUserType() == 1) {
			if (GHCApplication.profile.getUserType() == 1
					&& (GHCApplication.profile.getUserId() != null
							&& !"".equals(GHCApplication.profile.getUserId()))) {
				createOrder();
			}
		} else {
			if (checkInput())
				loginBeforeOrder();
		}
	}

	/**
	 * Builds the order request. The travel date goes through setTravelDate, the insurance index
	 * through setInsureIndex, the total through setTotalPrice, the contact name through setContactName and
	 * the phone through setContactPhone. The seat code list holds the single seat code from
	 * AppConfig.seatNameCodes.
	 */
	private void createOrder() {
		// The check is repeated here because handleLoginResult calls createOrder directly after a
		// successful check.
		if (checkInput()) {
			orderInfo = new TrainQuery();
			RouteInfo info = new RouteInfo();
			info.setTrain(train);
			orderInfo.setExpectInfo(info);
			List<Integer> seatCodes = new ArrayList<Integer>();
			// The seat name is looked up in AppConfig.seatNameCodes. A name with no entry adds a
			// null code to the list.
			seatCodes.add((Integer) AppConfig.seatNameCodes.get(seatType));
			orderInfo.getExpectInfo().setSeatCodes(seatCodes);
			info.setTravelDate(travelDate);

			orderInfo.setInsureIndex(insureIndex);
			info.setTotalPrice(totalPrice);
			// Passengers are sent in map iteration order, taken from whatever map the last result
			// or filter stored.
			Iterator iterator = checkedPassengers.values().iterator();
			List<SeatInfo> list = new ArrayList<SeatInfo>();
			while (iterator.hasNext()) {
				SeatInfo s = (SeatInfo) iterator.next();
				list.add(s);
			}
			orderInfo.setPassengers(list);
			orderInfo.setContactName(nameEdit.getText().toString().trim());
			// The country code is stripped the same way as in loginBeforeOrder before the phone
			// goes out.
			orderInfo.setContactPhone(CommonUtil.stripCountryCode(phoneEdit.getText().toString().trim()));
			// MONTH counts from 0, hence the +1. Each part below 10 is
			// zero-padded, giving "yyyy-MM-dd HH:mm:ss" on a 24-hour clock.
			calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);
			StringBuffer buffer = new StringBuffer();
			buffer.append(year).append("-");
			if (month + 1 < 10)
				buffer.append("0").append(month + 1);
			else
				buffer.append(month + 1);
			buffer.append("-");
			if (day < 10)
				buffer.append("0").append(day);
			else
				buffer.append(day);
			buffer.append(" ");
			if (hour < 10)
				buffer.append("0").append(hour);
			else
				buffer.append(hour);
			buffer.append(":");
			if (minute < 10)
				buffer.append("0").append(minute);
			else
				buffer.append(minute);
			buffer.append(":");
			if (seconds < 10)
				buffer.append("0").append(seconds);
			else
				buffer.append(seconds);
			orderInfo.setCreateTime(buffer.toString());
			// A new task is created for each submit, because an AsyncTask instance can be executed
			// only once.
			submitTask = null;
			submitTask = new SubmitOrderTask();
			submitTask
					.execute(new TrainQuery[] { orderInfo });
		}
	}

	private void choosePassenger(View v) {
		// A type 1 user opens ChoosePassengerActivity with request 4, and a type 0 user opens
		// ChoosePassengerNoNetActivity with request 13. Any other type opens nothing.
		if (GHCApplication.profile.getUserType() == 1) {
			Intent i = new Intent(this, ChoosePassengerActivity.class);
			Bundle b = new Bundle();
			if (checkedPassengers == null)
				checkedPassengers = new HashMap();
			// Before the map goes to the networked chooser, it is replaced by a filtered copy that
			// drops entries whose id contains "s".
			checkedPassengers = filterPassengers(checkedPassengers);
			// The current selection goes out under "checkedPassenger", the same key
			// onActivityResult reads back.
			b.putSerializable("checkedPassenger", checkedPassengers);
			i.putExtras(b);
			startActivityForResult(i, 4);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
		} else if (GHCApplication.profile.getUserType() == 0) {
			Intent i = new Intent(this, ChoosePassengerNoNetActivity.class);
			Bundle b = new Bundle();
			if (checkedPassengers == null)
				checkedPassengers = new HashMap();
			b.putSerializable("checkedPassenger", checkedPassengers);
			i.putExtras(b);
			startActivityForResult(i, 13);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
		}
	}

	private void chooseInsure(View v) {
		selectedInsure = insureIndex;
		// Only "bForce" "0" lets the user pick a product. Any other value just shows the forced
		// label and opens TrainInsureDeclareActivity.
		if ("0".equals(forceInsure.get("bForce"))) {
			if (insureNames.size() == 0)
				insureText
						.setText(getResources().getString(R.string.insure_daigou));
			else {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						this);
				// Not cancelable, so the back key cannot dismiss the list without a choice.
				builder.setCancelable(false);
				builder.setSingleChoiceItems((String[]) insureNames
						.toArray(new String[insureNames.size()]),
						selectedInsure, new TrainBookSelectListener(this));
				builder.show();
			}
		} else {
			// With copies above 1 the label is desc*copies*passengers. For example, copies "2" and
			// 3 passengers give desc*2*3. Once passengers exist, updateInsureText in
			// onWindowFocusChanged may rewrite this with the 份 and 人 units.
			if (CommonUtil.parseIntOr((String) forceInsure
					.get("sForcePriceCopy"), 1) > 1) {
				if (passengerCount != 0)
					insureText.setText((new StringBuilder()).append(
							(String) forceInsure.get("sForceDesc")).append("*")
							.append((String) forceInsure.get("sForcePriceCopy"))
							.append("*").append(passengerCount).toString());
				else
					insureText.setText((new StringBuilder()).append(
							(String) forceInsure.get("sForceDesc")).append("*")
							.append((String) forceInsure.get("sForcePriceCopy"))
							.toString());
			} else if (passengerCount != 0)
				insureText.setText((new StringBuilder()).append(
						(String) forceInsure.get("sForceDesc")).append("*")
						.append(passengerCount).toString());
			else
				insureText.setText((String) forceInsure.get("sForceDesc"));
			Intent i = new Intent(getApplicationContext(),
					TrainInsureDeclareActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
		}
	}

	private void closePage(View v) {
		// Hands navigation back to the application's main screen and plays the closing animation.
		GHCApplication.getInstance().navigateToMain(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	private void backPage(View v) {
		// Removes this screen from the application's activity list, then plays the closing
		// animation.
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	/**
	 * Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// For request 4, a null selection returns before the count, rows and total are touched;
		// an empty one clears them, as for request 13.
		if (requestCode == 4 && resultCode == RESULT_OK) {
			// The chooser must return an intent with extras, since the key is read without a
			// check.
			checkedPassengers = (HashMap) resultIntent.getExtras()
					.getSerializable("checkedPassenger");
			if (checkedPassengers == null)
				return;
			// The count is set before updatePrice because every total and label multiplies by it.
			passengerCount = checkedPassengers.size();
			refreshPassengers();
			updatePrice();
		} else if (requestCode == 13 && resultCode == RESULT_OK) {
			checkedPassengers = (HashMap) resultIntent.getExtras()
					.getSerializable("checkedPassenger");
			// Unlike request 4, a null map here fails at size().
			passengerCount = checkedPassengers.size();
			refreshPassengers();
			updatePrice();
		} else if (requestCode == 18 && resultCode == RESULT_OK) {

			// ChooseContactsActivity may return "userName" and "phoneNumber" directly. Without
			// "userName" the result is read as a contact URI instead.
			Bundle b = resultIntent.getExtras();
			if (resultIntent == null || resultIntent.getExtras() == null
					|| resultIntent.getExtras().getString("userName") == null) {
				contacts = readContacts(requestCode, resultCode, resultIntent);
				// An empty list shows the permission notice, one phone row fills both fields, and
				// several rows open the chooser popup.
				if (contacts == null || contacts.size() == 0)
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.permissions_Refused),
							Toast.LENGTH_LONG).show();
				else if (contacts.size() == 1) {
					nameEdit.setText(((AccountInfo) contacts.get(0)).getName()
							.trim());
					phoneEdit.setText(CommonUtil
							.stripCountryCode(((AccountInfo) contacts.get(0))
									.getPhone().trim()));
				} else {
					showContactPopup(contacts);
				}
			} else {
				String userName = b.getString("userName");
				String phoneNumber = b.getString("phoneNumber");
				nameEdit.setText(userName.trim());
				phoneEdit.setText(CommonUtil.stripCountryCode(phoneNumber));
			}

		} else if (requestCode == 19 && resultCode == RESULT_OK) {
			try {
				contacts = readContacts(requestCode, resultCode, resultIntent);
				if (contacts == null || contacts.size() == 0)
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.permissions_Refused),
							Toast.LENGTH_LONG).show();
				else if (contacts.size() == 1) {
					nameEdit.setText(((AccountInfo) contacts.get(0)).getName()
							.trim());
					phoneEdit.setText(CommonUtil
							.stripCountryCode(((AccountInfo) contacts.get(0))
									.getPhone().trim()));
				} else {
					showContactPopup(contacts);
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "读取联系人错误,请手动输入联系人",
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 14 && resultCode == RESULT_OK) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.login_ok),
					Toast.LENGTH_SHORT).show();
			Toast.makeText(getApplicationContext(),
					getString(R.string.login_ok_submint), Toast.LENGTH_LONG)
					.show();
		}
	}

	protected void pickContact(View v) {
		// A type 1 user gets the in-app chooser with request 18. Other users get the system picker
		// on the Contacts URI with request 0x13, which is 19.
		if (GHCApplication.profile.getUserType() == 1) {
			Intent intent = new Intent(getApplicationContext(),
					ChooseContactsActivity.class);
			startActivityForResult(intent, 18);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
		} else {
			try {
				Intent contactPickerIntent = new Intent("android.intent.action.PICK",
						android.provider.ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, 0x13);
				overridePendingTransition(R.anim.anim_fragment_in,
						R.anim.anim_fragment_out);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "访问通讯录错误,请手动输入联系人",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Once passengers exist, every focus change recomputes the total and label from the
		// current insureIndex and passengerCount.
		if (checkedPassengers != null && checkedPassengers.size() != 0) {
			updatePrice();
			updateInsureText();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Expects two String parameters, the contact name first and the phone second.
	 */
	class LoginTask extends AsyncTask<Object, Integer, HttpResult> {

		private String taskTag = "异步任务";

		@Override
		protected HttpResult doInBackground(Object... arg0) {
			// The cast holds because loginBeforeOrder passes a String[] as the whole varargs
			// array, so the runtime array type is String[].
			return requestLogin((String[])arg0);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			handleLoginResult(result);
		}

		@Override
		protected void onPreExecute() {
			Log.i(taskTag, "onPreExecute() called");
			// Cancelling this dialog runs LoginLoadingCancelListener, which cancels loginTask.
			loginDialog = DialogUtils.createLoadingDialog(TrainBookActivity.this,
					getResources().getString(R.string.loading_process),
					new LoginLoadingCancelListener());
			loginDialog.show();
		}

		@Override
		protected void onCancelled() {
			Log.i(taskTag, "onCancelled() called");
		}

		protected HttpResult requestLogin(String... params) {
			HttpResult result = null;
			Log.i(taskTag, "doInBackground(Params... params) called");
			try {
				OrderService api = new OrderService();
				// Any exception from the check leaves result null, which handleLoginResult reports
				// as a generic error.
				result = api.checkUser(params[0], params[1]);
			} catch (Exception e) {
			}
			return result;
		}

		/**
		 * A null result or code 999 shows a generic error. Code 200 with the message "账号存在" opens
		 * the login screen with "from_order" (request 14). Any other 200 takes the returned data
		 * as the user id, stores the profile and submits the order. Other codes show the server
		 * message or error_data.
		 */
		protected void handleLoginResult(HttpResult result) {
			Log.i(taskTag, "onPostExecute(Result result) called");
			if (result == null || result.getCode() == 999)
				Toast.makeText(getApplicationContext(), "检查错误", Toast.LENGTH_LONG)
						.show();
			else if (result.getCode() == 200) {
				if (!("".equals(result.getMessage()))
						&& (result.getMessage().equals("账号存在"))) {
					Toast.makeText(
							TrainBookActivity.this,
							getResources().getString(R.string.exist_login),
							Toast.LENGTH_LONG).show();
					Intent loginIntent = new Intent(getApplicationContext(),
							UCLoginActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("from_order", true);
					loginIntent.putExtras(b);
					startActivityForResult(loginIntent, 14);
					overridePendingTransition(R.anim.anim_fragment_in,
							R.anim.anim_fragment_out);
				} else {
					// The returned data is taken as the user id, and a null id is stored as an
					// empty string.
					String userId = (String) result.getData();
					if (userId == null)
						userId = "";
					// This field pairing must match fillData and the prefs keys. The name goes to
					// name and prefs "name", and the phone goes to username and mobile and
					// prefs "username" and "mobile". Email and password are stored empty.
					UserProfile profile = new UserProfile();
					profile.setUserId(userId);
					profile.setUsername(phoneEdit.getText().toString().trim());
					profile.setMobile(phoneEdit.getText().toString().trim());
					profile.setPassword("");
					profile.setName(nameEdit.getText().toString().trim());
					profile.setEmail("");
					profile.setUserType(1);
					// After the copy the global profile has type 1 and an id, so a later pay()
					// takes the direct-submit path.
					GHCApplication.profile.setUserId(profile.getUserId());
					GHCApplication.profile.setUsername(profile.getUsername());
					GHCApplication.profile.setMobile(profile.getMobile());
					GHCApplication.profile.setEmail(profile.getEmail());
					GHCApplication.profile.setPassword(profile.getPassword());
					GHCApplication.profile.setName(profile.getName());
					GHCApplication.profile.setUserType(profile.getUserType());
					SharedPreferences.Editor userInfo = getSharedPreferences("user",
							MODE_PRIVATE).edit();
					userInfo.putString("id", profile.getUserId());
					userInfo.putString("username", profile.getUsername());
					userInfo.putString("mobile", profile.getMobile());
					userInfo.putString("email", profile.getEmail());
					userInfo.putString("password", profile.getPassword());
					userInfo.putString("name", profile.getName());
					userInfo.putInt("islogin", 1);
					// commit writes synchronously before createOrder starts.
					userInfo.commit();
					// The login dialog closes before createOrder, whose task then shows the submit
					// dialog.
					if (loginDialog != null && loginDialog.isShowing()) {
						loginDialog.cancel();
					}
					createOrder();
				}
			} else if (result.getMessage() != null
					&& !"".equals(result.getMessage())) {
				Toast.makeText(TrainBookActivity.this, result.getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						TrainBookActivity.this,
						getResources().getString(R.string.error_data),
						Toast.LENGTH_SHORT).show();
			}
			// Closes the dialog on every other branch. On the success branch it is already closed
			// above.
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.cancel();
			}
		}

	}

	public void loginBeforeOrder() {
		String userName = nameEdit.getText().toString().trim();
		String phoneNumber = phoneEdit.getText().toString().trim();
		// The country code is stripped before the phone is sent to checkUser.
		phoneNumber = CommonUtil.stripCountryCode(phoneNumber);
		loginTask = null;
		loginTask = new LoginTask();
		loginTask.execute(new String[] { userName, phoneNumber });
	}

	public ArrayList readContacts(int requestCode, int resultCode, Intent data) {
		String name = "";
		String number = "";
		Uri uri;
		ArrayList allContacts = new ArrayList();
		AccountInfo contact;
		// A non-OK result or null data gives an empty list, which callers show as a permission
		// notice.
		if (resultCode == RESULT_OK) {
			if (data == null)
				return allContacts;
			try {
				uri = data.getData();
				if (uri != null) {
					// The last segment of the picked contact URI is the contact id, used as the
					// "contact_id=?" argument to list all phone rows of that contact.
					final String idString = uri.getLastPathSegment();
					String where = "contact_id=?";
					Cursor c = getContentResolver().query(
							android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							contactColumns, where, new String[] { idString }, null);
					if (c != null) {
						while (c.moveToNext()) {
							number = c.getString(0);
							name = c.getString(1);
							if (!TextUtils.isEmpty(number))
								number = number.replaceAll(" ", "");
							if (!TextUtils.isEmpty(name))
								name = name.replaceAll(" ", "");
							else
								name = "";
							contact = new AccountInfo();
							contact.setName(name);
							contact.setPhone(number);
							allContacts.add(contact);
						}
					}
					c.close();
				}
			} catch (Exception ex) {
			}
		}
		return allContacts;
	}

	/**
	 * Shows a full-screen chooser for several numbers, centered.
	 * onItemClick indexes the contacts field, so the data passed in must be that same list.
	 */
	public void showContactPopup(ArrayList data) {
		selectedContactIndex = 0;
		View contactPopupView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.pop_select_contect, null);
		LinearLayout popBackGround = (LinearLayout) contactPopupView
				.findViewById(R.id.ll_contect_pop);
		// An alpha of 10 out of 255 leaves the layout background almost transparent.
		popBackGround.getBackground().setAlpha(10);
		ListView contectList = (ListView) contactPopupView
				.findViewById(R.id.lv_contect);
		contactAdapter = new ContactAdapter(data);
		contectList.setAdapter(contactAdapter);
		contectList.setOnItemClickListener(this);
		// Full-screen and focusable, so the popup takes touches and keys until a row is chosen or
		// it is dismissed.
		contactPopup = new PopupWindow(contactPopupView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		contactPopup.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.black)));
		contactPopup.setOutsideTouchable(true);
		contactPopup.update();
		contactPopup.setTouchable(true);
		contactPopup.setFocusable(true);
		contactPopup.setContentView(contactPopupView);
		// Centered over rl_book_main_layout, which must exist in activity_book for the popup to
		// show.
		contactPopup.showAtLocation(
				(View) findViewById(R.id.rl_book_main_layout), Gravity.CENTER, 0, 0);

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The position indexes the contacts field, and the chosen name and phone are trimmed into
		// the two fields.
		AccountInfo contact = (AccountInfo) contacts
				.get(position);
		nameEdit.setText(contact.getName().trim());
		phoneEdit.setText(contact.getPhone().trim());
		if (contactPopup != null && contactPopup.isShowing()) {
			contactPopup.dismiss();
		}
	}

	class ContactAdapter extends BaseAdapter {

		private ArrayList items;

		ContactAdapter(ArrayList _items) {
			items = _items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contectIterm = View.inflate(
					getApplicationContext(), R.layout.contect_iterm, null);
			TextView contectText = (TextView) contectIterm
					.findViewById(R.id.tv_contect);
			// Each row shows "name:phone" from the AccountInfo at that position.
			contectText.setText((new StringBuilder()).append(
					((AccountInfo) items.get(position)).getName()).append(":")
					.append(((AccountInfo) items
							.get(position)).getPhone()).toString());
			return contectIterm;
		}
	}

	/**
	 * Returns a new map holding only entries whose getId() does not contain "s"; the input
	 * map is not changed. A null id throws.
	 */
	public HashMap filterPassengers(HashMap map) {
		HashMap result = new HashMap();
		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (!((SeatInfo) map.get(key)).getId().contains("s"))
				result.put(key, map.get(key));
		}

		return result;
	}

	class SubmitOrderTask extends AsyncTask<TrainQuery, Integer, HttpResult> {

		private String taskTag = "异步任务";

		@Override
		protected HttpResult doInBackground(TrainQuery... arg0) {
			return submitOrder(arg0);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			handleSubmitResult(result);
		}

		@Override
		protected void onPreExecute() {
			Log.i(taskTag, "onPreExecute() called");
			submitDialog = DialogUtils.createLoadingDialog(TrainBookActivity.this,
					getResources().getString(R.string.loading_process),
					new SubmitLoadingCancelListener());
			submitDialog.show();
		}

		@Override
		protected void onCancelled() {
			Log.i(taskTag, "onCancelled() called");
		}

		protected HttpResult submitOrder(TrainQuery... params) {
			HttpResult result = null;
			Log.i(taskTag, "doInBackground(Params... params) called");
			try {
				OrderService api = new OrderService();
				// Sends the order built by createOrder. Any exception is logged and leaves result
				// null.
				result = api.submitOrder(params[0]);
			} catch (Exception e) {
				Log.e(taskTag, String.valueOf(e.getMessage()));
			}
			return result;
		}

		protected void handleSubmitResult(HttpResult result) {
			Log.i(taskTag, "onPostExecute(Result result) called");
			if (result == null)
				Toast.makeText(getApplicationContext(), "提交订单错错误,请稍后重试!",
						Toast.LENGTH_LONG).show();
			else if (result.getCode() == 200) {
				try {
					// The launcher runs only when the stored "errorCode" is 0, with "0" defaults
					// for the ids. An exception there is printed and does not stop navigation.
					if (prefs.getInt("errorCode", 1) == 0)
						BaiduInsertLauncher.start(
								getApplicationContext(),
								0,
								prefs.getString("userId", "0"),
								prefs.getString("channelId", "0"),
								orderInfo.getOrderId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent(TrainBookActivity.this, PaySwitchActivity.class);
				Bundle b = new Bundle();
				// The TrainQuery returned by the server is passed on as "order" to
				// PaySwitchActivity.
				b.putSerializable("order", (TrainQuery) result
						.getData());
				i.putExtras(b);
				startActivity(i);
				overridePendingTransition(R.anim.anim_fragment_in,
						R.anim.anim_fragment_out);
				// Removed from the application's activity list once the pay screen is started.
				GHCApplication.getInstance().removeActivity(TrainBookActivity.this);
			} else if (result.getCode() != 200
					&& !("".equals(result.getMessage())))
				Toast.makeText(getApplicationContext(),
						result.getMessage(), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(), "提交订单错误,请稍后重试!",
						Toast.LENGTH_LONG).show();
			// The submit dialog is closed on every outcome.
			if (submitDialog != null && submitDialog.isShowing())
				submitDialog.cancel();
		}
	}

	/**
	 * Examples: with "bForce" "0", slot 0 and 2 passengers, the label is insure_daigou*2人. With
	 * slot 2 it is insureNames.get(2)*2人. When forced with copies "3" and 2 passengers, it is
	 * desc*3份*2人, and with copies of 1 or fewer it is desc*2人. Without passengers the count parts
	 * are dropped.
	 */
	private void updateInsureText() {
		if ("0".equals(forceInsure.get("bForce"))) {
			if (insureNames.size() == 0 || insureIndex == 0) {
				if (passengerCount != 0)
					insureText.setText(
							(new StringBuilder()).append(
									getResources().getString(
											R.string.insure_daigou)).append("*")
									.append(passengerCount).append("人").toString());
				else
					insureText
							.setText(getResources()
									.getString(R.string.insure_daigou));
			} else if (passengerCount != 0)
				insureText.setText((new StringBuilder()).append(
						(String) insureNames.get(insureIndex)).append("*")
						.append(passengerCount).append("人").toString());
			else
				insureText.setText((String) insureNames.get(insureIndex));
		} else if (forceInsure.get("sForcePriceCopy") != null
				&& CommonUtil.parseIntOr((String) forceInsure
						.get("sForcePriceCopy"), 1) > 1)
			if (passengerCount != 0)
				insureText
						.setText((new StringBuilder())
								.append((String) forceInsure.get("sForceDesc"))
								.append("*")
								.append(
										(String) forceInsure
												.get("sForcePriceCopy"))
								.append("份").append("*").append(passengerCount)
								.append("人").toString());
			else
				insureText
						.setText((new StringBuilder())
								.append((String) forceInsure.get("sForceDesc"))
								.append("*")
								.append(
										(String) forceInsure
												.get("sForcePriceCopy"))
								.append("份").toString());
		else if (passengerCount != 0)
			insureText.setText((new StringBuilder()).append(
					(String) forceInsure.get("sForceDesc")).append("*").append(
					passengerCount).append("人").toString());
		else
			insureText.setText((String) forceInsure.get("sForceDesc"));
	}

	@Override
	protected void onDestroy() {
		// Dismisses the login dialog and drops this screen from the application's activity list
		// before the platform teardown.
		DialogUtils.dismissDialog(loginDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	class LoginLoadingCancelListener implements
			DialogUtils.CancelCallback {
		/** 登陆窗口取消监听 */

		@Override
		public void onCancel() {
			// cancel(true) interrupts the task, and a cancelled AsyncTask skips onPostExecute. So
			// handleLoginResult does not run and the dialog is closed here.
			loginTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.cancel();
			}
		}

	}

	class SubmitLoadingCancelListener implements
			DialogUtils.CancelCallback {
		/** 提交订单窗口取消监听 */

		@Override
		public void onCancel() {
			// As with login, the cancelled submit skips handleSubmitResult, so the dialog is
			// closed here.
			submitTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
			if (submitDialog != null && submitDialog.isShowing()) {
				submitDialog.cancel();
			}
		}
	}

	// 监听返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the confirmation dialog and is consumed by returning true. Other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// 弹出确认框
	public void showExitDialog() {
		DefineDialog.Builder builder = new DefineDialog.Builder(this, false, true);
		// The negative slot carries the 确定 label and TrainBookExitListener, and the positive slot
		// carries 取消 and TrainBookDismissListener.
		builder.setTitle("提醒").setMessage("您确定要返回吗,如果点击确定,当前页面的信息将不会被保存!")
				.setNegativeButton("确定", new TrainBookExitListener(this)).setPositiveButton(
						"取消", new TrainBookDismissListener(this)).create().show();
	}
}
