/*
 * Screen that loads the user's orders on a background task and renders each one as an inflated row
 * in a vertical layout. onCreate hides the notice views, shows a loading dialog and starts
 * OrderListLoadTask with this activity. showOrders then reads the orders field, so that field must
 * be set before it is called. An empty list shows a notice instead of rows, and each row carries
 * its TrainQuery as a tag for OrderItemClickListener.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.RouteInfo;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.util.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class UCOrderListActivity extends Activity implements View.OnClickListener {
	private Dialog loadingDialog;
	private RelativeLayout imgLayout;
	private RelativeLayout txtLayout;
	private TextView noticeText;
	private LinearLayout listLayout;
	/**
	 * A raw list whose elements showOrders casts to TrainQuery; nothing in this class assigns it,
	 * so it is filled from outside.
	 */
	List orders;
	Handler handler = new OrderListHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uc_order_list);
		GHCApplication.getInstance().addActivity(this);
		// 初始化views
		initViews();
		// 读入订单数据
		loadOrders();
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
		imgLayout = (RelativeLayout) findViewById(R.id.notice_img_layout);
		txtLayout = (RelativeLayout) findViewById(R.id.notice_txt_layout);
		noticeText = (TextView) findViewById(R.id.notice_txt);
		listLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		// The notice views start hidden, and showNotice is the only method here that makes them
		// visible again.
		hideNotice();
	}

	/**
	 * 隐藏提示，显示Loading并启动订单列表加载线程
	 */
	private void loadOrders() {
		hideNotice();
		showLoading(R.string.loading_process);
		new OrderListLoadTask(this).start();
	}

	/**
	 * 显示订单列表
	 */
	final void showOrders() {
		// An empty list shows the no-order notice, and the loop below then runs zero times.
		if (orders.size() == 0) {
			showNotice(getApplication().getResources().getString(R.string.notice_noorder));
		}
		for (int i = 0; i < orders.size(); i++) {
			TrainQuery order = (TrainQuery) orders.get(i);
			RouteInfo route = order.getExpectInfo();
			LayoutInflater inflater = LayoutInflater.from(this);
			View orderView = inflater.inflate(R.layout.part_uc_order_list_item, null);
			// The order object is stored as the view's tag, so one listener type can tell the rows
			// apart by reading the clicked view.
			orderView.setTag(order);
			orderView.setOnClickListener(new OrderItemClickListener(this));
			((TextView) orderView.findViewById(R.id.order_id_tv)).setText(order.getOrderId());
			TextView txt = (TextView) orderView.findViewById(R.id.station_tv);
			StringBuffer stationString = new StringBuffer();
			// The summary reads "from to - departure seat" and uses only the first seat name of
			// the route.
			stationString.append(route.getTrain().getFromStationName()).append(" ").append(route.getTrain().getToStationName()).append(" - ").append(route.getTrain().getFromTime())
					.append(" ").append((String) route.getSeatNames().get(0));
			txt.setText(stationString.toString());
			txt = (TextView) orderView.findViewById(R.id.price_tv);
			// Trailing zeros are stripped first, then a bare trailing dot, before the yuan suffix
			// is added, so "35.50" becomes "35.5元" and "120.0" becomes "120." and then "120元".
			txt.setText(String.valueOf(route.getTotalPrice()).replaceAll("0+$", "").replaceAll("[.]$", "") + "元");
			((TextView) orderView.findViewById(R.id.create_time_tv)).setText(order.getCreateTime());
			((TextView) orderView.findViewById(R.id.order_status_tv)).setText(order.getStatusText());
			// Each row is appended after any views already in listLayout.
			listLayout.addView(orderView);
		}
	}

	@Override
	public void onClick(View v) {

	}

	public void showLoading(int resid) {
		// A new dialog is created only when none is showing, so repeated calls do not stack
		// dialogs; the message comes from the given resource id.
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			loadingDialog = DialogUtils.createLoadingDialog(this, getResources().getString(resid), new NetCancelListener());
			// The call to show is skipped if createLoadingDialog returns null.
			if (loadingDialog != null) {
				loadingDialog.show();
			}
		}
	}

	public void dismissLoading() {
		// Does nothing when no dialog has been created or the dialog is already hidden.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void showNotice(String notice) {
		imgLayout.setVisibility(View.VISIBLE);
		txtLayout.setVisibility(View.VISIBLE);
		noticeText.setText(notice);
	}

	private void hideNotice() {
		imgLayout.setVisibility(View.GONE);
		txtLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before the superclass teardown runs.
		DialogUtils.dismissDialog(loadingDialog);
		super.onDestroy();
	}

	class NetCancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notice_net_cancel),
					Toast.LENGTH_SHORT).show();
		}

	}

}
