/*
 * Collects a passenger's name, ID-card type and ID number and hands the outcome back to the
 * calling screen. The chosen type keeps its label in typeText's text and its numeric code in
 * typeText's tag, and confirm reads the code back from that tag. For a profile with user type 0
 * the passenger is packed straight into the result Intent. For user type 1 it is posted to the
 * server by SubmitTask, and RESULT_OK is set only once the server answers with code 0. A loading
 * dialog covers the request and can cancel it through CancelListener.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.DialogUtils.CancelCallback;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class AddPassengerActivity extends Activity implements OnClickListener {

	private ImageView leftBtn;
	private ImageView rightBtn;
	private EditText nameEdit;
	TextView typeText;
	private EditText noEdit;
	private ImageView okBtn;
	private ImageView cancelBtn;
	/**
	 * Passed as the pre-checked row of the single-choice type dialog, so 0 checks the first entry
	 * of the card_type array.
	 */
	int selectedIndex = 0;
	private Dialog loadingDialog;
	/**
	 * Replaced on every confirm for user type 1, and CancelListener cancels whichever task is
	 * stored here at that moment.
	 */
	private SubmitTask submitTask;
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_passenger);
		GHCApplication.getInstance().addActivity(this); // 提供对当前Activity的引用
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
		this.leftBtn = (ImageView) this.findViewById(R.id.CommonTitleViewBtnLeft);
		leftBtn.setOnClickListener(this);
		this.rightBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnRight);
		rightBtn.setOnClickListener(this);
		layout = (LinearLayout) this.findViewById(R.id.ll_layout);
		nameEdit = (EditText) this.findViewById(R.id.passenger_name_edit);//乘车人姓名
		typeText = (TextView) this.findViewById(R.id.passenger_type_text);//证件类型
		noEdit = (EditText) this.findViewById(R.id.passenger_no_edit);//证件号码
		// Type codes are 1-based: code n is shown with list entry n-1. So entry 0 is paired with
		// tag 1 here, and onActivityResult keeps the same pairing.
		typeText.setText((CharSequence) AppConfig.idCardTypeList.get(0));
		typeText.setTag(1);
		typeText.setOnClickListener(this);
		okBtn = (ImageView) this.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(this);
		cancelBtn = (ImageView) this.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.passenger_type_text:
			showCardDialog(v);
			break;
		case R.id.ok_btn:
			confirm(v);
			break;
		case R.id.cancel_btn:
			close(v);
			break;
		case R.id.CommonTitleViewBtnLeft:
			close(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			openHome(v);
			break;
		}
	}

	private void showCardDialog(View v) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(R.array.card_type, this.selectedIndex,
				new PassengerTypeListener(this));
		builder.show();
	}

	private void confirm(View v) {
		String name = nameEdit.getText().toString().trim();
		// The tag may be an Integer, as set in this class, or any object whose toString is a
		// number. A non-numeric tag would throw NumberFormatException here.
		int type = Integer.parseInt(typeText.getTag().toString());
		String no = noEdit.getText().toString().trim();
		String userid = GHCApplication.profile.getUserId();
		// Only user types 0 and 1 are handled; for any other value a tap on OK does nothing.
		if (GHCApplication.profile.getUserType() == 0) {
			// Inputs are trimmed first, so a name or number made only of spaces counts as empty
			// and only raises a toast.
			if (name.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_no_passenger_name));
			} else if (no.equals("")) {
				ToastUtil.show(this, getApplication().getResources().getString(R.string.notice_no_passenger_no));
			} else {
				// Local path: no network call is made, and the caller gets the whole SeatInfo back
				// as a Serializable under the key "passenger".
				SeatInfo passenger = new SeatInfo();
				passenger.setName(name);
				passenger.setIdCardType(type);
				passenger.setIdNumber(no);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("passenger", passenger);
				intent.putExtras(bundle);
				this.setResult(Activity.RESULT_OK, intent);
				this.overridePendingTransition(R.anim.anim_fragment_close_in,
						R.anim.anim_fragment_close_out);
				GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
			}
		} else if (GHCApplication.profile.getUserType() == 1){
			if (name.equals("")) {
				ToastUtil.show(getApplicationContext(), getString(R.string.notice_no_passenger_name));
			} else if (no.equals("")) {
				ToastUtil.show(getApplicationContext(), getApplication().getResources().getString(R.string.notice_no_passenger_no));
			} else {
				// Setting the field to null first changes nothing, because it is reassigned on the
				// next line.
				submitTask = null;
				submitTask = new SubmitTask();
				// The type code travels as text, for example 2 becomes "2", and is turned back
				// into an int in sendRequest. The order name, type, number, userid must match the
				// params indexes used there.
				submitTask.execute(new String[] { name, type + "", no, userid });
			}
		}

	}

	private void close(View v) {
		GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles request code 7. For example cardId 3 shows list entry 2 and stores 3 as the tag,
		// so a later confirm sends type 3.
		if ((requestCode == 7) && (resultCode == RESULT_OK)) {
			Bundle bundle = data.getExtras();
			int cardId = bundle.getInt("cardId");
			typeText.setText(AppConfig.idCardTypeList.get(cardId - 1).toString());
			typeText.setTag(cardId);
		}
	}
	
	private void openHome(View v) {
		GHCApplication.getInstance().navigateToMain(this);
	}

	class SubmitTask extends AsyncTask<Object, Object, Object> {
		private String tag = "异步任务";

		@Override
		protected void onPreExecute() {
			Log.i(tag, "onPreExecute() called");
			loadingDialog = DialogUtils.createLoadingDialog(AddPassengerActivity.this,
					AddPassengerActivity.this.getResources().getString(R.string.loading_process),
					new CancelListener());
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because execute received a String[], which Java then passes on as the
			// Object[] varargs array.
			return sendRequest((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((HttpResult) result);
		}

		protected HttpResult sendRequest(String... params) {
			Log.i(tag, "doInBackground(Params... params) called");
			HttpResult result = null;
			try {
				PassportClient client = new PassportClient();
				result = client.addPassenger(
						params[0], 
						CommonUtil.parseIntOr(params[1], 0),
						params[2],
						params[3]);
			} catch (Exception ex) {
				Log.e(tag, String.valueOf(ex.getMessage()));
				result = new HttpResult();
				// Any exception, including a parse or network failure, becomes code 999.
				// showResult treats that code the same as a null result.
				result.setCode(999);
			}
			return result;
		}

		protected void showResult(HttpResult result) {
			// Connectivity is checked before the result is read, so with no network the no-net
			// toast wins even when the request already failed with 999.
			if (!NetworkUtils.isNetworkAvailable(AddPassengerActivity.this)) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.notice_nonet),
						Toast.LENGTH_LONG).show();
			} else {
				if (result != null && result.getCode() != 999) {
					// Code 0 means success. Only RESULT_OK is returned, with no passenger data, so
					// the caller has to fetch the updated list itself.
					if (result.getCode() == 0) {
						AddPassengerActivity.this
								.setResult(Activity.RESULT_OK);
						AddPassengerActivity.this
								.overridePendingTransition(R.anim.anim_fragment_close_in,
										R.anim.anim_fragment_close_out);
						// 把当前Activity从集合中删除
						GHCApplication.getInstance()
								.removeActivity(AddPassengerActivity.this);
					} else {
						// Any other server code shows the server's own message text.
						Toast.makeText(AddPassengerActivity.this,
								result.getMessage(), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.notice_no_data),
							Toast.LENGTH_LONG).show();
				}
			}
			// The dialog is closed after every branch above, whether the request succeeded, failed
			// or the network was down.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	}
	
	class CancelListener implements CancelCallback{
		@Override
		public void onCancel() {
			// cancel(true) may interrupt the worker thread. Once cancelled, AsyncTask skips
			// onPostExecute, so showResult and its dialog handling do not run.
			submitTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		// loadingDialog is still null if no submit ever ran. It is handed to DialogUtils before
		// the activity is torn down.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
		super.onDestroy();
	}
}
