/*
 * Lets the user pick a contact and returns it to the calling screen. Contacts are fetched from the
 * server for the current profile's user id by LoadContactsTask and held in the contacts field.
 * ContactAdapter reads that field on every call, so replacing the list and calling
 * notifyDataSetChanged is enough to redraw. A contact comes back in one of two ways. Tapping a row
 * returns "userName" and "phoneNumber" extras. Picking from the system address book forwards that
 * picker's Intent as-is. Both use RESULT_OK, so the caller has to tell them apart by the extras.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.AccountInfo;
import com.zaltetor.model.HttpResult;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.DialogUtils.CancelCallback;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.ResponseParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ChooseContactsActivity extends Activity implements OnClickListener {

	private ListView contactList;
	private TextView title;
	private ImageView leftBtn;
	private ImageView rightBtn;
	private ContactAdapter adapter;
	private View emptyView;
	private LoadContactsTask loadTask;
	private Dialog loadingDialog;
	/**
	 * Raw list of AccountInfo. It starts empty, so the adapter shows no rows, and it is replaced
	 * wholesale, not merged, on each successful load.
	 */
	private ArrayList contacts;
	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GHCApplication.getInstance().addActivity(this); // 提供对当前Activity的引用
		super.onCreate(savedInstanceState);
		contacts = new ArrayList();
		setContentView(R.layout.activity_train_contactscommon);
		// The load starts before initViews. This works because onPostExecute, which touches
		// contactList and adapter, is posted to the main thread and cannot run until onCreate has
		// returned and the views are assigned.
		loadContacts();
		initViews();
	}

	protected void initViews() {
		this.title = (TextView) this
				.findViewById(R.id.TextViewTitle);
		title.setText(R.string.select_contect);
		container = (LinearLayout) this.findViewById(R.id.rl_layout);
		this.leftBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnLeft);
		leftBtn.setOnClickListener(this);
		this.rightBtn = (ImageView) this
				.findViewById(R.id.CommonTitleViewBtnRight);
		rightBtn.setOnClickListener(this);
		this.contactList = (ListView) this.findViewById(R.id.common_contects);
		ImageView contect_add = (ImageView) this.findViewById(R.id.iv_contect_add);
		ImageView contect_from = (ImageView) this.findViewById(R.id.iv_contect_from);
		ViewGroup parent = (ViewGroup) contactList.getParent();
		// The empty view is inserted into the list's parent at child index 1. It is registered
		// with setEmptyView only in refreshList, after the first successful load.
		emptyView = View.inflate(getApplicationContext(), R.layout.empty_view, null);
		parent.addView(emptyView, 1);
		contactList.setOnItemClickListener(new ItemClickListener()); //订阅ItemClickListener
		contect_add.setOnClickListener(this);
		contect_from.setOnClickListener(this);
		adapter = new ContactAdapter();
		contactList.setAdapter(adapter);
		// Tapping the empty view retries the whole load, including a new loading dialog.
		emptyView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadContacts();
			}
		});
	}
	
	//刷新列表：调用adapter的notifyDataSetChanged方法即可
	private void refreshList() {
		contactList.setEmptyView(emptyView);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Each call starts a new task and overwrites loadTask, so LoadCancelListener always cancels
	 * the most recent load.
	 */
	protected void loadContacts() {
		String userid = GHCApplication.profile.getUserId();
		loadTask = null;
		loadTask = new LoadContactsTask();
		loadTask.execute(new String[] { userid });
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



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_contect_add:
			// Request code 17. The list is reloaded only when AddContectActivity returns result
			// code 12; any other result leaves the list unchanged.
			startActivityForResult(new Intent(getApplicationContext(),
					AddContectActivity.class), 17);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
			break;
		case R.id.iv_contect_from:
			// Request code 10 opens the system contacts picker. On OK, onActivityResult forwards
			// the picker's Intent unchanged as this screen's result.
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI), 10);
			overridePendingTransition(R.anim.anim_fragment_in,
					R.anim.anim_fragment_out);
			break;
		case R.id.CommonTitleViewBtnLeft:
			close(v);
			break;
		case R.id.CommonTitleViewBtnRight:
			openHome(v);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 10) && (resultCode == Activity.RESULT_OK)) {
			setResult(Activity.RESULT_OK, data);
			this.overridePendingTransition(R.anim.anim_fragment_close_in,
					R.anim.anim_fragment_close_out);
			GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
		} else if ((requestCode == 17) && (resultCode == 12)) {
			loadContacts();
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
		// loadingDialog is handed to DialogUtils before teardown; it is still null if no load has
		// started.
		DialogUtils.dismissDialog(loadingDialog);
		GHCApplication.getInstance().removeActivity(this);// 把当前Activity从集合中删除
		super.onDestroy(); // 完成关闭Activity的操作
	}
	
	class ContactAdapter extends BaseAdapter {
		private LayoutInflater inflater = 
				ChooseContactsActivity.this.getLayoutInflater();
		
		public ContactAdapter() {}
		
		public int getCount() {
			// The contacts field is read on every call, so after onPostExecute swaps in a new list
			// the adapter follows it without being rebuilt.
			return contacts.size();
		}
		
		public Object getItem(int position) {
			return getContact(position);
		}
		
		public AccountInfo getContact(int position) {
			return (AccountInfo) contacts.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. The two TextViews are looked up once per newly inflated row and
			// cached in a ViewHolder tag, and later reuses only reset the text.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.part_choose_contects, null);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.userName);
				holder.phoneView = (TextView) convertView
						.findViewById(R.id.phoneNumber);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(((AccountInfo) contacts
					.get(position)).getName());
			holder.phoneView.setText(((AccountInfo) contacts
					.get(position)).getPhone());
			return convertView;
		}
	}
	//LoadContactsTask  
	class LoadContactsTask extends AsyncTask<Object, Object, Object> {
		private String tag = "异步任务";
		@Override
		protected void onPreExecute() {
			Log.i(tag, "onPreExecute() called");
			loadingDialog = DialogUtils.createLoadingDialog(ChooseContactsActivity.this,
					ChooseContactsActivity.this.getResources().getString(R.string.loading_process),
					new LoadCancelListener());
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetch((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((HttpResult) result);
		}

		/**
		 * The user id is put into the request URL in place of the $USERID$ placeholder. The call
		 * sends a zh_CN LANG header, follows redirects and uses a 15-second timeout.
		 */
		protected HttpResult fetch(String... params) {
			Log.i(tag, "doInBackground(Params... params) called");
			HttpResult result = new HttpResult();
			try {
				String url = "https://passport.booking.example/ccontact/mobileapiS/?userid=$USERID$".replace("$USERID$", params[0]);
				String jsonStr = HttpRequest.get(url)
						.header("LANG", "zh_CN")
						.prepare()
						.setFollowRedirects(true)
						.setTimeout(15000)
						.execute();
				result.setData(ResponseParser.parseContacts(jsonStr));
				// Code 0 is set only after parseContacts returns. A network or parse exception
				// skips it, and the code becomes 999 instead.
				result.setCode(0);
			} catch (Exception ex) {
				Log.e(tag, String.valueOf(ex.getMessage()));
				result.setCode(999);
			}
			return result;
		}

		protected void showResult(HttpResult result) {
			Log.i(tag, "onPostExecute(Result result) called");
			// Connectivity is checked first, so with no network the no-net toast is shown even if
			// fetch already reported 999.
			if (!NetworkUtils.isNetworkAvailable(ChooseContactsActivity.this)) {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.notice_nonet), Toast.LENGTH_LONG)
						.show();
			} else if (result == null) {
				Toast.makeText(getApplicationContext(), 
						getString(R.string.notice_nodata), Toast.LENGTH_LONG)
						.show();
			} else {
				if (result.getCode() == 999) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.notice_no_data), Toast.LENGTH_LONG)
							.show();
				} else if (result.getCode() == 0) {
					// On success the whole list is replaced by the parsed data, and refreshList
					// then redraws the rows and registers the empty view.
					contacts = (ArrayList) result.getData();
					refreshList();
				} else {
					Toast.makeText(ChooseContactsActivity.this,
							result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

			// The dialog is closed at the end of every branch, success or failure.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}

		@Override
		protected void onCancelled() {
			// Only logs. After cancellation onPostExecute is skipped, so showResult's dialog
			// handling does not run for this task.
			Log.i(tag, "onCancelled() called");
		}
	}
	
	class LoadCancelListener implements CancelCallback {
		@Override
		public void onCancel() {
			// cancel(true) may interrupt the running HTTP request on the worker thread.
			loadTask.cancel(true);
			Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
		}
	}
	
	private final class ItemClickListener implements
			OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {
			// Positions map straight onto contacts, because the ListView has no header rows; the
			// empty view is added to the parent, not the list.
			AccountInfo contact = (AccountInfo) contacts.get(index);
			Intent intent = new Intent();
			intent.putExtra("userName", contact.getName());
			intent.putExtra("phoneNumber", contact.getPhone());
			ChooseContactsActivity.this.setResult(Activity.RESULT_OK, intent);
			ChooseContactsActivity.this
					.overridePendingTransition(
							R.anim.anim_fragment_close_in,
							R.anim.anim_fragment_close_out);
			GHCApplication.getInstance().removeActivity(ChooseContactsActivity.this);// 把当前Activity从集合中删除
		}

	}
	
	/**
	 * Holds the two text views of one recycled row, so getView skips findViewById on reuse.
	 */
	static class ViewHolder {
		public TextView nameView;
		public TextView phoneView;
	}
	
}
