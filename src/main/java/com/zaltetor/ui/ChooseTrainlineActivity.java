/*
 * Searches a local trainlines table for train numbers whose description contains the typed text
 * and lists them. onCreate opens StationDatabase, fills lines with an empty-keyword search and
 * binds TrainlineAdapter. The adapter reads the lines field on each call, so replacing lines and
 * notifying the adapter changes what is shown. Tapping a row copies its text into the input field,
 * and the database stays open until onDestroy.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetor.client.book.R;
import com.zaltetor.db.StationDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 车次选择界面
 */
public class ChooseTrainlineActivity extends Activity implements AdapterView.OnItemClickListener {

	private StationDatabase database;
	/**
	 * Shared by each query; it is closed at the end of queryLines or in its catch block.
	 */
	private Cursor cursor;
	String keyword = "";
	ListView lineList;// 车次列表
	List lines = new ArrayList();// 车次集合
	TrainlineAdapter adapter;
	TextWatcher textWatcher = new TrainlineTextWatcher(this);// 车次文本框输入监听
	private EditText lineEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trainline);
		lineEdit = (EditText) findViewById(R.id.et_line);
		lineEdit.addTextChangedListener(textWatcher);
		lineList = (ListView) findViewById(R.id.lv_line);
		database = new StationDatabase(this);
		database.open();
		// An empty keyword gives LIKE '%%', which matches every row whose describe value is not
		// null.
		lines = queryLines(keyword);
		adapter = new TrainlineAdapter(getApplicationContext());
		lineList.setOnItemClickListener(this);
		lineList.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}

	/**
	 * 车次查询
	 */
	final List queryLines(String keyword) {
		// Single quotes are stripped and whitespace trimmed, so " G1'2 " becomes "G12" and the
		// clause reads describe like '%G12%', a substring match.
		String word = keyword.replace("'", "").trim();
		List tempSuggestions = new ArrayList();
		StringBuffer buf = new StringBuffer();
		buf.append("select line");
		buf.append(" from trainlines where describe like '%" + word + "%'");
		try {
			cursor = database.query(buf.toString());
			// 遍历查询结果，将车次装入集合
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				do {
					tempSuggestions.add(cursor.getString(cursor.getColumnIndex("line")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			// On any query failure, the rows read so far are dropped and the placeholder entry
			// below is returned instead.
			tempSuggestions = new ArrayList();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			e.printStackTrace();
		}
		if (tempSuggestions == null || tempSuggestions.size() == 0) {
			// With no matches, the result holds this one placeholder text, so the returned list is
			// never empty.
			tempSuggestions.add("该站不存在");
		}
		return tempSuggestions;
	}

	/**
	 * 车次列表单机事件
	 */
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		// setText fires the TextWatcher added in onCreate, as does any other text change in this
		// field.
		lineEdit.setText((CharSequence) lines.get(position));
	}


	class TrainlineAdapter extends BaseAdapter {
		Context context;

		public TrainlineAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {
			return lines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			TrainlineViewHolder holder;
			// Recycled rows reuse the TextView cached in their tag; new rows inflate hotcity_item
			// and store a holder.
			if (convertView != null) {
				holder = (TrainlineViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.hotcity_item, null);
				holder = new TrainlineViewHolder();
				holder.contentView = (TextView) convertView.findViewById(R.id.contentTextView);
				convertView.setTag(holder);
			}
			holder.contentView.setText((CharSequence) lines.get(position));
			return convertView;
		}
	}

	static class TrainlineViewHolder {
		TextView contentView;
	}
}
