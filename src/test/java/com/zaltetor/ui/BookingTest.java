package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetor.AppHost;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.TicketQuery;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.PassportClient;
import com.zaltetor.util.ResponseParser;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Booking (issue 6): the booking screen and the passenger, contact and insurance screens. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private static final String DATE = LocalDate.now().plusDays(3).toString();

    @Before
    public void setUp() {
        AppHost.startBackend();
        GHCApplication.profile = new UserProfile();
        AppConfig.trainNoList.clear();
    }

    @Test
    public void signedInBookingWithPassengersContactAndInsurance() throws Exception {
        signIn("13800000001");
        TrainBookActivity book = openBooking("G11", "二等座");
        assertEquals("北京南", text(book, R.id.tv_book_infor_from_station));
        assertEquals("￥553.0", text(book, R.id.tv_book_infor_price));
        assertEquals("订单总额:￥0.0", text(book, R.id.tv_book_pay_text));

        book.findViewById(R.id.iv_book_passenger_add).performClick();
        IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(4, pick.requestCode);
        ChoosePassengerActivity choose = Robolectric.buildActivity(ChoosePassengerActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) choose.findViewById(R.id.gridview);
        until(() -> grid.getAdapter() != null);
        addPassenger(choose, "张三", 1, "C1234567");
        until(() -> grid.getAdapter().getCount() == 2);
        addPassenger(choose, "李四", 0, "110101199001011234");
        until(() -> grid.getAdapter().getCount() == 3);
        for (int i = 0; i < 2; i++)
            cell(grid, i).findViewById(R.id.choose_layout).performClick();
        choose.findViewById(R.id.CommonTitleViewCompleted).performClick();
        shadowOf(book).receiveResult(pick.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("乘客1:张三 港澳通行证C1234567 乘客2:李四 二代身份证110101199001011234 ",
                dump(book.findViewById(R.id.ll_book_passenger)));
        assertEquals("20元保50万*2人", text(book, R.id.tv_book_count));
        assertEquals("订单总额:￥1146.0", text(book, R.id.tv_book_pay_text));

        book.findViewById(R.id.iv_book_contact_add).performClick();
        IntentForResult pickContact = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(18, pickContact.requestCode);
        ChooseContactsActivity contacts = Robolectric.buildActivity(ChooseContactsActivity.class, pickContact.intent).setup().get();
        ListView list = (ListView) contacts.findViewById(R.id.common_contects);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        contacts.findViewById(R.id.iv_contect_add).performClick();
        IntentForResult add = shadowOf(contacts).getNextStartedActivityForResult();
        AddContectActivity addScreen = Robolectric.buildActivity(AddContectActivity.class, add.intent).setup().get();
        ((EditText) addScreen.findViewById(R.id.contect_name_edit)).setText("王五");
        ((EditText) addScreen.findViewById(R.id.contect_no_edit)).setText("13900000009");
        addScreen.findViewById(R.id.ll_more_login_out).performClick();
        until(addScreen::isFinishing);
        shadowOf(contacts).receiveResult(add.intent, shadowOf(addScreen).getResultCode(), null);
        until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("王五 13900000009 ", dump(row));
        list.performItemClick(row, 0, 0);
        shadowOf(book).receiveResult(pickContact.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("王五", text(book, R.id.et_book_name));
        assertEquals("13900000009", text(book, R.id.et_book_phonenumber));

        book.findViewById(R.id.rl_book_baoxian).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("40元保100万*2人", text(book, R.id.tv_book_count));
        assertEquals("订单总额:￥1186.0", text(book, R.id.tv_book_pay_text));

        book.findViewById(R.id.tv_book_pay_btn).performClick();
        Intent[] pay = new Intent[1];
        until(() -> (pay[0] = shadowOf(book).getNextStartedActivity()) != null);
        assertEquals(PaySwitchActivity.class.getName(), pay[0].getComponent().getClassName());
        TrainQuery order = (TrainQuery) pay[0].getSerializableExtra("order");
        JSONObject stored = storedOrder(order.getFromStation());
        System.out.println(stored);
    }

    // ---- helpers ----

    private static void addPassenger(Activity chooser, String name, int type, String no) throws Exception {
        GridView grid = (GridView) chooser.findViewById(R.id.gridview);
        cell(grid, grid.getAdapter().getCount() - 1).findViewById(R.id.rl_iterm_add_passenger).performClick();
        IntentForResult add = shadowOf(chooser).getNextStartedActivityForResult();
        AddPassengerActivity screen = Robolectric.buildActivity(AddPassengerActivity.class, add.intent).setup().get();
        ((EditText) screen.findViewById(R.id.passenger_name_edit)).setText(name);
        ((EditText) screen.findViewById(R.id.passenger_no_edit)).setText(no);
        screen.findViewById(R.id.passenger_type_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(type);
        screen.findViewById(R.id.ok_btn).performClick();
        until(() -> screen.isFinishing());
        shadowOf(chooser).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The stand-in's stored order, as its detail service gives it. */
    private static JSONObject storedOrder(String id) throws Exception {
        return new JSONObject(HttpRequest.get("http://passport.trainbooking.example/mobileservice/detail/?orderid=" + id).execute());
    }

    private static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    private static void signIn(String mobile) {
        TicketOrder account = (TicketOrder) new PassportClient().register(mobile, "secret").getData();
        UserProfile user = new UserProfile();
        user.setUsername(account.getOrderNo());
        user.setRealName(account.getPassengerName());
        user.setIdNumber(account.getIdNumber());
        user.setAvatarUrl(account.getFromStation());
        user.setUserType(1);
        GHCApplication.profile = user;
    }

    /** Searches Beijing to Shanghai on the stand-in and opens the train's booking screen for a seat. */
    private static TrainBookActivity openBooking(String code, String seat) throws Exception {
        String body = HttpRequest.get("http://api.trains.example/svc/svc_mobile/trainlineService/?from=" + URLEncoder.encode("北京", "UTF-8")
                + "&to=" + URLEncoder.encode("上海", "UTF-8") + "&isd=&date="
                + DATE + "&deflate=0&yupiao=1&gaotie=0").header("LANG", "zh_CN").execute();
        TicketQuery result = ResponseParser.parseSearchResult(body);
        Train train = null;
        for (Object t : result.getStationList())
            if (((Train) t).getTrainCode().equals(code))
                train = (Train) t;
        Intent intent = new Intent().putExtra("date", DATE).putExtra("train", train).putExtra("trainCode", code)
                .putExtra("forceInsure", result.getResultMap()).putExtra("insureName", result.getResultList());
        TrainSwitchActivity sw = Robolectric.buildActivity(TrainSwitchActivity.class, intent).setup().get();
        ViewGroup seats = (ViewGroup) sw.findViewById(R.id.seat_list_view);
        for (int i = 0; i < seats.getChildCount(); i++) {
            View buy = seats.getChildAt(i).findViewById(R.id.item_seat_buy_btn);
            if (seat.equals(buy.getTag()))
                buy.performClick();
        }
        Intent next = shadowOf(sw).getNextStartedActivity();
        return Robolectric.buildActivity(TrainBookActivity.class, next).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dump(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(dump(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
