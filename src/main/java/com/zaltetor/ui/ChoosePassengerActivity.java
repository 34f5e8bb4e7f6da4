/*
 * Lets the user pick up to five of their saved passengers and return the picks to the calling
 * screen. onCreate reads the already-picked map from the intent. LoadPassengersTask then fetches
 * the list in the background and, on success, attaches PassengerAdapter to the grid. The adapter
 * draws one cell per passenger plus a trailing add tile, and toggles each passenger in
 * checkedPassengers, keyed by id, when tapped. Unpicked rows offer edit, which reloads the list
 * when it returns RESULT_OK, and delete, which runs DeletePassengerTask and drops the row at
 * deleteIndex once the server confirms. Both tasks share loadingDialog, and confirmSelection
 * returns the checked map as the result.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.util.CommonUtil;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ToastUtil;
import com.zaltetor.widget.DefineDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoosePassengerActivity extends Activity implements View.OnClickListener {


    /**
     * The latest delete and load tasks. Each run replaces its field, so the cancel listeners act
     * on the task now running.
     */
    private DeletePassengerTask deleteTask;
    private LoadPassengersTask loadTask;
    /**
     * Shared by both tasks; whichever started last owns it. onDestroy dismisses it so it does not
     * outlive the window.
     */
    private Dialog loadingDialog;
    private PassengerAdapter passengerAdapter;
    /**
     * Raw list of SeatInfo. A successful load replaces it wholesale, so readers must use the field
     * rather than keep the old list.
     */
    private List passengers;
    /**
     * Maps passenger id to SeatInfo for the current picks. The same map object is read from the
     * intent, edited by the adapter and returned by confirmSelection.
     */
    private HashMap checkedPassengers;
    private Map passengerMap = new HashMap();
    private GridView gridView;
    private TextView titleView;
    private ImageView leftButton;
    private ImageView completeButton;
    private LinearLayout chooseLayout;
    private LinearLayout emptyLayout;
    private TextView noticeText;
    private ImageView retryButton;
    /**
     * Position of the passenger whose delete is in flight. deletePassenger sets it and
     * handleDeleteResult reads it back.
     */
    private int deleteIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_passenger);
        GHCApplication.getInstance().addActivity(this);
        passengers = new ArrayList();
        // The caller must put a HashMap under "checkedPassenger"; it becomes the live selection
        // that the adapter edits in place.
        checkedPassengers = (HashMap) getIntent().getExtras().getSerializable("checkedPassenger");
        initViews();
        // Runs after initViews because the load result handler works on gridView and the other
        // views set there.
        loadPassengers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent call in onResume so the analytics library can time this
        // page.
        MobclickAgent.onPause(this);
    }

    private void loadPassengers() {
        String sid = GHCApplication.profile.getUserId();
        // A new task is built each time because an AsyncTask can run only once. The user id is its
        // only parameter, passed as a String[].
        loadTask = null;
        loadTask = new LoadPassengersTask();
        loadTask.execute(new String[]{sid});
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.TextViewTitle);
        titleView.setText(R.string.choose_passenger);
        leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
        leftButton.setOnClickListener(this);
        completeButton = (ImageView) findViewById(R.id.CommonTitleViewCompleted);
        completeButton.setOnClickListener(this);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_layout_nothing);
        noticeText = (TextView) findViewById(R.id.tv_notice_text);
        retryButton = (ImageView) findViewById(R.id.iv_retry);
        retryButton.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.gridview);
        // The adapter is attached to gridView only after a load succeeds, in handleLoadResult.
        passengerAdapter = new PassengerAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CommonTitleViewBtnLeft: {
                cancelSelection(v);
                break;
            }
            case R.id.CommonTitleViewCompleted: {
                confirmSelection(v);
                break;
            }
            case R.id.iv_retry: {
                retry();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void retry() {
        // Resets the views through CommonUtil before the new request starts.
        CommonUtil.showEmptyState(gridView, emptyLayout, noticeText, retryButton);
        loadPassengers();
    }

    private void confirmSelection(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The adapter returns the activity's own map, so this reassigns the same object that
        // earlier taps have already updated.
        checkedPassengers = passengerAdapter.getCheckedPassengers();
        bundle.putSerializable("checkedPassenger", checkedPassengers);
        intent.putExtras(bundle);
        // Five picks is the limit. With six picked, a toast is shown, no result is set and the
        // screen stays open.
        if (checkedPassengers.size() <= 5) {
            setResult(RESULT_OK, intent);
            overridePendingTransition(R.anim.anim_fragment_close_in,
                    R.anim.anim_fragment_close_out);
            GHCApplication.getInstance().removeActivity(this);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.notice_passenger_is_max),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There is no setResult call here, so the caller gets Android's default RESULT_CANCELED.
     */
    private void cancelSelection(View v) {
        GHCApplication.getInstance().removeActivity(this);
        overridePendingTransition(R.anim.anim_fragment_close_in,
                R.anim.anim_fragment_close_out);
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismissDialog(loadingDialog);
        GHCApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }


    /**
     * Cell count is one more than the passenger count, because the last cell is the add tile. The
     * row view fields are overwritten on each getView call, which is why every listener keeps its
     * own views.
     */
    public class PassengerAdapter extends BaseAdapter {

        final ChoosePassengerActivity activity = ChoosePassengerActivity.this;

        private boolean[] selected;
        private ImageView editButton;
        private ImageView deleteButton;
        private TextView nameText;
        private TextView typeText;
        private TextView numberText;
        private RelativeLayout controlLayout;
        private ImageView selectLine;

        public PassengerAdapter() {
            selected = new boolean[passengers.size()];
            for (int i = 0; i < passengers.size(); i++) {
                selected[i] = false;
            }
        }

        /**
         * Keeps the row's own views because the adapter's fields point at whichever row was drawn
         * last.
         */
        class ItemClickListener implements View.OnClickListener {

            int position;
            LinearLayout container;
            ImageView editButton;
            ImageView deleteButton;
            RelativeLayout controlLayout;
            ImageView selectLine;

            ItemClickListener(int position, LinearLayout container, ImageView editButton,
                              ImageView deleteButton, RelativeLayout controlLayout, ImageView selectLine) {
                this.position = position;
                this.container = container;
                this.editButton = editButton;
                this.deleteButton = deleteButton;
                this.controlLayout = controlLayout;
                this.selectLine = selectLine;
            }

            @Override
            public void onClick(View v) {
                toggleItemSelection(position, container, controlLayout, selectLine);
                // Redrawing re-runs getView, so the edit and delete listeners follow the new
                // picked state.
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // Example: three passengers give four cells, with positions 0 to 2 for passengers and
            // 3 for the add tile. An empty list still shows the add tile.
            return passengers.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // With no passengers only the add tile exists, and null is returned for it.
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
            View view;
            // The position just past the last passenger is the add tile.
            if (position == passengers.size()) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.part_add_passenger, null);
                RelativeLayout addPassenger = (RelativeLayout) view.findViewById(R.id.rl_iterm_add_passenger);
                addPassenger.setOnClickListener(new ChoosePassengerAddListener(this));
            } else {
                // Each call inflates a fresh row and convertView is not reused, so no listener or
                // style carries over from an earlier passenger.
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.part_choose_passenger, null);
                chooseLayout = (LinearLayout) view.findViewById(R.id.choose_layout);
                controlLayout = (RelativeLayout) view.findViewById(R.id.rl_control_layout);
                selectLine = (ImageView) view.findViewById(R.id.iv_select_passenger_line);
                nameText = (TextView) view.findViewById(R.id.tv_name);
                typeText = (TextView) view.findViewById(R.id.tv_type);
                numberText = (TextView) view.findViewById(R.id.tv_number);
                editButton = (ImageView) view.findViewById(R.id.ib_edit);
                deleteButton = (ImageView) view.findViewById(R.id.ib_delete);

                updateItemState(position, chooseLayout, controlLayout, selectLine);
                nameText.setText(((SeatInfo) passengers.get(position)).getName());
                // ID type codes start at 1 while the list is 0-based. Type 1 shows idCardTypeList
                // element 0, and type 3 shows element 2.
                typeText.setText((CharSequence) AppConfig.idCardTypeList.get(((SeatInfo) passengers.get(position)).getIdCardType() - 1));
                numberText.setText(((SeatInfo) passengers.get(position)).getIdNumber());
                // Edit and delete are wired only for passengers not currently picked. A picked
                // row's buttons do nothing until the row is unpicked and redrawn.
                if (!checkedPassengers.containsKey(((SeatInfo) passengers.get(position)).getId())) {
                    editButton.setOnClickListener(new EditClickListener(position));
                    deleteButton.setOnClickListener(new DeleteClickListener(position));
                }
                chooseLayout.setOnClickListener(new ItemClickListener(position, chooseLayout,
                        editButton, deleteButton, controlLayout, selectLine));
            }
            return view;
        }

        /**
         * Not a copy: this returns the activity's live map.
         */
        public HashMap getCheckedPassengers() {
            return checkedPassengers;
        }

        /**
         * Applies the picked or unpicked look. Its two style sets must match those in
         * toggleItemSelection, or a redraw would change how a row looks.
         */
        private void updateItemState(int position, LinearLayout container, RelativeLayout controlLayout, ImageView selectLine) {
            // Selection is keyed by getId(), not by position, so it still holds after the
            // list is reloaded or reordered.
            if (checkedPassengers.containsKey(((SeatInfo) passengers.get(position)).getId())) {
                container.setBackgroundResource(R.drawable.select_passenger_bg_cover);
                selectLine.setVisibility(View.VISIBLE);
                controlLayout.setBackgroundResource(R.color.choose_contact_pressed_bg);
            } else {
                container.setBackgroundResource(R.drawable.select_passenger_bg);
                selectLine.setVisibility(View.GONE);
                controlLayout.setBackgroundResource(R.drawable.select_passenger_btn_bg);
            }
        }

        /**
         * Flips the passenger's membership in checkedPassengers, adding id to SeatInfo or removing
         * the id. It restyles the row at once, before the redraw that follows.
         */
        private void toggleItemSelection(int position, LinearLayout container, RelativeLayout controlLayout, ImageView selectLine) {
            if (checkedPassengers.containsKey(((SeatInfo) passengers.get(position)).getId())) {
                checkedPassengers.remove(((SeatInfo) passengers.get(position)).getId());
                container.setBackgroundResource(R.drawable.select_passenger_bg);
                selectLine.setVisibility(View.GONE);
                controlLayout.setBackgroundResource(R.drawable.select_passenger_btn_bg);
            } else {
                checkedPassengers.put(((SeatInfo) passengers.get(position)).getId(), passengers.get(position));
                container.setBackgroundResource(R.drawable.select_passenger_bg_cover);
                selectLine.setVisibility(View.VISIBLE);
                controlLayout.setBackgroundResource(R.color.choose_contact_pressed_bg);
            }
        }

        /**
         * Opens EditPassengerActivity with the SeatInfo as a Serializable extra under "passenger",
         * using request code 6. onActivityResult reloads the whole list on RESULT_OK.
         */
        class EditClickListener implements android.view.View.OnClickListener {
            private int position;

            EditClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditPassengerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("passenger", (Serializable) passengers.get(position));
                intent.putExtras(bundle);
                startActivityForResult(intent, 6);
                overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
            }
        }

        /**
         * Only shows a confirm dialog. It passes itself, carrying adapter and position, to
         * ChoosePassengerConfirmListener and ChoosePassengerCancelListener, which receive the
         * button clicks.
         */
        class DeleteClickListener implements android.view.View.OnClickListener {

            final PassengerAdapter adapter = PassengerAdapter.this;
            int position;

            DeleteClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                DefineDialog.Builder deleteBuilder = new DefineDialog.Builder(ChoosePassengerActivity.this, false, true);
                DefineDialog deleteDialog = deleteBuilder.setTitle("提醒").
                        setMessage("是否删除该联系人?").
                        setPositiveButton("确定", new ChoosePassengerConfirmListener(this)).
                        setNegativeButton("取消", new ChoosePassengerCancelListener(this)).
                        create();
                deleteDialog.show();
            }
        }

        /**
         * 删除乘客
         */
        final void deletePassenger(int position) {
            // Saved for handleDeleteResult, which removes by this index once the server confirms.
            // It relies on passengers not being replaced in between.
            deleteIndex = position;
            String passengerId = ((SeatInfo) passengers.get(position)).getId();
            String sid = GHCApplication.profile.getUserId();
            // Replacing the field lets DeleteCancelListener cancel this run.
            deleteTask = null;
            deleteTask = new DeletePassengerTask();
            // The passenger id goes to the server as the key of the passenger to delete.
            deleteTask.execute(new String[]{sid, passengerId});
        }
    }


    /**
     * Shows a cancelable loading dialog and calls PassportClient.deletePassenger(userId,
     * passengerId) off the main thread. It then reports the outcome and drops the row on success.
     */
    class DeletePassengerTask extends AsyncTask {

        private String tag = "异步任务";

        @Override
        protected Object doInBackground(Object... params) {
            // params is the String[] given to execute, because a String[] passed to Object...
            // becomes the varargs array itself, so the cast holds.
            return requestDelete((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDeleteResult((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            // Takes over the shared loadingDialog; cancelling the dialog runs
            // DeleteCancelListener.
            loadingDialog = DialogUtils.createLoadingDialog(ChoosePassengerActivity.this, getResources().getString(R.string.loading_process), new DeleteCancelListener());
            loadingDialog.show();
        }

        protected HttpResult requestDelete(String... params) {
            Log.i(tag, "doInBackground(Params... params) called");
            HttpResult result;
            try {
                result = new PassportClient().deletePassenger(params[0], params[1]);
            } catch (Exception e) {
                Log.e(tag, String.valueOf(e.getMessage()));
                result = new HttpResult();
                result.setCode(999);
            }
            return result;
        }

        protected void handleDeleteResult(HttpResult result) {
            Log.i(tag, "onPostExecute(Result result) called");
            // Connectivity is checked first, at result time, so a lost network hides even a
            // finished response.
            if (!NetworkUtils.isNetworkAvailable(ChoosePassengerActivity.this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.notice_nonet), Toast.LENGTH_LONG).show();
            } else if (result == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.notice_nodata), Toast.LENGTH_LONG).show();
            } else {
                if (result.getCode() == 999) {
                    Toast.makeText(getApplicationContext(), getString(R.string.notice_no_data), Toast.LENGTH_LONG).show();
                } else {
                    // Success is judged by the server message matching the fixed success text,
                    // ignoring case. Any other message counts as failure even when the code is not
                    // 999.
                    if (result.getMessage().equalsIgnoreCase("删除成功")) {
                        // Drops the row locally instead of reloading; notifyDataSetChanged redraws
                        // the grid with one fewer cell.
                        passengers.remove(deleteIndex);
                        Toast.makeText(getApplicationContext(), "删除成功!", Toast.LENGTH_SHORT).show();
                        passengerAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "删除错误,请稍后重试!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // Closes the dialog after every branch above.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Fetches the user's passenger list through PassportClient.getPassengerList(userId). It then
     * either shows the list or switches the grid to an error or empty state.
     */
    class LoadPassengersTask extends AsyncTask {

        private String tag = "异步任务";

        @Override
        protected Object doInBackground(Object... params) {
            return requestPassengers((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLoadResult((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = DialogUtils.createLoadingDialog(ChoosePassengerActivity.this,
                    getResources().getString(R.string.loading_process), new LoadCancelListener());
            loadingDialog.show();
        }

        protected HttpResult requestPassengers(String... params) {
            Log.i(tag, "doInBackground(Params... params) called");
            HttpResult result;
            try {
                result = new PassportClient().getPassengerList(params[0]);
            } catch (Exception e) {
                // As with delete, an exception is turned into code 999 so the result handler can
                // show an error state.
                Log.e(tag, String.valueOf(e.getMessage()));
                result = new HttpResult();
                result.setCode(999);
            }
            return result;
        }

        protected void handleLoadResult(HttpResult result) {
            Log.i(tag, "onPostExecute(Result result) called");
            // Each failure case goes to CommonUtil.showErrorState with its own message; the grid
            // is shown only when a list arrives.
            if (!NetworkUtils.isNetworkAvailable(ChoosePassengerActivity.this)) {
                CommonUtil.showErrorState(gridView, emptyLayout, noticeText, retryButton,
                        getString(R.string.notice_nonet));
            } else if (result == null) {
                CommonUtil.showErrorState(gridView, emptyLayout, noticeText, retryButton,
                        getString(R.string.notice_nodata));
            } else {
                if (result.getCode() == 999) {
                    CommonUtil.showErrorState(gridView, emptyLayout, noticeText, retryButton,
                            getString(R.string.notice_no_data));
                } else {
                    result.getMessage();
                    ArrayList passengerList = (ArrayList) result.getData();
                    if (passengerList != null) {
                        CommonUtil.showContent(gridView, emptyLayout);
                        // Replacing the field is enough for the adapter, which reads passengers on
                        // every call. setAdapter attaches it on the first success and runs again
                        // on each later one.
                        passengers = passengerList;
                        gridView.setAdapter(passengerAdapter);
                        passengerAdapter.notifyDataSetChanged();
                    } else {
                        // A response without a list shows the empty state.
                        CommonUtil.showEmptyState(gridView, emptyLayout, noticeText, retryButton);
                        Toast.makeText(getApplicationContext(), "删除错误,请稍后重试!", Toast.LENGTH_SHORT).show();
                    }

                }
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child that returns RESULT_OK, whatever the request code, triggers a full reload.
        // Picks survive the reload because checkedPassengers is not touched.
        if (resultCode == RESULT_OK) {
            loadPassengers();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs when the delete loading dialog is cancelled. cancel(true) interrupts the task, and a
     * cancelled AsyncTask skips onPostExecute, so no row is removed.
     */
    class DeleteCancelListener implements DialogUtils.CancelCallback {
        @Override
        public void onCancel() {
            deleteTask.cancel(true);
            ToastUtil.show(getApplicationContext(),
                    getString(R.string.operation_cancel));
        }
    }

    class LoadCancelListener implements DialogUtils.CancelCallback {
        @Override
        public void onCancel() {
            // Cancelling the load likewise skips handleLoadResult, so the views are set here
            // instead.
            loadTask.cancel(true);
            ToastUtil.show(getApplicationContext(),
                    getString(R.string.operation_cancel));
            // INVISIBLE keeps the grid's space while the empty layout shows without its notice
            // text.
            gridView.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.GONE);
        }
    }
}
