/*
 * Edits one passenger record handed in through the intent extras "passenger" and "position",
 * showing its name, ID card type and ID number for change. On confirm, saveChanges checks that the
 * name and number are not blank. It then either writes the values into the same SeatInfo and
 * returns it with its position as the activity result, or, for profiles whose user type is not 0,
 * sends them to the server through PassengerSaveTask. That task shows loadingDialog in
 * onPreExecute and calls PassportClient off the main thread. Its showResult closes the dialog and
 * sets RESULT_OK when the reply code is 0. saveTask and loadingDialog are shared by the task,
 * CancelListener and onDestroy.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.umeng.analytics.MobclickAgent;

public class EditPassengerActivity extends Activity implements View.OnClickListener {
	private EditText nameEdit, noEdit;
	TextView typeText;
	private ImageView leftButton, rightButton, okButton, cancelButton;
	private TextView titleText;
	private SeatInfo passenger;
	private int position;
	private Dialog loadingDialog;
	private PassengerSaveTask saveTask;
	/**
	 * Checked entry passed to the card type dialog; within this class it stays 0, and being
	 * package-private it can be reached by other classes in this package.
	 */
	int selectedType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_passenger);
		GHCApplication.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		// The caller must supply both extras, because initViews dereferences passenger right after
		// this.
		passenger = (SeatInfo) bundle.getSerializable("passenger");
		position = bundle.getInt("position");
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
		titleText = (TextView) findViewById(R.id.TextViewTitle);
		titleText.setText(R.string.edit_passenger);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
		rightButton.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.passenger_name_edit);
		typeText = (TextView) findViewById(R.id.passenger_type_text);
		noEdit = (EditText) findViewById(R.id.passenger_no_edit);
		// getIdCardType() holds a 1-based index into idCardTypeList, so type 1 shows entry 0. The tag
		// keeps the 1-based value so saveChanges can read it back.
		typeText.setText((CharSequence) AppConfig.idCardTypeList.get(passenger.getIdCardType() - 1));
		typeText.setTag(passenger.getIdCardType());
		typeText.setOnClickListener(this);
		nameEdit.setText(passenger.getName());
		noEdit.setText(passenger.getIdNumber());
		okButton = (ImageView) findViewById(R.id.ok_btn);
		okButton.setOnClickListener(this);
		cancelButton = (ImageView) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewBtnLeft:
			goBack(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			goHome();
			break;
		case R.id.ok_btn:
			saveChanges(v);
			break;
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.passenger_type_text:
			showPassengerTypeDialog();
			break;
		}
	}

	private void saveChanges(View v) {
		String name = nameEdit.getText().toString().trim();
		// Reads the 1-based type back from the tag rather than the label, so the saved value is
		// the number, not the displayed text.
		int type = Integer.parseInt(typeText.getTag().toString().trim());
		String no = noEdit.getText().toString().trim();
		// Profile user type 0 edits only the in-memory object and returns it; any other type saves
		// through the server first.
		if (GHCApplication.profile.getUserType() == 0) {
			if (name.equals("")) {
				Toast.makeText(
						this,
						getApplication().getResources().getString(
								R.string.notice_no_passenger_name),
						Toast.LENGTH_SHORT).show();
			} else if (no.equals("")) {
				Toast.makeText(
						this,
						getApplication().getResources().getString(
								R.string.notice_no_passenger_no),
						Toast.LENGTH_SHORT).show();
			} else {
				// Mutates the SeatInfo received in the extras and sends it back with the original
				// position, so the result carries both the edited values and the list index the
				// record came from.
				passenger.setName(name);
				passenger.setIdCardType(type);
				passenger.setIdNumber(no);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("passenger", passenger);
				bundle.putInt("position", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				this.overridePendingTransition(R.anim.anim_fragment_close_in,
						R.anim.anim_fragment_close_out);
				GHCApplication.getInstance().removeActivity(this);
			}
		} else {
			String passengerId = passenger.getId();
			if (name.equals("")) {
				Toast.makeText(
						this,
						getApplication().getResources().getString(
								R.string.notice_no_passenger_name),
						Toast.LENGTH_SHORT).show();
			} else if (no.equals("")) {
				Toast.makeText(
						this,
						getApplication().getResources().getString(
								R.string.notice_no_passenger_no),
						Toast.LENGTH_SHORT).show();
			} else {
				// An AsyncTask instance can execute only once, so each save builds a new one; the
				// field keeps it reachable for CancelListener.
				saveTask = null;
				saveTask = new PassengerSaveTask();
				// AsyncTask takes strings, so the type travels as decimal text and is parsed back
				// with a fallback of 0. The order is name, type, number, passenger id.
				saveTask.execute(new String[] { name,
						String.valueOf(type), no,
						passengerId });
			}
		}
	}

	private void goBack(View v) {
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in,
				R.anim.anim_fragment_close_out);
	}

	protected void showPassengerTypeDialog() {
		new AlertDialog.Builder(this)
				.setSingleChoiceItems(R.array.card_type, selectedType,
						new EditPassengerTypeListener(this)).show();
	}

	@Override
	protected void onDestroy() {
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	private void goHome() {
		GHCApplication.getInstance().navigateToMain(this);
	}

	/**
	 * onPreExecute opens the loading dialog on the UI thread, saveInBackground calls the client on
	 * a worker thread, and showResult reports the outcome back on the UI thread and closes the
	 * dialog.
	 */
	class PassengerSaveTask extends AsyncTask<String, Void, HttpResult> {

		private String tag = "异步任务";

		@Override
		protected HttpResult doInBackground(String... params) {
			return saveInBackground(params);
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			loadingDialog = DialogUtils
					.createLoadingDialog(
							EditPassengerActivity.this,
							EditPassengerActivity.this.getResources()
									.getString(R.string.loading_process),
							new CancelListener());
			loadingDialog.show();
		}

		protected HttpResult saveInBackground(String... params) {
			Log.i(tag, "doInBackground(Params... params) called");
			HttpResult result = null;
			// Any exception becomes code 999, which showResult turns into the notice_no_data
			// message; a null return from the client stays null and gives notice_nodata instead.
			try {
				result = new PassportClient().editPassenger(params[0],
						CommonUtil.parseIntOr(params[1], 0), params[2],
						params[3]);
			} catch (Exception e) {
				Log.e(tag, String.valueOf(e.getMessage()));
				result = new HttpResult();
				result.setCode(999);
			}
			return result;
		}

		protected void showResult(HttpResult result) {
			Log.i(tag, "onPostExecute(Result result) called");
			// The network check comes first, so if connectivity is gone when the reply arrives,
			// the no-network message is shown even for a successful result.
			if (!NetworkUtils.isNetworkAvailable(EditPassengerActivity.this)) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_nonet), Toast.LENGTH_LONG)
						.show();
			} else if (result == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_nodata), Toast.LENGTH_LONG)
						.show();
			} else if (result.getCode() == 999) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.notice_no_data), Toast.LENGTH_LONG)
						.show();
			} else if (result.getCode() == 0) {
				EditPassengerActivity.this.overridePendingTransition(
						R.anim.anim_fragment_close_in,
						R.anim.anim_fragment_close_out);
				// Unlike the local branch, no intent is attached here, so the caller receives only
				// RESULT_OK without the edited passenger.
				setResult(RESULT_OK);
				GHCApplication.getInstance().removeActivity(
						EditPassengerActivity.this);
			} else {
				Toast.makeText(EditPassengerActivity.this,
						result.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Reached after every branch above, so the dialog closes whatever the outcome.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	}

	/**
	 * cancel(true) may interrupt the worker thread; a cancelled AsyncTask skips onPostExecute, so
	 * showResult and its messages do not run for that save.
	 */
	class CancelListener implements DialogUtils.CancelCallback {

		@Override
		public void onCancel() {
			// cancel the waiting task
			saveTask.cancel(true);
			Toast.makeText(getApplicationContext(),
					getString(R.string.operation_cancel), Toast.LENGTH_LONG)
					.show();
		}
	}
}
