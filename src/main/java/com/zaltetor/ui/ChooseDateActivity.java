/*
 * Lets the user pick a departure date from two calendars, the current month and the next one, and
 * returns it to the caller. Both calendars report taps to onDateSelected. That method rejects any
 * date at or before the moment exactly one day ago, as computed by getYesterday. An accepted date
 * is returned under "mDate" in yyyy-MM-dd form with the custom result code 16.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.widget.CalendarView;
import com.zaltetor.widget.CalendarView.OnDateSelectedListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 选择出发日期的处理界面
 *
 */
public class ChooseDateActivity extends Activity implements OnClickListener, OnDateSelectedListener{
	
	private TextView title;
	private ImageView leftBtn;
	private ImageView rightBtn;
	private CalendarView calendar;
	private CalendarView secondCalendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GHCApplication.getInstance().addActivity(this); // 提供对当前Activity的引用
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iterm_calendar_copy);
		initViews();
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

	protected void initViews() {
		this.title = (TextView) this
				.findViewById(R.id.TextViewTitle);
		title.setText(R.string.choose_date);
		this.leftBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnLeft);
		leftBtn.setOnClickListener(this);
		this.rightBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnRight);
		rightBtn.setOnClickListener(this);
		TextView firstTitle = (TextView) findViewById(R.id.calendarTitle);
		TextView secondTitle = (TextView) findViewById(R.id.calendarTitle1);
		calendar = (CalendarView) findViewById(R.id.calendar);
		// The first calendar shows the current month and the second shows the following month, so
		// the user can pick across two months.
		calendar.setCurrentMonth();
		secondCalendar = (CalendarView) findViewById(R.id.calendar1);
		secondCalendar.showNextMonth();
		String title = calendar.getDateText();
		String str1 = title.replace('-', '年');
		// The title shows getDateText as it comes back. The '-' to '年' replacements above are not
		// used for display.
		firstTitle.setText(title);
		calendar.setOnDateSelectedListener(this);
		String title1 = secondCalendar.getDateText();
		String str2 = title1.replace('-', '年');
		secondTitle.setText(title1);
		secondCalendar.setOnDateSelectedListener(this);
	}

	@Override
	public void onDateSelected(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date yesterday = getYesterday();
		// compareTo > -1 means the date is at or before the cut-off. For example, at 14:00 the
		// cut-off is 14:00 the day before. A date falling the day before at midnight is rejected,
		// while today at midnight is accepted.
		if(yesterday.compareTo(date) > -1) {
			Toast.makeText(this, getApplication().getResources().getString(R.string.notice_beforenow), Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("mDate", sdf.format(date));
			// The result code is 16, not RESULT_OK, so the caller has to check for 16 to read
			// "mDate".
			this.setResult(16, intent);
			this
			.overridePendingTransition(
					R.anim.anim_fragment_close_in,
					R.anim.anim_fragment_close_out);
			GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			close(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			openHome(v);
			break;
		}

	}

	private void openHome(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	private void close(View v) {
		GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}
	
	@Override
	protected void onDestroy() {
		GHCApplication.getInstance().removeActivity(this);//把当前Activity从集合中删除  
		super.onDestroy();
	}
	
	/**
	 * Takes the current instant and steps back one calendar day while keeping the time of day.
	 * Calendar handles month and year rollover, so the first of a month yields the last day of the
	 * previous month.
	 */
	public static Date getYesterday() {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar.getTime();
	}
}
