/*
 * Shows the swipe-card payment screen for a train order. It reads the order and bank choice from
 * the intent, fills in the train summary, total price and a waiting status, and wires the two
 * title buttons. Only the title buttons react to clicks: the left one removes this activity with a
 * close animation, and the right one goes to the main screen.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;

/**
 * 刷卡支付界面
 */
public class PaySwipeActivity extends Activity implements View.OnClickListener
{
	// 显示刷卡界面的标题
		private TextView titleView;
		// 左侧按钮
		private ImageView leftButton;
		// 右侧按钮
		private ImageView rightButton;
		// 显示刷卡列车信息
		private TextView swipeInfoView;
		// 显示刷卡金额
		private TextView swipeMoneyView;
		// 显示刷卡状态
		private TextView statusView;
		// 刷卡卡信息
		private LinearLayout bankLayout;
		// 请求的订单对象
		private TrainQuery order;
		// 所选银行的序号
		private int choiceIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_swipe);
		// The intent is expected to carry a serializable "order"; initViews reads it without a
		// null check, and a missing "choiced" leaves choiceIndex at 0.
		Bundle arg = getIntent().getExtras();
		if(arg!=null)
		{
			order = (TrainQuery) arg.getSerializable("order");
			choiceIndex = arg.getInt("choiced");
		}
		this.initViews();
		
	}
	/**
	 * 加载控件
	 */
	private void initViews(){
		titleView = (TextView)findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.pay_swipe);
		leftButton = (ImageView)findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView)findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		noOpHook();
		
		swipeInfoView = (TextView) findViewById(R.id.tv_swipe_infor);
		Train train = order.getExpectInfo().getTrain();
		// Same summary layout as the card-info screen, except a "\b" character is placed between
		// the train code and the origin station.
		String info = train.getTrainCode()
				+ "\b" 
				+ train.getFromStationName()
				+ "(" 
				+ train.getFromTime() 
				+ ")" 
				+ "-" 
				+ train.getToStationName() 
				+ "("
				+ train.getToTime()
				+ ")";
			
		swipeInfoView.setText(info);
		swipeMoneyView = (TextView) findViewById(R.id.tv_swipe_money);
		swipeMoneyView.setText(order.getExpectInfo().getTotalPrice()+"元");
		statusView = (TextView) findViewById(R.id.tv_swipe_status);
		// The status text is fixed here and is not changed anywhere else in this class.
		statusView.setText("请刷卡...");
		bankLayout = (LinearLayout) findViewById(R.id.ll_swipe_bank);
	}
	
	/**
	 * 右侧按钮点击
	 * @param view
	 */
	private void onRightButtonClick(View view)
	{
		GHCApplication.getInstance().navigateToMain(this);
	}
	/**
	 * 左侧按钮点击
	 * @param view
	 */
	private void onLeftButtonClick(View view)
	{
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}
	@Override
	public void onClick(View v)
	{
		// Only the two title buttons are handled; other ids do nothing because there is no default
		// branch.
		switch( v.getId())
		{
		case R.id.CommonTitleViewBtnLeft:
			this.onLeftButtonClick(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			this.onRightButtonClick(v);
			break;
		}	
	}
	private void noOpHook(){}
}
