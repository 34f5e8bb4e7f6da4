/*
 * Drives the booking flow under Robolectric against a locally started backend. A parsed search
 * result opens a train's seat row, which starts TrainBookActivity; each screen the app then starts
 * is built by hand from the intent it was started with, and its result is handed back through the
 * shadow activities. openBooking and search set up the booking screen, addPassenger and
 * guestPassenger fill the pickers, giveBack returns results, and storedOrder reads what the
 * backend saved after pay. Tests share static state in GHCApplication.profile and
 * AppConfig.trainNoList, which setUp resets, and until pumps the main looper while background
 * requests finish.
 */
package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltetor.AppHost;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.TicketQuery;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ResponseParser;

import backend.BackendServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Booking (issue 6): the booking screen opened from a train's seat row, the passenger, contact,
 * id-card and insurance screens around it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * An ISO date string three days ahead, so the search asks for a future day; the tests slice it
     * by character position for the month and day labels.
     */
    private static final String DATE = LocalDate.now().plusDays(3).toString();

    /**
     * Runs before every test so one test's sign-in or booked trains never leak into the next: a
     * fresh UserProfile is a guest, and the train-number list starts empty.
     */
    @Before
    public void setUp() {
        AppHost.startBackend();
        GHCApplication.profile = new UserProfile();
        AppConfig.trainNoList.clear();
    }

    /**
     * Signed-in path: two passengers from the network picker, a contact added through the contact
     * screens, and a changed insurance option, checked both on screen and in the order the backend
     * stored.
     */
    @Test
    public void signedInBookingWithPassengersContactAndInsurance() throws Exception {
        signIn("13800000001");
        TrainBookActivity book = openBooking(search(), "G11", "二等座");
        // For an ISO date, characters 5 and 6 are the month and everything from character 8 is the
        // day, which is how the booking header splits the date across its two labels.
        assertEquals(DATE.substring(5, 7) + "月" + DATE.substring(8) + "日",
                text(book, R.id.tv_book_date_month) + text(book, R.id.tv_book_date_day));
        assertEquals("北京南 上海虹桥 G11 二等座 ￥553.0", text(book, R.id.tv_book_infor_from_station) + " "
                + text(book, R.id.tv_book_infor_to_station) + " " + text(book, R.id.tv_book_infor_trains) + " "
                + text(book, R.id.tv_book_infor_seat) + " " + text(book, R.id.tv_book_infor_price));
        // With no passenger yet, the total is zero even though a seat price is shown.
        assertEquals("订单总额:￥0.0", text(book, R.id.tv_book_pay_text));

        book.findViewById(R.id.iv_book_passenger_add).performClick();
        IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        // The signed-in add button starts ChoosePassengerActivity with request code 4; the guest
        // test below sees 13 for the in-memory picker.
        assertEquals(4, pick.requestCode);
        ChoosePassengerActivity choose = Robolectric.buildActivity(ChoosePassengerActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) choose.findViewById(R.id.gridview);
        // The picker fills its grid from a background request, so the adapter is null until that
        // answer reaches the main looper.
        until(() -> grid.getAdapter() != null);
        addPassenger(choose, "张三", 1, "C1234567");
        // The grid always ends in an add cell, so one added passenger gives a count of 2 and two
        // give 3.
        until(() -> grid.getAdapter().getCount() == 2);
        addPassenger(choose, "李四", 0, "110101199001011234");
        until(() -> grid.getAdapter().getCount() == 3);
        // Cell 0 reads as name, card type and number; the type shown comes from dialog row 1
        // chosen in addPassenger.
        assertEquals("张三 港澳通行证 C1234567 ", texts(cell(grid, 0)));
        for (int i = 0; i < 2; i++)
            cell(grid, i).findViewById(R.id.choose_layout).performClick();
        choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
        giveBack(book, pick, choose);
        // Passengers are listed on the booking screen in the order they were picked.
        assertEquals("乘客1:张三 港澳通行证C1234567 乘客2:李四 二代身份证110101199001011234 ",
                texts(book.findViewById(R.id.ll_book_passenger)));
        assertEquals("20元保50万*2人", text(book, R.id.tv_book_count));
        // The total is two fares plus the default insurance for two people: 553 × 2 = 1106, plus
        // 20 × 2 = 40, gives 1146.
        assertEquals("订单总额:￥1146.0", text(book, R.id.tv_book_pay_text));

        book.findViewById(R.id.iv_book_contact_add).performClick();
        IntentForResult pickContact = shadowOf(book).getNextStartedActivityForResult();
        // The contact add button starts ChooseContactsActivity with request code 18.
        assertEquals(18, pickContact.requestCode);
        ChooseContactsActivity contacts = Robolectric.buildActivity(ChooseContactsActivity.class, pickContact.intent).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.common_contects);
        // The contact screen shows a loading dialog while it fetches; waiting for it to close
        // means the first fetch has finished.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        contacts.findViewById(R.id.iv_contect_add).performClick();
        IntentForResult add = shadowOf(contacts).getNextStartedActivityForResult();
        AddContectActivity addScreen = Robolectric.buildActivity(AddContectActivity.class, add.intent).setup().get();
        ((EditText) addScreen.findViewById(R.id.contect_name_edit)).setText("王五");
        ((EditText) addScreen.findViewById(R.id.contect_no_edit)).setText("13900000009");
        // The save button of the add-contact screen; the screen finishes only after its request
        // returns, hence the wait below.
        addScreen.findViewById(R.id.ll_more_login_out).performClick();
        until(addScreen::isFinishing);
        giveBack(contacts, add, addScreen);
        // The new contact appears only after the contact screen reloads its list from the backend.
        until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王五 13900000009 ", texts(row));
        list.performItemClick(row, 0, 0);
        giveBack(book, pickContact, contacts);
        assertEquals("王五 13900000009", text(book, R.id.et_book_name) + " " + text(book, R.id.et_book_phonenumber));

        book.findViewById(R.id.rl_book_baoxian).performClick();
        // Dialog row 2 is the 40-per-person option, so insurance rises from 40 to 80 and the total
        // from 1146 to 1186.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("40元保100万*2人", text(book, R.id.tv_book_count));
        assertEquals("订单总额:￥1186.0", text(book, R.id.tv_book_pay_text));

        book.findViewById(R.id.tv_book_pay_btn).performClick();
        Intent pay = started(PaySwitchActivity.class);
        // Pay starts PaySwitchActivity and closes the booking screen.
        assertTrue(book.isFinishing());
        JSONObject stored = storedOrder(pay);
        // The stored order keeps the contact, the whole total and the insurance fee, 40 × 2 = 80,
        // as strings.
        assertEquals("王五 13900000009 1186 80", stored.getString("linkman") + " " + stored.getString("phone") + " "
                + stored.getJSONObject("expect").getString("totalmoney") + " "
                + stored.getJSONObject("expect").getString("feeinsurance"));
        // Types are stored as codes, not as picker rows: row 1 becomes 3 and row 0 becomes 1.
        assertEquals("张三 3 李四 1 ", passengers(stored));
    }

    /**
     * Guest path: passengers live only in memory in ChoosePassengerNoNetActivity, and the contact
     * comes from the phone's own contacts through an ACTION_PICK result.
     */
    @Test
    public void guestBookingWithInMemoryPassengersAndPhoneContact() throws Exception {
        TrainBookActivity book = openBooking(search(), "T109", "硬座");
        book.findViewById(R.id.iv_book_passenger_add).performClick();
        IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(13, pick.requestCode);
        ChoosePassengerNoNetActivity choose = Robolectric.buildActivity(ChoosePassengerNoNetActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) choose.findViewById(R.id.gridview);
        addPassenger(choose, "赵六", 3, "E7654321");
        addPassenger(choose, "孙七", 0, "110101199202022345");
        addPassenger(choose, "周八", 0, "110101199303033456");
        // Three passengers plus the add cell.
        assertEquals(4, grid.getAdapter().getCount());
        // a new passenger comes back selected; a selected one can't be edited or deleted
        cell(grid, 1).findViewById(R.id.choose_layout).performClick();
        cell(grid, 1).findViewById(R.id.ib_edit).performClick();
        IntentForResult edit = shadowOf(choose).getNextStartedActivityForResult();
        EditPassengerActivity editScreen = Robolectric.buildActivity(EditPassengerActivity.class, edit.intent).setup().get();
        // The edit screen opens filled with the passenger's current name.
        assertEquals("孙七", text(editScreen, R.id.passenger_name_edit));
        ((EditText) editScreen.findViewById(R.id.passenger_name_edit)).setText("孙九");
        editScreen.findViewById(R.id.ok_btn).performClick();
        giveBack(choose, edit, editScreen);
        // Reselects the edited passenger and unselects the third one so it can be deleted.
        cell(grid, 1).findViewById(R.id.choose_layout).performClick();
        cell(grid, 2).findViewById(R.id.choose_layout).performClick();
        cell(grid, 2).findViewById(R.id.ib_delete).performClick();
        // The delete asks for confirmation in a dialog; confirming removes the cell.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("赵六 护照通行证 E7654321 孙九 二代身份证 110101199202022345 ", texts(cell(grid, 0)) + texts(cell(grid, 1)));
        assertEquals(3, grid.getAdapter().getCount());
        choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
        giveBack(book, pick, choose);
        // Only the two passengers still selected reach the booking screen.
        assertEquals(2, ((ViewGroup) book.findViewById(R.id.ll_book_passenger)).getChildCount());

        book.findViewById(R.id.iv_book_contact_add).performClick();
        IntentForResult phone = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, phone.intent.getAction());
        // Registering the provider under the contacts authority makes the app's phone-number query
        // land in PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        shadowOf(book).receiveResult(phone.intent, Activity.RESULT_OK, contact(7));
        // The provider row holds the number with a +86 prefix and spaces and the name with a
        // space; the screen shows both with those removed.
        assertEquals("吴一 13900000007", text(book, R.id.et_book_name) + " " + text(book, R.id.et_book_phonenumber));

        book.findViewById(R.id.tv_book_pay_btn).performClick();
        JSONObject stored = storedOrder(started(PaySwitchActivity.class));
        // With the default insurance the guest total comes to 394 for two passengers.
        assertEquals("吴一 394", stored.getString("linkman") + " " + stored.getJSONObject("expect").getString("totalmoney"));
        // Dialog row 3 is stored as type 5; an edited passenger keeps the edited name.
        assertEquals("孙九 1 赵六 5 ", passengers(stored));
        // Paying as a guest with a number that has no account leaves the profile signed in, type
        // 1, and saves the contact number under "mobile" in the "user" preferences.
        assertEquals(1, GHCApplication.profile.getUserType());
        assertEquals("13900000007", RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("mobile", null));
    }

    @Test
    public void signedInEditAndDeletePassenger() throws Exception {
        signIn("13800000002");
        // Seeded through the client before the picker opens, so the grid starts with this
        // passenger in cell 0 followed by the add cell.
        new PassportClient().addPassenger("钱一", 1, "110101198001011111", GHCApplication.profile.getUserId());
        TrainBookActivity book = openBooking(search(), "G1", "一等座");
        book.findViewById(R.id.iv_book_passenger_add).performClick();
        ChoosePassengerActivity choose = Robolectric.buildActivity(ChoosePassengerActivity.class,
                shadowOf(book).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = (GridView) choose.findViewById(R.id.gridview);
        until(() -> grid.getAdapter() != null);
        cell(grid, 0).findViewById(R.id.ib_edit).performClick();
        IntentForResult edit = shadowOf(choose).getNextStartedActivityForResult();
        EditPassengerActivity editScreen = Robolectric.buildActivity(EditPassengerActivity.class, edit.intent).setup().get();
        // The edit screen is the add screen with a different title, so the title tells which mode
        // opened.
        assertEquals(getString(R.string.edit_passenger), text(editScreen, R.id.TextViewTitle));
        ((EditText) editScreen.findViewById(R.id.passenger_no_edit)).setText("");
        editScreen.findViewById(R.id.ok_btn).performClick();
        // An empty card number is refused with a toast and the screen stays open.
        assertEquals(getString(R.string.notice_no_passenger_no), ShadowToast.getTextOfLatestToast());
        ((EditText) editScreen.findViewById(R.id.passenger_no_edit)).setText("G99887766");
        editScreen.findViewById(R.id.passenger_type_text).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
        editScreen.findViewById(R.id.ok_btn).performClick();
        until(editScreen::isFinishing);
        giveBack(choose, edit, editScreen);
        // The grid reloads from the backend after the edit returns, so the wait polls until the
        // new type and number show.
        until(() -> texts(cell(grid, 0)).equals("钱一 护照通行证 G99887766 "));

        cell(grid, 0).findViewById(R.id.ib_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        until(() -> grid.getAdapter().getCount() == 1);
        assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
        // The deletion reached the backend: the passenger list there is now empty.
        assertEquals(0, ((List<?>) new PassportClient().getPassengerList(GHCApplication.profile.getUserId())
                .getData()).size());
    }

    /**
     * The backend answers the passenger list with the JSON literal null; the client must turn that
     * into a 200 result with no data rather than fail.
     */
    @Test
    public void passengerListAnsweredWithNullHasNoPassengers() throws Exception {
        // The regular backend is stopped so the temporary server can bind the same port, 80 on the
        // loopback address.
        BackendServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", ex -> {
            byte[] body = "null".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        HttpResult result;
        try {
            result = new PassportClient().getPassengerList("10001");
        } finally {
            server.stop(0);
            BackendServer.start();
        }
        assertEquals(200, result.getCode());
        assertNull(result.getData());
    }

    /**
     * Checks pay validation in order: no passenger, then no contact name, then no contact phone; a
     * phone that already has an account then sends the guest to log in.
     */
    @Test
    public void payChecksInputAndSendsAKnownPhoneToLogin() throws Exception {
        new PassportClient().register("13700000003", "secret");
        TrainBookActivity book = openBooking(search(), "D311", "二等座");
        book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key asks for confirmation; in this dialog the confirm button keeps the booking
        // screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertFalse(book.isFinishing());
        book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The cancel button of that dialog is the one that closes the booking screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(book.isFinishing());

        // A new booking screen is opened because the first one has finished.
        book = openBooking(search(), "D311", "二等座");
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        assertEquals(getString(R.string.notice_no_passenger), ShadowToast.getTextOfLatestToast());
        guestPassenger(book, "冯三");
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        assertEquals(getString(R.string.notice_no_contact_name), ShadowToast.getTextOfLatestToast());
        ((EditText) book.findViewById(R.id.et_book_name)).setText("冯三");
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        assertEquals(getString(R.string.notice_no_contact_phone), ShadowToast.getTextOfLatestToast());

        UCLoginActivity page = loginFromOrder(book, "13700000003");
        ((EditText) page.findViewById(R.id.username_edit)).setText("13700000003");
        ((EditText) page.findViewById(R.id.password_edit)).setText("secret");
        page.findViewById(R.id.login_btn).performClick();
        submitsAfterLogin(book, page);
    }

    /**
     * Same order flow, but the login uses an SMS code, and the phone typed on the booking screen
     * carries a +86 prefix that still matches the registered account.
     */
    @Test
    public void smsCodeLoginFromOrderHandsBackToBooking() throws Exception {
        new PassportClient().register("13700000004", "secret");
        TrainBookActivity book = openBooking(search(), "D311", "二等座");
        guestPassenger(book, "冯四");
        ((EditText) book.findViewById(R.id.et_book_name)).setText("冯四");
        UCLoginActivity page = loginFromOrder(book, "+8613700000004");
        page.findViewById(R.id.tv_random_code_login).performClick();
        ((EditText) page.findViewById(R.id.et_phone_number)).setText("13700000004");
        page.findViewById(R.id.tv_get_random_code).performClick();
        // The backend records the code it sent; polling waits for the background send to reach it.
        until(() -> BackendServer.lastSmsCode("13700000004") != null);
        ((EditText) page.findViewById(R.id.ev_random_code)).setText(BackendServer.lastSmsCode("13700000004"));
        page.findViewById(R.id.login_btn).performClick();
        submitsAfterLogin(book, page);
    }

    /** Pay with a known contact phone: the guest is sent to UCLoginActivity, which is opened. */
    private static UCLoginActivity loginFromOrder(TrainBookActivity book, String phone) throws Exception {
        ((EditText) book.findViewById(R.id.et_book_phonenumber)).setText(phone);
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        Intent login = started(UCLoginActivity.class);
        assertEquals(getString(R.string.exist_login), ShadowToast.getTextOfLatestToast());
        assertEquals(0, GHCApplication.profile.getUserType());
        return Robolectric.buildActivity(UCLoginActivity.class, login).setup().get();
    }

    /** The login screen's own result reaches the booking screen; paying then books for that user. */
    private static void submitsAfterLogin(TrainBookActivity book, UCLoginActivity page) throws Exception {
        until(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(book).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(getString(R.string.login_ok_submint), ShadowToast.getTextOfLatestToast());
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        // The order id is read from the TrainQuery extra passed to PaySwitchActivity.
        String id = ((TrainQuery) started(PaySwitchActivity.class).getSerializableExtra("order")).getOrderId();
        assertTrue(HttpRequest.get("http://passport.trainbooking.example/mobileservice/orderlist/?userid="
                + GHCApplication.profile.getUserId()).execute().contains(id));
    }

    /**
     * Picking a passenger and then giving back an empty selection must empty the booking screen's
     * list, and pay must then refuse for lack of passengers.
     */
    @Test
    public void signedInPickerGivenBackEmptyClearsTheBookedPassengers() throws Exception {
        signIn("13800000006");
        new PassportClient().addPassenger("钱二", 1, "110101198001012222", GHCApplication.profile.getUserId());
        TrainBookActivity book = openBooking(search(), "G1", "一等座");
        // On the second pass the passenger comes in already checked, so tapping cell 0 unchecks
        // him and an empty selection is given back.
        for (int rows = 1; rows >= 0; rows--) { // picks 钱二, then takes him off
            book.findViewById(R.id.iv_book_passenger_add).performClick();
            IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
            ChoosePassengerActivity choose = Robolectric.buildActivity(ChoosePassengerActivity.class, pick.intent).setup().get();
            GridView grid = (GridView) choose.findViewById(R.id.gridview);
            until(() -> grid.getAdapter() != null);
            cell(grid, 0).findViewById(R.id.choose_layout).performClick();
            choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
            giveBack(book, pick, choose);
            assertEquals(rows, ((ViewGroup) book.findViewById(R.id.ll_book_passenger)).getChildCount());
        }
        // With every passenger gone, the total falls back to zero.
        assertEquals("订单总额:￥0.0", text(book, R.id.tv_book_pay_text));
        ((EditText) book.findViewById(R.id.et_book_name)).setText("钱二");
        ((EditText) book.findViewById(R.id.et_book_phonenumber)).setText("13800000006");
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        assertEquals(getString(R.string.notice_no_passenger), ShadowToast.getTextOfLatestToast());
    }

    /**
     * On a route whose search result forces insurance, the count text shows copies per person, the
     * insurance row opens a description screen instead of a choice dialog, and the stored total
     * matches the screen.
     */
    @Test
    public void routeWithForcedInsuranceCountsItsCopiesAndTheStoredOrderAgrees() throws Exception {
        TrainBookActivity book = openBooking(search("北京", "广州"), "K599", "硬座");
        guestPassenger(book, "陈一");
        assertEquals("20元保50万*2份*1人", text(book, R.id.tv_book_count));
        assertEquals("订单总额:￥293.0", text(book, R.id.tv_book_pay_text));
        book.findViewById(R.id.rl_book_baoxian).performClick();
        TrainInsureDeclareActivity declare = Robolectric.buildActivity(TrainInsureDeclareActivity.class,
                started(TrainInsureDeclareActivity.class)).setup().get();
        assertEquals("保险说明", text(declare, R.id.TextViewTitle));
        assertTrue(texts(declare.getWindow().getDecorView()).contains(getString(R.string.insure_content)));
        // The stored total is the same 293 as the screen shows.
        assertEquals("293", payAsNewGuest(book).getJSONObject("expect").getString("totalmoney"));
    }

    /**
     * This class's price is shown as 205.6; the default insurance adds 20 for one passenger,
     * 225.6, and dialog row 0 replaces it with an option costing 5, giving 210.6, which is also
     * what the backend stores.
     */
    @Test
    public void discountedClassIsPricedByItsFactorUpToTheStoredOrder() throws Exception {
        TrainBookActivity book = openBooking(search("武汉", "重庆"), "D2245", "二等座");
        assertEquals("￥205.6", text(book, R.id.tv_book_infor_price));
        guestPassenger(book, "陈二");
        assertEquals("订单总额:￥225.6", text(book, R.id.tv_book_pay_text));
        book.findViewById(R.id.rl_book_baoxian).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(getString(R.string.insure_daigou) + "*1人", text(book, R.id.tv_book_count));
        assertEquals("订单总额:￥210.6", text(book, R.id.tv_book_pay_text));
        assertEquals("210.6", payAsNewGuest(book).getJSONObject("expect").getString("totalmoney"));
    }

    /** A guest pays with a contact phone that has no account yet; the stand-in's stored order. */
    private static JSONObject payAsNewGuest(TrainBookActivity book) throws Exception {
        ((EditText) book.findViewById(R.id.et_book_name)).setText("陈一");
        ((EditText) book.findViewById(R.id.et_book_phonenumber)).setText("13900000011");
        book.findViewById(R.id.tv_book_pay_btn).performClick();
        return storedOrder(started(PaySwitchActivity.class));
    }

    /**
     * With no active network, the picker shows a retry control instead of the grid; after the
     * network returns and retry is tapped, the grid loads and Done refuses more than five
     * passengers.
     */
    @Test
    public void passengerPickerRetriesWithoutNetworkAndKeepsFiveAtMost() throws Exception {
        signIn("13800000004");
        // Six passengers give a grid of seven cells with the add cell; the id numbers differ only
        // in their last digit.
        for (int i = 0; i < 6; i++)
            new PassportClient().addPassenger("乘客" + i, 1, "11010119900101000" + i, GHCApplication.profile.getUserId());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after it is cleared.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The picker needs a checkedPassenger map in its intent even when nothing is checked yet.
        Intent intent = new Intent().putExtra("checkedPassenger", new HashMap());
        ChoosePassengerActivity choose = Robolectric.buildActivity(ChoosePassengerActivity.class, intent).setup().get();
        View retry = choose.findViewById(R.id.iv_retry);
        until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(getString(R.string.notice_nonet), text(choose, R.id.tv_notice_text));
        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        GridView grid = (GridView) choose.findViewById(R.id.gridview);
        until(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null);
        assertEquals(7, grid.getAdapter().getCount());
        for (int i = 0; i < 6; i++)
            cell(grid, i).findViewById(R.id.choose_layout).performClick();
        choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
        // Six selected is over the limit: a toast shows and the picker stays open.
        assertEquals(getString(R.string.notice_passenger_is_max), ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());
        // Unchecking cell 5 leaves five, which Done accepts and returns in checkedPassenger.
        cell(grid, 5).findViewById(R.id.choose_layout).performClick();
        choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
        assertTrue(choose.isFinishing());
        assertEquals(5, ((HashMap) shadowOf(choose).getResultIntent().getSerializableExtra("checkedPassenger")).size());
    }

    /**
     * A phone contact with two numbers is returned through the contact screen to the booking
     * screen, which asks in a popup list which number to use.
     */
    @Test
    public void phoneContactWithSeveralNumbersAsksWhichOne() throws Exception {
        signIn("13800000005");
        TrainBookActivity book = openBooking(search(), "G11", "一等座");
        book.findViewById(R.id.iv_book_contact_add).performClick();
        IntentForResult pickContact = shadowOf(book).getNextStartedActivityForResult();
        ChooseContactsActivity contacts = Robolectric.buildActivity(ChooseContactsActivity.class, pickContact.intent).setup().get();
        contacts.findViewById(R.id.iv_contect_from).performClick();
        IntentForResult phone = shadowOf(contacts).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, phone.intent.getAction());
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        // Contact 8 has two numbers in PhoneContacts, so no single number can be filled in
        // directly.
        shadowOf(contacts).receiveResult(phone.intent, Activity.RESULT_OK, contact(8));
        giveBack(book, pickContact, contacts);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_contect);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("郑二:13900000082 ", texts(second));
        list.performItemClick(second, 1, 1);
        // Picking a row closes the popup and fills the contact fields with that name and number.
        assertFalse(popup.isShowing());
        assertEquals("郑二 13900000082", text(book, R.id.et_book_name) + " " + text(book, R.id.et_book_phonenumber));
    }

    /**
     * The contact list loads on an AsyncTask whose executor is held, so the background work and
     * the main-thread update can be run one at a time.
     */
    @Test
    public void contactListComesOverHttpsAndReloadChangesRowsOnlyOnTheMainThread() throws Exception {
        signIn("13800000006");
        String id = GHCApplication.profile.getUserId();
        PassportClient passport = new PassportClient();
        passport.addContact("王五", "13900000009", id);
        PausedExecutorService background = new PausedExecutorService();
        // Until runAll is called, AsyncTask work queued by the app sits in this executor and does
        // not run.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ChooseContactsActivity contacts = Robolectric.buildActivity(ChooseContactsActivity.class).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.common_contects);
        background.runAll();
        // The background result is delivered on the main looper, so rows appear only after idling
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        passport.addContact("赵六", "13900000008", id);
        BackendServer.stop();
        // The backend is restarted with its HTTP port moved to 8080; the reload below still gets
        // the new contact, which the test name ties to the contact list coming over HTTPS.
        System.setProperty("backend.http.port", "8080");
        try {
            BackendServer.start();
            contacts.loadContacts();
            background.runAll();
            // Background work alone has run: the adapter still shows the old single row.
            assertEquals(1, list.getAdapter().getCount());
            shadowOf(Looper.getMainLooper()).idle();
            // After the main looper runs, the new row is in.
            assertEquals(2, list.getAdapter().getCount());
        } finally {
            // The port setting is cleared and the backend restarted with its defaults for the
            // tests that follow.
            BackendServer.stop();
            System.clearProperty("backend.http.port");
            BackendServer.start();
        }
    }

    /**
     * ChooseCardActivity lists the card types, marks the one given by cardId and returns the
     * chosen one; the card list and the type dialog map to codes differently from their positions.
     */
    @Test
    public void chooseCardShowsEachCodeItsOwnType() throws Exception {
        GHCApplication.profile.setUserType(0);
        AddPassengerActivity add = Robolectric.buildActivity(AddPassengerActivity.class).setup().get();
        // cardId 4 is passed with request code 7; the marked row below is child 2, so code 4 sits
        // at position 2.
        add.startActivityForResult(new Intent(add, ChooseCardActivity.class).putExtra("cardId", 4), 7);
        IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        ChooseCardActivity cards = Robolectric.buildActivity(ChooseCardActivity.class, request.intent).setup().get();
        ViewGroup list = (ViewGroup) cards.findViewById(R.id.card_list);
        assertEquals("二代身份证 港澳通行证 台湾通行证 护照通行证 ", texts(list));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.item_card_image).getVisibility());
        // Only the row matching cardId shows its mark.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_card_image).getVisibility());
        list.getChildAt(1).performClick();
        giveBack(add, request, cards);
        assertEquals("港澳通行证", text(add, R.id.passenger_type_text));
        ((EditText) add.findViewById(R.id.passenger_name_edit)).setText("韩四");
        ((EditText) add.findViewById(R.id.passenger_no_edit)).setText("H1234567");
        add.findViewById(R.id.ok_btn).performClick();
        // Child 1 of the card list comes back as type 3, the same code dialog row 1 gives in the
        // booking tests.
        assertEquals(3, ((SeatInfo) shadowOf(add).getResultIntent().getSerializableExtra("passenger")).getIdCardType());
    }

    /** The phone's contacts, as ContactsContract's phone table: contact 7 has one number, 8 two. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            if (args[0].equals("7"))
                c.addRow(new Object[] { "+86 139 0000 0007", "吴 一", 1 });
            if (args[0].equals("8")) {
                c.addRow(new Object[] { "13900000081", "郑二", 2 });
                c.addRow(new Object[] { "13900000082", "郑二", 3 });
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /**
     * A contact URI ending in the id that PhoneContacts later sees as its first selection
     * argument.
     */
    private static Intent contact(int id) {
        return new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id));
    }

    /** A guest's passenger added through the in-memory picker and chosen. */
    private static void guestPassenger(TrainBookActivity book, String name) throws Exception {
        book.findViewById(R.id.iv_book_passenger_add).performClick();
        IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        ChoosePassengerNoNetActivity choose = Robolectric.buildActivity(ChoosePassengerNoNetActivity.class, pick.intent).setup().get();
        // The id number is fourteen fixed digits plus 1000 more than the size of
        // AppConfig.trainNoList, so right after setUp it ends in 1000 and is eighteen characters
        // long.
        addPassenger(choose, name, 0, "11010119850505" + (1000 + AppConfig.trainNoList.size()));
        choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
        giveBack(book, pick, choose);
    }

    /** Fills in AddPassengerActivity from the picker's add cell; type is the card_type row. */
    private static void addPassenger(Activity chooser, String name, int type, String no) throws Exception {
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        cell(grid, grid.getAdapter().getCount() - 1).findViewById(R.id.rl_iterm_add_passenger).performClick();
        IntentForResult add = shadowOf(chooser).getNextStartedActivityForResult();
        AddPassengerActivity screen = Robolectric.buildActivity(AddPassengerActivity.class, add.intent).setup().get();
        screen.findViewById(R.id.ok_btn).performClick();
        assertEquals(getString(R.string.notice_no_passenger_name), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.passenger_name_edit)).setText(name);
        ((EditText) screen.findViewById(R.id.passenger_no_edit)).setText(no);
        screen.findViewById(R.id.passenger_type_text).performClick();
        // The type picks a row of the card-type dialog by position, not a stored type code.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(type);
        screen.findViewById(R.id.ok_btn).performClick();
        // The add screen finishes once its save is done, which for the signed-in picker means
        // after a network request.
        until(screen::isFinishing);
        giveBack(chooser, add, screen);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void giveBack(Activity parent, IntentForResult request, Activity child) {
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Builds a fresh view for the position each time, so checks see the adapter's current data
     * rather than a recycled view.
     */
    private static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    /**
     * Registers the number with password "secret" through PassportClient, copies the account into
     * a new profile and marks it type 1, the signed-in type; no login screen is involved.
     */
    private static void signIn(String mobile) {
        TicketOrder account = (TicketOrder) new PassportClient().register(mobile, "secret").getData();
        UserProfile user = new UserProfile();
        user.setUserId(account.getId());
        user.setUsername(account.getUsername());
        user.setMobile(account.getMobile());
        user.setName(account.getName());
        user.setUserType(1);
        GHCApplication.profile = user;
    }

    private static TicketQuery search() throws Exception {
        return search("北京", "上海");
    }

    /** A search on the stand-in, parsed as TrainResultActivity parses it. */
    private static TicketQuery search(String from, String to) throws Exception {
        return ResponseParser.parseSearchResult(HttpRequest.get("http://api.trains.example/svc/svc_mobile/trainlineService/?from="
                + URLEncoder.encode(from, "UTF-8") + "&to=" + URLEncoder.encode(to, "UTF-8") + "&isd=&date="
                + DATE + "&deflate=0&yupiao=1&gaotie=0").header("LANG", "zh_CN").execute());
    }

    /** Opens the train's details (TrainSwitchActivity) and taps the seat row's buy button. */
    private static TrainBookActivity openBooking(TicketQuery result, String code, String seat) throws Exception {
        Train train = null;
        for (Object t : result.getTrainList())
            if (((Train) t).getTrainCode().equals(code))
                train = (Train) t;
        Intent intent = new Intent().putExtra("date", DATE).putExtra("train", train).putExtra("trainCode", code)
                .putExtra("forceInsure", result.getForceInsure()).putExtra("insureName", result.getResultList());
        TrainSwitchActivity details = Robolectric.buildActivity(TrainSwitchActivity.class, intent).setup().get();
        ViewGroup seats = (ViewGroup) details.findViewById(R.id.seat_list_view);
        for (int i = 0; i < seats.getChildCount(); i++) {
            View buy = seats.getChildAt(i).findViewById(R.id.item_seat_buy_btn);
            // Seat rows are tagged with their class label, so only the buy button of the wanted
            // class is tapped.
            if (seat.equals(buy.getTag()))
                buy.performClick();
        }
        // Waits for the booking screen the buy button started and builds it from that intent.
        return Robolectric.buildActivity(TrainBookActivity.class, started(TrainBookActivity.class)).setup().get();
    }

    /** The stand-in's stored order of the order handed to PaySwitchActivity, as its detail service gives it. */
    private static JSONObject storedOrder(Intent pay) throws Exception {
        String id = ((TrainQuery) pay.getSerializableExtra("order")).getOrderId();
        return new JSONObject(HttpRequest.get("http://passport.trainbooking.example/mobileservice/detail/?orderid=" + id).execute());
    }

    private static String passengers(JSONObject order) throws Exception {
        // the app sends its passengers in HashMap order: compare them sorted
        java.util.List<String> names = new java.util.ArrayList<>();
        // Each entry becomes "name type ", so two passengers read as two such pairs in sorted
        // order.
        for (int i = 0; i < order.getJSONArray("realnameinfo").length(); i++)
            names.add(order.getJSONArray("realnameinfo").getJSONObject(i).getString("name") + " "
                    + order.getJSONArray("realnameinfo").getJSONObject(i).getInt("type") + " ");
        java.util.Collections.sort(names);
        return String.join("", names);
    }

    /** Waits for the app to start the given screen, skipping the others started before it. */
    private static Intent started(Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda hand the matched intent back out.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The visible texts under a view, each followed by a space. */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Polls up to 10 seconds, running queued main-looper work between checks so background results
     * can land; on timeout fail throws and the test stops.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads and the local server time to answer between
            // polls.
            Thread.sleep(10);
        }
    }
}
