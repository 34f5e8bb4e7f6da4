/*
 * Lets the user pick a bank from a list of twelve bank icons before paying. onCreate reads the
 * order from the intent extras and builds the list. Each row tap stores the row in choicedIndex,
 * redraws the check marks and starts PayFengfuActivity with that index under "choiced" and the
 * same order under "order". The title bar's left button removes this screen from GHCApplication's
 * list, and the right button navigates to the main screen.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.TrainQuery;

public class PayChooseCardActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView titleView;
	private ImageView leftButton;
	private ImageView rightButton;
	private ListView bankList;
	private LinearLayout chooseBankLayout;
	private BankAdapter adapter;
	/**
	 * The order of this array matters, because the index sent to PayFengfuActivity is a position
	 * in it; reordering or inserting an icon changes which icon a given index points to.
	 */
	private int[] bankIcons = {R.drawable.bank_credit_zhaoshang,R.drawable.bank_credit_gongshang,R.drawable.bank_credit_jianshe,R.drawable.bank_credit_nongye, 
			R.drawable.bank_credit_guangda, R.drawable.bank_credit_jiaotong, R.drawable.bank_credit_minsheng, R.drawable.bank_credit_zhongguo, R.drawable.bank_credit_zhongxin, R.drawable.bank_credit_pufa,
			R.drawable.bank_credit_guangfa, R.drawable.bank_credit_shanghai};
	// outside the range of bankIcons, so no bank is marked at first
	private int choicedIndex=13;
	private TrainQuery order;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_card_choose);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// Without extras, order stays null and is passed on as null.
			order = (TrainQuery) bundle.getSerializable("order");
		}
		initViews();
	}
	private void initViews(){
		titleView = (TextView)findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.pay_swipe);
		leftButton = (ImageView)findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView)findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		bankList = (ListView) findViewById(R.id.lv_bank_list);
		// A null divider removes the separators between rows.
		bankList.setDivider(null);
		chooseBankLayout = (LinearLayout) findViewById(R.id.ll_choose_bank);
		chooseBankLayout.setOnClickListener(this);
		adapter = new BankAdapter();
		bankList.setAdapter(adapter);
		bankList.setOnItemClickListener(this);
	}
	private void onRightButtonClick(View target){
		GHCApplication.getInstance().navigateToMain(PayChooseCardActivity.this);
	}
	private void onLeftButtonClick(View target){
		GHCApplication.getInstance().removeActivity(PayChooseCardActivity.this);
		overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			onLeftButtonClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			onRightButtonClick(v);
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For example, tapping the third row gives position 2, so only row 2 shows its mark and
		// choiced=2 is sent, which is the bank_credit_jianshe entry.
		choicedIndex = position;
		adapter.notifyDataSetChanged();
		openPayFengfuActivity();
	}
	private void openPayFengfuActivity(){
		Intent intent = new Intent(getApplicationContext(),PayFengfuActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("choiced", choicedIndex);
		bundle.putSerializable("order", order);
		intent.putExtras(bundle);
		startActivity(intent);
		// Runs after startActivity, so the next screen is already launched when this one is
		// removed from the application's list.
		GHCApplication.getInstance().removeActivity(PayChooseCardActivity.this);
	}
	class BankAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return bankIcons.length;
		}

		@Override
		public Object getItem(int position) {
			// Each item is just its position, while getItemId returns the drawable id instead,
			// such as bankIcons[0] for row 0.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return bankIcons[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(PayChooseCardActivity.this).inflate(R.layout.part__list_bank_iterm, null);
			ImageView icon = (ImageView) view.findViewById(R.id.iv_bank_iterm);
			icon.setBackgroundResource(bankIcons[position]);
			ImageView choiced = (ImageView) view.findViewById(R.id.iv_choiced);
			// The mark shows only on the row whose position equals choicedIndex, so the starting
			// value of 13 keeps every mark hidden.
			if(position==choicedIndex){
				choiced.setVisibility(View.VISIBLE);
			}else{
				choiced.setVisibility(View.GONE);
			}
			return view;
		}
		
	}
}
