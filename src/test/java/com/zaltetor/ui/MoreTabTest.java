/*
 * Drives the start-up, More tab and push flows through Robolectric against the local
 * BackendServer. It covers the update check on WelcomeActivity, the manual check and the APK
 * download in MoreActivity and DownloadService, feedback validation, the about, share and rate
 * rows, push broadcasts that bind the user and open an order, CustomActivity, the double-back exit
 * and VersionComparator. Each test builds real activities, clicks their views, then reads what the
 * shadows recorded: started activities and services, the latest dialog and the latest toast.
 * Network work finishes off the main thread, so results are polled with await, which idles the
 * main looper until a value appears or ten seconds pass.
 */
package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltetor.AppHost;
import com.zaltetor.client.book.R;
import com.zaltetor.config.AppConfig;
import com.zaltetor.model.TrainQuery;
import com.zaltetor.service.DownloadService;
import com.zaltetor.util.AppPrefs;
import com.zaltetor.util.HttpRequest;
import com.zaltetor.util.VersionComparator;

import java.io.File;
import java.net.URLEncoder;
import java.security.Permission;
import java.time.LocalDate;
import java.util.function.Supplier;
import java.util.zip.ZipFile;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: the More tab (update check, download, feedback, about, share, rate), the update check
 * at start, push registration, CustomActivity and leaving the app, through the screens and the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    /**
     * The download URL a newer version comes with; tests compare the started service's "url" extra
     * against it, and one test swaps the file name to ask for a file the server lacks.
     */
    private static final String APK = "http://account.railtrip.example/download/app.apk";
    /**
     * Robolectric's application, used for preferences, system services and the application shadow
     * that records intents started outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with a reachable server; tests that stop it
        // restart it in a finally block.
        AppHost.startBackend();
        // Marks the app as already used before any activity is built; commit writes synchronously,
        // so WelcomeActivity reads the flag on its first lifecycle call.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("isFirstUse", false).commit();
    }

    @Test
    public void startOnWifiOffersNewerVersionAndConfirmDownloadsThenGoesOn() {
        // With 1.1 on the server and the app at 1.0, the start-up check finds a newer version.
        BackendServer.setLatestVersion("1.1");
        network(ConnectivityManager.TYPE_WIFI);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The check finishes in the background, so await polls until a dialog exists instead of
        // reading it right after setup.
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog());
        assertEquals("升级提醒(V1.1)", text(dialog.findViewById(R.id.tv_title)));
        // In this dialog btn_cancel carries the confirm label, so clicking it is accepting the
        // update, not declining it.
        assertEquals("确定", text(dialog.findViewById(R.id.btn_cancel)));
        dialog.findViewById(R.id.btn_cancel).performClick();
        // Accepting starts DownloadService with the APK URL and still moves on to MainActivity, so
        // the download does not block start-up.
        assertEquals(APK, shadowOf(welcome).getNextStartedService().getStringExtra("url"));
        assertStarted(MainActivity.class, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void startGoesStraightOnWithoutANewerVersionOnWifiAndAfterCancel() {
        // No newer version has been set yet, so on Wi-Fi the check finds nothing to offer.
        network(ConnectivityManager.TYPE_WIFI);
        // Measured in wall time because await sleeps for real between idles; the splash delay
        // shows up as elapsed milliseconds.
        long start = System.currentTimeMillis();
        WelcomeActivity same = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertStarted(MainActivity.class, await(() -> shadowOf(same).getNextStartedActivity()));
        long waited = System.currentTimeMillis() - start;
        // The upper bound of 3900 ms leaves room for scheduling delay while still catching a
        // splash that waits twice as long.
        assertTrue("splash waits about 2 s, waited " + waited, waited >= 2000 && waited < 3900);
        assertNull(ShadowDialog.getLatestDialog());

        BackendServer.setLatestVersion("1.1");
        WelcomeActivity newer = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog());
        // btn_confirm is the decline button here: MainActivity starts and no download service
        // does.
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertStarted(MainActivity.class, shadowOf(newer).getNextStartedActivity());
        assertNull(shadowOf(newer).getNextStartedService());
    }

    @Test
    public void startWithoutNetworkOrOnMobileDataSkipsTheCheck() {
        // A newer version is on offer, so only the network type can explain the missing dialog
        // below.
        BackendServer.setLatestVersion("1.1");
        // -1 means no active network at all; both cases must skip the check and go straight on,
        // because the check only runs on Wi-Fi.
        for (int type : new int[] { -1, ConnectivityManager.TYPE_MOBILE }) {
            network(type);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            assertStarted(MainActivity.class, await(() -> shadowOf(welcome).getNextStartedActivity()));
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void moreVersionUpdateOffersNewerVersionAndStartsTheDownload() {
        BackendServer.setLatestVersion("1.1");
        // The manual check from the version row ignores the network type, so no network setup is
        // needed here.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.rl_more_version_update).performClick();
        // The row shows loadingDialog first, so the wait is for a different dialog, the offer
        // itself.
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog() != more.loadingDialog ? ShadowDialog.getLatestDialog() : null);
        // The loading dialog must be closed once the answer arrives, whichever way it went.
        assertFalse(more.loadingDialog.isShowing());
        assertTrue(text(dialog.findViewById(R.id.tv_content)).startsWith("新版本 1.1"));
        // As at start-up, btn_cancel is the accept button; it toasts the downloading message and
        // starts the service.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals("正在下载,请稍后...", ShadowToast.getTextOfLatestToast());
        assertEquals(APK, shadowOf(more).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void moreVersionUpdateSaysUpToDateOrNoNetwork() {
        // With the server's default version nothing newer is offered; the version row shows the
        // installed name 1.0.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("1.0", text(more.findViewById(R.id.tv_current_version_name)));
        more.findViewById(R.id.rl_more_version_update).performClick();
        // The up-to-date answer is a toast, not a dialog, read from the string resource so the
        // test does not depend on its wording.
        assertEquals(app.getString(R.string.version_unupdate), await(MoreTabTest::toast));
        assertFalse(more.loadingDialog.isShowing());
        // Cleared so the next await cannot return the stale up-to-date toast.
        ShadowToast.reset();
        // With the server down the same tap fails and must toast notice_nonet rather than hang or
        // crash.
        BackendServer.stop();
        try {
            more.findViewById(R.id.rl_more_version_update).performClick();
            assertEquals(app.getString(R.string.notice_nonet), await(MoreTabTest::toast));
        } finally {
            // Restarted in finally so a failed assertion does not leave later tests without a
            // server.
            AppHost.startBackend();
        }
        // loadingDialog must also be dismissed on the failure path.
        assertFalse(more.loadingDialog.isShowing());
    }

    @Test
    public void downloadFetchesTheApkAndHandsItToTheInstaller() throws Exception {
        // Starts DownloadService directly, with the url extra the update dialog would pass.
        Intent start = new Intent(app, DownloadService.class).putExtra("url", APK);
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // The installer is started from the service, so its intent lands on the application
        // shadow, not on an activity's.
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // ACTION_VIEW with the package-archive MIME type is what hands the file to the system
        // installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(AppConfig.apkFileName, apk.getName());
        // Opening the file as a zip and finding an entry proves real archive bytes were saved, not
        // an empty or truncated file.
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("README.txt"));
        }
        assertEquals("赶火车网客户端下载成功", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero active notifications: the download progress notification has been removed once the
        // download succeeded.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void downloadOfAMissingFileToastsTheError() {
        // Same path on the server but a file name it does not have.
        Intent start = new Intent(app, DownloadService.class).putExtra("url", APK.replace("app.apk", "none.apk"));
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        assertEquals("下载错误,请稍后再试", await(MoreTabTest::toast));
        // A failed download leaves no file under the APK name in the external files directory and
        // starts no installer.
        assertFalse(new File(app.getExternalFilesDir(null), AppConfig.apkFileName).exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void feedbackCountsLettersChecksThePhoneAndIsSent() {
        // Feedback is reached from the More row; the intent MoreActivity started is reused to
        // build FeedbackActivity.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.rl_more_feedback).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        assertStarted(FeedbackActivity.class, next);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        fill(feedback, "退票很方便", "1380013800", "me@mail.example");
        // Five characters typed leave 195 of the 200 allowed; the counter updates while fields are
        // set, before any submit.
        assertEquals("还可以输入195字", text(feedback.leftText));
        feedback.findViewById(R.id.submit).performClick();
        // Validation answers without network work, so one idle is enough to get the toast.
        shadowOf(Looper.getMainLooper()).idle();
        // A 10-digit phone number is rejected before anything is sent.
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With an 11-digit number all checks pass and the content goes to the server.
        fill(feedback, "退票很方便", "13800138000", "me@mail.example");
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.success_feedback), await(MoreTabTest::toast));
        // The server's feedback list proves the text arrived, not just that a success toast was
        // shown.
        assertEquals("退票很方便", BackendServer.feedback().get(0));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackChecksRunInOrderAndTheCounterStopsAt200() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Each case fixes one more field than the case before, so the toast shows which check runs
        // next: empty content, empty phone, a number starting with 2, empty email, an email
        // without an at sign.
        String[][] cases = { { "", "", "" }, { "好", "", "" }, { "好", "23800138000", "a@b" },
                { "好", "13800138000", "" }, { "好", "13800138000", "ab" } };
        String[] said = { "内容不能为空", "手机号码不能为空", "手机号码不正确", "邮箱不能为空", "邮箱格式不正确" };
        for (int i = 0; i < cases.length; i++) {
            fill(feedback, cases[i][0], cases[i][1], cases[i][2]);
            feedback.findViewById(R.id.submit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(said[i], ShadowToast.getTextOfLatestToast());
        }
        // All fields valid but no active network: the submit must stop at the network check and
        // send nothing.
        network(-1);
        fill(feedback, "好", "13800138000", "a@b");
        feedback.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.notice_nonet), ShadowToast.getTextOfLatestToast());
        assertTrue(BackendServer.feedback().isEmpty());

        // Phone and email are left empty because submit is not clicked; only the counter is under
        // test.
        fill(feedback, "好".repeat(200), "", "");
        // Exactly 200 characters leaves 0.
        assertEquals("还可以输入0字", text(feedback.leftText));
        fill(feedback, "好".repeat(201), "", "");
        // 201 characters trip the limit: a toast, and the counter is blanked rather than going
        // negative.
        assertEquals("字数以超过输入限制", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(feedback.leftText));
    }

    @Test
    public void aboutShowsTheVersionAndLeavesBackOrToMain() {
        // The about screen is reached from the More row with the intent MoreActivity started.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.rl_more_about).performClick();
        Intent next = shadowOf(more).getNextStartedActivity();
        assertStarted(AboutActivity.class, next);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.about_zaltetor), text(about.findViewById(R.id.TextViewTitle)));
        // The version label is V followed by the installed version name, 1.0.
        assertEquals("V1.0", text(about.findViewById(R.id.tv_version)));
        about.findViewById(R.id.CommonTitleViewBtnLeft).performClick();
        // The left title button only closes the screen.
        assertTrue(about.isFinishing());

        // A fresh instance from the same intent, since the first one is already finishing.
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        again.findViewById(R.id.CommonTitleViewBtnRight).performClick();
        // The right title button goes to MainActivity and closes the about screen as well.
        assertStarted(MainActivity.class, shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    @Test
    public void shareAccountCentreAndRate() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.rl_more_share).performClick();
        // Share wraps its send intent in a chooser; the real ACTION_SEND travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://m.ticketapp.example"));

        more.findViewById(R.id.rl_more_permission_center).performClick();
        // The permission centre row starts no screen.
        assertNull(shadowOf(more).getNextStartedActivity());

        more.findViewById(R.id.rl_more_evaluation).performClick();
        // Rate opens the store details URI for this package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(more).getNextStartedActivity().getDataString());
        // From here Robolectric throws when no installed activity can handle a started intent, as
        // on a device without a store app.
        shadowOf(app).checkActivities(true);
        more.findViewById(R.id.rl_more_evaluation).performClick();
        // With no store to open, the app falls back to the more_evaluation toast instead of
        // crashing.
        assertEquals(app.getString(R.string.more_evaluation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushBindsTheSignedInUserAndANotificationClickShowsTheOrder() throws Exception {
        // Registers a real user on the server so the push bind and the order below belong to an
        // existing id.
        String userId = new JSONObject(HttpRequest.get("http://account.railtrip.example/mobileservice/registe/?mobile=13900000008&password=pw")
                .execute()).getJSONObject("data").getString("id");
        // Stored before WelcomeActivity starts, so the bind at start-up runs for a signed-in user.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("id", userId)
                .putString("mobile", "13900000008").putInt("islogin", 1).commit();
        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // isBound turns true once the bind reply has been stored; null until then keeps await
        // polling.
        await(() -> AppPrefs.isBound(app) ? true : null);
        assertEquals(0, config.getInt("errorCode", -1));
        // After a good bind the config preferences hold error code 0, an 18-character user id and
        // a non-empty channel id.
        assertEquals(18, config.getString("userId", "").length());
        assertFalse(config.getString("channelId", "").isEmpty());

        // a later bind that fails brings no user id: the stored one stays
        String bound = config.getString("userId", "");
        // A bind reply carrying a non-zero error_code and no user id.
        app.sendBroadcast(push("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind")
                .putExtra("error_code", 30607));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound, config.getString("userId", ""));

        // An unbind message clears the bound flag.
        app.sendBroadcast(push("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_unbind"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPrefs.isBound(app));

        // A real order on the server, so the detail screen opened below can load it by id.
        String orderId = submitOrder(userId);
        // A message broadcast carries the id under orderID and a notification click under orderid;
        // only the click is expected to open the order.
        app.sendBroadcast(push("com.baidu.android.pushservice.action.MESSAGE").putExtra("message", "出票了")
                .putExtra("custom_content", "{\"orderID\":\"" + orderId + "\"}"));
        app.sendBroadcast(push("com.baidu.android.pushservice.action.notification.CLICK").putExtra("title", "订单")
                .putExtra("custom_content", "{\"orderid\":\"" + orderId + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        // Other screens may have been started first, so the loop skips to the first
        // TrainOrderDetailActivity intent; null means none was started.
        while (shown != null && !TrainOrderDetailActivity.class.getName().equals(shown.getComponent().getClassName()))
            shown = shadowOf(app).getNextStartedActivity();
        assertNotNull(shown);
        // The started screen receives the order as a serializable TrainQuery carrying the pushed
        // id.
        assertEquals(orderId, ((TrainQuery) shown.getSerializableExtra("order")).getOrderId());
        TrainOrderDetailActivity detail = Robolectric.buildActivity(TrainOrderDetailActivity.class, shown).setup().get();
        // The detail loads the order in the background; the poll waits until order_id_tv shows the
        // id.
        assertEquals(orderId, await(() -> {
            String id = text(detail.findViewById(R.id.order_id_tv));
            return id.contains(orderId) ? orderId : null;
        }));
    }

    @Test
    public void customActivityOpensItsLayoutByName() {
        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        // The first child of the content frame is the root of the layout CustomActivity inflated.
        View content = ((android.view.ViewGroup) custom.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(android.widget.LinearLayout.class, content.getClass());
    }

    @Test
    public void backAddsTheShortcutOnceAndASecondPressWithin2sLeaves() throws Exception {
        // Resets app state through AppHost, because the exit test must start with nothing left
        // over.
        AppHost.prepare();
        // exitPending is static and outlives other tests; left true, the first press here would
        // already exit.
        MainActivity.exitPending = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second live activity shows that leaving finishes every open screen, not only the one
        // the key went to.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        back(main);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // The first press also broadcasts an INSTALL_SHORTCUT request named after the app.
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Sleeps for real, past the two-second window, because the looper clock does not move with
        // Thread.sleep; the window is expected to follow the wall clock.
        Thread.sleep(2200);
        back(main);
        // Still one broadcast: the shortcut is added only once, even when the press counts as a
        // first press again.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertFalse(main.isFinishing());

        // Lets every permission through but turns System.exit into a SecurityException, so the
        // exit path runs without ending the test JVM.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        // Installed only around the third press and removed in finally so later tests run without
        // it.
        System.setSecurityManager(noExit);
        try {
            // This press is inside the window after the previous one, so it must try to exit.
            back(main);
            // Reached only if the press did not call System.exit.
            fail("the second press exits");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // Both activities are already finishing when exit is called, so finishing happens before
        // exit.
        assertTrue(main.isFinishing() && more.isFinishing());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers: 10 is greater than 9, so 1.10 is at least 1.9, not less, as
        // string order would say.
        assertTrue(VersionComparator.isVersionAtLeast("1.10", "1.9"));
        assertFalse(VersionComparator.isVersionAtLeast("1.9", "1.10"));
        // Missing parts count as zero: 1.1 equals 1.1.0 but is below 1.1.1.
        assertTrue(VersionComparator.isVersionAtLeast("1.1", "1.1.0"));
        assertFalse(VersionComparator.isVersionAtLeast("1.1", "1.1.1"));
        // Trailing letters do not lower a part: 2beta counts as at least 2.
        assertTrue(VersionComparator.isVersionAtLeast("2beta", "2"));
        // An empty version is below any real one but everything is at least empty.
        assertTrue(VersionComparator.isVersionAtLeast("1.0", ""));
        assertFalse(VersionComparator.isVersionAtLeast("", "1.0"));
    }

    /** Sets the active network: a ConnectivityManager type, or -1 for none. */
    private void network(int type) {
        // The shadow's active network is what the app reads for the Wi-Fi and no-network checks.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are state, type, subtype 0, available and state; a negative type sets no
        // active network at all.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Content is set through its view id, phone and email through fields FeedbackActivity exposes;
     * setting content also runs the counter's text watcher.
     */
    private static void fill(FeedbackActivity feedback, String content, String phone, String email) {
        ((EditText) feedback.findViewById(R.id.content)).setText(content);
        feedback.phoneEdit.setText(phone);
        feedback.emailEdit.setText(email);
    }

    /**
     * A full back press, down then up, followed by an idle so toasts and posted work land before
     * the caller checks.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Limited to this package so only the app's own receiver gets the broadcast; request_id is
     * present in every push message.
     */
    private Intent push(String action) {
        return new Intent(action).setPackage(app.getPackageName()).putExtra("request_id", "r1");
    }

    /** One order of the user on the stand-in, as TrainBookActivity submits it; its id. */
    private static String submitOrder(String userId) throws Exception {
        // Names and the passenger JSON are URL-encoded; the travel date is three days ahead so the
        // order is always in the future.
        String form = "traincode=G11&fromstation=" + URLEncoder.encode("北京南", "UTF-8") + "&tostation="
                + URLEncoder.encode("上海虹桥", "UTF-8") + "&seatid=10&date=" + LocalDate.now().plusDays(3) + "&cnt=1&passenger="
                + URLEncoder.encode("[{\"name\":\"张三\",\"type\":\"1\",\"no\":\"110101199001011234\",\"insurance\":\"1\"}]", "UTF-8")
                + "&name=" + URLEncoder.encode("张三", "UTF-8") + "&phone=13900000008&usercenterid=" + userId;
        // Submitted over the app's own HttpRequest, straight to the booking endpoint.
        String reply = HttpRequest.post("http://union.trainbooking.example/svc/svc_book/submitorder").send(form).execute();
        // The reply's data.orderid is the id the push content then refers to.
        return new JSONObject(reply).getJSONObject("data").getString("orderid");
    }

    private static String toast() {
        // Used as a method reference so await can poll the latest toast.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View view) {
        // Casting to TextView also covers buttons and edit texts, which extend it.
        return ((TextView) view).getText().toString();
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        // A null intent means the screen never started; the message says so rather than failing on
        // a null pointer.
        assertNotNull("nothing started", intent);
        // Compared by class name because the intent's component names the screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Runs the main looper until the supplier gives a value (10 s at most). */
    private static <T> T await(Supplier<T> value) {
        // Each round idles the main looper so posted results and dialogs appear, checks the
        // supplier, then sleeps 10 ms so background threads can progress; null means keep waiting.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null)
                return v;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than looping on.
                throw new AssertionError(e);
            }
        }
        // Ten seconds without a value fails with a message instead of hanging the run.
        throw new AssertionError("timed out");
    }
}
