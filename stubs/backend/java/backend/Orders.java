package backend;

import static backend.BackendServer.m;
import static backend.BackendServer.now;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the app's backend servers, which can't be had: the ticket orders
 * (submitorder, orderlist, detail, delorder, toPay) and a plain stand-in for the billing
 * services (pay.trainapp.example card payment, Alipay and TenPay tokens). A card payment goes
 * through only after a test has called {@link BackendServer#setPaymentAccepted(boolean)}.
 */
final class Orders {

    static final class Order {
        String id, userId, date, cls, seatName, contact, phone, created, updated;
        Timetable.Trip trip;
        /** The route's forced insurance offer, or null when insurance is optional. */
        Timetable.Offer offer;
        float price;
        boolean paid;
        /** Passengers {name, id-card type, id-card number, insurance index}. */
        final List<String[]> passengers = new ArrayList<>();
        /** Id-card number -> seat, given when paid. */
        final Map<String, String> seats = new LinkedHashMap<>();

        int insurance() {
            if (offer != null)
                return offer.price * offer.copies * passengers.size();
            int sum = 0;
            for (String[] p : passengers)
                sum += Timetable.INSURANCE[Integer.parseInt(p[3])];
            return sum;
        }

        int agentFee() {
            int sum = 0;
            for (String[] p : passengers)
                sum += p[3].equals("0") && offer == null ? Timetable.AGENT_FEE : 0;
            return sum;
        }

        String total() {
            return money(price * passengers.size() + insurance() + agentFee());
        }

        String status() {
            return paid ? "已支付" : "未支付";
        }
    }

    static final Map<String, Order> orders = new LinkedHashMap<>();
    /** randomValidateId -> {order id, code}. */
    static final Map<String, String[]> payCodes = new HashMap<>();
    static int nextOrder = 1000001, nextSeat = 0;
    static boolean paymentAccepted;

    static void reset() {
        orders.clear();
        payCodes.clear();
        nextOrder = 1000001;
        nextSeat = 0;
        paymentAccepted = false;
    }

    /** A sum of yuan as the app's float shows it, without a trailing ".0". */
    static String money(float yuan) {
        return new java.math.BigDecimal(Float.toString(yuan)).stripTrailingZeros().toPlainString();
    }

    private static Map<String, Object> code(int code, String info) {
        return m("code", code, "info", info);
    }

    /** union submitorder (POST form). */
    static Object submit(Map<String, String> q) {
        Timetable tt = BackendServer.timetable;
        Accounts.User user = Accounts.users.get(q.get("usercenterid"));
        if (user == null)
            return code(401, "用户不存在,请先登录");
        Timetable.Trip trip = tt.trip(tt.train(q.get("traincode")), q.get("fromstation"), q.get("tostation"));
        if (trip == null)
            return code(400, "车次或车站不正确");
        String date = q.get("date"), cls = null, seatName = null;
        if (!Timetable.isDate(date))
            return code(400, "乘车日期不正确");
        for (String[] c : Timetable.CLASSES)
            if (!c[2].isEmpty() && c[2].equals(q.get("seatid"))) {
                cls = c[0];
                seatName = c[1];
            }
        if (cls == null || trip.price(cls) < 0)
            return code(400, "该车次没有所选席别");
        List<Map<String, String>> list = objects(q.getOrDefault("passenger", ""));
        if (list.isEmpty() || list.size() > 5 || !String.valueOf(list.size()).equals(q.getOrDefault("cnt", String.valueOf(list.size()))))
            return code(400, "乘客人数不正确");
        if (q.getOrDefault("name", "").isBlank() || !Accounts.isMobile(q.get("phone")))
            return code(400, "请填写联系人姓名和正确的手机号码");
        Order o = new Order();
        for (Map<String, String> p : list) {
            String ins = p.getOrDefault("insurance", "0");
            if (p.getOrDefault("name", "").isBlank() || p.getOrDefault("no", "").isBlank()
                    || !p.getOrDefault("type", "").matches("[1-5]") || !ins.matches("[0-5]"))
                return code(400, "乘客信息不完整");
            o.passengers.add(new String[] { p.get("name"), p.get("type"), p.get("no"), ins });
        }
        if (!tt.take(trip.train, cls, date, list.size()))
            return code(400, "余票不足");
        o.id = String.valueOf(nextOrder++);
        o.userId = user.id;
        o.trip = trip;
        o.date = date;
        o.cls = cls;
        o.seatName = seatName;
        o.price = trip.fare(cls);
        o.offer = tt.offer(trip.from().station, trip.to().station);
        o.contact = q.get("name");
        o.phone = q.get("phone");
        o.created = o.updated = now();
        orders.put(o.id, o);
        System.out.println("[backend] order " + o.id + " " + trip.train.code + " " + date + " total " + o.total());
        return m("code", 200, "info", "订单提交成功", "data", m("orderid", o.id));
    }

    /** The flat JSON objects of a JSON array such as the "passenger" field. */
    static List<Map<String, String>> objects(String json) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher obj = Pattern.compile("\\{([^{}]*)\\}").matcher(json);
        Pattern pair = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");
        while (obj.find()) {
            Map<String, String> m = new HashMap<>();
            Matcher p = pair.matcher(obj.group(1));
            while (p.find())
                m.put(p.group(1), p.group(2) != null ? unescape(p.group(2)) : p.group(3));
            out.add(m);
        }
        return out;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
            } else if (s.charAt(++i) == 'u' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                char e = s.charAt(i);
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
            }
        }
        return sb.toString();
    }

    static Object list(Map<String, String> q) {
        Map<String, Object> list = m();
        for (Order o : orders.values())
            if (o.userId.equals(q.get("userid")))
                list.put(o.id, m("id", o.id, "from", o.trip.from().station, "to", o.trip.to().station,
                        "traincode", o.trip.train.code, "fromtime", o.trip.from().depart,
                        "totime", o.trip.to().arrive, "addtime", o.created, "statusstr", o.status(),
                        "date", o.date, "totalmoney", o.total(), "seatstr", o.seatName));
        return m("list", list);
    }

    /** The detail of an order, or the body "null" for an unknown one. */
    static Object detail(Map<String, String> q) {
        Order o = orders.get(q.get("orderid"));
        if (o == null)
            return "null";
        List<Object> names = new ArrayList<>();
        for (String[] p : o.passengers)
            names.add(m("name", p[0], "type", Integer.parseInt(p[1]), "no", p[2],
                    "insurance_cnt", p[3].equals("0") ? 0 : 1));
        Map<String, Object> d = m("id", o.id, "createtime", o.created, "updatetime", o.updated,
                "linkman", o.contact, "phone", o.phone, "backupphone", o.phone,
                "status", o.paid ? 1 : 0, "statusname", o.status(), "ispay", o.paid ? 1 : 0,
                "ischupiao", o.paid ? 1 : 0, "ispeisong", 0, "realnameinfo", names);
        Map<String, Object> money = m("piaomoney", money(o.price * o.passengers.size()),
                "feedaigou", String.valueOf(o.agentFee()), "delivery", "0", "feealipay", "0",
                "feeinsurance", String.valueOf(o.insurance()), "totalmoney", o.total());
        Map<String, Object> expect = m("traincode", o.trip.train.code, "fromstation", o.trip.from().station,
                "tostation", o.trip.to().station, "fromtime", o.trip.from().depart,
                "totime", o.trip.to().arrive, "date", o.date);
        expect.putAll(money);
        expect.put("price", money(o.price));
        expect.put("seatname", o.seatName);
        d.put("expect", expect);
        if (o.paid) {
            Map<String, Object> real = m("traincode", o.trip.train.code,
                    "fromstationname", o.trip.from().station, "tostationname", o.trip.to().station,
                    "fromtime", o.trip.from().depart, "totime", o.trip.to().arrive, "date", o.date);
            real.putAll(money);
            real.put("zuoxi", List.of(o.seatName));
            real.put("cnt", List.of(o.passengers.size()));
            real.put("price", List.of(money(o.price)));
            real.put("ticketno", o.seats);
            d.put("realpiao", real);
        }
        return d;
    }

    /** The order if it exists and, when a user id is given, belongs to that user. */
    private static Order find(Map<String, String> q) {
        Order o = orders.get(q.get("orderid"));
        String user = q.getOrDefault("userid", "");
        return o == null || (!user.isEmpty() && !user.equals(o.userId)) ? null : o;
    }

    static Object delete(Map<String, String> q) {
        Order o = find(q);
        if (o == null)
            return m("status", 1, "message", "订单不存在");
        if (o.paid)
            return m("status", 1, "message", "已支付的订单不能删除");
        orders.remove(o.id);
        BackendServer.timetable.take(o.trip.train, o.cls, o.date, -o.passengers.size());
        return m("status", 0, "message", "删除成功");
    }

    /** pay.trainbooking.example toPay: 200 go on paying, 101 already paid. */
    static Object toPay(Map<String, String> q) {
        Order o = find(q);
        if (o == null)
            return m("status", 404, "message", "订单不存在");
        return o.paid ? m("status", 101, "message", "订单已支付") : m("status", 200, "message", "请继续支付");
    }

    private static Map<String, Object> status(Object status, String info) {
        return m("status", status, "info", info);
    }

    /** pay.trainapp.example send_message: texts a pay code for an unpaid order. */
    static Object sendMessage(Map<String, String> q) {
        Order o = find(q);
        if (o == null)
            return status(404, "订单不存在");
        if (o.paid)
            return status(101, "订单已支付");
        if (!Accounts.isMobile(q.get("mobile")))
            return status(400, "mobilePhone不正确");
        if (q.getOrDefault("bankAccount", "").isBlank())
            return status(400, "bankAccount不能为空");
        String id = UUID.randomUUID().toString().replace("-", ""), code = Accounts.code();
        payCodes.put(id, new String[] { o.id, code });
        Accounts.sms(q.get("mobile"), code, "订单" + o.id + "支付" + o.total() + "元,验证码 " + code);
        return m("status", 200, "randomValidateId", id, "info", "验证码已发送");
    }

    /** pay.trainapp.example frist_pay: pays with the texted code once payments are accepted. */
    static Object firstPay(Map<String, String> q) {
        Order o = find(q);
        if (o == null)
            return status(404, "订单不存在");
        if (o.paid)
            return status(101, "订单已支付");
        String[] sent = payCodes.get(q.getOrDefault("randomValidateId", ""));
        if (sent == null || !sent[0].equals(o.id))
            return status(400, "randomValidateId无效");
        if (!sent[1].equals(q.get("randomCode")))
            return status(400, "randomCode错误");
        if (!paymentAccepted)
            return status(300, "fail");
        payCodes.remove(q.get("randomValidateId"));
        o.paid = true;
        o.updated = now();
        for (String[] p : o.passengers) {
            o.seats.put(p[2], String.format("%02d车%03d号", nextSeat / 100 % 16 + 1, nextSeat % 100 + 1));
            nextSeat++;
        }
        System.out.println("[backend] order " + o.id + " paid");
        return status(200, "支付成功");
    }

    /** www.ticketapp.example clientalipayorderpay: an Alipay request token. */
    static Object alipayToken(Map<String, String> q) {
        Order o = find(q);
        if (o == null || o.paid)
            return status(o == null ? "404" : "101", o == null ? "订单不存在" : "订单已支付");
        String token = UUID.randomUUID().toString().replace("-", "");
        return m("status", "200", "info", "", "data", m("request_token", token,
                "sign", Integer.toHexString((o.id + token).hashCode()), "req_id", o.id + System.currentTimeMillis(),
                "_input_charset", "utf-8"));
    }

    /** www.ticketapp.example clienttenpayreturntokenid: an XML TenPay token_id. */
    static Object tenpayToken(Map<String, String> q) {
        Order o = find(q);
        String body = o == null ? "<err_info>订单不存在</err_info>"
                : o.paid ? "<err_info>订单已支付</err_info>"
                : "<token_id>" + UUID.randomUUID().toString().replace("-", "") + o.id + "</token_id>";
        return BackendServer.reply("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + body + "</root>");
    }

    /** The pages the payment gateways return to, and their notification URL. */
    static Object payResult(String orderId, boolean page) {
        Order o = orders.get(orderId);
        if (!page)
            return BackendServer.reply("text/plain", o == null ? "fail" : "success");
        return BackendServer.reply("text/html", "<html><body><p>"
                + (o == null ? "订单不存在" : "订单 " + o.id + " " + o.status()) + "</p></body></html>");
    }
}
