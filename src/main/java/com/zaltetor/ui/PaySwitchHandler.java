/*
 * Main-thread dispatcher for the payment screen: background tasks post messages here, and each
 * what code updates PaySwitchActivity. Codes 220 and 221 come from OrderStatusTask, 222 and 223
 * from AlipayOrderTask, and 550 and 551 from TenPayTokenTask. The 222 and 551 paths both end by
 * opening PayTenPayActivity with a built payment URL. Most cases call dismissProgress first, and
 * an exception escaping any case is caught at the end, where progress is dismissed as well.
 */
package com.zaltetor.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zaltetor.client.book.R;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.helper.DialogUtil;
import com.zaltetor.pay.ResultChecker;
import com.zaltetor.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

class PaySwitchHandler extends Handler {
	final PaySwitchActivity activity;

	PaySwitchHandler(PaySwitchActivity aty) {
		this.activity = aty;
	}

	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 1: {// 支付宝支付结果
				String strResult = (String) msg.obj;
				activity.dismissProgress();
				try {
					if (activity.payDialog != null
							&& activity.payDialog.isShowing()) {
						activity.payDialog.dismiss();
					}
					// The status is the text between "resultStatus={" and "};memo=". For
					// "resultStatus={9000};memo={}", index 0 plus the prefix length 14 gives start
					// 14 and the end index is 18, so status is "9000". A string missing either
					// marker throws here and lands in the catch below.
					int index = strResult.indexOf("resultStatus=");
					String status = strResult.substring(
							"resultStatus={".length() + index,
							strResult.indexOf("};memo="));
					// 1 表示验签失败
					if (new ResultChecker(strResult).checkSign() == 1) {
						DialogUtil.showAlert(activity, "提示", activity
								.getResources().getString(
										R.string.check_sign_failed),
								android.R.drawable.ic_dialog_alert);
					} else if (status.equals("9000")) {
						DialogUtil.showAlert(activity, "提示", activity
								.getResources().getString(R.string.pay_success),
								R.drawable.infoicon);
						// This runs only when the signature check does not return 1 and status
						// equals "9000".
						activity.onPaySuccess();
					} else {
						DialogUtil.showAlert(activity, "提示", activity
								.getResources().getString(R.string.pay_fail),
								R.drawable.infoicon);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while parsing or checking the string, including a null obj,
					// shows the cancelled notice.
					DialogUtil.showAlert(activity, "提示", "操作已经取消!",
							R.drawable.infoicon);
				}
			}
				break;
			case 201: {
				activity.dismissProgress();
				Bundle bds = msg.getData();
				HttpResult ghc = (HttpResult) bds
						.getSerializable("ghcResult");
				if (ghc.getCode() == 0) {
					// Code 0 replaces the activity's order with the returned TrainQuery; the
					// payment tasks read their order id from this field.
					activity.order = (TrainQuery) ghc.getData();
				} else {
					Toast.makeText(activity,
							ghc.getMessage(),
							Toast.LENGTH_SHORT).show();
				}

			}
				break;
			case 501: {
				activity.dismissProgress();
				Toast.makeText(
						activity.getApplicationContext(),
						activity.getResources().getString(
								R.string.notice_no_data), Toast.LENGTH_SHORT)
						.show();

			}
				break;
			case 210: {
				String strResult = (String) msg.obj;
				try {
					// Case 210 expects a JSON object with string fields statusCode, info and
					// result; a missing key throws JSONException and shows the data-error alert.
					JSONObject json = new JSONObject(strResult);
					if (json != null) {
						String code = json.getString("statusCode");
						String info = json.getString("info");
						String result = json.getString("result");
						activity.payCode = code;
						activity.payInfo = info;
						activity.payResult = result;
					}
					// payCode is compared as a string. "0" overrides the info text, shows a fresh
					// paying progress dialog and starts PaySwitchQueryTask, which posts message
					// 200 to the activity's handler.
					if (activity.payCode.equals("0")) {
						activity.payInfo = "支付成功";
						activity.dismissProgress();
						activity.progressDialog = DialogUtil
								.showProgress(activity, null, "正在支付", false,
										true);
						PaySwitchQueryTask queryTask = new PaySwitchQueryTask(this);
						queryTask.start();
					} else {
						// Any other code shows the server info in a non-cancelable dialog whose
						// only button uses AlertOkListener.
						AlertDialog dialog = new AlertDialog.Builder(activity)
								.setTitle("支付结果")
								.setMessage(activity.payInfo)
								.setPositiveButton("确定",
										new AlertOkListener(this))
								.setCancelable(false).create();
						dialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.dismissProgress();
					DialogUtil.showAlert(activity, "提示", activity.getResources()
							.getString(R.string.error_data), R.drawable.infoicon);
				}
			}
				break;
			case 220:
				activity.dismissProgress();
				activity.openChooseCard();
				break;
			case 221:
				activity.dismissProgress();
				ToastUtil
						.show(activity.getApplicationContext(),
								"当前订单已经支付,无需重复支付");
				break;
			case 222: {
				activity.dismissProgress();
                HttpResult httpResult= (HttpResult) msg.obj;
                // Case 222 takes the HttpResult from AlipayOrderTask; its data must be a string
                // map holding token, sign, req_id and charset.
                HashMap<String, String> tokenData=(HashMap<String, String> )httpResult.getData();
                
				String token = tokenData.get("token");
				String req_data = "<auth_and_execute_req><request_token>"+token+"</request_token></auth_and_execute_req>";
				String sign = tokenData.get("sign");
				String req_id = tokenData.get("req_id");
				String charset = tokenData.get("charset");
				
				// The gateway query combines the server-supplied charset, sign, token and req_id
				// with fixed partner, MD5 sign type, xml format, service name and version values.
				StringBuffer strBuffer = new StringBuffer("http://wappaygw.alipay.com/service/rest.htm");
                String timestamp = "" + System.currentTimeMillis();
				strBuffer.append("?_input_charset=");
				strBuffer.append(charset);
				strBuffer.append("&partner=");
                strBuffer.append("YOUR_ALIPAY_PARTNER_ID");
                strBuffer.append("&sec_id=");
				strBuffer.append("MD5");
				strBuffer.append("&format=");
				strBuffer.append("xml");
				strBuffer.append("&service=");
                strBuffer.append("alipay.wap.auth.authAndExecute");
				strBuffer.append("&v=");
                strBuffer.append("2.0");
				strBuffer.append("&sign=");
				strBuffer.append(sign);
				strBuffer.append("&req_data=");
				strBuffer.append(req_data);
				strBuffer.append("&req_id=");
				strBuffer.append(req_id);

				String payUrl = strBuffer.toString();
				// The finished URL goes to PayTenPayActivity under "url", the same screen case 551
				// opens.
				Intent intent = new Intent(activity.getApplicationContext(),
						PayTenPayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", payUrl);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
				break;
			case 223: {
				String err = (String) msg.obj;
				ToastUtil.show(activity.getApplicationContext(), err);
				activity.dismissProgress();
			}
				break;
			case 550: {// 获取token值问题反馈
				activity.dismissProgress();
				String err = (String) msg.obj;
				DialogUtil.showAlert(activity, "提示", err,
						R.drawable.infoicon);
			}
				break;
			case 551: {// 获取token成功
				activity.dismissProgress();
				String tokenId = (String) msg.obj;
				StringBuffer strBuffer = new StringBuffer();
				// Case 551 receives a token id of at least 32 characters from TenPayTokenTask and
				// builds the query "token_id=<id>&paybind=1".
				String token = "token_id=" + tokenId;
				String otherParam = "paybind=1";
				strBuffer.append(token).append("&").append(otherParam);
				activity.tenpayUrl = "https://wap.tenpay.com/cgi-bin/wappayv2.0/wappay_gate.cgi?"
						+ strBuffer.toString();

				Intent intent = new Intent(
						activity.getApplicationContext(),
						PayTenPayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", activity.tenpayUrl);
				intent.putExtras(bundle);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.anim_fragment_in,
						R.anim.anim_fragment_out);
			}
				break;
			}
			super.handleMessage(msg);
		} catch (Exception ex) {
			// An exception not handled inside a case still dismisses progress, so the progress
			// dialog is not left showing.
			activity.dismissProgress();
			ex.printStackTrace();
		}
	}
}
