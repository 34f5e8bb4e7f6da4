package com.zaltetor.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Re-queries the station suggestions as either city field is typed. An empty field shows the
 * hot-city list again (null keyword).
 */
class CityTextWatcher implements TextWatcher {

    final CitySelectorActivity activity;

    CityTextWatcher(CitySelectorActivity activity) {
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
        String text = s.toString().trim();
        activity.keyword = text.length() == 0 ? null : text;
        activity.suggestions = activity.querySuggestions(activity.keyword);
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
