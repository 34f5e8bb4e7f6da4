/*
 * Lets the user choose a departure and a destination city, with suggestions from a local station
 * database, and returns both to the caller. The fields start with the caller's fromCity and
 * toCity, and resultBundle is seeded with them so an unchanged submit returns the originals.
 * Picking a suggestion fills the focused field; a departure pick also moves focus to the
 * destination field and restores the full city list. The swap button exchanges the two texts with
 * a sliding animation. The completion button returns resultBundle, while the back button sets no
 * result.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.db.StationDatabase;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择
 */
public class CitySelectorActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {

	private StationDatabase stationDatabase;
	private Cursor cursor;
	/**
	 * Starts null, which makes querySuggestions return the whole AppConfig.cityList for the first
	 * list.
	 */
	String keyword = null;
	ListView cityList;// 城市列表
	/**
	 * CityAdapter reads this on each call, and onItemClick indexes into it with the clicked
	 * position.
	 */
	List suggestions;
	EditText fromEdit;
	CityAdapter adapter;
	private ImageView leftButton;
	private ImageView completeButton;
	private EditText toEdit;
	private ImageView exchangeButton;
	private String fromCity;
	private String toCity;
	TextWatcher textWatcher = new CityTextWatcher(this);
	/**
	 * Holds the values returned on submit; it is updated on each pick and each swap.
	 */
	Bundle resultBundle;
	/**
	 * Records which field a pick goes to, but onItemClick recomputes it from focus before using
	 * it.
	 */
	private int flag;
	private Intent resultIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_selector);
		GHCApplication.getInstance().addActivity(this);
		// 获取传入的参数
		Bundle bundle = this.getIntent().getExtras();
		// Chooses the field to focus first: fromCityFlag for the departure field,
		// toCityFlag for the destination field, any other value for neither.
		flag = bundle.getInt("flag");
		fromCity = bundle.getString("fromCity");
		toCity = bundle.getString("toCity");
		stationDatabase = new StationDatabase(this);// 初始化车站表
		stationDatabase.open();
		// initViews must run first, because the lines below read the fields it finds and fills.
		initViews();// 初始化界面
		resultIntent = new Intent();
		resultBundle = new Bundle();
		resultBundle.putString("fromCity", fromEdit.getText().toString());
		resultBundle.putString("toCity", toEdit.getText().toString());
		requestFieldFocus(flag);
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
		// 初始化按钮
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		completeButton = (ImageView) findViewById(R.id.CommonTitleViewCompleted);
		completeButton.setOnClickListener(this);
		// 初始化列表
		cityList = (ListView) findViewById(R.id.citylist);
		// 初始化控件
		fromEdit = (EditText) findViewById(R.id.cityFrom);
		fromEdit.setOnFocusChangeListener(this);
		toEdit = (EditText) findViewById(R.id.cityTo);
		toEdit.setOnFocusChangeListener(this);
		exchangeButton = (ImageView) findViewById(R.id.exchange_city);
		// 默认的出发地与目的地
		fromEdit.setText(fromCity);
		toEdit.setText(toCity);
		fromEdit.addTextChangedListener(textWatcher);
		fromEdit.setOnClickListener(this);
		toEdit.addTextChangedListener(textWatcher);
		toEdit.setOnClickListener(this);
		exchangeButton.setOnClickListener(this);
		suggestions = querySuggestions(keyword);
		adapter = new CityAdapter(getApplicationContext());
		cityList.setOnItemClickListener(this);
		cityList.setAdapter(adapter);
	}

	List querySuggestions(String keyword) {
		String word;
		List tempSuggestions;
		if (keyword == null) {
			tempSuggestions = AppConfig.cityList;
		} else {
			// Quotes are stripped and whitespace trimmed, then name, pinyin and short are each
			// prefix-matched, highest weight first. For "bj" the clause is name like 'bj%' OR
			// pinyin like 'bj%' OR short like 'bj%' ORDER BY weight DESC.
			word = keyword.replace("'", "").trim();
			tempSuggestions = new ArrayList();
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT name, pinyin, short FROM suggestion");
			buf.append(" WHERE name like '").append(word).append("%' OR pinyin like '").append(word).append("%' OR short like '").append(word).append("%' ORDER BY weight DESC");
			try {
				cursor = stationDatabase.query(buf.toString());
				// 遍历查询结果，将车站名称装入集合
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					do {
						tempSuggestions.add(cursor.getString(cursor.getColumnIndex("name")));
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (Exception e) {
				// Any failure silently discards the rows read so far, leaving only the placeholder
				// added below.
				tempSuggestions = new ArrayList();
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			// An empty match list gets one placeholder entry, which onItemClick turns back into an
			// empty string.
			if (tempSuggestions == null || tempSuggestions.size() == 0) {
				tempSuggestions.add("该站不存在");
			}
		}
		return tempSuggestions;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		try {
			// Only the text before the first tab is used as the station name.
			String station = ((String) suggestions.get(position)).split("\t")[0];
			if ("该站不存在".equals(station)) {
				station = "";
			}
			// The target comes from focus, not from the stored flag: a focused departure field
			// gets the pick, and in every other case the destination field does.
			if (fromEdit.isFocused()) {
				flag = AppConfig.fromCityFlag;
			} else {
				flag = AppConfig.toCityFlag;
			}
			if (flag == AppConfig.fromCityFlag) {
				resultBundle.putString("fromCity", station);
				fromEdit.setText(station);
				// After a departure pick, focus moves to the destination field with the cursor
				// placed after its trimmed text, and the list returns to the full city list.
				requestFieldFocus(AppConfig.toCityFlag);
				toEdit.setSelection(toEdit.getText().toString().trim().length());
				flag = AppConfig.toCityFlag;
				suggestions = querySuggestions(null);
				adapter.notifyDataSetChanged();
			} else if (flag == AppConfig.toCityFlag) {
				resultBundle.putString("toCity", station);
				toEdit.setText(station);
				requestFieldFocus(0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cityFrom:
			// Tapping a field records it as the target and focuses it.
			flag = AppConfig.fromCityFlag;
			requestFieldFocus(flag);
			break;
		case R.id.exchange_city:
			swapCities();
			break;
		case R.id.cityTo:
			flag = AppConfig.toCityFlag;
			requestFieldFocus(flag);
			break;
		case R.id.CommonTitleViewBtnLeft:
			onBack(view);
			break;
		case R.id.CommonTitleViewCompleted:
			submitResult();
			break;
		}
	}

	/**
	 * 返回操作
	 */
	private void onBack(View view) {
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
	}

	/**
	 * 提交所选结果
	 */
	private void submitResult() {
		resultIntent.putExtras(resultBundle);
		// The caller must check for RESULT_FIRST_USER + 8, which is 9, not RESULT_OK. The database
		// is closed here and, on the other exits, in onDestroy.
		this.setResult(Activity.RESULT_FIRST_USER + 8, resultIntent);
		stationDatabase.close();
		this.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
		GHCApplication.getInstance().removeActivity(this);

	}

	protected void requestFieldFocus(int flag) {
		if (flag == AppConfig.fromCityFlag) {
			fromEdit.requestFocus();
		} else if (flag == AppConfig.toCityFlag) {
			toEdit.requestFocus();
		} else {
			fromEdit.clearFocus();
			toEdit.clearFocus();
		}
	}

	class CityAdapter extends BaseAdapter {
		Context context;

		public CityAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Reads the activity's current suggestions list, so replacing that field and calling
			// notifyDataSetChanged updates the rows.
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			CityViewHolder viewHolder;
			// Recycled rows reuse the cached TextView from their tag; new rows inflate
			// hotcity_item and store a holder.
			if (convertView != null) {
				viewHolder = (CityViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.hotcity_item, null);
				viewHolder = new CityViewHolder();
				viewHolder.contentView = (TextView) convertView.findViewById(R.id.contentTextView);
				convertView.setTag(viewHolder);
			}
			viewHolder.contentView.setText((CharSequence) suggestions.get(position));
			return convertView;
		}
	}

	protected void swapCities() {
		// Each field slides horizontally by the gap between the two left edges over 200 ms. With
		// lefts of 20 and 300, the departure field moves +280 px and the destination field -280
		// px.
		float fromLeft = fromEdit.getLeft();
		float toLeft = toEdit.getLeft();
		Animation toAnimation, fromAnimation;
		TranslateAnimation translateAnimation = new TranslateAnimation(0, toLeft - fromLeft, 0, 0);
		fromAnimation = translateAnimation;
		fromAnimation.setDuration(200);
		fromAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		fromEdit.startAnimation(fromAnimation);

		translateAnimation = new TranslateAnimation(0, fromLeft - toLeft, 0, 0);
		toAnimation = translateAnimation;
		toAnimation.setDuration(200);
		toAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		toEdit.startAnimation(toAnimation);
		// The texts are exchanged at once, trimmed, while the animations only move the drawn
		// views. Both setText calls reach the TextWatcher.
		String temp = fromEdit.getText().toString().trim();
		fromEdit.setText(toEdit.getText().toString().trim());
		toEdit.setText(temp);
		// The bundle is refreshed after the swap so that a submit returns the new order.
		resultBundle.putString("fromCity", fromEdit.getText().toString());
		resultBundle.putString("toCity", toEdit.getText().toString());
		if (fromEdit.isFocused()) {
			fromEdit.requestFocus();
		} else if (toEdit.isFocused()) {
			toEdit.requestFocus();
		}

	}

	@Override
	public void onFocusChange(View view, boolean focused) {
		// A focused field gets the input background and the other field the plain one. Losing
		// focus resets only the field that lost it.
		switch (view.getId()) {
		case R.id.cityFrom:
			if (focused) {// 出发地
				fromEdit.setBackgroundResource(R.drawable.city_select_input_bg);// 选中出发地框
				toEdit.setBackgroundResource(R.drawable.city_select_bg);

			} else {
				fromEdit.setBackgroundResource(R.drawable.city_select_bg);// 取消出发地和目的地框
			}
			break;
		case R.id.cityTo:
			if (focused) {// 目的地
				fromEdit.setBackgroundResource(R.drawable.city_select_bg);
				toEdit.setBackgroundResource(R.drawable.city_select_input_bg);
			} else {
				toEdit.setBackgroundResource(R.drawable.city_select_bg);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		GHCApplication.getInstance().removeActivity(this);
		stationDatabase.close();
		super.onDestroy();
	}

	static class CityViewHolder {
		TextView contentView;
	}
}
