/*
 * Drives the account screens end to end over real HTTP to BackendServer: sign-in by password and
 * by SMS code, registration, password reset and change, and sign-out. Each test creates accounts
 * through PassportClient, types into views by id and clicks, then waits with until, which idles
 * the main looper while the app's worker threads answer. Results are read from toasts, started
 * Intents, the static GHCApplication.profile and the "user" and "config" SharedPreferences. Every
 * test uses its own phone numbers, and setUp clears the backend and the profile, so tests need not
 * run in any order.
 */
package com.zaltetor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltetor.AppHost;
import com.zaltetor.application.GHCApplication;
import com.zaltetor.client.book.R;
import com.zaltetor.model.TicketOrder;
import com.zaltetor.model.UserProfile;
import com.zaltetor.util.PassportClient;

import java.io.ByteArrayOutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, the account jobs: the screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Clears the server so accounts made by earlier tests are gone and account ids start over.
        AppHost.startBackend();
        // profile is static and outlives a test, so a fresh one keeps an earlier sign-in from
        // leaking in.
        GHCApplication.profile = new UserProfile();
    }

    // ---- jobs, one test each ----

    @Test
    public void passwordSignInOnLoginPage() throws Exception {
        register("13800000001", "secret1");
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UCLoginActivity page = open(main, R.id.ib_login, UCLoginActivity.class);
        type(page, R.id.username_edit, "13800000001");
        type(page, R.id.password_edit, "wrong");
        // A wrong password must leave the user signed out, which userType 0 shows.
        assertEquals("用户名或密码错误", toastAfterClick(page, R.id.login_btn));
        assertEquals(0, GHCApplication.profile.getUserType());
        type(page, R.id.password_edit, "secret1");
        page.findViewById(R.id.login_btn).performClick();
        // The page finishes only after the sign-in request returns, so the checks below wait for
        // it.
        until(page::isFinishing);
        assertEquals(1, GHCApplication.profile.getUserType());
        // 10001 is the id of the first account made after setUp's reset.
        assertEquals("10001", GHCApplication.profile.getUserId());
        assertEquals("10001", prefs("user").getString("id", null));
        assertEquals(1, prefs("user").getInt("islogin", 0));
        // A sign-in on this page also saves the user and turns autoLogin on.
        assertTrue(prefs("config").getBoolean("autoLogin", false));
    }

    @Test
    public void passwordSignInOnTabOpensUserPage() throws Exception {
        register("13800000002", "secret2");
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login tab is the embedded activity registered under this id.
        Activity tab = main.getLocalActivityManager().getActivity("UCLoginActivityNoTitle");
        type(tab, R.id.username_edit, "13800000002");
        type(tab, R.id.password_edit, "secret2");
        tab.findViewById(R.id.login_btn).performClick();
        // On the tab, success opens MainActivity on the user tab instead of finishing;
        // assertUserPageOpens checks that Intent.
        assertUserPageOpens(nextStarted(main));
        assertEquals("secret2", GHCApplication.profile.getPassword());
    }

    @Test
    public void smsCodeSignInOnTab() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity tab = main.getLocalActivityManager().getActivity("UCLoginActivityNoTitle");
        // Switches the tab to sign-in by SMS code.
        tab.findViewById(R.id.tv_random_code_login).performClick();
        type(tab, R.id.et_phone_number, "13900000003");
        // The code request must answer with a success toast before the countdown is checked.
        assertTrue(toastAfterClick(tab, R.id.tv_get_random_code).startsWith("验证码发送成功"));
        // Moves the looper clock three seconds ahead without real waiting, so the label shows the
        // countdown three steps in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("获取验证码(117秒)", text(tab, R.id.tv_get_random_code));
        // The code the backend made for this number, read back so the SMS can carry it.
        String code = BackendServer.lastSmsCode("13900000003");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { smsPdu("10690000", "您的登录验证码是 " + code) });
        // Sent as a system SMS broadcast; the tab's receiver must pick the code out of the text
        // and fill the code field.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, text(tab, R.id.ev_random_code));
        tab.findViewById(R.id.login_btn).performClick();
        assertUserPageOpens(nextStarted(main));
        assertEquals("13900000003", GHCApplication.profile.getMobile());
    }

    @Test
    public void rememberMeDecidesNextStart() throws Exception {
        register("13800000004", "secret4");
        // Built standalone rather than as a tab, so a successful sign-in finishes the page.
        UCLoginActivity page = Robolectric.buildActivity(UCLoginActivity.class).setup().get();
        // Remember-me starts checked.
        assertTrue(((CheckBox) page.findViewById(R.id.cb_remember)).isChecked());
        type(page, R.id.username_edit, "13800000004");
        type(page, R.id.password_edit, "secret4");
        page.findViewById(R.id.login_btn).performClick();
        until(page::isFinishing);
        // A fresh profile and a start that is not the first make WelcomeActivity sign in again
        // from the saved data.
        GHCApplication.profile = new UserProfile();
        prefs("config").edit().putBoolean("isFirstUse", false).commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(1, GHCApplication.profile.getUserType());
        assertEquals("10001", GHCApplication.profile.getUserId());

        GHCApplication.profile = new UserProfile();
        page = Robolectric.buildActivity(UCLoginActivity.class).setup().get();
        // Clicking checkbox_l here stores remember = false in config, so the next start stays
        // signed out.
        page.findViewById(R.id.checkbox_l).performClick();
        assertFalse(prefs("config").getBoolean("remember", true));
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(0, GHCApplication.profile.getUserType());
    }

    @Test
    public void registerSignsInAndOpensUserTab() throws Exception {
        AppHost.prepare();
        // Registration is reached from the More screen, as a user would reach it.
        UCRegisteActivity page = open(more(), R.id.rl_more_regist, UCRegisteActivity.class);
        type(page, R.id.mobile_edit, "13800000005");
        type(page, R.id.password_edit, "secret5");
        page.findViewById(R.id.registe_btn).performClick();
        assertUserPageOpens(nextStarted(page));
        assertEquals("13800000005", prefs("user").getString("mobile", null));
        // A 0 code from a login with the new credentials proves the account exists on the server.
        assertEquals(0, new PassportClient().login("13800000005", "secret5").getCode());
    }

    @Test
    public void resetPasswordTextsNewOne() throws Exception {
        register("13800000006", "secret6");
        UCResetActivity page = open(more(), R.id.rl_more_reset, UCResetActivity.class);
        type(page, R.id.username_edit, "13800000006");
        type(page, R.id.mobile_edit, "13800000007");
        // A mobile that does not belong to the username is refused.
        assertEquals("用户名与手机号码不匹配", toastAfterClick(page, R.id.find_btn));
        type(page, R.id.mobile_edit, "13800000006");
        assertEquals(page.getString(R.string.notice_reset_success), toastAfterClick(page, R.id.find_btn));
        assertTrue(page.isFinishing());
        // The new password is whatever the last SMS to the number carried, and a login with it
        // must succeed.
        assertEquals(0, new PassportClient().login("13800000006", BackendServer.lastSmsCode("13800000006")).getCode());
    }

    @Test
    public void findPasswordTextsNewOne() throws Exception {
        register("13800000008", "secret8");
        // Same flow as the reset page, on UCFindActivity opened directly.
        UCFindActivity page = Robolectric.buildActivity(UCFindActivity.class).setup().get();
        type(page, R.id.username_edit, "13800000008");
        type(page, R.id.mobile_edit, "13800000009");
        assertEquals("用户名与手机号码不匹配", toastAfterClick(page, R.id.find_btn));
        type(page, R.id.mobile_edit, "13800000008");
        assertEquals(page.getString(R.string.notice_reset_success), toastAfterClick(page, R.id.find_btn));
        assertTrue(page.isFinishing());
        assertEquals(0, new PassportClient().login("13800000008", BackendServer.lastSmsCode("13800000008")).getCode());
    }

    @Test
    public void changePasswordSignsOut() throws Exception {
        // signIn fills the profile without any request, as if the user had signed in.
        signIn(register("13800000010", "secret10"));
        UCChangePasswordActivity page = open(more(), R.id.rl_more_repwd, UCChangePasswordActivity.class);
        type(page, R.id.password_edit, "wrong");
        type(page, R.id.new_password_edit, "fresh10");
        type(page, R.id.new_password2_edit, "fresh10");
        assertEquals("原密码错误", toastAfterClick(page, R.id.ok_btn));
        type(page, R.id.password_edit, "secret10");
        assertEquals("密码修改成功", toastAfterClick(page, R.id.ok_btn));
        // After a change the user is signed out and sent to UCLoginActivity.
        assertEquals(0, GHCApplication.profile.getUserType());
        assertEquals(UCLoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        assertTrue(page.isFinishing());
        // The server must now accept the new password.
        assertEquals(0, new PassportClient().login("13800000010", "fresh10").getCode());
    }

    @Test
    public void userPageLinksAndSignOut() throws Exception {
        signIn(register("13800000011", "secret11"));
        AppHost.prepare();
        // number 2 makes MainActivity open on the third tab, the user page.
        Intent onUserTab = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("number", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, onUserTab).setup().get();
        Activity user = tabPage(main);
        assertTrue(user instanceof UCMainActivity);
        // Robolectric's shadow keeps its own parent (null); on a device it's the ActivityGroup.
        shadowOf(user).setParent(main);
        user.findViewById(R.id.item_order_list).performClick();
        // The links start from main, the parent set above.
        assertEquals(UCOrderListActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        user.findViewById(R.id.item_change_password).performClick();
        assertEquals(UCChangePasswordActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        user.findViewById(R.id.logout_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GHCApplication.profile.getUserType());
        // Signing out swaps the third tab back to the login page.
        assertTrue(tabPage(main) instanceof UCLoginActivityNoTitle);
    }

    @Test
    public void moreSignOutAndSignIn() throws Exception {
        signIn(register("13800000012", "secret12"));
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity more = main.getLocalActivityManager().getActivity("MoreActivity");
        // The More screen's label follows the sign-in state, and the same row signs out or opens
        // sign-in.
        assertEquals("退出登录", text(more, R.id.tv_more_login_out));
        more.findViewById(R.id.ll_more_login_out).performClick();
        assertEquals(0, GHCApplication.profile.getUserType());
        assertEquals("登录", text(more, R.id.tv_more_login_out));
        more.findViewById(R.id.ll_more_login_out).performClick();
        assertEquals(UCLoginActivity.class.getName(), nextStarted(more).getComponent().getClassName());
    }

    @Test
    public void passwordsGoOverHttpsInTheRequestBody() throws Exception {
        List<URI> asked = Collections.synchronizedList(new ArrayList<>());
        // Every URL the JDK routes goes into asked until the old selector is put back in finally,
        // so later requests are not recorded.
        ProxySelector before = AppHost.recordUrls(asked);
        try {
            // The register reply supplies the id that changePassword needs.
            String id = register("13800000016", "secret16").getId();
            assertEquals(0, new PassportClient().login("13800000016", "secret16").getCode());
            assertEquals(0, new PassportClient().changePassword(id, "secret16", "fresh16", "fresh16").getCode());
        } finally {
            ProxySelector.setDefault(before);
        }
        // Three requests (register, login and changePassword); each must use https and carry no
        // query string, so passwords travel only in bodies.
        assertEquals(3, asked.size());
        for (URI uri : asked) {
            assertEquals(uri.toString(), "https", uri.getScheme());
            assertNull(uri.toString(), uri.getQuery());
        }
        // Outside the recording, this checks that the change took effect.
        assertEquals(0, new PassportClient().login("13800000016", "fresh16").getCode());
    }

    // ---- the input checks the jobs rest on ----

    @Test
    public void signInInputChecks() throws Exception {
        AppHost.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same checks run on the standalone login page and on the login tab.
        Activity[] pages = { Robolectric.buildActivity(UCLoginActivity.class).setup().get(),
                main.getLocalActivityManager().getActivity("UCLoginActivityNoTitle") };
        for (Activity page : pages) {
            // Selects password sign-in before typing.
            page.findViewById(R.id.tv_common_login).performClick();
            type(page, R.id.username_edit, "");
            assertEquals("用户名不能为空", toastAfterClick(page, R.id.login_btn));
            type(page, R.id.username_edit, "13800000013");
            type(page, R.id.password_edit, "");
            assertEquals("密码不能为空", toastAfterClick(page, R.id.login_btn));
            page.findViewById(R.id.tv_random_code_login).performClick();
            assertEquals("手机号码不能为空", toastAfterClick(page, R.id.tv_get_random_code));
            // Ten digits, one short of a valid number.
            type(page, R.id.et_phone_number, "1380000001");
            assertEquals("手机号码不合法", toastAfterClick(page, R.id.tv_get_random_code));
            type(page, R.id.et_phone_number, "13800000013");
            assertEquals("验证码不能为空", toastAfterClick(page, R.id.login_btn));
            // No code was sent to this number, so 000000 must be refused.
            type(page, R.id.ev_random_code, "000000");
            assertEquals("验证码错误或已过期", toastAfterClick(page, R.id.login_btn));
        }
        // No check and no refused request may sign anyone in.
        assertEquals(0, GHCApplication.profile.getUserType());
    }

    @Test
    public void registerInputChecksAndPasswordVisibility() throws Exception {
        register("13800000014", "secret14");
        UCRegisteActivity page = Robolectric.buildActivity(UCRegisteActivity.class).setup().get();
        assertEquals(page.getString(R.string.notice_no_mobile), toastAfterClick(page, R.id.registe_btn));
        // A leading 2, ten digits, an empty password, then the number registered above.
        String[][] cases = { { "23800000014", "x", page.getString(R.string.notice_error_mobile) },
                { "1380000001", "x", page.getString(R.string.notice_error_mobile) },
                { "13800000014", "", page.getString(R.string.notice_no_password) },
                { "13800000014", "x", "该手机号已注册" } };
        for (String[] c : cases) {
            type(page, R.id.mobile_edit, c[0]);
            type(page, R.id.password_edit, c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], toastAfterClick(page, R.id.registe_btn));
        }
        EditText password = (EditText) page.findViewById(R.id.password_edit);
        // checkbox_l toggles the password field between shown and masked; the mask keeps only the
        // variation bits of the input type.
        page.findViewById(R.id.checkbox_l).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getInputType() & InputType.TYPE_MASK_VARIATION);
        page.findViewById(R.id.checkbox_l).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void resetAndFindInputChecks() throws Exception {
        Activity[] pages = { Robolectric.buildActivity(UCResetActivity.class).setup().get(),
                Robolectric.buildActivity(UCFindActivity.class).setup().get() };
        for (Activity page : pages) {
            // Cases in order: empty name, five characters, Chinese characters, no mobile, a
            // leading 2, and ten digits.
            String[][] cases = { { "", "", page.getString(R.string.notice_no_username) },
                    { "abc12", "", page.getString(R.string.reset_name_short) },
                    { "张三abcdef", "", page.getString(R.string.reset_name_chinese) },
                    { "abcdef", "", page.getString(R.string.notice_no_mobile) },
                    { "abcdef", "23800000000", page.getString(R.string.notice_error_mobile) },
                    { "abcdef", "1380000000", page.getString(R.string.notice_error_mobile) } };
            for (String[] c : cases) {
                type(page, R.id.username_edit, c[0]);
                type(page, R.id.mobile_edit, c[1]);
                assertEquals(page.getClass().getSimpleName() + " " + c[0] + "/" + c[1], c[2],
                        toastAfterClick(page, R.id.find_btn));
            }
        }
    }

    @Test
    public void changePasswordInputChecks() throws Exception {
        signIn(register("13800000015", "secret15"));
        UCChangePasswordActivity page = Robolectric.buildActivity(UCChangePasswordActivity.class).setup().get();
        // Empty old password, empty new, empty repeat, then two new passwords that differ.
        String[][] cases = { { "", "a", "a", page.getString(R.string.notice_no_old_password) },
                { "secret15", "", "a", page.getString(R.string.notice_no_password2) },
                { "secret15", "a", "", page.getString(R.string.notice_no_password2) },
                { "secret15", "a", "b", page.getString(R.string.notice_no_equals_password) } };
        for (String[] c : cases) {
            type(page, R.id.password_edit, c[0]);
            type(page, R.id.new_password_edit, c[1]);
            type(page, R.id.new_password2_edit, c[2]);
            assertEquals(c[3], toastAfterClick(page, R.id.ok_btn));
        }
        // None of these reaches a successful change, so the user stays signed in.
        assertEquals(1, GHCApplication.profile.getUserType());
    }

    // ---- helpers ----

    /** Makes an account on the stand-in; the server's reply. */
    private static TicketOrder register(String mobile, String password) {
        // getData holds the created account, whose id, mobile and password feed signIn.
        return (TicketOrder) new PassportClient().register(mobile, password).getData();
    }

    /** Puts the account in GHCApplication.profile as the sign-in pages do. */
    private static void signIn(TicketOrder account) {
        // Only the in-memory profile is set; SharedPreferences are left untouched.
        GHCApplication.profile.setUserId(account.getId());
        GHCApplication.profile.setMobile(account.getMobile());
        GHCApplication.profile.setPassword(account.getPassword());
        GHCApplication.profile.setUserType(1);
    }

    private static MoreActivity more() {
        // A standalone More screen, used as the starting point for links.
        return Robolectric.buildActivity(MoreActivity.class).setup().get();
    }

    /** Clicks a view that opens a screen, and brings that screen up from the Intent. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> screen) throws Exception {
        from.findViewById(id).performClick();
        // The click must start exactly this screen, which is then built from the same Intent,
        // extras included.
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void assertUserPageOpens(Intent next) throws Exception {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("number", 0));
        assertEquals(1, GHCApplication.profile.getUserType());
        assertEquals(1, prefs("user").getInt("islogin", 0));
        // Building MainActivity from that Intent shows whether the extra really selects the user
        // tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
        assertTrue(tabPage(main) instanceof UCMainActivity);
    }

    /** The embedded activity whose page tab 3 holds. */
    private static Activity tabPage(MainActivity main) {
        Activity current = main.getLocalActivityManager().getCurrentActivity();
        // The current embedded activity must be the one whose window fills pageViews index 2, the
        // third tab.
        assertSame(current.getWindow().getDecorView(), main.pageViews.get(2));
        return current;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * setText replaces any earlier value, so an empty string clears the field.
     */
    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Clicks and waits for the toast that answers (an input check or the request's result). */
    private static String toastAfterClick(Activity page, int id) throws Exception {
        // Cleared first so a toast from an earlier step is not taken as this click's answer.
        ShadowToast.reset();
        page.findViewById(id).performClick();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // A one-slot array lets the lambda keep the Intent, which getNextStartedActivity removes
        // from the queue.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds (worker threads and AsyncTasks are real). */
    private static void until(BooleanSupplier done) throws Exception {
        // The condition is checked before each pass; each pass idles the main looper, then sleeps
        // 10 ms so worker threads can finish, and the loop fails after 10 s of real time.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A GSM SMS-DELIVER PDU (no service centre, UCS-2 text). */
    private static byte[] smsPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        // The sender's digit count, not its byte count.
        pdu.write(from.length());
        pdu.write(0x81);
        // Odd-length numbers are padded with F to whole pairs.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0);
        pdu.write(8);
        pdu.writeBytes(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 });
        // Two bytes per character, so a body of n characters takes 2n bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // One byte holds the length, so the text must stay within 255 bytes, about 127 characters.
        pdu.write(text.length);
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }
}
