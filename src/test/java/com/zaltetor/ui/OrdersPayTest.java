/*
 * Covers the orders tab and the user page's order list, deleting an order, the order detail and
 * each payment path, with Robolectric against the local BackendServer. signIn registers a user
 * through PassportClient and book creates orders through OrderService, so each screen starts from
 * real server data. setUp installs a ProxySelector from AppHost that records every URI the app
 * opens, sentSafely checks that those requests to a host went over https with nothing in the query
 * string, and tearDown puts the system selector back. Background results are awaited with until,
 * which idles the main looper and polls a condition for up to ten seconds.
 */
package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zaltetor.AppHost;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.RouteInfo;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.util.OrderService;
import com.zaltetor.util.PassportClient;
import com.zaltetor.widget.DefineDialog;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 7: the orders pages, the order detail and every way to pay, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersPayTest {
    /**
     * Used for registration, as the order contact and in the card form; the SMS code is read back
     * from the server for this number.
     */
    private static final String MOBILE = "13800000001";
    /**
     * The creation-time format the list screens show; also parses the fixed times in the expiry
     * test.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Set by signIn; backendOrders asks the server for this user's orders.
     */
    private String userId;
    /** The URLs the app opens, as the JDK hands each to the proxy selector before connecting. */
    private final List<URI> opened = new CopyOnWriteArrayList<>();
    /**
     * The selector in place before recording started, restored after each test.
     */
    private ProxySelector systemProxies;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        // Resets the app through AppHost before each test.
        AppHost.prepare();
        // GHCApplication.profile is static and outlives a test, so it is signed out by hand: type
        // 0 and no user id.
        GHCApplication.profile.setUserType(0);
        GHCApplication.profile.setUserId(null);
        // Returns the selector it replaced, so tearDown can restore it.
        systemProxies = AppHost.recordUrls(opened);
    }

    @After
    public void tearDown() {
        // Without this, URL recording would carry into later tests.
        ProxySelector.setDefault(systemProxies);
    }

    /** The app's requests to the host went over https, their fields (passwords, card data) in the body. */
    private void sentSafely(String host) {
        // Keeps only the URIs for the given host; the list must be non-empty so the check cannot
        // pass when no request was made at all.
        List<String> urls = opened.stream().map(URI::toString).filter(u -> u.contains("//" + host + "/")).collect(Collectors.toList());
        assertFalse(urls.isEmpty());
        for (String url : urls)
            assertTrue(url, url.startsWith("https://") && !url.contains("?"));
    }

    // ---- helpers

    private static void until(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper before each check so posted
        // callbacks and toasts have run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits for a toast with exactly this text to be the latest one.
     */
    private static void untilToast(String text) throws Exception {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Object parent, int id) {
        // Accepts an Activity or a View as the parent, so activities, rows and sub-layouts are
        // read the same way.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Registers a user with the stand-in and signs the app in as that user. */
    private void signIn() {
        // register returns its data as a TicketOrder whose id is the new user id.
        userId = ((TicketOrder) new PassportClient().register(MOBILE, "secret1").getData()).getId();
        GHCApplication.profile.setUserId(userId);
        // Type 1 with the id, against type 0 and no id in setUp, is the signed-in state the order
        // screens read.
        GHCApplication.profile.setUserType(1);
    }

    /** Books G11 北京南-上海虹桥 二等座 as TrainBookActivity fills the order; returns it with its id. */
    private static TrainQuery book(String... names) {
        Train train = new Train();
        train.setTrainCode("G11");
        train.setFromStationName("北京南");
        train.setToStationName("上海虹桥");
        train.setFromTime("07:00");
        train.setToTime("12:18");
        RouteInfo route = new RouteInfo();
        route.setTrain(train);
        // Seat code 10 is the seat class every test expects to see shown as second class.
        List<Integer> seat = new ArrayList<Integer>();
        seat.add(10);
        route.setSeatCodes(seat);
        // Three days ahead, so the order is always in the future when the test runs.
        route.setTravelDate(LocalDate.now().plusDays(3).toString());
        // 558 per passenger: two passengers give the 1116 the list, detail and pay screens show.
        route.setTotalPrice(558 * names.length);
        TrainQuery order = new TrainQuery();
        order.setExpectInfo(route);
        List<SeatInfo> passengers = new ArrayList<SeatInfo>();
        for (String name : names) {
            SeatInfo p = new SeatInfo();
            p.setName(name);
            p.setIdCardType(1);
            // Appends the running index, so passengers in one order get different id numbers.
            p.setIdNumber("11010119900101100" + passengers.size());
            passengers.add(p);
        }
        order.setPassengers(passengers);
        order.setContactName("张三");
        order.setContactPhone(MOBILE);
        // The creation time is now, so the order is well inside its payment window.
        order.setCreateTime(TIME.format(new Date()));
        // The server must answer 200; callers then read the order id from the returned TrainQuery.
        assertEquals(200, new OrderService().submitOrder(order).getCode());
        return order;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks the intent names the expected screen before building it, so a wrong screen fails
        // here rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent orderIntent(Class<?> type, TrainQuery order) {
        // The screens under test read their order from the "order" extra.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("order", order);
    }

    private static Intent nextStarted(Activity from) throws Exception {
        // Peeks first so the intent is only taken once it exists.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private List<TrainQuery> backendOrders() {
        // Asks the server directly, bypassing the screens, to check what really changed there.
        return (List<TrainQuery>) new OrderService().getOrderList(userId).getData();
    }

    private static MainActivity ordersTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // text2 switches MainActivity to the orders page; tests click text1 and then text2 to make
        // the page load again.
        main.findViewById(R.id.text2).performClick();
        return main;
    }

    private static ListView loadedList(MainActivity main) throws Exception {
        ListView list = (ListView) main.orderPageView.findViewById(R.id.order_list);
        // Waits until the list is visible with an adapter, so the load has finished.
        until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        // Measured and laid out at 1080x1920 so the rows exist as child views for getChildAt and
        // item clicks.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    // ---- job 1: the orders tab of MainActivity

    @Test
    public void ordersTabShowsNoticesAndReloadsToOrdersNewestFirst() throws Exception {
        // Signed out, the orders page shows the sign-in notice and loads nothing.
        MainActivity main = ordersTab();
        View page = main.orderPageView;
        assertEquals("您还没有登录,登录后可查看订单", text(page, R.id.notice_txt));

        // Signed in with no orders, switching away and back makes the page load again and show the
        // no-orders notice.
        signIn();
        main.findViewById(R.id.text1).performClick();
        main.findViewById(R.id.text2).performClick();
        until(() -> "您没有订单".equals(text(page, R.id.notice_txt)));

        // With the server down the reload fails and the retry view appears.
        BackendServer.stop();
        main.findViewById(R.id.text1).performClick();
        main.findViewById(R.id.text2).performClick();
        View retry = page.findViewById(R.id.notice_retry);
        until(() -> retry.getVisibility() == View.VISIBLE);
        BackendServer.start();
        // Both orders are booked only after the failure, so it is the retry that brings them in.
        String first = book("李四").getOrderId(), second = book("王五", "赵六").getOrderId();
        retry.performClick();
        ListView list = loadedList(main);
        // Once orders load, the notice block is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.notice_img_layout).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the two-passenger order booked second is row 0, priced 2 x 558 = 1116.
        View newest = list.getChildAt(0);
        assertEquals(second, text(newest, R.id.order_id_tv));
        assertEquals("G11 北京南 - 上海虹桥 二等座", text(newest, R.id.station_tv));
        assertEquals("1116元", text(newest, R.id.price_tv));
        // The creation time is shown in full, down to seconds.
        assertTrue(text(newest, R.id.create_time_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("未支付", text(newest, R.id.order_status_tv));
        assertEquals(first, text(list.getChildAt(1), R.id.order_id_tv));
    }

    // ---- job 4 (delete) and job 3 (detail) from the orders tab

    @Test
    public void longPressDeletesOrderAndTapOpensItsDetail() throws Exception {
        // Two orders are booked; the two-passenger one comes first, so after deleting the newest
        // one it is the one kept.
        signIn();
        String kept = book("王五", "赵六").getOrderId();
        book("李四");
        MainActivity main = ordersTab();
        ListView list = loadedList(main);
        // The long press must return true, consuming the press so no item click follows.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您确定要删除这个订单吗?", text(confirm.getWindow().getDecorView(), R.id.tv_content));
        // In this confirm dialog btn_cancel carries the confirm action, so clicking it deletes the
        // order.
        confirm.findViewById(R.id.btn_cancel).performClick();
        until(() -> list.getAdapter().getCount() == 1);
        // A delete starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The server holds one order afterwards, the one kept.
        assertEquals(1, backendOrders().size());
        assertEquals(kept, backendOrders().get(0).getOrderId());

        // Laid out again after the adapter changed so row 0 is the remaining order.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        shadowOf(list).performItemClick(0);
        TrainOrderDetailActivity detail = open(TrainOrderDetailActivity.class, shadowOf(main).getNextStartedActivity());
        // The detail loads the order in the background; the wait is for its id on screen.
        until(() -> kept.equals(text(detail, R.id.order_id_tv)));
        assertEquals("未支付", text(detail, R.id.order_status_tv));
        View expect = detail.findViewById(R.id.expect_order_info_ly);
        assertEquals("G11 北京南（07:00）-上海虹桥（12:18）", text(expect, R.id.train_tv));
        assertEquals("二等座", text(expect, R.id.seat_tv));
        assertEquals("张三", text(expect, R.id.contact_name_tv));
        // The expected info shows the price with one decimal and both passengers.
        assertEquals("1116.0元", text(expect, R.id.order_price_tv));
        assertEquals(2, ((ViewGroup) expect.findViewById(R.id.passenger_ly)).getChildCount());
        // An unpaid order has no real tickets yet, so that block is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.real_order_info_ly).getVisibility());
        detail.findViewById(R.id.order_detail_pay_btn).performClick();
        // The pay button leads to PaySwitchActivity with the same order and seat.
        PaySwitchActivity pay = open(PaySwitchActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals(kept, text(pay, R.id.tv_pay_switch_order_id));
        assertEquals("二等座", text(pay, R.id.tv_pay_switch_seat_type));
    }

    @Test
    public void cancellingARunningDeleteKeepsTheOrder() throws Exception {
        signIn();
        book("李四");
        book("王五");
        MainActivity main = ordersTab();
        ListView list = loadedList(main);
        // Delete tasks run on a paused executor, so the task cannot finish before back is pressed
        // on its progress dialog.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // The latest dialog is now the delete's progress dialog; back on it is the cancel.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Once the queued task runs, it must see the cancel, toast it and leave both orders in
        // place.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, backendOrders().size());
    }

    @Test
    public void confirmDialogButtonsPassTheirOwnIds() {
        List<Integer> pressed = new ArrayList<Integer>();
        // Records the which argument each button passes to its listener.
        DialogInterface.OnClickListener record = (dialog, which) -> pressed.add(which);
        Dialog dialog = new DefineDialog.Builder(RuntimeEnvironment.getApplication(), false, true)
                .setNegativeButton("确定", record).setPositiveButton("取消", record).create();
        // btn_cancel must report BUTTON_NEGATIVE and btn_confirm BUTTON_POSITIVE, whatever labels
        // they carry.
        dialog.findViewById(R.id.btn_cancel).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), pressed);
    }

    // ---- job 2: the order list page of the user page

    @Test
    public void userPageOrderListShowsOrdersAndRowOpensDetail() throws Exception {
        // The user page's order list fills linearLayout1 with views, not an adapter.
        signIn();
        String older = book("李四").getOrderId(), newer = book("王五").getOrderId();
        UCMainActivity user = Robolectric.buildActivity(UCMainActivity.class).setup().get();
        user.findViewById(R.id.item_order_list).performClick();
        UCOrderListActivity page = open(UCOrderListActivity.class, shadowOf(user).getNextStartedActivity());
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.linearLayout1);
        // Four children once loaded; the orders sit at index 2 and 3, newest first.
        until(() -> rows.getChildCount() == 4);
        View row = rows.getChildAt(2);
        assertEquals(newer, text(row, R.id.order_id_tv));
        // This list's row shows stations, departure time and seat; one passenger gives 558.
        assertEquals("北京南 上海虹桥 - 07:00 二等座", text(row, R.id.station_tv));
        assertEquals("558元", text(row, R.id.price_tv));
        assertEquals("未支付", text(row, R.id.order_status_tv));
        rows.getChildAt(3).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(TrainOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the older row starts the detail with that order as its extra.
        assertEquals(older, ((TrainQuery) detail.getSerializableExtra("order")).getOrderId());
    }

    // ---- job 3: the pay button's gate

    @Test
    public void detailPayButtonRefusesExpiredOrders() throws Exception {
        // An order expires one hour after creation: at 59 min 59 s it can still be paid, at
        // exactly 60 min it cannot.
        Calendar now = Calendar.getInstance();
        now.setTime(TIME.parse("2024-05-01 10:59:59"));
        assertFalse(TrainOrderDetailActivity.isOrderExpired("2024-05-01 10:00:00", now));
        now.add(Calendar.SECOND, 1);
        assertTrue(TrainOrderDetailActivity.isOrderExpired("2024-05-01 10:00:00", now));
        // A time written with slashes counts as expired, even though 30 minutes alone would still
        // be inside the hour.
        assertTrue(TrainOrderDetailActivity.isOrderExpired("2024/05/01 10:30", now));

        signIn();
        TrainQuery old = book("李四");
        // An id the server does not know, so the detail's load fails and the screen keeps the
        // order from the intent.
        old.setOrderId("1");
        old.setCreateTime("2024-05-01 10:00:00");
        TrainOrderDetailActivity detail = open(TrainOrderDetailActivity.class, orderIntent(TrainOrderDetailActivity.class, old));
        // The failed load shows the busy toast; the pay check afterwards runs on the old creation
        // time.
        untilToast("服务器繁忙,请稍后重试");
        detail.findViewById(R.id.order_detail_pay_btn).performClick();
        assertEquals("当前订单已过期,请重新下单", ShadowToast.getTextOfLatestToast());
        // An expired order is refused on the spot and no pay screen starts.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    // ---- job 5: the payment choice

    @Test
    public void paySwitchShowsOrderFoldsPassengersAndAlipayAppAlerts() throws Exception {
        // The pay screen reads everything from the intent's order; with two passengers the total
        // is 1116.0.
        signIn();
        TrainQuery order = book("王五", "赵六");
        PaySwitchActivity pay = open(PaySwitchActivity.class, orderIntent(PaySwitchActivity.class, order));
        assertEquals("G11北京南(07:00)-上海虹桥(12:18)", text(pay, R.id.tv_pay_switch_train_info));
        assertEquals(order.getExpectInfo().getTravelDate(), text(pay, R.id.tv_pay_switch_train_date));
        assertEquals("二等座", text(pay, R.id.tv_pay_switch_seat_type));
        assertEquals(order.getOrderId(), text(pay, R.id.tv_pay_switch_order_id));
        assertEquals("1116.0", text(pay, R.id.tv_pay_switch_money));
        ViewGroup passengers = (ViewGroup) pay.findViewById(R.id.ll_pay_switch_passenger_layout);
        // Passengers start folded to one row; tapping the header shows all of them and tapping
        // again folds back to one.
        assertEquals(1, passengers.getChildCount());
        pay.findViewById(R.id.rl_pay_switch_passenger).performClick();
        assertEquals(2, passengers.getChildCount());
        assertEquals("赵六", text(passengers.getChildAt(1), R.id.tv_pay_switch_passenger_name));
        pay.findViewById(R.id.rl_pay_switch_passenger).performClick();
        assertEquals(1, passengers.getChildCount());

        // a swipe-card reply that can't be read closes the progress and says so
        pay.progressDialog = ProgressDialog.show(pay, null, "");
        // A message with what 210 and a body that is not the expected reply.
        pay.handler.obtainMessage(210, "<html>").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // The handler must dismiss the progress dialog and clear the field, then show the
        // data-error alert.
        assertNull(pay.progressDialog);
        assertEquals("数据错误,请稍后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The rl_alipay row only shows an alert here and starts no screen.
        pay.findViewById(R.id.rl_alipay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void webAlipayOpensGatewayWithTokenAndBackLeaves() throws Exception {
        signIn();
        // One-passenger order; the web pay row first asks the app's server for a token.
        PaySwitchActivity pay = open(PaySwitchActivity.class, orderIntent(PaySwitchActivity.class, book("李四")));
        pay.findViewById(R.id.rl_web_alipay).performClick();
        Intent web = nextStarted(pay);
        // That token request went over https with its fields in the body.
        sentSafely("www.ticketapp.example");
        String url = web.getStringExtra("url");
        // The gateway URL carries a 32-character request_token and a numeric req_id.
        assertTrue(url, url.matches("http://wappaygw\\.alipay\\.com/service/rest\\.htm\\?_input_charset=utf-8&.*"
                + "&req_data=<auth_and_execute_req><request_token>\\w{32}</request_token></auth_and_execute_req>&req_id=\\d+"));
        PayTenPayActivity page = open(PayTenPayActivity.class, web);
        // Loading happens after setup, so the wait is on the shadow WebView's last loaded URL.
        until(() -> url.equals(shadowOf(page.web).getLastLoadedUrl()));
        // The page keeps WebView password saving off, since card and account details are typed
        // into it.
        assertFalse(page.web.getSettings().getSavePassword());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back on this page closes it rather than going back in the WebView history.
        assertTrue(page.isFinishing());
    }

    @Test
    public void tenpayOpensGatewayOnlyWithFullToken() throws Exception {
        signIn();
        TrainQuery order = book("李四");
        PaySwitchActivity pay = open(PaySwitchActivity.class, orderIntent(PaySwitchActivity.class, order));
        // The tenpay row asks the app's server for a token over https, then starts the gateway
        // screen.
        pay.findViewById(R.id.rl_tenpay).performClick();
        String url = nextStarted(pay).getStringExtra("url");
        sentSafely("www.ticketapp.example");
        // The URL must end with a 32-character token directly followed by the order id, then
        // paybind=1.
        assertTrue(url, url.matches("https://wap\\.tenpay\\.com/cgi-bin/wappayv2\\.0/wappay_gate\\.cgi\\?token_id=\\w{32}"
                + order.getOrderId() + "&paybind=1"));

        // missing token_id: the err_info shows
        order.setOrderId("1");
        // An order id the server does not know: its reply has no token_id, and the reply's
        // err_info is shown as the alert message.
        PaySwitchActivity unknown = open(PaySwitchActivity.class, orderIntent(PaySwitchActivity.class, order));
        unknown.findViewById(R.id.rl_tenpay).performClick();
        // ProgressDialog extends AlertDialog, so the wait skips the progress shown while the
        // request runs.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("订单不存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // a token_id shorter than 32 characters: the generic failure shows (a reply served here)
        ShadowAlertDialog.reset();
        // Stopped first so port 443 is free for the server built here.
        BackendServer.stop();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // Uses BackendServer's own SSL context, reached by reflection with the keystore path from
        // the backend.keystore property, so the app's https connection is set up as with the
        // normal server.
        server.setHttpsConfigurator(new HttpsConfigurator(ReflectionHelpers.<SSLContext>callStaticMethod(BackendServer.class,
                "sslContext", ClassParameter.from(String.class, System.getProperty("backend.keystore")))));
        server.createContext("/", ex -> {
            // A six-character token_id, short of the 32 the app requires.
            byte[] body = "<root><token_id>abc123</token_id></root>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            pay.findViewById(R.id.rl_tenpay).performClick();
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            // Stopped, and the normal server restarted, even when the wait fails, so later tests
            // find it.
            server.stop(0);
            BackendServer.start();
        }
        // A short token must give the generic failure and start no gateway screen.
        assertEquals("支付失败,请稍后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void fengfuPaysByCardWithTextedCodeOnlyOnceBillingAccepts() throws Exception {
        signIn();
        TrainQuery order = book("王五", "赵六");
        // Two passengers, so the card screen shows 1116.0.
        PaySwitchActivity pay = open(PaySwitchActivity.class, orderIntent(PaySwitchActivity.class, order));
        pay.findViewById(R.id.rl_fengfu_pay).performClick();
        PayChooseCardActivity banks = open(PayChooseCardActivity.class, nextStarted(pay));
        ListView bankList = (ListView) banks.findViewById(R.id.lv_bank_list);
        // Twelve banks are listed; row 1 is the one picked.
        assertEquals(12, bankList.getAdapter().getCount());
        shadowOf(bankList).performItemClick(1);
        PayFengfuActivity card = open(PayFengfuActivity.class, shadowOf(banks).getNextStartedActivity());
        // Picking a bank closes the bank list and opens the card form with that bank's name.
        assertTrue(banks.isFinishing());
        assertEquals("中国工商银行", text(card, R.id.et_bank_name));
        assertEquals("1116.0元", text(card, R.id.tv_swipe_money));

        EditText number = (EditText) card.findViewById(R.id.et_card_number);
        // Appended one digit at a time so the formatter's text watcher runs for each, as typing
        // does: 19 digits become groups of 4, 4, 4, 4 and 3.
        for (char c : "6222020200112233445".toCharArray())
            number.append(String.valueOf(c));
        assertEquals("6222 0202 0011 2233 445", number.getText().toString());
        ((EditText) card.findViewById(R.id.et_phone_number)).setText(MOBILE);
        ((EditText) card.findViewById(R.id.et_name)).setText("王五");
        ((EditText) card.findViewById(R.id.et_idcard_number)).setText("110101199001011000");
        ((EditText) card.findViewById(R.id.et_cvn2_number)).setText("123");
        TextView getCode = (TextView) card.findViewById(R.id.tv_get_invaladate_number);
        // Every field but the expiry is filled, so the code request stops at the expiry check.
        getCode.performClick();
        assertEquals("请填写银行卡有效期", ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.et_limited_time)).setText("1228");
        getCode.performClick();
        // With the expiry set, the code is sent; the server keeps it per number for the test to
        // read.
        untilToast("验证码已发送到您的手机,请查收!");
        String code = BackendServer.lastSmsCode(MOBILE);
        // One second of looper time: the countdown reads 59 and the button cannot be clicked
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("获取验证码(59秒)", getCode.getText().toString());
        assertFalse(getCode.isClickable());

        EditText codeEdit = (EditText) card.findViewById(R.id.et_invaladate_number);
        // Picks a six-digit code that surely differs from the real one.
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        card.findViewById(R.id.ll_ensuer_pay).performClick();
        untilToast("验证码错误");
        codeEdit.setText(code);
        card.findViewById(R.id.ll_ensuer_pay).performClick();
        // The right code still fails while the server does not accept payments, and the order
        // stays unpaid.
        untilToast("支付失败,请稍后重试!");
        assertEquals("未支付", backendOrders().get(0).getStatusText());
        BackendServer.setPaymentAccepted(true);
        // Once payments are accepted the same form succeeds, the card screen closes and the order
        // turns paid.
        card.findViewById(R.id.ll_ensuer_pay).performClick();
        untilToast("支付成功,返回主界面");
        assertTrue(card.isFinishing());
        assertEquals("已支付", backendOrders().get(0).getStatusText());
        // Card requests to the payment host went over https with no query string.
        sentSafely("pay.trainapp.example");
        // Sixty more seconds end the countdown and the button offers to fetch a code again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", getCode.getText().toString());

        // toPay answers 101 for the paid order
        pay.findViewById(R.id.rl_fengfu_pay).performClick();
        // A paid order is refused with a toast; the progress dialog is closed and no bank list
        // starts.
        untilToast("当前订单已经支付,无需重复支付");
        assertNull(pay.progressDialog);
        assertNull(shadowOf(pay).getNextStartedActivity());

        // the detail now shows the real tickets and refuses to pay again
        TrainOrderDetailActivity detail = open(TrainOrderDetailActivity.class, orderIntent(TrainOrderDetailActivity.class, order));
        // The detail loads the paid order in the background; the wait is for its paid status.
        until(() -> "已支付".equals(text(detail, R.id.order_status_tv)));
        View real = detail.findViewById(R.id.real_order_info_ly);
        assertEquals(View.VISIBLE, real.getVisibility());
        // The real seats list the class and count, then each car and seat, each followed by a
        // space.
        assertEquals("二等座×2\n01车001号 01车002号 ", text(real, R.id.seat_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.order_detail_pay_btn).getVisibility());
        // performClick works on a GONE view, so this checks the click handler's own guard, not
        // just the button's visibility.
        detail.findViewById(R.id.order_detail_pay_btn).performClick();
        assertEquals("当前订单已支付,无需重新支付!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    // ---- job 6: the swipe-card screen

    @Test
    public void swipeScreenShowsTrainAmountAndStatus() throws Exception {
        // A one-passenger order; the swipe screen only shows the order and waits.
        signIn();
        PaySwipeActivity swipe = open(PaySwipeActivity.class, orderIntent(PaySwipeActivity.class, book("李四")));
        // The train line puts a backspace character between the train code and the stations.
        assertEquals("G11\b北京南(07:00)-上海虹桥(12:18)", text(swipe, R.id.tv_swipe_infor));
        assertEquals("558.0元", text(swipe, R.id.tv_swipe_money));
        assertEquals("请刷卡...", text(swipe, R.id.tv_swipe_status));
    }
}
