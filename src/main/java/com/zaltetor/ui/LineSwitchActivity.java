/*
 * Shows one train's details for a chosen date, lists its seat classes with discounted prices and
 * buy buttons, and loads the train's stop list in the background. onCreate reads the train, date,
 * train code and insurance data from the intent extras, builds the header and seat rows from the
 * Train, then starts SiteLoadTask with a URL built from the train code. The task shows a loading
 * dialog, fetches and parses the stops off the main thread, stores them in sites, and fillSiteList
 * renders them as rows. A buy button passes its seat name and the same extras on to
 * TrainBookActivity. Cancelling the dialog or destroying the activity stops the task.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.PassengerInfo;
import com.zaltetor.model.UserInfo;
import com.zaltetor.model.Train;
import com.zaltetor.util.DialogUtils;
import com.zaltetor.util.DialogUtils.CancelCallback;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.MathUtil;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.util.ResponseParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own click listener for both title buttons and every orderable seat button, and
 * onClick dispatches by view id.
 */
public class LineSwitchActivity extends Activity implements View.OnClickListener {
    private TextView titleView;// 顶部
    private ImageView leftButton;
    private ImageView rightButton;

    private ScrollView scrollView;
    private TextView fromDateView;// 日期
    private TextView fromStationView;// 始发站
    private TextView toStationView;// 终点站
    private TextView trainCodeView;// 车次号
    private TextView fromTimeView;// 开点
    private TextView toTimeView;// 到点
    private LinearLayout seatListLayout;
    private LinearLayout siteLayout;
    private LinearLayout siteContainer;
    private ListView siteListView;
    private Train trainInfo;// 列车信息
    private String travelDate;// 乘车日期
    /**
     * forceInsure and insureNames are only carried from the incoming extras to TrainBookActivity
     * in openBooking; nothing else here reads them.
     */
    private HashMap<String, String> forceInsure; //购票人是否被强制投保
    private ArrayList<String> insureNames; // 强制购交的保险名称
    /**
     * Created in onPreExecute and closed by applyResult, CancelListener or onDestroy, whichever
     * runs first.
     */
    private Dialog loadingDialog;
    /**
     * Taken from the extras rather than from trainInfo, and used only to build the stop-list
     * request URL.
     */
    private String trainCode;

    /**
     * An AsyncTask instance can be executed only once, so this single task gives exactly one
     * stop-list load per activity instance.
     */
    private SiteLoadTask loadTask = new SiteLoadTask();
    // 经过的车站列表

    private ArrayList<PassengerInfo> sites = new ArrayList<PassengerInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_switch);
        GHCApplication.getInstance().addActivity(this);
        // getExtras returns null when the intent has no extras, so callers must supply a bundle
        // with the keys train, date, trainCode, forceInsure and insureName.
        Bundle bundle = this.getIntent().getExtras();
        trainInfo = (Train) bundle.getSerializable("train");
        travelDate = bundle.getString("date");
        trainCode = bundle.getString("trainCode");
        forceInsure = (HashMap<String, String>) bundle.getSerializable("forceInsure");
        insureNames = (ArrayList<String>)bundle.getSerializable("insureName");
        // initViews must run before the task starts, because execute calls onPreExecute at once on
        // this thread and applyResult later writes to siteLayout, which initViews assigns.
        initViews();
        loadTask.execute("http://trains.example/cshike/get_traininfo_by_traincode/?traincode=" + trainCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 填充界面
     */

    private void initViews() {
        titleView = (TextView) findViewById(R.id.TextViewTitle);
        titleView.setText(R.string.train_switch);

        leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
        leftButton.setOnClickListener(this);

        rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
        rightButton.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.sv_bar);

        fromDateView = (TextView) findViewById(R.id.from_date);
        // The date string is shown exactly as it was passed in, with no formatting.
        fromDateView.setText(travelDate);

        fromStationView = (TextView) findViewById(R.id.from_station);
        fromStationView.setText(trainInfo.getFromStationName());

        toStationView = (TextView) findViewById(R.id.to_station);
        toStationView.setText(trainInfo.getToStationName());

        trainCodeView = (TextView) findViewById(R.id.train_code);
        trainCodeView.setText(trainInfo.getTrainCode());

        fromTimeView = (TextView) findViewById(R.id.from_time);
        fromTimeView.setText(trainInfo.getFromTime());

        toTimeView = (TextView) findViewById(R.id.to_time);
        toTimeView.setText(trainInfo.getToTime());

        seatListLayout = (LinearLayout) findViewById(R.id.seat_list_view);
        // addSeats appends every row to seatListLayout, so that field must be assigned before this
        // call.
        addSeats();
        siteLayout = (LinearLayout) findViewById(R.id.ll_site);
        siteContainer =  (LinearLayout) findViewById(R.id.ll_train_site_iterm);
        siteListView = (ListView) findViewById(R.id.lv_site);
    }

    /**
     * 在界面显示座位信息
     */
    private void addSeats() {
        // With no ticket info, every offered class still gets a row, but none of them can be
        // ordered.
        UserInfo ticketInfo = trainInfo.getTicketInfo();
        // A base price of -1.0f marks a class the train doesn't offer, and such a class gets no
        // row; the offered classes appear in this fixed order.
        if (trainInfo.getHardSeat() != -1.0f) {
            // Displayed price is the base price times the factor stored under "yz" in the
            // discount map, which must hold a Float for that key. With a factor of exactly 1.0 the
            // product is shown unrounded, e.g. 100.5 × 1.0 gives 100.5. Any other factor is passed
            // through MathUtil.roundFloat.
            float price = Float.valueOf(trainInfo.getHardSeat())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("yz"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("yz")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            // A status of "0" or "无" means not orderable and "有" means orderable; any other status
            // is parsed as a count and must exceed 10, so "11" allows ordering and "10" does not.
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getHardSeatCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("硬座", price, canOrder);
        }
        // Same pattern as the block above, using the discount under "rz" and the soft-seat count.
        if (trainInfo.getSoftSeat() != -1.0f) {
            float price = Float.valueOf(trainInfo.getSoftSeat())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("rz"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("rz")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getSoftSeatCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("软座", price, canOrder);
        }
        if (trainInfo.getSecondClassSeat() != -1.0f) {
            float price = Float.valueOf(trainInfo.getSecondClassSeat())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("edz"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("edz")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getSecondClassSeatCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("二等座", price, canOrder);
        }
        if (trainInfo.getFirstClassSeat() != -1.0f) {
            float price = Float.valueOf(trainInfo.getFirstClassSeat())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("ydz"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("ydz")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getFirstClassSeatCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("一等座", price, canOrder);
        }
        // Berth classes take their price from the lower-berth getter and their availability from
        // the matching berth count.
        if (trainInfo.getHardBerthLower() != -1.0f) {
            float price = Float.valueOf(trainInfo.getHardBerthLower())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("ywx"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("ywx")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getHardBerthCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("硬卧", price, canOrder);
        }
        if (trainInfo.getSoftBerthLower() != -1.0f) {
            float price = Float.valueOf(trainInfo.getSoftBerthLower())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("rwx"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("rwx")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getSoftBerthCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("软卧", price, canOrder);
        }
        if (trainInfo.getAdvSoftBerthLower() != -1.0f) {
            float price = Float.valueOf(trainInfo.getAdvSoftBerthLower())
                    * Float.valueOf((Float) trainInfo.getDiscountMap().get("gjrwx"));
            if (Float.valueOf((Float) trainInfo.getDiscountMap().get("gjrwx")).floatValue() != 1.0f) {
                price = MathUtil.roundFloat(price);
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getAdvSoftBerthCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("高级软卧", price, canOrder);
        }
        if (trainInfo.getSpecialSeat() != -1.0f) {
            float price;
            // Only this class wraps its pricing in a try: if the lookup or unboxing throws, for
            // example when no Float is stored under "tdz", the undiscounted base price is shown
            // instead.
            try {
                price = Float.valueOf(trainInfo.getSpecialSeat())
                        * Float.valueOf((Float) trainInfo.getDiscountMap().get("tdz"));
                if (Float.valueOf((Float) trainInfo.getDiscountMap().get("tdz")).floatValue() != 1.0f) {
                    price = MathUtil.roundFloat(price);
                }
            } catch (Exception e) {
                price = trainInfo.getSpecialSeat();
            }
            boolean canOrder = false;
            if (ticketInfo != null) {
                String status = ticketInfo.getSpecialSeatCount();
                if (!(status.equals("0") || status.equals("无"))) {
                    if (status.equals("有")) {
                        canOrder = true;
                    } else {
                        if (Integer.parseInt(status, 10) > 10) {
                            canOrder = true;
                        }
                    }
                }
            }
            addSeatRow("特等座", price, canOrder);
        }
    }

    /**
     * 在界面添加单条座位信息
     *
     * @param name     座位名称
     * @param price    座位价格
     * @param canOrder 是否可以购买
     */
    private void addSeatRow(String name, float price, boolean canOrder) {
        LayoutInflater inflater = LayoutInflater.from(LineSwitchActivity.this);
        // With a null parent the layout attributes on the row's root are ignored, so the row takes
        // seatListLayout's default child params when it is added.
        View view = inflater.inflate(R.layout.part_train_switch_seat, null);
        TextView seatName = (TextView) view.findViewById(R.id.item_seat_name);
        seatName.setText(name);
        TextView seatPrice = (TextView) view.findViewById(R.id.item_seat_price);
        // String.valueOf(float) always prints a decimal point, so a price of 100 shows as "￥100.0"
        // and 57.5 as "￥57.5".
        seatPrice.setText("￥" + String.valueOf(price));
        Button orderBtn = (Button) view.findViewById(R.id.item_seat_buy_btn);
        // Unorderable buttons get neither a listener nor a tag, so only orderable ones ever reach
        // openBooking, which depends on the tag.
        if (!canOrder) {
            orderBtn.setBackgroundResource(R.drawable.noticket);
        } else {
            orderBtn.setBackgroundResource(R.drawable.booking_ticket_selector);
            orderBtn.setOnClickListener(this);
            orderBtn.setTag(name);
        }
        seatListLayout.addView(view);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Every seat button shares the id item_seat_buy_btn; the tapped seat is told apart only by
        // its tag.
        switch (v.getId()) {
            case R.id.CommonTitleViewBtnLeft:
                onTitleLeftClick(v);
                break;
            case R.id.CommonTitleViewBtnRight:
                onTitleRightClick(v);
                break;
            case R.id.item_seat_buy_btn:
                openBooking(v);
                break;
            default:
                break;
        }
    }

    /**
     * 订票
     */
    private void openBooking(View v) {
        // The tag is the seat's display name, such as "硬座", and it is sent on as the "seat" extra.
        String seatName = (String) v.getTag();
        Intent intent = new Intent(LineSwitchActivity.this, TrainBookActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("seat", seatName);
        bundle.putString("date", travelDate);
        // Forwards the same train, date and insurance extras this activity received, under the
        // same keys.
        bundle.putSerializable("train", trainInfo);
        bundle.putSerializable("forceInsure", forceInsure);
        bundle.putSerializable("insureName", insureNames);
        intent.putExtras(bundle);
        LineSwitchActivity.this.startActivity(intent);
        LineSwitchActivity.this.overridePendingTransition(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
    }

    private void onTitleRightClick(View v) {
        GHCApplication.getInstance().navigateToMain(this);

    }

    private void onTitleLeftClick(View v) {
        // The close animation is applied right after the activity is handed to
        // GHCApplication.removeActivity.
        GHCApplication.getInstance().removeActivity(this);
        overridePendingTransition(R.anim.anim_fragment_close_in, R.anim.anim_fragment_close_out);
    }

    @Override
    protected void onDestroy() {
        GHCApplication.getInstance().removeActivity(this);
        // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
        // applyResult never touches views of a destroyed activity.
        loadTask.cancel(true);
        // Closes the loading dialog if the task is still running when the activity goes away.
        DialogUtils.dismissDialog(loadingDialog);
        super.onDestroy();
    }

    /**
     * 把经过站列表加载到界面上
     */
    private void fillSiteList() {
        // Clearing first stops a repeat call from duplicating rows; a null or empty list leaves
        // the container empty.
        this.siteContainer.removeAllViews();
        if (sites == null || sites.size() == 0) {
            return;
        }
        for (int i = 0; i < sites.size(); i++) {
            View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.part__list_iterm_site, null);
            TextView no = (TextView) convertView.findViewById(R.id.tv_no);// 序号
            TextView name = (TextView) convertView.findViewById(R.id.tv_name);// 车站名
            TextView stoptime = (TextView) convertView.findViewById(R.id.tv_stoptime);// 到点
            TextView startime = (TextView) convertView.findViewById(R.id.tv_startime);// 开点
            TextView stayminute = (TextView) convertView.findViewById(R.id.tv_stayminute);// 停站时间
            TextView distance = (TextView) convertView.findViewById(R.id.tv_distance);// 到站距离
            int textColor = getResources().getColor(R.color.filter_right);
            // Rows whose name exactly equals the train's from or to station use the
            // switch_site_title color; all others use filter_right.
            if (trainInfo.getFromStationName().equals(sites.get(i).getName()) || trainInfo.getToStationName().equals(sites.get(i).getName())) {
                textColor = getResources().getColor(R.color.switch_site_title);
            }
            no.setTextColor(textColor);
            name.setTextColor(textColor);
            stoptime.setTextColor(textColor);
            startime.setTextColor(textColor);
            stayminute.setTextColor(textColor);
            distance.setTextColor(textColor);
            no.setText(sites.get(i).getNo());
            name.setText(sites.get(i).getName());
            stoptime.setText(sites.get(i).getStopTime());
            startime.setText(sites.get(i).getStartTime());
            stayminute.setText(sites.get(i).getStayMinute());
            distance.setText(sites.get(i).getDistance());
            // The container was cleared, so index i equals the current child count and this
            // appends rows in list order.
            siteContainer.addView(convertView, i);
        }
    }

    /**
     * onPreExecute runs on the caller's thread, doInBackground calls fetchSites on a worker
     * thread, and onPostExecute calls applyResult on the main thread.
     */
    class SiteLoadTask extends AsyncTask<String, String, ArrayList<PassengerInfo>> {
        private String tag = "异步任务";

        protected ArrayList<PassengerInfo> doInBackground(String... params) {
            return fetchSites(params);
        }

        protected void onPostExecute(ArrayList<PassengerInfo> result) {
            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            Log.i(tag, "onPreExecute() called");
            // The dialog is wired to CancelListener, so cancelling it by the user stops the task.
            loadingDialog = DialogUtils.createLoadingDialog(LineSwitchActivity.this, getResources()
                    .getString(R.string.loading_process), new CancelListener());
            loadingDialog.show();
        }

        protected ArrayList<PassengerInfo> fetchSites(String... params) {
            Log.i(tag, "doInBackground(Params... params) called");
            try {
                // Only the first parameter is used, as the full request URL.
                String url = params[0];
                // Sends the LANG header, follows redirects and waits up to 15000 ms before giving
                // up.
                String result = HttpRequest.get(url)
                        .header("LANG", "zh_CN")
                        .prepare().setFollowRedirects(true)
                        .setTimeout(15000).execute();
                // sites is written here on the worker thread and again in applyResult on the main
                // thread.
                sites = ResponseParser.parseStops(result);
                return sites;
            } catch (Exception e) {
                Log.e(tag, String.valueOf(e.getMessage()));
                return sites;
            }
        }

        protected void applyResult(ArrayList<PassengerInfo> result) {
            Log.i(tag, "onPostExecute(Result result) called");
            sites = result;
            // Connectivity is checked only after the request completes; with no network the
            // section is hidden whatever the result. INVISIBLE keeps its space in the layout.
            if (!NetworkUtils.isNetworkAvailable(LineSwitchActivity.this)) {
                siteLayout.setVisibility(View.INVISIBLE);
            } else {
                // A null result from the parser hides the section instead of filling it.
                if (result != null) {
                    siteLayout.setVisibility(View.VISIBLE);
                    fillSiteList();
                } else {
                    siteLayout.setVisibility(View.INVISIBLE);
                }
            }
			/*
             * 取消进度条
			 */
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Runs when the user cancels the loading dialog created in onPreExecute.
     */
    class CancelListener implements CancelCallback {
        @Override
        public void onCancel() {
            // cancel(true) interrupts the worker thread and suppresses onPostExecute, so
            // applyResult won't reveal the section afterwards.
            loadTask.cancel(true);
            // GONE also removes the section's space, unlike the INVISIBLE used in applyResult.
            siteLayout.setVisibility(View.GONE);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }
            Toast.makeText(getApplicationContext(), getString(R.string.operation_cancel), Toast.LENGTH_LONG).show();
        }
    }
}
