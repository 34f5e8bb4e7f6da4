/*
 * Opens the train detail screen for a tapped result row. It passes the search date, the row's
 * Train, its code, and the result's forceInsure value and result list as extras.
 */
package com.zaltetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.zaltetor.client.book.R;
import com.zaltetor.model.Train;

/**
 * 列表项点击事件
 */
class TrainResultItemClickListener implements AdapterView.OnItemClickListener {
	final TrainResultActivity activity;

	TrainResultItemClickListener(TrainResultActivity aty) {
		this.activity = aty;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		View v = View.inflate(activity.getApplicationContext(),
				R.layout.part_train_detail, null);
		Intent intent = new Intent(activity, TrainSwitchActivity.class);
		Bundle bundle = new Bundle();
		// The Train comes from the row view's tag, not from position, so each row must carry a
		// Train tag or this cast fails.
		Train train = (Train) view.getTag();
		bundle.putString("date", activity.date);
		bundle.putSerializable("train", train);
		bundle.putSerializable("trainCode", train.getTrainCode());
		bundle.putSerializable("forceInsure",
				activity.result.getForceInsure());

		bundle.putSerializable("insureName",
				activity.result.getResultList());
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.anim_fragment_in,
				R.anim.anim_fragment_out);
	}
}
