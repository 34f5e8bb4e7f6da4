/*
 * Answers the account, passenger and contact calls from state held only in the static maps and
 * counters of this process, which reset() empties, so nothing outlives a restart. Replies are
 * built with m() and turned into JSON by BackendServer, which holds its class lock around every
 * call. A mobile counts as valid only when it is eleven digits starting with 1. Login codes and
 * reset passwords are random six-digit numbers. A correct, unexpired code given to checkRandcode
 * signs that mobile in, and creates a new account for it when none exists.
 */
package backend;

import static backend.BackendServer.m;
import static backend.BackendServer.now;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Part of the stand-in for the app's backend servers, which can't be had: the accounts
 * (account.railtrip.example mobileservice, checkUser), their passengers and contacts, and the
 * SMS codes, which are printed on the stand-in's log in place of a text message.
 */
final class Accounts {

    static final class User {
        String id, username, mobile, password, name = "", type = "1", addtime, modtime, lastlogin = "";

        Map<String, Object> data() {
            return m("id", id, "username", username, "mobile", mobile, "password", password,
                    "name", name, "type", type, "isunion", "0", "isvalidate", "1",
                    "lastlogin", lastlogin, "remark", "", "status", "1", "addtime", addtime,
                    "modtime", modtime);
        }
    }

    /** A randcode sent but not used yet stays pending this long. */
    static final long CODE_MILLIS = 120_000;

    static final Map<String, User> users = new LinkedHashMap<>();
    /** Passenger id -> {id, userid, name, passengertype, passengerno}. */
    static final Map<String, String[]> passengers = new LinkedHashMap<>();
    /** User id -> contacts {name, mobile, backphone}. */
    static final Map<String, List<String[]>> contacts = new HashMap<>();
    /** "mobile|unique" -> {code, sent at millis}. */
    static final Map<String, String[]> randcodes = new HashMap<>();
    /** Mobile -> last code texted to it. */
    static final Map<String, String> sms = new HashMap<>();
    static int nextUser = 10001, nextPassenger = 1;

    static void reset() {
        users.clear();
        passengers.clear();
        contacts.clear();
        randcodes.clear();
        sms.clear();
        nextUser = 10001;
        nextPassenger = 1;
    }

    /** Prints a text message on the log in place of sending it, and keeps its code. */
    static void sms(String mobile, String code, String text) {
        sms.put(mobile, code);
        System.out.println("[backend] SMS to " + mobile + ": " + text);
    }

    static String code() {
        return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
    }

    static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    static User byName(String name) {
        for (User u : users.values())
            if (u.username.equals(name) || u.mobile.equals(name))
                return u;
        return null;
    }

    static User create(String mobile, String password, String name, String type) {
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.username = u.mobile = mobile;
        u.password = password;
        u.name = name;
        u.type = type;
        u.addtime = u.modtime = now();
        users.put(u.id, u);
        return u;
    }

    static Map<String, Object> status(int status, String info) {
        return m("status", status, "info", info);
    }

    static Object validate(Map<String, String> q) {
        User u = byName(q.get("username"));
        if (u == null || !u.password.equals(q.get("password")))
            return status(1, "用户名或密码错误");
        u.lastlogin = now();
        return m("status", 0, "info", "登录成功", "data", u.data());
    }

    static Object register(Map<String, String> q) {
        String mobile = q.get("mobile"), password = q.getOrDefault("password", "");
        if (!isMobile(mobile))
            return status(1, "手机号码格式不正确");
        if (byName(mobile) != null)
            return status(1, "该手机号已注册");
        if (password.isEmpty())
            return status(1, "密码不能为空");
        User u = create(mobile, password, "", "1");
        return m("status", 0, "info", "注册成功", "data", u.data());
    }

    static Object resetPassword(Map<String, String> q) {
        User u = byName(q.get("username"));
        if (u == null || !u.mobile.equals(q.get("mobile")))
            return status(1, "用户名与手机号码不匹配");
        u.password = code();
        u.modtime = now();
        sms(u.mobile, u.password, "您的新密码是 " + u.password);
        return status(0, "新密码已发送到您的手机");
    }

    static Object changePassword(Map<String, String> q) {
        User u = users.get(q.get("userid"));
        String pw = q.getOrDefault("newpassword", "");
        if (u == null)
            return status(1, "用户不存在");
        if (!u.password.equals(q.get("password")))
            return status(1, "原密码错误");
        if (pw.isEmpty())
            return status(1, "新密码不能为空");
        if (!pw.equals(q.get("newpassword2")))
            return status(1, "两次输入的新密码不一致");
        u.password = pw;
        u.modtime = now();
        return status(0, "密码修改成功");
    }

    static Object sendRandcode(Map<String, String> q) {
        String mobile = q.get("mobile"), key = mobile + "|" + q.get("unique");
        if (!isMobile(mobile))
            return status(404, "手机号码不合法");
        String[] sent = randcodes.get(key);
        if (sent != null && System.currentTimeMillis() - Long.parseLong(sent[1]) < CODE_MILLIS)
            return status(202, "验证码已发送,请注意查收");
        String code = code();
        randcodes.put(key, new String[] { code, String.valueOf(System.currentTimeMillis()) });
        sms(mobile, code, "您的登录验证码是 " + code);
        return status(200, "验证码已发送");
    }

    static Object checkRandcode(Map<String, String> q) {
        String mobile = q.get("mobile"), key = mobile + "|" + q.get("unique");
        String[] sent = randcodes.get(key);
        if (sent == null || !sent[0].equals(q.get("randcode"))
                || System.currentTimeMillis() - Long.parseLong(sent[1]) >= CODE_MILLIS)
            return status(404, "验证码错误或已过期");
        randcodes.remove(key);
        User u = byName(mobile);
        if (u == null)
            u = create(mobile, code(), "", "1");
        u.lastlogin = now();
        return m("status", 200, "info", "登录成功", "data", u.data());
    }

    /** union checkUser: the account of a contact phone, made as a guest account if new. */
    static Object checkUser(Map<String, String> q) {
        String phone = q.get("phone");
        if (!isMobile(phone))
            return m("code", 400, "info", "手机号码不合法");
        User u = byName(phone);
        if (u != null)
            return m("code", 200, "info", "账号存在", "data", m("userid", u.id));
        u = create(phone, code(), q.getOrDefault("name", ""), "0");
        return m("code", 200, "info", "账号已创建", "data", m("userid", u.id));
    }

    static Object addPassenger(Map<String, String> q) {
        String userId = q.get("userid");
        if (!users.containsKey(userId))
            return status(1, "用户不存在");
        String bad = checkPassenger(q);
        if (bad != null)
            return status(1, bad);
        for (String[] p : passengers.values())
            if (p[1].equals(userId) && p[4].equals(q.get("passengerno")))
                return status(1, "该乘客已存在");
        String id = String.valueOf(nextPassenger++);
        passengers.put(id, new String[] { id, userId, q.get("name"), q.get("passengertype"), q.get("passengerno") });
        return status(0, "添加成功");
    }

    static Object editPassenger(Map<String, String> q) {
        String[] p = passengers.get(q.get("id"));
        if (p == null)
            return status(1, "乘客不存在");
        String bad = checkPassenger(q);
        if (bad != null)
            return status(1, bad);
        p[2] = q.get("name");
        p[3] = q.get("passengertype");
        p[4] = q.get("passengerno");
        return status(0, "修改成功");
    }

    private static String checkPassenger(Map<String, String> q) {
        if (q.getOrDefault("name", "").isBlank() || q.getOrDefault("passengerno", "").isBlank())
            return "姓名和证件号码不能为空";
        if (!q.getOrDefault("passengertype", "").matches("[1-5]"))
            return "证件类型不正确";
        return null;
    }

    static Object passengerList(Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (String[] p : passengers.values())
            if (p[1].equals(q.get("userid")))
                list.add(m("id", p[0], "userid", p[1], "name", p[2], "passengertype", p[3], "passengerno", p[4]));
        return m("status", 0, "info", "", "data", list);
    }

    static Object deletePassenger(Map<String, String> q) {
        String[] p = passengers.get(q.get("passengerid"));
        if (p == null || !p[1].equals(q.get("userid")))
            return status(1, "乘客不存在");
        passengers.remove(p[0]);
        return status(0, "删除成功");
    }

    static Object addContact(Map<String, String> q) {
        String userId = q.get("userid"), name = q.getOrDefault("name", "");
        if (!users.containsKey(userId))
            return status(1, "用户不存在");
        if (name.isBlank() || !isMobile(q.get("mobile")))
            return status(1, "请填写联系人姓名和正确的手机号码");
        List<String[]> list = contacts.computeIfAbsent(userId, k -> new ArrayList<>());
        list.removeIf(c -> c[1].equals(q.get("mobile")));
        list.add(new String[] { name, q.get("mobile"), "" });
        return status(0, "添加成功");
    }

    /** passport.booking.example contacts: a bare array. */
    static Object contactList(Map<String, String> q) {
        List<Object> list = new ArrayList<>();
        for (String[] c : contacts.getOrDefault(q.get("userid"), List.of()))
            list.add(m("name", c[0], "mobile", c[1], "backphone", c[2]));
        return list;
    }
}
