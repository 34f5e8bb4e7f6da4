package com.zaltetor.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;

import java.util.List;

class OrderListHandler extends Handler {
	final UCOrderListActivity activity;

	OrderListHandler(UCOrderListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.dismissLoading();
		HttpResult result = (HttpResult) msg.obj;
		if (result.getCode() == 0) {
			activity.orders = (List) result.getData();
			activity.showOrders();
		} else if (result.getCode() == 999) {
			Toast.makeText(activity, activity.getResources().getString(R.string.notice_nonet), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
