/*
 * Checks the client/server contract by calling the app's client classes and the inner tasks of its
 * screens directly on the test thread, against a backend started in setUp. Each test begins signed
 * out because setUp resets the shared static profile. Tests that need a user call signIn, which
 * registers the fixed number and stores the returned id in the profile. search, firstTrain and
 * order build the train and order inputs. alipay, tenpay and get issue raw requests to the payment
 * endpoints, and BackendServer hooks read SMS codes, toggle payment acceptance and stop or restart
 * the server.
 */
package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zaltetor.AppHost;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.AccountInfo;
import com.zaltetor.model.ContactInfo;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.PassengerInfo;
import com.zaltetor.model.RouteInfo;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.TicketQuery;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.reciver.MyPushMessageReceiver;
import com.zaltetor.util.AppPrefs;
import com.zaltetor.util.AppUpdater;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.OrderService;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ResponseParser;
import com.zaltetor.util.XmlParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client/server contract: the app's own clients (PassportClient, OrderService, AppUpdater,
 * the push receiver) and the requests its screens make, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private static final String MOBILE = "13800000001";
    /**
     * Computed once when the class loads, three days after today, in LocalDate's yyyy-MM-dd form.
     * It is used for both searches and orders.
     */
    private static final String DATE = LocalDate.now().plusDays(3).toString();

    private final PassportClient passport = new PassportClient();
    private final OrderService orders = new OrderService();

    @Before
    public void setUp() {
        AppHost.startBackend();
        // Several tests register the same MOBILE again, so they rely on each test starting with no
        // account left from an earlier one.
        GHCApplication.profile.setUserType(0);
        GHCApplication.profile.setUserId(null);
    }

    @Test
    public void accountsRegisterLoginChangeAndResetPasswords() {
        HttpResult reg = passport.register(MOBILE, "secret1");
        assertEquals(0, reg.getCode());
        String id = ((TicketOrder) reg.getData()).getId();
        assertEquals(MOBILE, ((TicketOrder) reg.getData()).getMobile());
        // Registering a number that already exists returns code 1.
        assertEquals(1, passport.register(MOBILE, "other").getCode());

        HttpResult wrong = passport.login(MOBILE, "nope");
        assertEquals(1, wrong.getCode());
        assertNull(wrong.getData());
        assertEquals(id, ((TicketOrder) passport.login(MOBILE, "secret1").getData()).getId());

        assertEquals(1, passport.changePassword(id, "bad", "secret2", "secret2").getCode());
        assertEquals(1, passport.changePassword(id, "secret1", "secret2", "typo").getCode());
        assertEquals(0, passport.changePassword(id, "secret1", "secret2", "secret2").getCode());
        assertEquals(1, passport.login(MOBILE, "secret1").getCode());
        assertEquals(0, passport.login(MOBILE, "secret2").getCode());

        // A reset only succeeds when the second argument matches the account's mobile. The new
        // password is then read back as the last SMS code sent to that number.
        assertEquals(1, passport.resetPassword(MOBILE, "13900000000").getCode());
        assertEquals(0, passport.resetPassword(MOBILE, MOBILE).getCode());
        assertEquals(0, passport.login(MOBILE, BackendServer.lastSmsCode(MOBILE)).getCode());
    }

    @Test
    public void randomCodeLoginAndOrderCheckUser() {
        assertEquals(200, passport.sendRandCode(MOBILE, "dev1").getCode());
        // A second request for the same mobile and device returns 202 instead of 200.
        assertEquals(202, passport.sendRandCode(MOBILE, "dev1").getCode());
        String code = BackendServer.lastSmsCode(MOBILE);
        assertEquals(404, passport.checkRandCode(MOBILE, "dev1", "wrong").getCode());
        HttpResult ok = passport.checkRandCode(MOBILE, "dev1", code);
        assertEquals(200, ok.getCode());
        String id = ((TicketOrder) ok.getData()).getId();
        // Reusing a code that has already succeeded gives 404, so each code works only once.
        assertEquals(404, passport.checkRandCode(MOBILE, "dev1", code).getCode());

        HttpResult known = orders.checkUser("张三", MOBILE);
        assertEquals("账号存在", known.getMessage());
        // An unknown mobile gets a newly created account whose id is returned as data. The repeat
        // call on the last line then reports that account as existing.
        HttpResult guest = orders.checkUser("李四", "13700000002");
        assertEquals(200, guest.getCode());
        assertNotNull(guest.getData());
        assertFalse(id.equals(guest.getData()));
        assertEquals("账号存在", orders.checkUser("李四", "13700000002").getMessage());
    }

    @Test
    public void passengersAndContactsPerUser() throws Exception {
        String id = ((TicketOrder) passport.register(MOBILE, "pw").getData()).getId();
        assertEquals(0, passport.addPassenger("张 三", 1, "110101199001011234", id).getCode());
        // An empty name is refused with code 1. The earlier name, which contains a space, is
        // stored verbatim.
        assertEquals(1, passport.addPassenger("", 1, "110101199001011235", id).getCode());
        List<?> list = (List<?>) passport.getPassengerList(id).getData();
        assertEquals(1, list.size());
        SeatInfo p = (SeatInfo) list.get(0);
        assertEquals("张 三", p.getName());
        assertEquals(1, p.getIdCardType());
        // The edit is addressed by passenger id alone and replaces the name, id card type and id
        // number together.
        assertEquals(0, passport.editPassenger("张三丰", 2, "G1234567", p.getId()).getCode());
        p = (SeatInfo) ((List<?>) passport.getPassengerList(id).getData()).get(0);
        assertEquals("张三丰", p.getName());
        assertEquals("G1234567", p.getIdNumber());
        assertEquals("删除成功", passport.deletePassenger(id, p.getId()).getMessage());
        // Deleting the same passenger a second time no longer returns the success message.
        assertFalse("删除成功".equals(passport.deletePassenger(id, p.getId()).getMessage()));
        assertTrue(((List<?>) passport.getPassengerList(id).getData()).isEmpty());

        passport.addContact("王五", "13600000003", id);
        ChooseContactsActivity screen = new ChooseContactsActivity();
        // The inner task is created on a bare activity instance with no lifecycle, and fetch runs
        // synchronously here.
        HttpResult contacts = screen.new LoadContactsTask().fetch(id);
        List<?> found = (List<?>) contacts.getData();
        assertEquals(1, found.size());
        assertEquals("王五", ((AccountInfo) found.get(0)).getName());
        assertEquals("13600000003", ((AccountInfo) found.get(0)).getPhone());
        // An unknown user id yields an empty list rather than null data.
        assertTrue(((List<?>) screen.new LoadContactsTask().fetch("99999").getData()).isEmpty());
    }

    @Test
    public void searchGivesTrainsWithSeatsAndFiltersOrNone() {
        TicketQuery all = search("北京", "上海", "0");
        List<?> trains = all.getTrainList();
        assertTrue(trains.size() >= 3);
        for (Object o : trains) {
            Train t = (Train) o;
            assertTrue(t.getSpanMinute() > 0);
            assertNotNull(t.getTicketInfo());
            // The fromstation filter only has to start with the searched city, since a train may
            // leave from any station in that city.
            assertTrue(((String) t.getFilters().get("fromstation")).startsWith("北京"));
        }
        Train g = firstTrain("G"), t = firstTrain("T");
        // The G train must have a second-class fare and a hard seat value of exactly -1, while the
        // T train must have a positive hard seat fare.
        assertTrue(g.getSecondClassSeat() > 0 && g.getHardSeat() == -1 && t.getHardSeat() > 0);
        assertEquals(1f, (Float) g.getDiscountMap().get("edz"), 0);
        // With an edz discount of 1, the total price of the G train must equal its second-class
        // fare within 0.5.
        assertEquals(g.getSecondClassSeat(), g.getTotalPrice(), 0.5f);
        assertTrue(((Map<?, ?>) all.getExtraParams().get("traintypes")).containsKey("T"));
        assertEquals(6, all.getResultList().size());
        // This agent price of 5 matches the 5 that order adds when insureIndex is 0.
        assertEquals("5", all.getForceInsure().get("sAgentPrice"));

        List<?> fast = search("北京", "上海", "1").getTrainList();
        // gaotie=1 must return a non-empty strict subset of the gaotie=0 result, and every code in
        // it must start with G or D.
        assertTrue(fast.size() > 0 && fast.size() < trains.size());
        for (Object o : fast)
            assertTrue(((Train) o).getTrainCode().matches("[GD].*"));
        TicketQuery none = search("北京", "拉萨", "0");
        assertTrue(none.getTrainList().isEmpty());
        // getFailed may be null, so Boolean.TRUE.equals is used; it accepts both null and false.
        assertFalse(Boolean.TRUE.equals(none.getFailed()));
    }

    @Test
    public void stopsOfATrainOnBothHosts() {
        // Two screens fetch stop lists from different hosts. The test requires the same stop count
        // from both and null, not an empty list, for an unknown train code.
        List<PassengerInfo> stops = new TrainSwitchActivity().new FetchSitesTask()
                .fetchSites("http://timetable.example/get_traininfo_by_traincode/?traincode=G11");
        assertEquals("北京南", stops.get(0).getName());
        assertEquals("上海虹桥", stops.get(stops.size() - 1).getName());
        assertEquals("1318", stops.get(stops.size() - 1).getDistance());
        List<PassengerInfo> same = new LineSwitchActivity().new SiteLoadTask()
                .fetchSites("http://trains.example/cshike/get_traininfo_by_traincode/?traincode=G11");
        assertEquals(stops.size(), same.size());
        assertNull(new TrainSwitchActivity().new FetchSitesTask()
                .fetchSites("http://timetable.example/get_traininfo_by_traincode/?traincode=X999"));
    }

    @Test
    public void ordersSubmitListDetailAndDelete() {
        String user = signIn();
        TrainQuery order = order(firstTrain("T"), "硬座", 1);
        HttpResult submitted = orders.submitOrder(order);
        assertEquals(200, submitted.getCode());
        // submitOrder stores the server's order id on the object passed in, so the id is read only
        // after submitting.
        String orderId = order.getOrderId();

        List<?> list = (List<?>) orders.getOrderList(user).getData();
        assertEquals(1, list.size());
        TrainQuery listed = (TrainQuery) list.get(0);
        assertEquals(orderId, listed.getOrderId());
        assertEquals("未支付", listed.getStatusText());
        assertEquals(order.getExpectInfo().getTotalPrice(), listed.getExpectInfo().getTotalPrice(), 0.01f);

        TrainQuery detail = (TrainQuery) orders.getOrderDetail(orderId).getData();
        assertEquals("赵六", detail.getContactName());
        assertEquals("张三", ((SeatInfo) detail.getPassengers().get(0)).getName());
        assertEquals("硬座", detail.getExpectInfo().getSeatNames().get(0));
        assertEquals(20f, detail.getExpectInfo().getInsurePrice(), 0);
        // Real info is null until the order is paid. The payOrder call with "0" answers 200 while
        // the order is still unpaid.
        assertNull(detail.getRealInfo());
        assertEquals(200, orders.payOrder(orderId, "0", user).getCode());

        // Unknown order ids give 999 from detail and 1 from delete.
        assertEquals(999, orders.getOrderDetail("424242").getCode());
        assertEquals(1, orders.deleteOrder(user, "424242").getCode());
        assertEquals(0, orders.deleteOrder(user, orderId).getCode());
        assertTrue(((List<?>) orders.getOrderList(user).getData()).isEmpty());

        // With the server stopped, submitting yields 999. The finally block restarts it even if
        // the assertion fails, so later tests still have a server.
        BackendServer.stop();
        try {
            assertEquals(999, orders.submitOrder(order).getCode());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void cardPaymentPaysOnlyWhenAccepted() throws Exception {
        String user = signIn();
        TrainQuery order = order(firstTrain("G"), "二等座", 0);
        orders.submitOrder(order);
        String id = order.getOrderId(), phone = "13500000004";
        assertEquals(200, ResponseParser.parsePayToken(alipay(id, user)).getCode());
        // tenpay returns XML whose token_id must be at least 32 characters long.
        assertTrue(XmlParser.parseXml(tenpay(id, user)).get("token_id").length() >= 32);

        PayFengfuActivity screen = new PayFengfuActivity();
        // The validate id comes back as data, and the SMS code is read from the server for the
        // card phone, not for the account mobile.
        HttpResult sent = screen.new SendCodeTask().sendMessageRequest(id, phone, "ICBC", user, "6222000011112222");
        assertEquals(200, sent.getCode());
        String validateId = (String) sent.getData(), code = BackendServer.lastSmsCode(phone);
        // Payment acceptance starts switched off, so even the correct code is refused with the
        // failure message, and payOrder still sees the order as unpaid.
        HttpResult refused = pay(screen, id, phone, user, validateId, code);
        assertEquals("支付失败,请稍后重试!", refused.getMessage());
        assertEquals(200, orders.payOrder(id, "0", user).getCode());
        assertEquals("验证码错误", pay(screen, id, phone, user, validateId, "000000x").getMessage());

        // Once acceptance is switched on, the same code pays the order. Every other payment path
        // then reports it as paid: payOrder and alipay give 101, and tenpay returns err_info.
        BackendServer.setPaymentAccepted(true);
        assertEquals(200, pay(screen, id, phone, user, validateId, code).getCode());
        assertEquals(101, orders.payOrder(id, "0", user).getCode());
        assertEquals(101, ResponseParser.parsePayToken(alipay(id, user)).getCode());
        assertNotNull(XmlParser.parseXml(tenpay(id, user)).get("err_info"));
        TrainQuery paid = (TrainQuery) orders.getOrderDetail(id).getData();
        assertEquals("已支付", paid.getStatusText());
        // One passenger yields exactly one ticket number.
        assertEquals(1, paid.getRealInfo().getTicketNumbers().size());
    }

    @Test
    public void feedbackVersionAndPushBinding() throws Exception {
        HttpResult sent = new FeedbackActivity().new FeedbackTask().sendFeedback("查询很快", "13800000001", "a@b.example");
        assertEquals(0, sent.getCode());
        // The feedback list must contain only this entry, so nothing is left from earlier tests.
        assertEquals(List.of("查询很快"), BackendServer.feedback());

        BackendServer.setLatestVersion("2.3");
        HttpResult version = AppUpdater.fetchVersionInfo();
        assertEquals(0, version.getCode());
        ContactInfo info = (ContactInfo) version.getData();
        assertEquals("2.3", info.getVersion());
        // The body is read as ISO-8859-1, which maps each byte to one char, and must start with
        // PK, the ZIP file signature.
        assertTrue(HttpRequest.get(info.getUrl()).readBody("ISO-8859-1").startsWith("PK"));

        Application app = RuntimeEnvironment.getApplication();
        signIn();
        // Right after signIn the binding flag is still false. onBind completes asynchronously, so
        // the loop idles the main looper for up to 5 seconds until the flag is set.
        assertFalse(AppPrefs.isBound(app));
        new MyPushMessageReceiver().onBind(app, 0, "app", "push-user-1", "channel-1", "req");
        for (long end = System.currentTimeMillis() + 5000; !AppPrefs.isBound(app) && System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(AppPrefs.isBound(app));
    }

    @Test
    public void everyHostTheCodeCallsStaysOnThisMachine() throws Exception {
        Set<String> hosts = new TreeSet<>();
        // The capture stops at the first character outside letters, digits, dots and hyphens, so
        // ports and paths are excluded from the host.
        Pattern url = Pattern.compile("https?://([A-Za-z0-9.-]+)");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList()))
                for (Matcher m = url.matcher(Files.readString(f)); m.find();)
                    hosts.add(m.group(1));
        }
        // Requiring more than 10 hosts guards against a wrong source path, which would make the
        // loop check nothing.
        assertTrue(hosts.size() > 10);
        for (String host : hosts)
            assertTrue(host, InetAddress.getByName(host).isLoopbackAddress());
        try {
            InetAddress.getByName("www.example.com");
            fail("a host outside the hosts file resolved");
        } catch (UnknownHostException expected) {
        }
    }

    private static TicketQuery search(String from, String to, String gaotie) {
        String url = "http://api.trains.example/svc/svc_mobile/trainlineService/?from=" + URLEncoder.encode(from)
                + "&to=" + URLEncoder.encode(to) + "&isd=0&date=" + DATE + "&deflate=0&yupiao=1&gaotie=" + gaotie;
        // Runs the screen's search task directly, with station names URL-encoded and the fixed
        // date. gaotie is passed through as "0" or "1".
        return new TrainResultActivity().new TrainSearchTask().fetchTrains(url);
    }

    private static Train firstTrain(String type) {
        // Repeats the full Beijing–Shanghai search on every call and returns the first train, in
        // list order, whose code starts with the prefix. If none matches, an AssertionError fails
        // the test.
        for (Object o : search("北京", "上海", "0").getTrainList())
            if (((Train) o).getTrainCode().startsWith(type))
                return (Train) o;
        throw new AssertionError("no " + type + " train");
    }

    /** Registers a user and signs them in as the screens do (profile userId = server id). */
    private String signIn() {
        // Uses the fixed MOBILE, so it can run only once per test before registration hits the
        // duplicate-number case.
        String id = ((TicketOrder) passport.register(MOBILE, "pw").getData()).getId();
        GHCApplication.profile.setUserId(id);
        GHCApplication.profile.setUserType(1);
        return id;
    }

    /** An order as TrainBookActivity.createOrder builds it: one passenger, contact 赵六. */
    private static TrainQuery order(Train train, String seat, int insureIndex) {
        TrainQuery order = new TrainQuery();
        RouteInfo info = new RouteInfo();
        info.setTrain(train);
        info.setSeatCodes(List.of(AppConfig.seatNameCodes.get(seat)));
        info.setTravelDate(DATE);
        // Only 硬座 selects the hard seat fare; any other seat name uses the second-class fare.
        float fare = seat.equals("硬座") ? train.getHardSeat() : train.getSecondClassSeat();
        // Index 0 adds 5, and any other index adds 20 per step: a hard seat fare of 100 with index
        // 1 totals 120. This 20 is the insure price the order test expects back.
        info.setTotalPrice(fare + (insureIndex == 0 ? 5 : 20 * insureIndex));
        order.setExpectInfo(info);
        order.setInsureIndex(insureIndex);
        SeatInfo p = new SeatInfo();
        p.setName("张三");
        p.setIdCardType(1);
        p.setIdNumber("110101199001011234");
        order.setPassengers(List.of(p));
        order.setContactName("赵六");
        order.setContactPhone("13800000009");
        return order;
    }

    private static HttpResult pay(PayFengfuActivity screen, String id, String phone, String user, String validateId, String code) {
        // The card number, CVV, expiry and id number are fixed, so only the order, phone, user,
        // validate id and code change between calls.
        return screen.new PayTask().firstPayRequest(id, phone, "ICBC", user, "6222000011112222", "123", "1228",
                "%E5%BC%A0%E4%B8%89", validateId, code, "110101199001011234");
    }

    private static String alipay(String id, String user) {
        return get("http://www.ticketapp.example/www/clientalipayorderpay?orderid=" + id + "&userid=" + user);
    }

    private static String tenpay(String id, String user) {
        return get("http://www.ticketapp.example/www/clienttenpayreturntokenid/?orderid=" + id + "&userid=" + user);
    }

    private static String get(String url) {
        try {
            // Sends a plain GET with a LANG header. An IOException is rethrown as an
            // AssertionError so callers can use the body inside an expression.
            return HttpRequest.get(url).header("LANG", "zh_CN").execute();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
