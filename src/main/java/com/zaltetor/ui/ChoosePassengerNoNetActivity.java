/*
 * Lets the user pick up to five passengers from an in-memory passenger list, and add, edit or
 * delete entries. onCreate takes the already-selected map from the intent and hands that same
 * HashMap to PassengerAdapter, so taps on grid rows add or remove entries in it directly. Adding
 * and editing happen in other activities, and onActivityResult writes their results back into the
 * list. A newly added passenger is put straight into the selection. The completion button returns
 * the selection as the extra "checkedPassenger" with RESULT_OK.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:乘车人选择、删除、编辑界面
 */
public class ChoosePassengerNoNetActivity extends Activity implements View.OnClickListener {

	/**
	 * Same list object as AppConfig.trainNoList, so the set and add calls in onActivityResult also
	 * change that shared list.
	 */
	private List passengers;// 乘车人列表
	private Map checkedMap = new HashMap();
	private GridView gridView;
	private PassengerAdapter passengerAdapter;
	/**
	 * Assigned inside PassengerAdapter.getView, so it holds the choose layout of the most recently
	 * built row.
	 */
	private LinearLayout chooseLayout;
	private LinearLayout emptyLayout;// 乘车人为空显示的布局
	private ImageView leftButton, completeButton;// 返回，完成
	private TextView titleText;
	/**
	 * Holds the most recent delete-confirmation dialog so that onDestroy can dismiss it through
	 * DialogUtils.
	 */
	private Dialog dialog;
	/**
	 * Same HashMap instance as the adapter's selected map, both before and after onConfirm
	 * reassigns it, so putting an entry here in onActivityResult selects that row in the grid.
	 */
	private HashMap checkedPassengers;// 已选的乘车人

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_passenger);
		GHCApplication.getInstance().addActivity(this);
		// 初始化数据
		passengers = AppConfig.trainNoList;
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras with a "checkedPassenger" HashMap, because the
		// adapter uses it directly as its selection.
		checkedPassengers = (HashMap) bundle.getSerializable("checkedPassenger");
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initViews() {
		titleText = (TextView) findViewById(R.id.TextViewTitle);
		titleText.setText(R.string.choose_passenger);
		leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
		leftButton.setOnClickListener(this);
		completeButton = (ImageView) findViewById(R.id.CommonTitleViewCompleted);
		completeButton.setOnClickListener(this);
		emptyLayout = (LinearLayout) findViewById(R.id.ll_layout_nothing);
		emptyLayout.setVisibility(View.GONE);
		gridView = (GridView) findViewById(R.id.gridview);
		// Gets the activity as context, the live passenger list and the caller's selection map;
		// the constructor stores references, not copies.
		passengerAdapter = new PassengerAdapter(this, passengers, checkedPassengers);
		gridView.setAdapter(passengerAdapter);
	}

	public void refreshList() {
		passengerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.CommonTitleViewCompleted:
			onConfirm(v);
			break;
		case R.id.CommonTitleViewBtnLeft:
			onBack(v);
			break;
		}
	}

	/**
	 * 完成按钮
	 */
	private void onConfirm(View view) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Returns the same map instance the grid has been editing.
		checkedPassengers = passengerAdapter.getSelected();
		bundle.putSerializable("checkedPassenger", checkedPassengers);
		intent.putExtras(bundle);
		// At most five selected passengers may be returned. For six or more, a toast is shown, no
		// result is set and nothing closes the screen.
		if (checkedPassengers.size() <= 5) {
			this.setResult(Activity.RESULT_OK, intent);
			this.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
			GHCApplication.getInstance().removeActivity(this);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.notice_passenger_is_max), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 返回操作
	 */
	private void onBack(View view) {
		// No setResult call is made on this path.
		GHCApplication.getInstance().removeActivity(this);
		this.overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
	}

	/**
	 * 添加乘车人
	 */
	final void startAddPassenger() {
		Intent intent = new Intent(getApplicationContext(), AddPassengerActivity.class);
		// Request code 5 is matched in onActivityResult, which gives the returned passenger a new
		// id and selects it.
		this.startActivityForResult(intent, 5);
		this.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
	}

	/**
	 * Shows one row per passenger plus a trailing "add passenger" cell. Rows are keyed by
	 * SeatInfo.getId(), which is also the key in the selection map.
	 */
	public class PassengerAdapter extends BaseAdapter {
		final ChoosePassengerNoNetActivity activity = ChoosePassengerNoNetActivity.this;
		List passengers;// 乘车人列表
		private Context context;
		private TextView nameText;
		private TextView typeText;
		private TextView numberText;
		private ImageView deleteButton;// 删除
		private ImageView editButton;// 编辑
		private RelativeLayout controlLayout;
		private boolean[] checked;
		private ImageView lineImage;
		/**
		 * Held by reference, so it is the very map the activity later returns. Whether a row's id
		 * is present here is the only selection state that rows are drawn from.
		 */
		private HashMap selected;// 已选乘车人

		public HashMap getSelected() {
			return selected;
		}

		/**
		 * @param context
		 *            上下文
		 * @param passengers List
		 *            乘车人列表
		 * @param selected
		 *            已选乘车人
		 */
		public PassengerAdapter(Context context, List passengers, HashMap selected) {
			this.passengers = passengers;
			this.selected = selected;
			Log.i("hck", passengers.size() + "lenght");
			checked = new boolean[passengers.size()];
			for (int i = 0; i < passengers.size(); i++) {
				checked[i] = false;
			}
			this.context = context;
		}

		@Override
		public int getCount() {
			// Adds one extra cell for the trailing add entry: three passengers give a count of 4,
			// and position 3 draws the add cell.
			return passengers.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (passengers.size() == 0) {
				return null;
			}
			return passengers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is ignored, so a selected
			// row can never inherit edit or delete listeners from an earlier row.
			View view = null;
			// 用于实现位于最后的添加联系人ITEM
			if (position == passengers.size()) {
				// 设置item中的控件
				view = LayoutInflater.from(context).inflate(R.layout.part_add_passenger, null);
				RelativeLayout addPassenger = (RelativeLayout) view.findViewById(R.id.rl_iterm_add_passenger);
				addPassenger.setOnClickListener(new ChoosePassengerNoNetRetryListener(this));
			} else {
				// 设置item中的控件
				view = LayoutInflater.from(context).inflate(R.layout.part_choose_passenger, null);
				// chooseLayout is the activity's field. Because the adapter's view fields are
				// overwritten by each row, the listeners below receive this row's views as
				// arguments instead of reading the fields later.
				chooseLayout = (LinearLayout) view.findViewById(R.id.choose_layout);
				controlLayout = (RelativeLayout) view.findViewById(R.id.rl_control_layout);
				lineImage = (ImageView) view.findViewById(R.id.iv_select_passenger_line);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				typeText = (TextView) view.findViewById(R.id.tv_type);
				numberText = (TextView) view.findViewById(R.id.tv_number);
				editButton = (ImageView) view.findViewById(R.id.ib_edit);
				deleteButton = (ImageView) view.findViewById(R.id.ib_delete);
				// Styles the row from the current selection map before its text is filled.
				updateRowState(position, chooseLayout, controlLayout, lineImage);
				nameText.setText(((SeatInfo) passengers.get(position)).getName());
				// getIdCardType() is 1-based against idCardTypeList: a count of 1 shows the first entry
				// and a count of 2 the second.
				typeText.setText((CharSequence) AppConfig.idCardTypeList.get(((SeatInfo) passengers.get(position)).getIdCardType() - 1));// 根据ID号查出证件类型
				numberText.setText(((SeatInfo) passengers.get(position)).getIdNumber());
				if (!selected.containsKey(((SeatInfo) passengers.get(position)).getId())) {// 如果已选中了不能编辑和删除
					// A selected row gets no edit or delete listener. Once it is deselected,
					// notifyDataSetChanged rebuilds it and these listeners are attached.
					editButton.setOnClickListener(new PassengerEditListener(position));
					deleteButton.setOnClickListener(new PassengerDeleteListener(position));
				}
				// The select listener captures this row's views so toggleSelection can restyle
				// them at once.
				chooseLayout.setOnClickListener(new PassengerSelectListener(position, chooseLayout, editButton, deleteButton, controlLayout, lineImage));
			}
			return view;
		}

		class PassengerSelectListener implements View.OnClickListener {
			LinearLayout itemLayout;// item布局
			ImageView editButton;// 编辑
			ImageView deleteButton;// 删除
			int position;
			RelativeLayout controlLayout;// 按钮布局
			ImageView lineImage;

			PassengerSelectListener(int position, LinearLayout itemLayout, ImageView editButton, ImageView delButton, RelativeLayout controlLayout, ImageView lineImage) {
				this.position = position;
				this.itemLayout = itemLayout;
				this.editButton = editButton;
				this.deleteButton = delButton;
				this.controlLayout = controlLayout;
				this.lineImage = lineImage;
			}

			@Override
			public void onClick(View v) {
				// Restyles the tapped row immediately, then has the grid rebuild every row so that
				// edit and delete listeners match the new selection.
				toggleSelection(position, itemLayout, controlLayout, lineImage);
				notifyDataSetChanged();
			}
		}

		class PassengerEditListener implements View.OnClickListener {
			private int position;

			PassengerEditListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditPassengerActivity.class);
				Bundle bundle = new Bundle();
				// onActivityResult reads the passenger and the position back from the result under
				// these same keys and replaces the list entry at that position.
				bundle.putSerializable("passenger", (Serializable) passengers.get(position));
				bundle.putInt("position", position);
				intent.putExtras(bundle);
				// Called on the enclosing activity; request code 6 selects the edit branch of
				// onActivityResult.
				startActivityForResult(intent, 6);
				overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			}
		}

		/**
		 * Flips whether the row's id is in the selection map and applies the matching style. An id
		 * already present is removed and the row is shown plain. Otherwise the SeatInfo is stored
		 * under its id and the row is highlighted with its line image visible.
		 */
		private void toggleSelection(int position, LinearLayout itemLayout, RelativeLayout controlLayout, ImageView lineImage) {
			// 如果选中了就移除，否则添加到集合里面
			if (selected.containsKey(((SeatInfo) passengers.get(position)).getId())) {
				selected.remove(((SeatInfo) passengers.get(position)).getId());
				itemLayout.setBackgroundResource(R.drawable.select_passenger_bg);
				lineImage.setVisibility(View.GONE);
				controlLayout.setBackgroundResource(R.drawable.select_passenger_btn_bg);
			} else {
				selected.put(((SeatInfo) passengers.get(position)).getId(), passengers.get(position));
				itemLayout.setBackgroundResource(R.drawable.select_passenger_bg_cover);
				lineImage.setVisibility(View.VISIBLE);
				controlLayout.setBackgroundResource(R.color.choose_contact_pressed_bg);
			}
		}

		/**
		 * Uses the same two styles as toggleSelection but only reads the map, so rebuilt rows
		 * match the current selection.
		 */
		private void updateRowState(int position, LinearLayout itemLayout, RelativeLayout controlLayout, ImageView lineImage) {
			// 根据值与键的关系判断集合中有无此项
			if (selected.containsKey(((SeatInfo) passengers.get(position)).getId())) {
				itemLayout.setBackgroundResource(R.drawable.select_passenger_bg_cover);
				lineImage.setVisibility(View.VISIBLE);
				controlLayout.setBackgroundResource(R.color.choose_contact_pressed_bg);
			} else {
				itemLayout.setBackgroundResource(R.drawable.select_passenger_bg);
				lineImage.setVisibility(View.GONE);
				controlLayout.setBackgroundResource(R.drawable.select_passenger_btn_bg);
			}
		}

		private void confirmDelete(int position) {
			// The dialog is stored in the activity's field for onDestroy. The confirm listener
			// receives this adapter and the row position; the cancel listener receives only the
			// adapter.
			dialog = new DefineDialog.Builder(ChoosePassengerNoNetActivity.this, false, true).setTitle("提醒").setMessage("是否删除该联系人?")
					.setPositiveButton("确定", new ChoosePassengerNoNetDeleteListener(this, position)).setNegativeButton("取消", new ChoosePassengerNoNetCancelListener(this)).create();
			dialog.show();
		}

		class PassengerDeleteListener implements View.OnClickListener {
			private int position;

			PassengerDeleteListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				confirmDelete(position);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results with any other request code, or any result code other than RESULT_OK, are
		// ignored.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			SeatInfo seatInfo = (SeatInfo) bundle.getSerializable("passenger");
			int index = bundle.getInt("position");
			// Replaces the entry at the index the edit screen returned; the selection map is not
			// touched here.
			passengers.set(index, seatInfo);
			refreshList();
		} else if (requestCode == 5 && resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			SeatInfo seatInfo = (SeatInfo) bundle.getSerializable("passenger");
			// A new passenger's id is the current time in milliseconds followed by "s", so 123
			// gives "123s". This id is both its row key and its selection key.
			seatInfo.setId(System.currentTimeMillis() + "s");
			passengers.add(seatInfo);
			checkedPassengers.put(seatInfo.getId(), seatInfo);
			refreshList();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any confirmation dialog still held before the activity goes away.
		DialogUtils.dismissDialog(dialog);
		GHCApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
