package com.zaltetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaltetor.client.book.R;
import com.zaltetor.model.TrainQuery;

/** Opens the detail of the order a row of UCOrderListActivity carries in its tag. */
class OrderItemClickListener implements View.OnClickListener {
	final UCOrderListActivity activity;

	OrderItemClickListener(UCOrderListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, TrainOrderDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", (TrainQuery) v.getTag());
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
	}
}
