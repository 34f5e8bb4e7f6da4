/*
 * Shows one train-ticket order and lets the user go on to pay for it. onCreate takes the order
 * from the intent extra "order" and sets the pay button's look from it. It then starts
 * OrderLoadTask with that order's id. The task fetches fresh details through OrderService off the
 * main thread. On code 0 it replaces the order field and calls fillOrderDetail, which builds the
 * expected-ticket section and, when real info exists, the real-ticket section. A loading dialog is
 * shown during the load, and cancelling it stops the task and closes the screen. The pay button
 * opens PaySwitchActivity unless the order reads as paid or as older than one hour.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.OrderService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 火车票订单详情页
 */
public class TrainOrderDetailActivity extends Activity implements View.OnClickListener {

	private TextView titleText;
	private ImageView leftButton;
	private ImageView rightButton;
	/**
	 * Created in onPreExecute, cancelled in onPostExecute, and dismissed again in onDestroy in
	 * case the screen closes while a load is still running.
	 */
	private Dialog loadingDialog;

	// 信息提示
	private RelativeLayout noticeImgLayout;
	private RelativeLayout noticeTxtLayout;
	private TextView noticeText;

	// 订单信息
	private TextView orderIdText;
	private TextView orderStatusText;
	private Button payButton;

	private TextView expectOrderInfoText;
	private LinearLayout expectOrderInfoLayout;
	
	private TextView realOrderInfoText;
	private LinearLayout realOrderInfoLayout;

	/**
	 * Starts as the intent's order and is replaced by the loaded order when the load succeeds;
	 * every display step and pay decision reads this field.
	 */
	private TrainQuery order;
	/**
	 * Kept so CancelListener can cancel the running load.
	 */
	private OrderLoadTask loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_order_detail);

		// Pairs with the removeActivity calls in onLeftClick, CancelListener and onDestroy.
		GHCApplication.getInstance().addActivity(this);

		// The intent must carry extras holding a TrainQuery under "order"; otherwise this line
		// throws. It is assigned before initViews because initViews reads the pay status from it.
		this.order = (TrainQuery) getIntent().getExtras().getSerializable("order");
		// initViews must run before loadOrder, since the task's onPreExecute calls
		// hideNoticeViews, which uses the view fields set here.
		initViews();
		loadOrder();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause called in pairs; onPause does the
		// matching call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void loadOrder() {
		loadTask = null;
		// A fresh task is made on each call because an AsyncTask instance can be executed only
		// once.
		loadTask = new OrderLoadTask();
		// getOrderId is the value passed to getOrderDetail and shown as the order id.
		loadTask.execute(order.getOrderId());
	}

	private void initViews() {
		this.titleText = (TextView) findViewById(R.id.TextViewTitle);
		this.titleText.setText(R.string.train_order_list);

		this.leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		this.leftButton.setOnClickListener(this);

		this.rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		this.rightButton.setOnClickListener(this);

		this.noticeImgLayout = (RelativeLayout) findViewById(R.id.notice_img_layout);
		this.noticeTxtLayout = (RelativeLayout) findViewById(R.id.notice_txt_layout);
		this.noticeText = (TextView) findViewById(R.id.notice_txt);
		this.orderIdText = (TextView) findViewById(R.id.order_id_tv);
		this.orderStatusText = (TextView) findViewById(R.id.order_status_tv);
		this.payButton = (Button) findViewById(R.id.order_detail_pay_btn);
		this.payButton.setOnClickListener(this);
		// The button state comes from the order passed in the intent, before loading. A payStatus
		// of 1 shows the paid look and takes precedence over the expiry check.
		if (order.getPayStatus() == 1 ) {
			payButton.setBackgroundResource(R.drawable.pay_payed);
		} else if (order == null || isOrderExpired(order.getCreateTime(),Calendar.getInstance())) {
			payButton.setBackgroundResource(R.drawable.pay_dated);
		} else if (order != null && !isOrderExpired(order.getCreateTime(),Calendar.getInstance())) {
			payButton.setBackgroundResource(R.drawable.btn_pay_selector);
		}
		expectOrderInfoText = (TextView) findViewById(R.id.expect_order_info_tv);
		expectOrderInfoLayout = (LinearLayout) findViewById(R.id.expect_order_info_ly);
		realOrderInfoText = (TextView) findViewById(R.id.real_order_info_tv);
		realOrderInfoLayout = (LinearLayout) findViewById(R.id.real_order_info_ly);
		// Both notice areas start hidden, and onPreExecute hides them again before each load.
		hideNoticeViews();
	}

	/**
	 * Runs on the UI thread from onPostExecute right after order is replaced. It needs non-null
	 * passengers, expected info, train and at least one expected seat name. Each section's
	 * container is cleared before its content is added, so a second call does not stack duplicate
	 * rows.
	 */
	@SuppressWarnings("deprecation")
	private void fillOrderDetail() {
		// Visibility here depends only on ticketStatus, but the real section is filled only when
		// getRealInfo is non-null. With ticketStatus 1 and no real info, the section shows
		// whatever its layout already held.
		if (order.getTicketStatus() != 1) {
			realOrderInfoText.setVisibility(View.GONE);
			realOrderInfoLayout.setVisibility(View.GONE);
		} else {
			realOrderInfoText.setVisibility(View.VISIBLE);
			realOrderInfoLayout.setVisibility(View.VISIBLE);
		}
		// The same payStatus flag hides the pay button once the loaded order is in. ticketStatus of 1
		// above shows the real-ticket section.
		if (order.getPayStatus() != 1 ) {
			payButton.setVisibility(View.VISIBLE);
		} else {
			payButton.setVisibility(View.GONE);
		}
		List<SeatInfo> listSeat = order.getPassengers();
		
		this.orderIdText.setText(order.getOrderId());
		// The status text comes from getStatusText. onPayClick compares the same value with "已支付".
		this.orderStatusText.setText(order.getStatusText());
		{
			//显示乘车人信息
			expectOrderInfoLayout.removeAllViews();
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent; it is attached to expectOrderInfoLayout only after all
			// its fields are filled.
			View passenger_detail = inflater.inflate(R.layout.part_order_detail_ticket,null);
			LinearLayout layout = (LinearLayout) passenger_detail.findViewById(R.id.passenger_ly);
			
			// One row per passenger, in list order; an empty list leaves the passenger area blank.
			for (int i = 0; i < listSeat.size(); i++) {
				SeatInfo sinfo = listSeat.get(i);
				final View passager = inflater.inflate(R.layout.part_passenger_iterm,null);
				ImageView iv_passager = (ImageView) passager.findViewById(R.id.iv_pay_switch_passenger_icon);
				TextView tv_passager_name = (TextView) passager.findViewById(R.id.tv_pay_switch_passenger_name);
				TextView tv_passager_type = (TextView) passager.findViewById(R.id.tv_pay_switch_card_type);
				TextView tv_passager_id = (TextView) passager.findViewById(R.id.tv_pay_switch_passenger_number);
				
				// Only positions 0 to 4 get a numbered icon. A sixth passenger (i = 5) falls to
				// default and keeps the icon from the row layout.
				switch (i) {
				case 0:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_1);
					break;
				case 1:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_2);
					break;
				case 2:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_3);
					break;
				case 3:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_4);
					break;
				case 4:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_5);
					break;

				default:
					break;
				}
				tv_passager_name.setText(sinfo.getName());
				// getIdCardType is a 1-based index into idCardTypeList: 1 selects the first entry. A
				// value of 0, or one past the list size, throws IndexOutOfBoundsException.
				tv_passager_type.setText((CharSequence) AppConfig.idCardTypeList.get(sinfo.getIdCardType()-1));
				// A null id number throws here, which aborts the whole fill.
				tv_passager_id.setText(sinfo.getIdNumber().toString());
				layout.addView(passager);
			}
			
			TextView tx_date = (TextView) passenger_detail.findViewById(R.id.date_tv);
			TextView tx_train = (TextView) passenger_detail.findViewById(R.id.train_tv);
			TextView tx_seat = (TextView) passenger_detail.findViewById(R.id.seat_tv);
			TextView tx_name = (TextView) passenger_detail.findViewById(R.id.contact_name_tv);
			TextView tx_phone = (TextView) passenger_detail.findViewById(R.id.contact_phone_tv);
			TextView tx_ticket = (TextView) passenger_detail.findViewById(R.id.ticket_price_tv);
			TextView tx_insure = (TextView) passenger_detail.findViewById(R.id.insure_price_tv);
			TextView tx_daigou = (TextView) passenger_detail.findViewById(R.id.daigou_price_tv);
			TextView tx_sum = (TextView) passenger_detail.findViewById(R.id.order_price_tv);
			// 预期订票信息
			{
				tx_name.setText(order.getContactName());
				tx_phone.setText(order.getContactPhone());
				tx_date.setText(order.getExpectInfo().getTravelDate());
				// 车次信息
				Train t = order.getExpectInfo().getTrain();

				// With train code "G1", "A" at "08:00" and "B" at "12:30", the text becomes "G1
				// A（08:00）-B（12:30）".
				StringBuffer sbuff = new StringBuffer();

				sbuff.append(t.getTrainCode());
				sbuff.append(" ");
				sbuff.append(t.getFromStationName()).append("（").append(t.getFromTime()).append("）");
				sbuff.append("-");
				sbuff.append(t.getToStationName()).append("（").append(t.getToTime()).append("）");
				tx_train.setText(sbuff.toString());
				// Only the first expected seat name is shown; an empty list throws
				// IndexOutOfBoundsException.
				tx_seat.setText((String) order.getExpectInfo().getSeatNames().get(0));
				// Each amount is the value's String.valueOf text with "元" appended, so 12.5 shows
				// as "12.5元".
				tx_ticket.setText(String.valueOf(order.getExpectInfo().getTicketPrice())+"元");
				tx_insure.setText(String.valueOf(order.getExpectInfo().getInsurePrice())+"元");
				tx_daigou.setText(String.valueOf(order.getExpectInfo().getAgentFee())+"元");
				tx_sum.setText(String.valueOf(order.getExpectInfo().getTotalPrice())+"元");
			}
				
			expectOrderInfoLayout.addView(passenger_detail);
		}
		
		
		// An unpaid order has no real tickets (no "realpiao"), and its section stays hidden.
		if (order.getRealInfo() != null) {
			//显示乘车人信息
			realOrderInfoLayout.removeAllViews();
			final LayoutInflater inflater = LayoutInflater.from(this);
			View passenger_detail = inflater.inflate(R.layout.part_order_detail_ticket,null);
			LinearLayout layout = (LinearLayout) passenger_detail.findViewById(R.id.passenger_ly);
			
			// Passenger rows come from the order's passenger list, not from the real info, so both
			// sections list the same people.
			for (int i = 0; i < listSeat.size(); i++) {
				SeatInfo sinfo = listSeat.get(i);
				final View passager = inflater.inflate(R.layout.part_passenger_iterm,null);
				ImageView iv_passager = (ImageView) passager.findViewById(R.id.iv_pay_switch_passenger_icon);
				TextView tv_passager_name = (TextView) passager.findViewById(R.id.tv_pay_switch_passenger_name);
				TextView tv_passager_type = (TextView) passager.findViewById(R.id.tv_pay_switch_card_type);
				TextView tv_passager_id = (TextView) passager.findViewById(R.id.tv_pay_switch_passenger_number);
				
				switch (i) {
				case 0:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_1);
					break;
				case 1:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_2);
					break;
				case 2:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_3);
					break;
				case 3:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_4);
					break;
				case 4:
					iv_passager.setBackgroundResource(R.drawable.pay_switch_passenger_5);
					break;

				default:
					break;
				}
				tv_passager_name.setText(sinfo.getName());
				tv_passager_type.setText((CharSequence) AppConfig.idCardTypeList.get(sinfo.getIdCardType()-1));
				tv_passager_id.setText(sinfo.getIdNumber().toString());
				layout.addView(passager);
			}
			TextView tx_date = (TextView) passenger_detail.findViewById(R.id.date_tv);
			TextView tx_train = (TextView) passenger_detail.findViewById(R.id.train_tv);
			TextView tx_name = (TextView) passenger_detail.findViewById(R.id.contact_name_tv);
			TextView tx_phone = (TextView) passenger_detail.findViewById(R.id.contact_phone_tv);
			TextView tx_ticket = (TextView) passenger_detail.findViewById(R.id.ticket_price_tv);
			TextView tx_insure = (TextView) passenger_detail.findViewById(R.id.insure_price_tv);
			TextView tx_daigou = (TextView) passenger_detail.findViewById(R.id.daigou_price_tv);
			TextView tx_sum = (TextView) passenger_detail.findViewById(R.id.order_price_tv);
			// 实际订票信息
			{
				tx_name.setText(order.getContactName());
				tx_phone.setText(order.getContactPhone());
				tx_date.setText(order.getRealInfo().getTravelDate());
				// 车次信息
				Train t = order.getRealInfo().getTrain();

				StringBuffer sbuff = new StringBuffer();

				sbuff.append(t.getTrainCode());
				sbuff.append(" ");
				sbuff.append(t.getFromStationName()).append("（").append(t.getFromTime()).append("）");
				sbuff.append("-");
				sbuff.append(t.getToStationName()).append("（").append(t.getToTime()).append("）");

				tx_train.setText(sbuff.toString());
				
				// The seat text for the real section is built from names, counts and seat numbers,
				// unlike the expected section's single seat name.
				TextView seat_tv = (TextView) passenger_detail.findViewById(R.id.seat_tv);
				StringBuffer sbr = new StringBuffer();
				List<String> seatNames = order.getRealInfo().getSeatNames();
				
				List<Integer> seatCounts = order.getRealInfo().getTicketCounts();
				HashMap<?, ?> seatNumbers = order.getRealInfo().getTicketNumbers();
				
				// When the ticket-number map is null, sbr stays empty, so the seat line is blank
				// and the name×count lines are skipped as well.
				if (seatNumbers!=null) {
					// Seat numbers follow HashMap iteration order, not the order of the keys.
					Object[] seatno = seatNumbers.values().toArray();
					// seatNames and seatCounts are read as parallel lists, so counts must be at
					// least as long as names. For example, names ["A"] with counts [2] adds "A×2"
					// and a line break.
					for (int j = 0; j < seatNames.size() ; j++) {
						sbr.append(seatNames.get(j)+"×"+seatCounts.get(j)).append("\n");
					}
					List<String> arry = new ArrayList<String>();

					// 座位号去重后拼接
					for (int i = 0; i < seatno.length; i++) {
						if (!arry.contains(seatno[i])) {
							sbr.append(seatno[i]+" ");
							arry.add((String) seatno[i]);
						}
					}
				}

				seat_tv.setText(sbr.toString());

				tx_ticket.setText(String.valueOf(order.getRealInfo().getTicketPrice())+"元");
				tx_insure.setText(String.valueOf(order.getRealInfo().getInsurePrice())+"元");
				tx_daigou.setText(String.valueOf(order.getRealInfo().getAgentFee())+"元");
				tx_sum.setText(String.valueOf(order.getRealInfo().getTotalPrice())+"元");
			}
			realOrderInfoLayout.addView(passenger_detail);
		}
	}

	@Override
	public void onClick(View button) {
		// Clicks from the pay button and both title buttons are routed by view id; any other id is
		// ignored.
		switch (button.getId()) {
			case R.id.order_detail_pay_btn: {
				onPayClick();
				break;
			}
			case R.id.CommonTitleViewBtnLeft: {
				onLeftClick(button);
				break;
			}
			case R.id.CommonTitleViewBtnRight: {
				onRightClick(button);
				break;
			}
		}
	}

	private void onPayClick(){
		
		// The paid check compares the status text exactly, while initViews and fillOrderDetail use
		// the numeric payStatus; the two can disagree if the text differs.
		if (order != null && "已支付".equals(order.getStatusText())) {
			Toast.makeText(getApplicationContext(), "当前订单已支付,无需重新支付!", Toast.LENGTH_LONG).show();
		} else if (order != null && !isOrderExpired(order.getCreateTime(),Calendar.getInstance())){
			// Passes the current order field, which is the refreshed one if the load has
			// succeeded.
			Intent intent = new Intent(this, PaySwitchActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
		} else {
			Toast.makeText(getApplicationContext(), "当前订单已过期,请重新下单", Toast.LENGTH_LONG).show();
		}
	}

	private void onRightClick(View button) {
		// The right title button leaves this screen for the main screen through the application
		// object.
		GHCApplication.getInstance().navigateToMain(this);
	}

	// 往回跳转
	private void onLeftClick(View button) {
		// Back navigation goes through the application's activity list, followed by the closing
		// animation.
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
	}

	private void hideNoticeViews() {
		this.noticeImgLayout.setVisibility(View.GONE);
		this.noticeTxtLayout.setVisibility(View.GONE);
	}
	
	/**
	 * @param orderTime 下单时间
	 * @param date 当前时间
	 * @return 超过一个小时 返回true否则返回false
	 */
	public static Boolean isOrderExpired(String orderTime,Calendar date){
		// 3,600,000 ms is one hour.
		final long expiredTime = 3600000;
		// The pattern must match the format of createTime exactly, or every order reads as expired.
		// A new formatter per call keeps this static method usable from any thread, since
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date orderDate = new Date();
		try {
			//关联下单时间
			orderDate = simpleDateFormat.parse(orderTime);
		} catch (Exception e) {
			orderDate.setTime(0);
		}
		// 1小时的时长
		boolean diff = date.getTimeInMillis() - orderDate.getTime() < expiredTime;
		// Returns the negation of diff as a boxed Boolean; callers unbox it in their conditions.
		return diff ? false : true;
	}
	
	@Override
	protected void onDestroy() {
		// The loading dialog may still be showing if the activity ends before the task finishes.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * An inner, non-static class, so its callbacks can read and set the activity's order and
	 * loadingDialog fields. The calls run in the order onPreExecute, doInBackground,
	 * onPostExecute, with only doInBackground off the main thread.
	 */
	class OrderLoadTask extends AsyncTask<String, Void, HttpResult> {

		private String tag = "异步任务";

		@Override
		protected HttpResult doInBackground(String... params) {
			Log.i(tag, "doInBackground(Params... params) called");
			HttpResult result = null;

			try {
				OrderService service = new OrderService();
				// params[0] is the order id passed by loadOrder.
				result = service.getOrderDetail(params[0]);
			} catch (Exception e) {
				Log.e(tag, String.valueOf(e.getMessage()));
				result = new HttpResult();
				// Code 999 marks a local failure, kept apart from server codes; onPostExecute
				// shows the no-data notice for it.
				result.setCode(999);
			}

			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			Log.i(tag, "onPostExecute(Result result) called");

			// The network check runs after the request has finished. Without a network, the result
			// is ignored even if one arrived.
			if (!NetworkUtils.isNetworkAvailable(TrainOrderDetailActivity.this)) {// 没有网络
				Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet), Toast.LENGTH_LONG).show();
			} else {// 有网络
				if (result == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata), Toast.LENGTH_LONG).show();
				} else if (result.getCode() == 999) { // 出错
					Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data), Toast.LENGTH_LONG).show();
				} else if (result.getCode() == 0) {
					// getData must hold a TrainQuery. The pay button background set in initViews
					// is not recomputed from the new order.
					order = (TrainQuery) result.getData();
					fillOrderDetail();
				} else {
					// Any other code shows the message text returned with the result.
					Toast.makeText(TrainOrderDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			// The dialog is closed in every branch, including the no-network case.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}

		@Override
		protected void onPreExecute() {
			hideNoticeViews();
			Log.i(tag, "onPreExecute() called");
			// Passing CancelListener makes a user cancel of the dialog run its onCancel.
			loadingDialog = DialogUtils.createLoadingDialog(TrainOrderDetailActivity.this,
					getResources().getString(R.string.loading_process), new CancelListener());
			loadingDialog.show();
		}

		@Override
		protected void onCancelled() {
			Log.i(tag, "onCancelled() called");
		}
	}

	/**
	 * 是否取消网络连接
	 */
	class CancelListener implements DialogUtils.CancelCallback {
		@Override
		public void onCancel() {
			// cancel(true) may interrupt the background thread. The detail view is not filled, and
			// the screen then closes with the same animation as back navigation.
			loadTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
			GHCApplication.getInstance().removeActivity(TrainOrderDetailActivity.this);
			overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
		}

	}

}
