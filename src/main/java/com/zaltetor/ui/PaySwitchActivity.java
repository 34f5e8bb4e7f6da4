/*
 * Shows a train-ticket order for payment and starts one of several payment routes. onCreate reads
 * the serialized order from the intent extras, takes an expiry time one hour after the order's
 * creation time, binds the views, registers a package-added receiver and fills in the train,
 * passenger, seat, price and status fields. Each payment row's click starts its own route. One
 * route builds a signed key-value string and hands it to OrderSubmitter with the shared handler.
 * The others show a progress dialog and start a worker thread built with this activity.
 * progressDialog is the one shared dialog; dismissProgress and onDestroy close it.
 */
package com.zaltetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.helper.DialogUtil;
import com.zaltetor.util.NetworkUtils;
import com.zaltetor.helper.OrderSubmitter;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.thread.RequestThread;
import com.zaltetor.util.DateUtil;
import com.zaltetor.util.RsaSigner;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener, so the title buttons, the passenger row and every
 * payment row all go through onClick, which tells them apart by view id.
 */
public class PaySwitchActivity extends Activity implements View.OnClickListener {
    private TextView titleView;
    private ImageView leftButton, rightButton;
    /**
     * The order passed in under the "order" extra; every display and payment path reads it, so it
     * must be set before initViews and fillOrderInfo run.
     */
    TrainQuery order;
    private TextView trainInfoView, trainDateView, passengerNameView, passengerNumberView, seatTypeView, moneyView,
            orderIdView, orderStatusView;
    /**
     * Holds the text shown in orderStatusView; fillOrderInfo sets it from the order and
     * onPaySuccess overwrites it.
     */
    private CharSequence statusText;

    private List passengers;// 乘客列表

    private RelativeLayout passengerLayout;// 乘客信息栏

    // 乘客列表
    private LinearLayout passengerContainer;// 乘客列表容器
    /**
     * Flipped by clicks on the passenger row; refreshPassengers looks at it only when there is
     * more than one passenger.
     */
    boolean collapsed = true;// 为 true 时折叠，只显示一位乘客
    private ImageView arrowImage;

    private RelativeLayout fengfuPayLayout;// fengfu 支付方式
    private RelativeLayout alipayLayout;// 支付宝wap支付方式
    private RelativeLayout webAlipayLayout;// 支付宝Web支付方式
    private RelativeLayout tenpayLayout;// tenpay 在线支付方式

    /**
     * Set back to null by dismissProgress, so a second dismiss does nothing.
     */
    ProgressDialog progressDialog = null;// 进度对话框
    Dialog payDialog;// 支付宝安全支付对话框
    String payCode, payInfo, payResult;// 刷卡支付结果：状态码、提示、结果
    String tenpayUrl;// 财付通支付网址
    /**
     * Built with this activity; registered in onCreate and unregistered in onDestroy, so the two
     * calls must stay paired.
     */
    private BroadcastReceiver packageReceiver = new PaySwitchReceiver(this);
    /**
     * Passed to OrderSubmitter as the target for the submission's results.
     */
    Handler handler = new PaySwitchHandler(this);
    private Calendar calendar;
    /**
     * orderTime is parsed from the order's creation time and expireTime is exactly one hour later;
     * both stay null if parsing fails.
     */
    private Date orderTime, expireTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_switch_ui);
        GHCApplication.getInstance().addActivity(this);
        // getExtras() is null when the intent has no extras, so this screen must be started with
        // an "order" Serializable extra.
        order = (TrainQuery) this.getIntent().getExtras().getSerializable("order");
        calendar = Calendar.getInstance();
        {
            // A creation time that does not match the pattern throws ParseException; the catch
            // only prints it and setup continues with both times null.
            try {
                orderTime = DateUtil.parseDateWithPattern(order.getCreateTime(), "yyyy-MM-dd HH:mm:ss");
                System.out
                        .println("total_fee=" + DateUtil.formatDateWithPattern(orderTime, "yyyy-MM-dd HH:mm:ss"));
                expireTime = DateUtil.addHours(orderTime, 1L);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            // 初始化各种View
            initViews();

            // The views must be bound (done just above) before fillOrderInfo writes into them. The
            // package scheme is needed because package-added broadcasts carry a package: URI, and
            // a filter with no data scheme would not match them.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            registerReceiver(packageReceiver, filter);
            // 初始化
            fillOrderInfo();
        }
    }

    /**
     * 网站订单号
     */
    String getOrderId() {
        return order.getOrderId();
    }

    /**
     * 签名
     */
    String sign(String sign_type, String content) {
        // Passes only the content to RsaSigner; the sign_type argument is not forwarded, so the
        // signature depends on content alone.
        return RsaSigner.sign(content, "");
    }

    /**
     * 得到签名类型参数
     */
    String getSignTypeParam() {
        // Returned as a ready quoted key-value pair so payByAlipay can append it to the request
        // string as is.
        return "sign_type=\"RSA\"";
    }

    /**
     * 统一使用该方法来调用支付宝接口。
     */
    final void payByAlipay() {
        // With no network the method returns before any signing or dialog.
        if (!NetworkUtils.isNetworkAvailable(this))
            return;

        // 判断该笔交易是否可以支付
        if (!checkPayable()) {
            DialogUtil.showAlert(this, "", "", R.drawable.infoicon);
            return;
        }

        // Any exception from building, signing, encoding or submitting falls into the catch, which
        // shows the remote-call-failed toast instead of crashing.
        try {
            // 配置订单信息
            String orderInfo = buildOrderInfo();
            // 生成签名
            String hexSign = sign(getSignTypeParam(), orderInfo);
            // The signature is then URL-encoded as UTF-8, so characters reserved in URLs are
            // percent-encoded before it goes into the message.
            Log.v("sign:", hexSign);
            // 签名字符串需要urlencode
            String urlEncodedSign = URLEncoder.encode(hexSign, "UTF-8");
            // 配置最终的报文
            orderInfo += "&sign=" + "\"" + urlEncodedSign + "\"" + "&" + getSignTypeParam();
            // The final message is the order info followed by &sign="..." and &sign_type="RSA",
            // with each value in double quotes.
            Log.v("orderInfo:", orderInfo);

            // The progress dialog appears only when submit returns true. Any earlier dialog is
            // dismissed first so that only one is kept. Results come back later through handler.
            if (new OrderSubmitter().submit(orderInfo, handler, 1, this)) {
                dismissProgress();
                progressDialog = DialogUtil.showProgress(this, null, "", false, true);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean checkPayable() {
        return "" != null && "".length() > 0 && "" != null
                && "".length() > 0;
    }

    /** The Alipay app reported the order paid: the status shows it. */
    void onPaySuccess() {
        // Only the status label changes; the order object itself is left as is.
        statusText = "已支付";
        orderStatusView.setText(statusText);
    }

    /**
     * The field is nulled after dismissing, so repeated calls do nothing; an exception from
     * dismiss is printed and swallowed.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * create the order info. 创建订单信息
     */
    String buildOrderInfo() {
        // The parts are joined with '&' in a fixed order: partner, out_trade_no, order number,
        // body, total_fee and notify_url.
        String sellerPart, outTradeNoPart, orderNoPart, bodyPart,
                totalFeePart, notifyUrl, notifyUrlPart;

        sellerPart = "partner=\"PARTNER_ID\"" + "&" + "";

        // 商家通知的url
        String id = order.getOrderId();
        // Puts the order id into the notify address so the callback names this order;
        // String.replace throws NullPointerException if the id is null.
        notifyUrl = "http://www.ticketapp.example/www/notifyformobile/orderid/$ORDERID$".replace("$ORDERID$", id);
        notifyUrlPart = "notify_url=\"" + notifyUrl + "\"";

        // 支付宝商户订单号
        outTradeNoPart = "out_trade_no=\"" + getOrderId() + "\"";

        orderNoPart = "" + order.getOrderId() + "\"";

        bodyPart = "" + order.getSubject()
                + "" + order.getBody() + "\"";
        // 商品金额
        totalFeePart = "total_fee=\"" + order.getExpectInfo().getTotalPrice()
                + "\"";

        return sellerPart + '&' + outTradeNoPart + '&' + orderNoPart
                + '&' + bodyPart + '&' + totalFeePart + '&' + notifyUrlPart;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // onCreate must have reached registerReceiver.
        unregisterReceiver(packageReceiver);
        try {
            // A dialog still showing after the activity is gone would leak its window, so it is
            // closed here.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Mirrors addActivity in onCreate.
        GHCApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session call, paired with the one in onPause.
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Makes a cancelled dialog act like a Back press on the given activity; it passes a null
     * KeyEvent, so that activity's onKeyDown must not dereference the event.
     */
    public static class CancelKeyListener implements
            DialogInterface.OnCancelListener {
        Activity activity;

        public CancelKeyListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    /**
     * 初始化各种View
     */
    private void initViews() {
        // 标题
        titleView = (TextView) findViewById(R.id.TextViewTitle);
        titleView.setText(R.string.pay_online);

        // 左按钮-返回
        leftButton = (ImageView) findViewById(R.id.CommonTitleViewBtnLeft);
        // Both title buttons and every payment row use this activity as their listener.
        leftButton.setOnClickListener(this);

        // 右按键-退出应用
        rightButton = (ImageView) findViewById(R.id.CommonTitleViewBtnRight);
        rightButton.setOnClickListener(this);

        // 班次信息
        trainInfoView = (TextView) findViewById(R.id.tv_pay_switch_train_info);
        trainDateView = (TextView) findViewById(R.id.tv_pay_switch_train_date);

        // 乘车信息（多个乘客）
        passengerLayout = (RelativeLayout) findViewById(R.id.rl_pay_switch_passenger);
        passengerContainer = (LinearLayout) findViewById(R.id.ll_pay_switch_passenger_layout);
        // refreshPassengers turns this clickability off again when there is only one passenger.
        passengerLayout.setOnClickListener(this);
        arrowImage = (ImageView) findViewById(R.id.iv_arrow);

        seatTypeView = (TextView) findViewById(R.id.tv_pay_switch_seat_type);
        moneyView = (TextView) findViewById(R.id.tv_pay_switch_money);

        // 订单信息
        orderIdView = (TextView) findViewById(R.id.tv_pay_switch_order_id);
        orderStatusView = (TextView) findViewById(R.id.tv_pay_switch_order_status);

        // 支付方式：支付宝wap支付
        alipayLayout = (RelativeLayout) findViewById(R.id.rl_alipay);
        alipayLayout.setOnClickListener(this);
        webAlipayLayout = (RelativeLayout) findViewById(R.id.rl_web_alipay);
        webAlipayLayout.setOnClickListener(this);
        tenpayLayout = (RelativeLayout) findViewById(R.id.rl_tenpay);
        tenpayLayout.setOnClickListener(this);

        // 支付方式：fengfu 支付
        fengfuPayLayout = (RelativeLayout) findViewById(R.id.rl_fengfu_pay);
        fengfuPayLayout.setOnClickListener(this);

    }

    /**
     * 填充订单信息
     */
    private void fillOrderInfo() {
        // 班次信息
        Train train = order.getExpectInfo().getTrain();
        // Builds code + origin(departure)-destination(arrival) with no spaces. For example, code
        // G1 from A at 08:00 to B at 12:00 gives "G1A(08:00)-B(12:00)".
        String train_info =
                train.getTrainCode()
                        + train.getFromStationName()
                        + "("
                        + train.getFromTime()
                        + ")"
                        + "-"
                        + train.getToStationName()
                        + "("
                        + train.getToTime()
                        + ")";
        trainInfoView.setText(train_info);
        trainDateView.setText(order.getExpectInfo().getTravelDate());

        // 乘车信息（全体乘客）
        passengers = order.getPassengers();
        // passengers must be set first, because refreshPassengers reads its size.
        refreshPassengers();
        // Saved orders carry seat codes, which are mapped to names through
        // AppConfig.seatCodeNames; orders fetched online carry seat names directly. Only the first
        // entry is shown, so whichever list is used must not be empty.
        if (order.getExpectInfo().getSeatCodes() != null)// 保存的订单
            seatTypeView.setText((CharSequence) AppConfig.seatCodeNames
                    .get(((Integer) order.getExpectInfo().getSeatCodes().get(0)).intValue()));
        else
            seatTypeView.setText((CharSequence) order.getExpectInfo().getSeatNames().get(0));// 网上取到的订单进行支付

        // 订单信息
        orderIdView.setText(order.getOrderId());
        // A missing or empty status is shown as an empty label.
        if (order != null && order.getStatusText() != null && !order.getStatusText().equals("")) {
            statusText = order.getStatusText();
        } else {
            statusText = "";
        }

        orderStatusView.setText(statusText);

        // 总价格
        moneyView.setText(order.getExpectInfo().getTotalPrice() + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_pay_switch_passenger:// 展开乘客信息
                MobclickAgent.onEvent(PaySwitchActivity.this, "rl_pay_switch_passenger");
                // Flipping before the redraw means a collapsed list opens to show every passenger,
                // and an open list closes back to one.
                collapsed = !collapsed;
                refreshPassengers();
                break;

            case R.id.rl_fengfu_pay:
                MobclickAgent.onEvent(PaySwitchActivity.this, "rl_fengfu_pay");
                payByFengfu();
                break;

            case R.id.rl_alipay:// 支付宝
                MobclickAgent.onEvent(PaySwitchActivity.this, "rl_alipay");
                payByAlipay();
                break;

            case R.id.rl_web_alipay:// 支付宝
                MobclickAgent.onEvent(PaySwitchActivity.this, "rl_alipay");
                payByWebAlipay();
                break;

            case R.id.rl_tenpay:// tenpay
                MobclickAgent.onEvent(PaySwitchActivity.this, "rl_tenpay");
                payByTenPay();
                break;

            case R.id.CommonTitleViewBtnLeft:
                closeActivity(v);
                break;

            case R.id.CommonTitleViewBtnRight:
                exitApplication();
                break;

            default:
                break;
        }
    }

    /**
     * 显示/隐藏乘客信息
     */
    private void refreshPassengers() {
        // Clears the rows inflated before, so each refresh rebuilds the list from scratch.
        passengerContainer.removeAllViews();
        int expandNumber = 0;// 折叠时选择显示的乘客数量，默认是0个乘客显示
        // 判断是否是折叠状态
        if (passengers.size() == 1) {
            passengerLayout.setClickable(false);// 把整个Layout设置成不可点击
            arrowImage.setVisibility(View.GONE);
            expandNumber = 1;
        } else if (collapsed) {
            if (passengers.size() > 1) {
                expandNumber = 1;// 只显示一个乘客
                passengerLayout.setClickable(true);// 把整个Layout设置成可以点击
                arrowImage.setVisibility(View.VISIBLE);
                arrowImage.setBackgroundResource(R.drawable.pay_switch_arrow);
            }
        } else {// 展开状态

            expandNumber = passengers.size();
            passengerLayout.setClickable(true);// 把整个Layout设置成可以点击
            arrowImage.setVisibility(View.VISIBLE);
            arrowImage.setBackgroundResource(R.drawable.pay_switch_arrow_heng);
        }

        for (int i = 0; i < expandNumber; i++) {
            SeatInfo passenger = (SeatInfo) passengers.get(i);
            // Inflating with a null parent drops the item root's layout_ attributes, so addView
            // gives the row the container's default layout params.
            View view = LayoutInflater.from(this).inflate(
                    R.layout.part_passenger_iterm, null);
            ImageView passengerIconView = (ImageView) view
                    .findViewById(R.id.iv_pay_switch_passenger_icon);
            // These fields are reassigned for each row, so after the loop they point to the views
            // of the last inflated row.
            passengerNameView = (TextView) view
                    .findViewById(R.id.tv_pay_switch_passenger_name);
            TextView cardTypeView = (TextView) view.findViewById(R.id.tv_pay_switch_card_type);
            passengerNumberView = (TextView) view.findViewById(R.id.tv_pay_switch_passenger_number);
            // 显示对应的乘客记录图标
            switch (i) {
                case 0:
                    passengerIconView
                            .setBackgroundResource(R.drawable.pay_switch_passenger_1);
                    break;
                case 1:
                    passengerIconView
                            .setBackgroundResource(R.drawable.pay_switch_passenger_2);
                    break;
                case 2:
                    passengerIconView
                            .setBackgroundResource(R.drawable.pay_switch_passenger_3);
                    break;
                case 3:
                    passengerIconView
                            .setBackgroundResource(R.drawable.pay_switch_passenger_4);
                    break;
                case 4:
                    passengerIconView
                            .setBackgroundResource(R.drawable.pay_switch_passenger_5);
                    break;
                default:
                    break;
            }

            passengerNameView.setText(passenger.getName());
            // ID card types count from 1, so type 1 reads index 0 of idCardTypeList.
            cardTypeView.setText((CharSequence) AppConfig.idCardTypeList.get(passenger.getIdCardType()-1));
            passengerNumberView.setText(passenger.getIdNumber().toString());
            // Adding at index i keeps the rows in the same order as the passenger list.
            passengerContainer.addView(view, i);
        }
    }

    /**
     * 关闭页面
     */
    private void closeActivity(View view) {
        // Takes this activity out of the application's list, then sets the closing transition
        // animation.
        GHCApplication.getInstance().removeActivity(this);
        super.overridePendingTransition(R.anim.anim_fragment_close_in,
                R.anim.anim_fragment_close_out);
    }

    /**
     * 退出应用
     */
    final void exitApplication() {
        GHCApplication.getInstance().navigateToMain(this);
    }

    /**
     * tenpay 在线支付
     */
    private void payByTenPay() {

        // The dialog is shown before the worker starts; the task gets this activity and the order
        // under the key "order".
        progressDialog = DialogUtil.showProgress(this, null, "", false, true);
        RequestThread tenpayTokenThread = new TenPayTokenTask(this);

        // 请求参数
        HashMap param = new HashMap();
        param.put("order", order);
        tenpayTokenThread.setParams(param);
        tenpayTokenThread.start();// 开启线程执行查询
    }
    /**
     * web 支付宝在线支付
     */
    private void payByWebAlipay() {
        progressDialog = DialogUtil.showProgress(this, null, "", false, true);
        RequestThread alipayWebThread = new AlipayOrderTask(this);
        // 请求参数
        HashMap param = new HashMap();
        param.put("order", order);
        alipayWebThread.setParams(param);
        alipayWebThread.start();// 开启线程执行查询
    }

    /**
     * 调用 fengfu 支付
     */
    private void payByFengfu() {
        // 弹出进度条

        progressDialog = DialogUtil.showProgress(this, null, "", false, true);

        // 执行异步访问

        new OrderStatusTask(this).start();// 开启线程执行查询
    }

    /**
     * 切换到选择已有的卡界面
     */
    final void openChooseCard() {
        // Forwards the order under the same "order" key this activity reads in onCreate.
        Intent i = new Intent(getApplicationContext(), PayChooseCardActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("order", order);
        i.putExtras(data);
        this.startActivity(i);
    }
}
