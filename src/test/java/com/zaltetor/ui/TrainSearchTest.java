/*
 * Drives the train-search screens end to end under Robolectric against a backend started before
 * each test. It covers the search form, the city and date pickers, the results list with its
 * sorting, filtering and day switching, and the train and line detail screens. The comparator, the
 * filter matching and the reply parser are also tested on their own. Most tests build an activity,
 * wait for its loading dialog to close by idling the main looper in a polling loop, then read the
 * shown texts back through helpers that join them into one string for a single assertion. Child
 * screens are followed through the intent the parent started, and their result intent is fed back
 * with receiveResult. Expected dates come from day(n), counted from today, so the tests hold on
 * any date.
 */
package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetor.AppHost;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.TicketQuery;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainComparator;
import com.zaltetor.util.DateUtil;
import com.zaltetor.util.QueryHistoryDb;
import com.zaltetor.util.ResponseParser;
import com.zaltetor.util.SharedCache;
import com.zaltetor.widget.CalendarView;
import com.zaltetor.widget.FilterDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 4, train search: the search form, cities, dates, results, train detail and train lines. */
@RunWith(RobolectricTestRunner.class)
public class TrainSearchTest {

    @Before
    public void setUp() {
        // Every test starts from the backend started here; the retry test stops it partway and
        // restarts it with this same call.
        AppHost.startBackend();
    }

    @Test
    public void searchFormSwapsCitiesTogglesGaotieSearchesAndListsHistory() {
        // setup() runs create, start and resume, so the form already shows its defaults: 北京 to 上海,
        // two days ahead.
        TrainHomeActivity home = Robolectric.buildActivity(TrainHomeActivity.class).setup().get();
        assertEquals("北京-上海-" + day(2), text(home, R.id.train_from) + "-" + text(home, R.id.train_to)
                + "-" + text(home, R.id.train_depart_date));
        // Swapping the cities before searching is why the intent below carries 上海 as from and 北京
        // as to.
        home.findViewById(R.id.changeCity).performClick();
        // Tapping the row, not the box itself, still checks the box, and the choice is stored in
        // the config preferences under onlyGT, which the next assertion reads back.
        home.findViewById(R.id.checkbox_ll).performClick();
        assertTrue(((CheckBox) home.findViewById(R.id.checkbox)).isChecked());
        assertTrue(home.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("onlyGT", false));
        home.findViewById(R.id.search_btn).performClick();
        // The search opens the results screen with a plain startActivity; isD travels as the
        // string 0 while onlyGT is a boolean extra.
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(TrainResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("上海 北京 " + day(2) + " 0 true", search.getStringExtra("from") + " " + search.getStringExtra("to")
                + " " + search.getStringExtra("date") + " " + search.getStringExtra("isD") + " "
                + search.getBooleanExtra("onlyGT", false));

        // A second, fresh form shows the swapped pair was stored: it opens on 上海-北京, lists that
        // pair as the first history row, and tapping the row searches again with the stored from
        // city.
        TrainHomeActivity again = Robolectric.buildActivity(TrainHomeActivity.class).setup().get();
        assertEquals("上海-北京", text(again, R.id.train_from) + "-" + text(again, R.id.train_to));
        ViewGroup history = (ViewGroup) again.findViewById(R.id.ll_search_history_iterm);
        assertEquals("上海-北京", ((TextView) history.getChildAt(0).findViewById(R.id.tv_serch_text)).getText().toString());
        history.getChildAt(0).performClick();
        assertEquals("上海", shadowOf(again).getNextStartedActivity().getStringExtra("from"));
    }

    @Test
    public void searchWithoutNetworkOffersNetworkSettings() {
        TrainHomeActivity home = Robolectric.buildActivity(TrainHomeActivity.class).setup().get();
        // Clearing the active network info makes the form see no connection before the search
        // button is pressed.
        offline(home);
        home.findViewById(R.id.search_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick(); // the "确定" slot
        // The dialog's button leads to the wireless settings action, and the empty recent list
        // shows a search refused for lack of network is not written to the history database.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(QueryHistoryDb.getInstance(home).listRecent().isEmpty());
    }

    @Test
    public void citySelectorFiltersTypedStationsSwapsAndReturnsBoth() {
        TrainHomeActivity home = Robolectric.buildActivity(TrainHomeActivity.class).setup().get();
        home.findViewById(R.id.train_from).performClick();
        // The city picker is started for a result, so its intent comes from the for-result queue;
        // it both builds the picker and later delivers the picker's result back to the form.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        CitySelectorActivity city = Robolectric.buildActivity(CitySelectorActivity.class, open).setup().get();
        ListView list = (ListView) city.findViewById(R.id.citylist);
        // With nothing typed the list holds 12 entries; a query with no match leaves one
        // placeholder item instead of an empty list.
        assertEquals(12, list.getAdapter().getCount());
        EditText from = (EditText) city.findViewById(R.id.cityFrom);
        from.setText("xyz");
        assertEquals("[该站不存在]", items(list));
        // The letters nj do not appear in either name, yet both 南京 entries match, so the filter
        // matches on more than the shown Chinese text.
        from.setText("nj");
        assertEquals("[南京, 南京南]", items(list));
        // The tapped item fills whichever field has focus, which is why the from field is focused
        // first; position 1 picks the second match, 南京南.
        from.requestFocus();
        list.performItemClick(null, 1, 1);
        assertEquals("南京南", from.getText().toString());
        // Exchanging moves 南京南 into the to field and the former to city into from; completing then
        // sets result code 9 and finishes the picker.
        city.findViewById(R.id.exchange_city).performClick();
        city.findViewById(R.id.CommonTitleViewCompleted).performClick();
        assertEquals(9, shadowOf(city).getResultCode());
        assertTrue(city.isFinishing());
        // Feeding the picker's result back with the same code fills both form fields, giving 上海
        // from and 南京南 to.
        shadowOf(home).receiveResult(open, 9, shadowOf(city).getResultIntent());
        assertEquals("上海-南京南", text(home, R.id.train_from) + "-" + text(home, R.id.train_to));
    }

    @Test
    public void dateChooserShowsTwoMonthsRefusesPastDaysAndReturnsTheDay() throws Exception {
        TrainHomeActivity home = Robolectric.buildActivity(TrainHomeActivity.class).setup().get();
        home.findViewById(R.id.train_depart_date).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        ChooseDateActivity chooser = Robolectric.buildActivity(ChooseDateActivity.class, open).setup().get();
        // The expected titles are computed from this month and the next, so the check holds on any
        // date; month is left one month ahead for the final date check.
        Calendar month = Calendar.getInstance();
        String first = DateUtil.formatDateWithPattern(month.getTime(), "yyyy-MM");
        month.add(Calendar.MONTH, 1);
        assertEquals(first + " " + DateUtil.formatDateWithPattern(month.getTime(), "yyyy-MM"),
                text(chooser, R.id.calendarTitle) + " " + text(chooser, R.id.calendarTitle1));
        CalendarView calendar = (CalendarView) chooser.findViewById(R.id.calendar);
        // On the 1st there is no earlier day in the current month's calendar, so the past-day tap
        // is skipped.
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) > 1) {
            tapDay(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
            assertEquals(chooser.getString(R.string.notice_beforenow), ShadowToast.getTextOfLatestToast());
            assertFalse(chooser.isFinishing());
        }
        // The 3rd of next month is always in the future, so this tap is accepted; the chooser sets
        // result code 16, and the form shows the day as yyyy-MM-dd.
        tapDay((CalendarView) chooser.findViewById(R.id.calendar1), 3);
        assertEquals(16, shadowOf(chooser).getResultCode());
        shadowOf(home).receiveResult(open, 16, shadowOf(chooser).getResultIntent());
        assertEquals(DateUtil.formatDateWithPattern(month.getTime(), "yyyy-MM") + "-03", text(home, R.id.train_depart_date));
    }

    @Test
    public void resultsListSortFilterAndMoveADay() {
        // results() returns only after the loading dialog closes, so the list already holds the
        // four trains in their initial order.
        TrainResultActivity result = results("北京", "上海", day(2), false);
        assertEquals("4条", text(result, R.id.train_count));
        assertEquals("[G11, G1, T109, D311]", codes(result));
        // getChildAt reads a laid-out row rather than an adapter item, so this checks what the row
        // renders: code, span, times, stations, price and seat name.
        View row = ((ListView) result.findViewById(R.id.train_list)).getChildAt(2);
        assertEquals("T109 14小时30分 19:33 北京 10:03 上海 ￥177 硬座", rowText(row));
        assertEquals(View.GONE, row.findViewById(R.id.train_no_ticket).getVisibility());
        // sort1 puts D311 first and G11 last; each tap on sort2 flips its direction, so two taps
        // give exactly reversed orders.
        result.findViewById(R.id.sort1).performClick();
        assertEquals("[D311, T109, G1, G11]", codes(result));
        result.findViewById(R.id.sort2).performClick();
        assertEquals("[G1, G11, D311, T109]", codes(result));
        result.findViewById(R.id.sort2).performClick();
        assertEquals("[T109, D311, G11, G1]", codes(result));

        // Picking 动车 on the train-type tab keeps only the D train.
        filter(result, R.id.fliter_text4, "动车");
        assertEquals("[D311]", codes(result));
        filter(result, R.id.fliter_text4, "动车", "高铁"); // the last pick shows marked: unmark it, mark another
        assertEquals("[G11, G1]", codes(result));

        // Moving a day forward reloads the list, which appears only once the loading dialog
        // closes, so the test waits for that before reading it.
        result.findViewById(R.id.ll_date_btn_right).performClick();
        waitLoaded(result);
        assertEquals(day(3), text(result, R.id.tv_date_text_center));
        assertEquals("[G11, G1]", codes(result)); // the next day's trains, the filter kept
        // The centre date opens the date chooser for a result; the test skips the chooser and
        // feeds back code 16 with an mDate extra, which is enough to load day 5.
        result.findViewById(R.id.ll_date_btn_center).performClick();
        Intent choose = shadowOf(result).getNextStartedActivityForResult().intent;
        shadowOf(result).receiveResult(choose, 16, new Intent().putExtra("mDate", day(5)));
        waitLoaded(result);
        assertEquals(day(5), text(result, R.id.tv_date_text_center));
    }

    @Test
    public void resultsShowNoticesForPastDayEmptyReplyAndNoNetwork() throws Exception {
        // The 北京-哈尔滨 search for today with onlyGT set yields no trains, so the count reads 0条 and
        // the no-data notice shows.
        TrainResultActivity today = results("北京", "哈尔滨", day(0), true);
        assertEquals("0条", text(today, R.id.train_count));
        assertEquals(today.getString(R.string.notice_nodata), text(today, R.id.notice_text));
        // Stepping back from today is refused with the before-now toast, and the shown date stays
        // today.
        today.findViewById(R.id.ll_date_btn_left).performClick();
        assertEquals(today.getString(R.string.notice_beforenow), ShadowToast.getTextOfLatestToast());
        assertEquals(day(0), text(today, R.id.tv_date_text_center));

        // Only create() runs here and the network is cut right after, before the wait that lets
        // the search finish; the notice then reads the no-network text.
        Intent search = searchIntent("北京", "上海", day(1), false);
        TrainResultActivity offline = Robolectric.buildActivity(TrainResultActivity.class, search).create().get();
        offline(offline);
        waitLoaded(offline);
        assertEquals(offline.getString(R.string.notice_nonet), text(offline, R.id.notice_text));
    }

    @Test
    public void failedFirstSearchKeepsRetryAfterFocusReturnsAndRetryLists() {
        ReflectionHelpers.setStaticField(GHCApplication.class, "instance", null); // as at the app's start
        // With the backend stopped the first search fails, yet results() still returns, because
        // the loading dialog closes either way.
        BackendServer.stop();
        TrainResultActivity failed = results("北京", "上海", day(1), false);
        failed.onWindowFocusChanged(true); // the screen gets the focus back from the loading dialog
        // The retry image must still be visible after focus returns; tapping it once the backend
        // is back reloads the same search, which then lists four trains.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.iv_retry).getVisibility());
        AppHost.startBackend();
        failed.findViewById(R.id.iv_retry).performClick();
        waitLoaded(failed);
        assertEquals("4条", text(failed, R.id.train_count));
    }

    @Test
    public void trainWithNoTicketsLeftInAnyClassShowsSoldOut() {
        // Of the two 北京-西安 trains only T69 has no ticket left in any class; badge gives 0 for a
        // hidden badge and the drawable res id otherwise.
        TrainResultActivity result = results("北京", "西安", day(2), false);
        assertEquals("[G651, T69]", codes(result));
        ListView list = (ListView) result.findViewById(R.id.train_list);
        assertEquals(0, badge(list.getChildAt(0)));
        assertEquals(R.drawable.icon_train_novotes, badge(list.getChildAt(1)));
    }

    @Test
    public void trainDetailShowsSeatsAndMarksBoardingAndAlightingStops() {
        TrainResultActivity result = results("天津", "沈阳", day(2), false);
        ListView list = (ListView) result.findViewById(R.id.train_list);
        // Clicking the first row starts the detail screen with a plain startActivity, and that
        // intent builds the detail below.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(result).getNextStartedActivity();
        TrainSwitchActivity detail = Robolectric.buildActivity(TrainSwitchActivity.class, open).setup().get();
        // The detail loads behind a dialog, so the test waits until the latest dialog is no longer
        // showing.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The search named 沈阳 but T17 gets off at 沈阳北, so the detail shows the train's actual
        // stations and times for the trip.
        assertEquals("T17 天津 18:28 沈阳北 01:52", text(detail, R.id.train_code) + " " + text(detail, R.id.from_station)
                + " " + text(detail, R.id.from_time) + " " + text(detail, R.id.to_station) + " " + text(detail, R.id.to_time));
        ViewGroup seats = (ViewGroup) detail.findViewById(R.id.seat_list_view);
        assertEquals("硬座 ￥70.0|硬卧 ￥127.0|软卧 ￥197.0|高级软卧 ￥331.0|", seatRows(seats));
        // The fourth seat row, 高级软卧, gets no click listener on its buy button, so it cannot be
        // booked from here.
        assertFalse(seats.getChildAt(3).findViewById(R.id.item_seat_buy_btn).hasOnClickListeners()); // 8 left
        ViewGroup stops = (ViewGroup) detail.findViewById(R.id.ll_train_site_iterm);
        assertEquals(6, stops.getChildCount());
        // A stop counts as marked when its name is drawn in the switch_site_title colour; out of
        // six, only the boarding and alighting stops are.
        int marked = detail.getResources().getColor(R.color.switch_site_title);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < stops.getChildCount(); i++) {
            TextView name = (TextView) stops.getChildAt(i).findViewById(R.id.tv_name);
            marks.append(name.getCurrentTextColor() == marked ? name.getText() + " " : "");
        }
        assertEquals("天津 沈阳北 ", marks.toString());
        // Buying the first class starts the booking screen and passes the seat name as the seat
        // extra.
        seats.getChildAt(0).findViewById(R.id.item_seat_buy_btn).performClick();
        Intent book = shadowOf(detail).getNextStartedActivity();
        assertEquals(TrainBookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("硬座", book.getStringExtra("seat"));
    }

    @Test
    public void trainLinesFilterAsTypedAndLineSwitchShowsTheDetail() {
        // The line picker starts with 14 lines; typed text filters them, and text with no match
        // leaves the placeholder item.
        ChooseTrainlineActivity lines = Robolectric.buildActivity(ChooseTrainlineActivity.class).setup().get();
        ListView list = (ListView) lines.findViewById(R.id.lv_line);
        assertEquals(14, list.getAdapter().getCount());
        EditText line = (EditText) lines.findViewById(R.id.et_line);
        line.setText("杭州");
        assertEquals("[D5587]", items(list));
        line.setText("Z99");
        assertEquals("[该站不存在]", items(list));
        // Picking the first match for 西安 writes that line's code, G651, into the field in place of
        // the typed station.
        line.setText("西安");
        list.performItemClick(null, 0, 0);
        assertEquals("G651", line.getText().toString());

        TrainResultActivity result = results("北京", "西安", day(2), false);
        ListView trains = (ListView) result.findViewById(R.id.train_list);
        trains.performItemClick(trains.getChildAt(0), 0, 0);
        // The intent the results list starts is redirected to LineSwitchActivity, extras kept, so
        // the line detail gets the same data the train detail would.
        Intent open = new Intent(shadowOf(result).getNextStartedActivity()).setClass(result, LineSwitchActivity.class);
        LineSwitchActivity detail = Robolectric.buildActivity(LineSwitchActivity.class, open).setup().get();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("G651", text(detail, R.id.train_code));
        // G651 lists only the two seat classes it offers, and four stops.
        assertEquals("二等座 ￥515.0|一等座 ￥816.0|", seatRows((ViewGroup) detail.findViewById(R.id.seat_list_view)));
        assertEquals(4, ((ViewGroup) detail.findViewById(R.id.ll_train_site_iterm)).getChildCount());
    }

    @Test
    public void trainComparatorOrdersByEachSortType() {
        List<Train> trains = new ArrayList<>();
        // Each row is one train: from time, to time, total price and span in minutes, coded T0 to
        // T2 by row.
        int[][] values = { { 540, 808, 553, 268 }, { 420, 738, 700, 318 }, { 1173, 603, 177, 870 } };
        for (int i = 0; i < values.length; i++) {
            Train t = new Train();
            t.setTrainCode("T" + i);
            t.setSFromTime(values[i][0]);
            t.setSToTime(values[i][1]);
            t.setTotalPrice(values[i][2]);
            t.setSpanMinute(values[i][3]);
            trains.add(t);
        }
        // Index 0 is unused since sort types run 1 to 8; the types pair up ascending and
        // descending on from time, to time, price and span. For example, type 1 orders from times
        // 420, 540, 1173 as T1 T0 T2, and type 5 orders prices 177, 553, 700 as T2 T0 T1.
        String[] expected = { "", "T1 T0 T2", "T2 T0 T1", "T2 T1 T0", "T0 T1 T2", "T2 T0 T1", "T1 T0 T2",
                "T0 T1 T2", "T2 T1 T0" };
        for (int type = 1; type <= 8; type++) {
            List<TrainComparator> sorted = new ArrayList<>();
            for (Train t : trains)
                sorted.add(new TrainComparator(type, t));
            // Each TrainComparator wraps one train with a sort type and is what gets compared, so
            // the wrappers are sorted and getTrain reads the code back.
            Collections.sort(sorted);
            StringBuilder order = new StringBuilder();
            for (TrainComparator c : sorted)
                order.append(order.length() > 0 ? " " : "").append(c.getTrain().getTrainCode());
            assertEquals("sort type " + type, expected[type], order.toString());
        }
    }

    @Test
    public void filterMatchesSeatTypesByAnyAndOtherKeysByValue() throws Exception {
        TrainResultActivity result = results("北京", "上海", day(2), false);
        String[][] cases = { // key, picked options, trains left
                { "tickettypes", "ticketYzType", "[T109]" },
                { "tickettypes", "ticketRwType ticketSwzType", "[G11, G1, T109, D311]" },
                { "traintypes", "G T", "[G11, G1, T109]" },
                { "fromtimetypes", "4", "[T109, D311]" },
                { "tostationids", "上海虹桥", "[G11, G1]" },
                { "traintypes", "", "[]" } };
        // For tickettypes a train stays if any picked seat type matches it, so two picks keep all
        // four while ticketYzType alone keeps T109; other keys match the train's own value.
        for (String[] c : cases) {
            HashMap<String, String> picked = new HashMap<>();
            for (String option : c[1].split(" "))
                if (!option.isEmpty())
                    picked.put(option, option);
            HashMap<String, Object> filter = new HashMap<>();
            filter.put(c[0], picked);
            // filterMap and refreshList are set and called directly, bypassing the dialog, so each
            // case starts from a fresh map instead of adding to the last.
            result.filterMap = filter;
            result.refreshList();
            assertEquals(c[0] + " " + c[1], c[2], codes(result));
        }
        // Two keys must both pass: of the G and D trains, only those matching from-time option 2
        // stay, which leaves the two G trains.
        HashMap<String, Object> both = new HashMap<>();
        both.put("traintypes", new HashMap<>(Map.of("G", "G", "D", "D")));
        both.put("fromtimetypes", new HashMap<>(Map.of("2", "2")));
        result.filterMap = both;
        result.refreshList();
        assertEquals("[G11, G1]", codes(result));
        HashMap<String, Object> typeAndSeat = new HashMap<>(); // traintypes comes first in this map
        typeAndSeat.put("traintypes", new HashMap<>(Map.of("D", "D")));
        typeAndSeat.put("tickettypes", new HashMap<>(Map.of("ticketYzType", "ticketYzType")));
        // D311 passes the type key but fails the seat key, so passing the first key checked never
        // lets a train through on its own.
        result.filterMap = typeAndSeat;
        result.refreshList();
        assertEquals("[]", codes(result)); // T109 has hard seats but is no 动车
    }

    @Test
    public void filterDialogStartsFromTheConfirmedPicksAndCancelDropsItsToggles() {
        TrainResultActivity result = results("北京", "上海", day(2), false);
        filter(result, R.id.fliter_text4, "动车");
        assertEquals("[D311]", codes(result));
        filter(result, R.id.fliter_text4, "动车"); // unmarking the only pick clears the filter
        assertEquals("[G11, G1, T109, D311]", codes(result));

        // A dialog built straight on the result's filter parameters shows how confirm and cancel
        // keep its own state; confirm leaves its picks in SharedCache.cache, which the test takes
        // and clears.
        FilterDialog dialog = new FilterDialog(result, R.style.filterDialog, result.result.getExtraParams(), null);
        dialog.show();
        pick(dialog, R.id.fliter_text4, "动车");
        dialog.findViewById(R.id.btn_confirm).performClick();
        HashMap confirmed = SharedCache.cache;
        SharedCache.cache = null;
        assertEquals("{traintypes={D=D}}", String.valueOf(confirmed));
        // Reopening starts from the confirmed pick; toggling 动车 off and 高铁 on, then cancelling,
        // must leave both the stored map and the next opening at 动车 alone.
        dialog.show();
        assertEquals("[动车]", pick(dialog, R.id.fliter_text4));
        pick(dialog, R.id.fliter_text4, "动车", "高铁");
        dialog.findViewById(R.id.btn_cancel).performClick();
        // confirmed still refers to the map confirm stored, so this shows cancel did not change it
        // in place.
        assertEquals("{traintypes={D=D}}", String.valueOf(confirmed));
        dialog.show();
        assertEquals("[动车]", pick(dialog, R.id.fliter_text4));
        dialog.cancel();
    }

    @Test
    public void aNewDayLoadAfterACancelledOneSortsAgain() {
        // The cancelled load still moves the date, so two forward taps land on day 4, and sorting
        // afterwards works on the newly loaded list.
        TrainResultActivity result = results("北京", "上海", day(2), false);
        result.findViewById(R.id.ll_date_btn_right).performClick();
        result.loadingDialog.onBackPressed(); // the user cancels this load
        result.findViewById(R.id.ll_date_btn_right).performClick();
        waitLoaded(result);
        assertEquals(day(4) + " [G11, G1, T109, D311]", text(result, R.id.tv_date_text_center) + " " + codes(result));
        result.findViewById(R.id.sort1).performClick();
        assertEquals("[D311, T109, G1, G11]", codes(result));
    }

    @Test
    public void parseSearchResultReadsDashPricesAsMissingAndRowsPriceTheFirstOfferedSeat() throws Exception {
        // The reply begins with null before the JSON and still parses; a price of - reads as -1,
        // dazhe gives per-seat discounts and yupiao the ticket counts.
        String reply = "null{\"filters\":{\"fromstationids\":{},\"tostationids\":{},\"fromtimetypes\":{\"4\":\"晚上\"},"
                + "\"totimetypes\":{},\"tickettypes\":{},\"fromstoptypes\":{},\"tostoptypes\":{},\"traintypes\":{\"K\":\"快速\"}},"
                + "\"segments\":[{\"traincode\":\"K1\",\"sfromtime\":\"1200\",\"stotime\":\"-\",\"spanminute\":\"90\","
                + "\"minprice\":\"60\",\"totalprice\":\"60\",\"yz\":\"60.5\",\"rz\":\"-\",\"ywx\":\"-\",\"edz\":\"-\","
                + "\"tdz\":\"-\",\"dazhe\":{\"yz\":\"0.5\"},\"filters\":{\"traintype\":\"K\"},"
                + "\"yupiao\":{\"edz\":\"无\",\"gjrw\":\"无\",\"rw\":\"无\",\"rz\":\"无\",\"swz\":\"无\",\"tdz\":\"无\","
                + "\"wz\":\"5\",\"ydz\":\"无\",\"yw\":\"无\",\"yz\":\"有\"}},{\"traincode\":\"K2\",\"sfromtime\":\"100\","
                + "\"minprice\":\"-\",\"yz\":\"-\",\"rz\":\"30\",\"dazhe\":{\"rz\":1},\"yupiao\":{\"edz\":\"0\",\"gjrw\":\"0\",\"rw\":\"0\","
                + "\"rz\":\"9\",\"swz\":\"0\",\"tdz\":\"0\",\"wz\":\"0\",\"ydz\":\"0\",\"yw\":\"0\",\"yz\":\"0\"}}],"
                + "\"insurance\":{\"bForce\":\"0\",\"dNForceInfo\":\"i\",\"sForcePrice\":\"20\",\"sForcePriceCopy\":\"1\","
                + "\"sForceDesc\":\"d\",\"sAgentPrice\":\"5\"}}";
        TicketQuery query = ResponseParser.parseSearchResult(reply);
        Train train = (Train) query.getTrainList().get(0);
        assertEquals(60.5f, train.getHardSeat(), 0f);
        assertEquals(-1f, train.getSoftSeat(), 0f);
        assertEquals(-1f, train.getHardBerthLower(), 0f);
        assertEquals(-1f, train.getSecondClassSeat(), 0f);
        assertEquals(-1f, train.getSpecialSeat(), 0f);
        // An stotime of - also becomes -1.
        assertEquals(-1, train.getSToTime());
        assertEquals(0.5f, (Float) train.getDiscountMap().get("yz"), 0f);
        assertEquals("有", train.getTicketInfo().getHardSeatCount());
        assertEquals("K", train.getFilters().get("traintype"));
        assertEquals(-1, (int) ReflectionHelpers.getField(query.getTrainList().get(1), "minPrice")); // "-"

        // The parsed query replaces the loaded one and refreshList redraws from it; K2 comes first
        // though it is second in the reply.
        TrainResultActivity result = results("北京", "上海", day(2), false);
        result.result = query;
        result.refreshList();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) result.findViewById(R.id.train_list);
        View soldOut = list.getChildAt(0), discount = list.getChildAt(1);
        // The regex cuts everything between the code and the price. K2 has no yz price, so its row
        // prices the first seat it offers, rz at 30, and shows the no-tickets badge.
        assertEquals("K2 ￥30 软座", rowText(soldOut).replaceAll(" .* ￥", " ￥"));
        assertEquals(R.drawable.icon_train_novotes, badge(soldOut));
        // K1's hard seat 60.5 with its yz discount 0.5 gives 60.5 × 0.5 = 30.25, and the row shows
        // the discount badge.
        assertEquals("K1 ￥30.25 硬座", rowText(discount).replaceAll(" .* ￥", " ￥"));
        assertEquals(R.drawable.discount, badge(discount));
    }

    private static int badge(View row) {
        // Returns the resource id the badge background was created from; a hidden badge gives 0,
        // so rows without one compare against 0.
        View badge = row.findViewById(R.id.train_no_ticket);
        return badge.getVisibility() == View.VISIBLE ? shadowOf(badge.getBackground()).getCreatedFromResId() : 0;
    }

    // ---- helpers

    private static String day(int fromToday) {
        // Formats today plus the given days with DateUtil's default pattern, the text the screens
        // show; day(0) is today.
        return DateUtil.formatDate(DateUtil.addDays(new Date(), fromToday));
    }

    private static Intent searchIntent(String from, String to, String date, boolean onlyGT) {
        // Carries the same extras as the form's search intent, with isD fixed to the string 0.
        return new Intent(RuntimeEnvironment.getApplication(), TrainResultActivity.class).putExtra("from", from)
                .putExtra("to", to).putExtra("date", date).putExtra("isD", "0").putExtra("onlyGT", onlyGT);
    }

    /** The results screen as the search form opens it, once its search has finished. */
    private static TrainResultActivity results(String from, String to, String date, boolean onlyGT) {
        TrainResultActivity result = Robolectric.buildActivity(TrainResultActivity.class,
                searchIntent(from, to, date, onlyGT)).setup().get();
        waitLoaded(result);
        return result;
    }

    private static void waitLoaded(TrainResultActivity result) {
        // The dialog is null until the activity creates it, so null counts as still loading rather
        // than done.
        waitUntil(() -> result.loadingDialog != null && !result.loadingDialog.isShowing());
    }

    private static void waitUntil(BooleanSupplier done) {
        // Polls for up to ten seconds of wall time: each pass runs what is queued on the main
        // looper, then checks the condition and sleeps 10 ms before trying again.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            SystemClock.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Picks options by label on one tab of the filter dialog and confirms. */
    private static void filter(TrainResultActivity result, int tab, String... labels) {
        // The filter button opens the dialog, which is then the latest one ShadowDialog knows.
        result.findViewById(R.id.filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pick(dialog, tab, labels);
        dialog.findViewById(R.id.btn_confirm).performClick();
        result.onWindowFocusChanged(true); // the screen gets the focus back from the dialog
        // Idling lets the list redraw from the confirmed filter before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tab of a shown filter dialog, taps options by label and returns the marked ones. */
    private static String pick(Dialog dialog, int tab, String... labels) {
        // Tapping the tab swaps in that tab's options; idling lays them out so getChildAt sees the
        // rows.
        dialog.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = (ListView) dialog.findViewById(R.id.filter_content);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            String label = ((TextView) options.getChildAt(i).findViewById(R.id.fliter_text)).getText().toString();
            // Each matching label is tapped once, which toggles it; a row counts as marked when
            // its fliter_line view is visible afterwards, so the returned list is the final state.
            if (List.of(labels).contains(label))
                options.getChildAt(i).performClick();
            if (options.getChildAt(i).findViewById(R.id.fliter_line).getVisibility() == View.VISIBLE)
                marked.add(label);
        }
        return marked.toString();
    }

    private static void offline(Activity activity) {
        // With null active network info, anything asking ConnectivityManager for the current
        // network sees no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items.toString();
    }

    private static String codes(TrainResultActivity result) {
        ListView list = (ListView) result.findViewById(R.id.train_list);
        List<String> codes = new ArrayList<>();
        // A hidden list or one with no adapter reads as [], which is how a fully filtered-out
        // result compares.
        if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                codes.add(((Train) list.getAdapter().getItem(i)).getTrainCode());
        return codes.toString();
    }

    private static String rowText(View row) {
        // The field order fixes the order of rowText's output, which the expected row strings
        // follow.
        int[] ids = { R.id.train_item_number, R.id.train_item_wast_time, R.id.train_from_time, R.id.train_item_depart_info,
                R.id.train_to_time, R.id.train_item_arrive_info, R.id.train_item_price, R.id.train_item_seat };
        StringBuilder s = new StringBuilder();
        for (int id : ids)
            s.append(s.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        return s.toString();
    }

    private static String seatRows(ViewGroup seats) {
        StringBuilder s = new StringBuilder();
        // Each row adds name, a space, price, then a bar, so a non-empty result always ends in |.
        for (int i = 0; i < seats.getChildCount(); i++)
            s.append(((TextView) seats.getChildAt(i).findViewById(R.id.item_seat_name)).getText()).append(' ')
                    .append(((TextView) seats.getChildAt(i).findViewById(R.id.item_seat_price)).getText()).append('|');
        return s.toString();
    }

    /** A finger tap on a day of the month a calendar shows (7 columns, Sunday first, under a weekday row). */
    private static void tapDay(CalendarView calendar, int day) throws Exception {
        Calendar first = Calendar.getInstance();
        // The calendar's own month text gives the 1st of the month it shows, and that day's
        // weekday fixes where day 1 sits.
        first.setTime(DateUtil.parseDateWithPattern(calendar.getDateText(), "yyyy-MM"));
        // Cells count from 0 at the top-left Sunday; if the 1st is a Wednesday, DAY_OF_WEEK is 4,
        // so day 3 lands in cell 4 - 1 + 3 - 1 = 5, column 5 of row 0.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
        float cellHeight = 40 * calendar.getResources().getDisplayMetrics().density;
        // Cells are 40 dp high; x is the middle of the column and y the middle of the row, with
        // one extra row for the weekday header, so row 0 sits at 1.5 cell heights.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7f, y = (cell / 7 + 1.5f) * cellHeight;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form the tap; idling then runs what the
        // calendar posts in response.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
