package com.zaltetor.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-queries the train lines whose description contains the typed text.
 */
class TrainlineTextWatcher implements TextWatcher {

    final ChooseTrainlineActivity activity;

    TrainlineTextWatcher(ChooseTrainlineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.keyword = s.toString();
        activity.lines = activity.queryLines(activity.keyword);
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
