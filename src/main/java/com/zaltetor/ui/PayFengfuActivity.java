/*
 * Collects bank card, identity and phone details for a train order and pays for it in two server
 * round trips. The first request asks the server to send an SMS code and returns a random
 * validation id. The second submits the card data together with that id and the code the user
 * typed. Both requests run in AsyncTask subclasses that show a cancellable loading dialog, post a
 * form body and parse the reply into an HttpResult. Values captured during the code request are
 * reused for payment, so payment must follow a successful code request.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.ResponseParser;
import com.zaltetor.util.SpacedInputFormatter;
import com.zaltetor.util.ToastUtil;

import java.net.URLEncoder;

public class PayFengfuActivity extends Activity implements View.OnClickListener
{
	// 显示pay_card界面的标题
	private TextView titleView;
	// 左侧按钮
	private ImageView leftButton;
	// 右侧按钮
	private ImageView rightButton;
	// 显示刷卡列车信息
	private TextView swipeInfoView;
	// 显示刷卡金额
	private TextView swipeMoneyView;
	// 显示账户名
	private EditText nameEdit;
	// 显示身份证
	private EditText idCardEdit;
	// 显示卡号
	private EditText cardNumberEdit;
	// 显示银行名称
	private TextView bankNameView;
	// 显示cvn二号值
	private EditText cvn2Edit;
	// 显示有效期限
	private EditText limitedTimeEdit;
	// 显示手机号码
	private EditText phoneEdit;
	// 显示验证码
	private EditText validateCodeEdit;
	// 确认支付按钮
	private LinearLayout payLayout;
	// 获取短信验证码
	TextView getCodeView;
	// 请求的订单对象
	private TrainQuery order;
	// 所选银行的序号
	private int choiceIndex;
	// 异步任务
	private PayTask payTask;
	// 正在处理
	private Dialog loadingDialog;
	/**
	 * Package-private, like handler and countdownRunnable, so other classes in this package can
	 * reach it; handleSendResult sets it back to 0 on every code-request reply.
	 */
	int elapsedSeconds = 0;
	// 短信验证码异步任务
	private SendCodeTask sendCodeTask;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted through it
	 * run on the UI thread.
	 */
	Handler handler = new Handler();
	/**
	 * Receives this activity; handleSendResult first posts it one second after a successful code
	 * request.
	 */
	Runnable countdownRunnable = new PayFengfuCountdownTask(this);
	// 随机验证码Id,短信验证码时获得
	private String randomValidateId;
	// 提交的数据
	private String phone;
	/**
	 * These fields and phone are filled by requestSmsCode and reused unchanged by submitPayment,
	 * so form edits made after the code was requested are not sent.
	 */
	private String bankCode;
	private String cardNumber;
	private String accountName;
	private String idNumber;
	private String validDate;
	private String cvn2;
	// 用户信息
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_card_info);
		// The starting intent is expected to carry "order" and "choiced"; without extras order
		// stays null and choiceIndex stays 0, and initViews reads order straight away.
		Bundle arg = getIntent().getExtras();
		if (arg != null)
		{
			choiceIndex = arg.getInt("choiced");
			order = (TrainQuery) arg.getSerializable("order");
		}
		initViews();
	}

	/**
	 * 加载控件
	 */
	private void initViews()
	{
		titleView = (TextView) findViewById(R.id.TextViewTitle);
		titleView.setText(R.string.pay_fengfu);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);

		// Builds a summary such as G12Beijing(08:00)-Shanghai(13:00): the train code runs directly
		// into the origin name, and each time is in parentheses.
		Train train = order.getExpectInfo().getTrain();
		String info = train.getTrainCode() + train.getFromStationName() + "(" + train.getFromTime() + ")" + "-"
				+ train.getToStationName() + "(" + train.getToTime() + ")";
		swipeInfoView = (TextView) findViewById(R.id.tv_swipe_infor);
		swipeInfoView.setText(info);
		swipeMoneyView = (TextView) findViewById(R.id.tv_swipe_money);
		swipeMoneyView.setText(order.getExpectInfo().getTotalPrice() + "元");
		bankNameView = (TextView) findViewById(R.id.et_bank_name);
		// The same choiceIndex picks the bank code from AppConfig.bankCodeList in requestSmsCode,
		// so the two lists must stay position-aligned.
		bankNameView.setText((CharSequence) AppConfig.bankNameList.get(choiceIndex));
		cardNumberEdit = (EditText) findViewById(R.id.et_card_number);
		// requestSmsCode removes every space from this field's text before storing or sending it,
		// so display spacing never reaches the server.
		SpacedInputFormatter.attach(cardNumberEdit);
		nameEdit = (EditText) findViewById(R.id.et_name);
		idCardEdit = (EditText) findViewById(R.id.et_idcard_number);
		cvn2Edit = (EditText) findViewById(R.id.et_cvn2_number);
		limitedTimeEdit = (EditText) findViewById(R.id.et_limited_time);
		phoneEdit = (EditText) findViewById(R.id.et_phone_number);
		validateCodeEdit = (EditText) findViewById(R.id.et_invaladate_number);
		getCodeView = (TextView) findViewById(R.id.tv_get_invaladate_number);
		getCodeView.setOnClickListener(this);
		payLayout = (LinearLayout) findViewById(R.id.ll_ensuer_pay);
		payLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches by view id; a click from any other view falls through to default and is
		// ignored.
		switch (view.getId())
		{
		case R.id.tv_get_invaladate_number:
			// 获取验证码
			this.requestSmsCode();
			break;
		case R.id.ll_ensuer_pay:
			// 确认支付
			this.submitPayment();
			break;
		case R.id.CommonTitleViewBtnLeft:
			this.onLeftButtonClick(view);
			break;
		case R.id.CommonTitleViewBtnRight:
			this.onRightButtonClick(view);
			break;
		default:
			break;
		}
	}

	/**
	 * 右侧按钮点击
	 * 
	 * @param view
	 */
	private void onRightButtonClick(View view)
	{
		GHCApplication.getInstance().navigateToMain(this);
	}

	/**
	 * 左侧按钮点击
	 * 
	 * @param view
	 */
	private void onLeftButtonClick(View view)
	{
		// The close animation is applied right after removal so the exit uses the custom
		// transition instead of the default one.
		GHCApplication.getInstance().removeActivity(this);
		overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	/**
	 * 获取短信验证码
	 */
	private void requestSmsCode()
	{
		// 提交的参数
		bankCode = (String) AppConfig.bankCodeList.get(choiceIndex);
		// Spaces are removed before trimming, so "6222 0000 1111" becomes "622200001111".
		cardNumber = cardNumberEdit.getText().toString().replace(" ", "")
				.trim();
		accountName = nameEdit.getText().toString().trim();
		idNumber = idCardEdit.getText().toString().trim();
		validDate = limitedTimeEdit.getText().toString().trim();
		cvn2 = cvn2Edit.getText().toString().trim();
		phone = phoneEdit.getText().toString().trim();
		// The user id comes from the application-wide profile at request time and is sent with
		// both requests.
		userId = GHCApplication.profile.getUserId();
		//验证数据,提示错误
		if(!CommonUtil.isNotBlank(phone)){
			ToastUtil.show(this.getApplicationContext(), "请填写手机号码");
			return;
		}
		if(phone.length() != 11){
			ToastUtil.show(this.getApplicationContext(), "手机号码错误");
			return;
		}
		if (!CommonUtil.isNotBlank(bankCode)) {
			ToastUtil.show(this.getApplicationContext(), "您还没选择银行");
			return;
		}
		if (!CommonUtil.isNotBlank(accountName)) {
			ToastUtil.show(this.getApplicationContext(), "请填写开户人姓名");
			return;
		}
		if (!CommonUtil.isNotBlank(idNumber)) {
			ToastUtil.show(this.getApplicationContext(), "请填写身份证号");
			return;
		}
		if (!CommonUtil.isNotBlank(cvn2)) {
			ToastUtil.show(this.getApplicationContext(), "请填写CVN2");
			return;
		}
		if (!CommonUtil.isNotBlank(validDate)) {
			ToastUtil.show(this.getApplicationContext(), "请填写银行卡有效期");
			return;
		}
		if (!CommonUtil.isNotBlank(phone)) {
			ToastUtil.show(this.getApplicationContext(), "请填写手机号码");
			return;
		}
		if (!CommonUtil.isNotBlank(cardNumber)) {
			ToastUtil.show(this.getApplicationContext(), "请填写卡号");
			return;
		}
		//提交请求
		sendCodeTask = new SendCodeTask();
		// The order is positional: sendMessageRequest reads order id, phone, bank code, user id
		// and card number. Phone and card number go through the single-argument URLEncoder.encode,
		// which uses the platform default charset. The other values are sent as they are.
		sendCodeTask.execute(new String[]{order.getOrderId(),URLEncoder.encode(phone),bankCode,userId,
				URLEncoder.encode(cardNumber)});
	}

	/**
	 * 确认支付
	 */
	private void submitPayment()
	{
		//读取输入的短信验证码
		String code = validateCodeEdit.getText().toString().trim();
		if (!CommonUtil.isNotBlank(code)) {
			ToastUtil.show(this.getApplicationContext(), "请填写验证码");
			return;
		}
		// randomValidateId is set only when a code request succeeds, so null here means no code
		// was issued to this activity instance.
		if (randomValidateId ==null) {
			ToastUtil.show(this.getApplicationContext(), "获取验证码失败");
			return;
		}
		//提交信息到服务器
		payTask = new PayTask();
		payTask.execute(new String[]{order.getOrderId(),URLEncoder.encode(phone),bankCode,userId,
				URLEncoder.encode(cardNumber),URLEncoder.encode(cvn2),
				URLEncoder.encode(validDate),URLEncoder.encode(accountName),
				URLEncoder.encode(randomValidateId),URLEncoder.encode(code),
				URLEncoder.encode(idNumber)});
	}
	/**
	 * 解析返回的JSONObject
	 * @param jsonStr 字符串jsonp
	 * @return 解析成功,返回HttpResult对象,解析失败,则返回null
	 */
	private HttpResult parseResponse(String jsonStr){
		//去掉?xback=(xxx)符号
		HttpResult result = null;
		// If the body contains "xback=", everything up to and including the first "(" is cut off
		// before ResponseParser sees the remainder.
		try {
			if(jsonStr.contains("xback=")){
				int start = jsonStr.indexOf("(");
				jsonStr = jsonStr.substring(start+1);
			}
			result = ResponseParser.parseCardVerifyResult(jsonStr);
		} catch (Exception e) {}
		// Any exception while parsing, including a null body, yields null. Both result handlers
		// show the network-cancel message for that.
		return result;
	}
	/**
	 * 支付过程中,用户可以取消
	 */
	class PayCancelListener implements DialogUtils.CancelCallback{
		@Override
		public void onCancel()
		{
			// cancel(true) may interrupt the running request. After cancellation AsyncTask calls
			// onCancelled instead of onPostExecute, so handlePayResult does not run.
			payTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}
	class SendCodeCancelListener implements DialogUtils.CancelCallback{
		@Override
		public void onCancel()
		{
			// Cancels only the most recent code request stored in sendCodeTask.
			sendCodeTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 支付任务
	 */
	class PayTask extends AsyncTask
	{
		private String tag = "异步任务";

		@Override
		/**
		 * doInBackground(Params... params)
		  * 重写AsyncTask中的doInBackground方法,调用execute执行后,后台就会运行该方法。
		  * 在该方法里执行耗时操作，如访问网络、读写数据库等，并将返回结果返回执行onPostExecute方法
		  */
		protected Object doInBackground(Object... params)
		{
			// execute received a String[] as its varargs array, so params is that same array and
			// the cast holds.
			return this.firstPayRequest((String[])params);
		}

		@Override
		/**
		 * onPostExecute(Result result)
		 * 重写AsyncTask中的onPostExecute()方法,doInBackground方法执行结束后,AsyncTask会自动调用该方法。
		 * 并且doInBackground的执行结果会作为参数传递给onPostExecute方法。
		 * 在该方法中执行一些结束的处理，如更新界面的状态，关闭处理对话框等。
		 */
		protected void onPostExecute(Object result)
		{
			this.handlePayResult((HttpResult)result);
		}

		@Override
		/**
		 * onPreExecute()
		 * 重写AsyncTask的该方法，可以在任务执行前先做一些初始化，如显示进度条等
		 */
		protected void onPreExecute()
		{
			// Stored in the shared loadingDialog field, which both tasks write and the result
			// handler closes. A second task started before the first finishes replaces the
			// reference.
			loadingDialog = DialogUtils.createLoadingDialog(
					PayFengfuActivity.this,
					PayFengfuActivity.this.getResources().getString(R.string.loading_process),
					new PayCancelListener());
			loadingDialog.show();
		}

		/**
		 * Runs on the worker thread. It builds a form body that starts with an empty xback
		 * parameter, posts it and parses the reply. Any exception, including an index beyond the
		 * passed array, becomes an HttpResult with code 999.
		 */
		protected HttpResult firstPayRequest(String...params)
		{
			HttpResult result;
			try
			{
				StringBuffer oParams = new StringBuffer();
				oParams.append("xback=")
				// xback
						.append("&orderid=")
						.append(params[0])
						// 订单号
						.append("&mobile=")
						.append(params[1])
						// 手机号码
						.append("&bank_code=")
						.append(params[2])
						// 银行代码
						.append("&userid=")
						.append(params[3])
						// 用户ID
						.append("&bankAccount=")
						.append(params[4])
						// 卡号
						.append("&cvnCode=")
						.append(params[5])
						// 校验码
						.append("&validDate=")
						.append(params[6])
						// 有效期
						.append("&name=")
						.append(params[7])
						// 持卡人姓名
						.append("&randomValidateId=")
						.append(params[8])
						// 短信验证码Id
						.append("&randomCode=")
						.append(params[9])
						// 短信验证码
						.append("&idNumber=")
						.append(params[10]);// 身份证号码
				
				// Sends a LANG header, follows redirects and waits at most 15000 ms.
				String json = HttpRequest
						.post("https://pay.trainapp.example/pay/frist_pay")
						.header("LANG", "zh_CN").prepare().setFollowRedirects(true)
						.setTimeout(15000).send(oParams.toString()).execute();
				// A null from parseResponse passes through unchanged and is treated like a failed
				// network call in handlePayResult.
				result = parseResponse(json);	
			} catch (Exception e)
			{
				Log.e(tag, String.valueOf(e.getMessage()));
				result = new HttpResult();
				result.setCode(999);
			} 
			return result;
		}

		/**
		 * Connectivity is checked first: with no network only the no-network toast appears,
		 * whatever the result. Otherwise null and code 999 both show the network-cancel text, and
		 * 200 reports success and removes this activity. 101 and any other code show the server
		 * message, 101 through ToastUtil.
		 */
		protected void handlePayResult(HttpResult result)
		{
			Log.i(tag, "onPostExecute(Result result) called");
			if (!NetworkUtils.isNetworkAvailable(PayFengfuActivity.this)) {
				Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
						getString(R.string.notice_nonet), Toast.LENGTH_LONG)
						.show();
			} else {
				if (result == null) {
					Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
							getString(R.string.notice_net_cancel), Toast.LENGTH_LONG)
							.show();
				} else {
					if (result.getCode() == 999) {
						Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
								getString(R.string.notice_net_cancel), Toast.LENGTH_LONG)
								.show();
					} else if (result.getCode() == 200) {
						// 成功
						Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
								"支付成功,返回主界面", Toast.LENGTH_LONG).show();
						GHCApplication.getInstance().removeActivity(
								PayFengfuActivity.this);
					} else if (result.getCode() == 101){
						ToastUtil.show(PayFengfuActivity.this.getApplicationContext(),
								result.getMessage());
						
					}else {
						Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
								result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// The dialog is closed on every path, after the toasts.
			if(loadingDialog!=null && loadingDialog.isShowing())
			{
				loadingDialog.cancel();
			}
		}
		@Override
		/*
		 * onCancelled()
		 * 重写AsyncTask中的该方法,表示任务被取消了。
		 */
		protected void onCancelled()
		{
			Log.i(tag, "onCancelled() called");
		}
	}
	/**
	 * 短信验证码任务(发送)
	 */
	class SendCodeTask extends AsyncTask
	{
		private String tag = "异步任务";

		@Override
		/**
		 * doInBackground(Params... params)
		 * 重写AsyncTask中的doInBackground方法,调用execute执行后,后台就会运行该方法。
		 * 在该方法里执行耗时操作，如访问网络、读写数据库等，并将返回结果返回执行onPostExecute方法
		 */
		protected Object doInBackground(Object... params)
		{
			return this.sendMessageRequest((String[])params);
		}

		@Override
		/**
		 * onPostExecute(Result result)
		 * 重写AsyncTask中的onPostExecute()方法,doInBackground方法执行结束后,AsyncTask会自动调用该方法。
		 * 并且doInBackground的执行结果会作为参数传递给onPostExecute方法。
		 * 在该方法中执行一些结束的处理，如更新界面的状态，关闭处理对话框等。
		 */
		protected void onPostExecute(Object result)
		{
			this.handleSendResult((HttpResult)result);
		}

		@Override
		/**
		 * onPreExecute()
		 * 重写AsyncTask的该方法，可以在任务执行前先做一些初始化，如显示进度条等
		 */
		protected void onPreExecute()
		{
			loadingDialog = DialogUtils.createLoadingDialog(
					PayFengfuActivity.this,
					PayFengfuActivity.this.getResources().getString( R.string.loading_process),
					new SendCodeCancelListener());
			loadingDialog.show();
		}

		/**
		 * Follows the same pattern as firstPayRequest with five values and a fixed banktype of 1.
		 * Failures also map to code 999.
		 */
		protected HttpResult sendMessageRequest(String...params)
		{
			Log.i(tag, "doInBackground(Params... params) called");
			HttpResult result;
			try
			{
				StringBuffer oParams = new StringBuffer();
				oParams.append("xback=")
				// xback
						.append("&orderid=")
						.append(params[0])
						// 订单号
						.append("&mobile=")
						.append(params[1])
						// 手机号码
						.append("&bank_code=")
						.append(params[2])
						// 银行代码
						.append("&banktype=")
						.append(1)
						// 银行卡类型
						.append("&userid=")
						.append(params[3])
						// 用户ID
						.append("&bankAccount=")
						.append(params[4]);//卡号
				String json = HttpRequest
						.post("https://pay.trainapp.example/pay/send_message")
						.header("LANG", "zh_CN").prepare().setFollowRedirects(true).setTimeout(15000).send(oParams.toString()).execute();
				result = parseResponse(json);
			} catch (Exception e)
			{
				Log.e(tag, String.valueOf(e.getMessage()));
				result = new HttpResult();
				result.setCode(999);
			} 
			return result;
			
		}
		
		protected void handleSendResult(HttpResult result)
		{
			Log.i(tag, "onPostExecute(Result result) called");
			// Zeroed on every reply, success or failure, before the countdown may be posted again.
			elapsedSeconds = 0;
			if (!NetworkUtils.isNetworkAvailable(PayFengfuActivity.this)) {
				Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
						getString(R.string.notice_nonet), Toast.LENGTH_LONG)
						.show();
			} else {
				if (result == null) {
					Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
							getString(R.string.notice_net_cancel),Toast.LENGTH_LONG)
							.show();
				} else {
					if (result.getCode() == 999) {
						Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
								getString(R.string.notice_net_cancel),Toast.LENGTH_LONG).show();
					} else if (result.getCode() == 200) {
						// 成功
						getCodeView.setClickable(false);
						Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
								"验证码已发送到您的手机,请查收!",Toast.LENGTH_LONG)
								.show();
						randomValidateId = result.getData().toString();
						handler.postDelayed(countdownRunnable, 1000);

					} else {
						Toast.makeText(PayFengfuActivity.this.getApplicationContext(),
								result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			}
			if(loadingDialog!=null && loadingDialog.isShowing())
			{
				loadingDialog.cancel();
			}
		}
		@Override
		/*
		 * onCancelled()
		 * 重写AsyncTask中的该方法,表示任务被取消了。
		 */
		protected void onCancelled()
		{
			Log.i(tag, "onCancelled() called");
		}
	}



}
