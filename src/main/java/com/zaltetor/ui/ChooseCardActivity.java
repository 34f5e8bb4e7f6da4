/*
 * Shows a selectable list of ticket and card types and marks the one the caller passed in. Each
 * code in AppConfig.ticketTypeCodes becomes one inflated row, labelled from idCardTypeList at code
 * minus one and tagged with its code. Row taps go to ChooseCardClickListener. The title-bar
 * buttons either close the screen or jump to the main screen.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.umeng.analytics.MobclickAgent;

public class ChooseCardActivity extends Activity implements OnClickListener {

	private TextView title;
	private ImageView leftBtn;
	private ImageView rightBtn;
	private LinearLayout cardList;
	/**
	 * The initial value is overwritten in onCreate, so it only applies until the "cardId" extra is
	 * read.
	 */
	private int selectedCardId = AppConfig.typeAdult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_card);
		GHCApplication.getInstance().addActivity(this); // 提供对当前Activity的引用
		// The caller must start this screen with extras holding "cardId". If the Intent has no
		// extras at all, getExtras() returns null and this line throws.
		this.selectedCardId = this.getIntent().getExtras().getInt("cardId");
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


	private void initViews() {
		this.title = (TextView) this
				.findViewById(R.id.TextViewTitle);
		title.setText(R.string.choose_card);
		this.leftBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnLeft);
		leftBtn.setOnClickListener(this);
		this.rightBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnRight);
		rightBtn.setOnClickListener(this);
		cardList = (LinearLayout) this.findViewById(R.id.card_list);
		// Row styling depends on position. The first row gets the rounded-top background and no
		// divider lines. The last row gets the rounded-bottom background and a top line. Every row
		// in between gets square corners and a top line. With a single code, only the first-row
		// branch runs.
		for (int i = 0; i < AppConfig.ticketTypeCodes.length; i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.part_choose_card, null);
			TextView label = (TextView) view.findViewById(R.id.item_card_label);
			// Codes are 1-based, so code 1 takes label index 0. A code of 0 or one above the list
			// size would throw IndexOutOfBoundsException.
			label.setText((CharSequence) AppConfig.idCardTypeList
					.get(AppConfig.ticketTypeCodes[i] - 1));
			view.setTag(AppConfig.ticketTypeCodes[i]);
			View cardListItem = view.findViewById(R.id.card_list_item);
			TextView topLine = (TextView) view.findViewById(R.id.top_line);
			TextView bottomLine = (TextView) view.findViewById(R.id.bottom_line);
			ImageView cardImage = (ImageView) view
					.findViewById(R.id.item_card_image);
			if (i == 0) {
				cardListItem
						.setBackgroundResource(R.drawable.top_rectangle_shape_background);
				topLine.setVisibility(View.GONE);
				bottomLine.setVisibility(View.GONE);
			} else if (i == AppConfig.ticketTypeCodes.length - 1) {
				cardListItem
						.setBackgroundResource(R.drawable.bottom_oval_angle_shape);
				topLine.setVisibility(View.VISIBLE);
				bottomLine.setVisibility(View.GONE);
			} else {
				cardListItem
						.setBackgroundResource(R.drawable.no_angle_shape);
				topLine.setVisibility(View.VISIBLE);
				bottomLine.setVisibility(View.GONE);
			}
			// The check image is shown only on the row whose code equals the card id passed in. If
			// no code matches, no row is marked.
			if (AppConfig.ticketTypeCodes[i] == this.selectedCardId) {
				cardImage.setVisibility(View.VISIBLE);
			} else {
				cardImage.setVisibility(View.GONE);
			}
			// This replaces the Integer tag set earlier, so each row ends up carrying its code as
			// a String, for example "2".
			view.setTag(String.valueOf(AppConfig.ticketTypeCodes[i]));
			view.setOnClickListener(new ChooseCardClickListener(this));
			cardList.addView(view);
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
}
