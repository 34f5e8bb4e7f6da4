package backend;

import static backend.BackendServer.m;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend servers, which can't be had: the timetable read
 * from timetable.txt and the tickets left per train, date and seat class. It answers the train
 * search (trainlineService) and the stops of a train (get_traininfo_by_traincode).
 */
final class Timetable {

    /** Seat classes: key (also the "yupiao" key), name, order seat id, segment price keys. */
    static final String[][] CLASSES = {
            { "swz", "商务座", "", "swz" }, { "tdz", "特等座", "", "tdz" },
            { "ydz", "一等座", "9", "ydz" }, { "edz", "二等座", "10", "edz" },
            { "gjrw", "高级软卧", "12", "gjrws gjrwx" }, { "rw", "软卧", "8", "rws rwx" },
            { "yw", "硬卧", "6", "yws ywz ywx" }, { "rz", "软座", "3", "rz" },
            { "yz", "硬座", "1", "yz" }, { "wz", "无座", "2", "" } };
    static final String PRICE_KEYS = "yz rz yws ywz ywx rws rwx gjrws gjrwx ydz edz tdz swz";
    static final String[] TRAIN_TYPES = { "G", "高铁", "D", "动车", "Z", "直达", "T", "特快", "K", "快速" };
    static final String[] TIME_BANDS = { "凌晨 00:00-06:00", "上午 06:00-12:00",
            "下午 12:00-18:00", "晚上 18:00-24:00" };
    /** Insurance per passenger by the order's insurance index (the "baoxian" amounts). */
    static final int[] INSURANCE = { 0, 20, 40, 60, 80, 100 };
    /** Agent fee per passenger when no insurance is bought ("sAgentPrice"). */
    static final int AGENT_FEE = 5;

    static final class Stop {
        String station, arrive, depart;
        /** Minutes from midnight of the first stop's day, -1 at the ends. */
        int arr = -1, dep = -1, km;
    }

    static final class Train {
        String code;
        final List<Stop> stops = new ArrayList<>();
        /** class -> {full-route price, tickets per day} */
        final Map<String, int[]> seats = new LinkedHashMap<>();
        /** class -> discount factor ("dazhe"), 1 when absent */
        final Map<String, Float> dazhe = new HashMap<>();
    }

    /** A forced insurance offer on a city pair: price per copy, copies per passenger, description. */
    static final class Offer {
        int price, copies;
        String desc;
    }

    /** A ride on one train from stop i to stop j. */
    static final class Trip {
        final Train train;
        final int i, j;

        Trip(Train train, int i, int j) {
            this.train = train;
            this.i = i;
            this.j = j;
        }

        Stop from() { return train.stops.get(i); }

        Stop to() { return train.stops.get(j); }

        int km() { return to().km - from().km; }

        /** Price of a class for this ride, or -1 when the train has no such class. */
        int price(String cls) {
            int[] seat = train.seats.get(cls);
            int routeKm = train.stops.get(train.stops.size() - 1).km;
            return seat == null ? -1 : Math.max(1, Math.round(seat[0] * (float) km() / routeKm));
        }

        /** The price after the class's discount, rounded to fen as the app rounds it. */
        float fare(String cls) {
            float f = train.dazhe.getOrDefault(cls, 1f);
            return f == 1f ? price(cls) : Math.round(f * price(cls) * 100) / 100f;
        }
    }

    private final Map<String, String> cityOf = new HashMap<>();
    private final Map<String, Train> trains = new LinkedHashMap<>();
    /** "from city|to city" -> forced insurance offer. */
    private final Map<String, Offer> offers = new HashMap<>();
    /** Tickets sold: "code|date|class" -> count. */
    private final Map<String, Integer> sold = new HashMap<>();

    static Timetable load(Path file) throws IOException {
        Timetable t = new Timetable();
        Train cur = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#"))
                continue;
            switch (f[0]) {
            case "city":
                for (int k = 2; k < f.length; k++)
                    t.cityOf.put(f[k], f[1]);
                break;
            case "train":
                cur = new Train();
                cur.code = f[1];
                t.trains.put(f[1], cur);
                break;
            case "stop":
                Stop s = new Stop();
                s.station = f[1];
                s.arrive = f[2];
                s.depart = f[3];
                s.km = Integer.parseInt(f[4]);
                int last = cur.stops.isEmpty() ? 0 : cur.stops.get(cur.stops.size() - 1).dep;
                s.arr = minutes(f[2], last);
                s.dep = minutes(f[3], s.arr >= 0 ? s.arr : last);
                cur.stops.add(s);
                break;
            case "seat":
                cur.seats.put(f[1], new int[] { Integer.parseInt(f[2]), Integer.parseInt(f[3]) });
                if (f.length > 4)
                    cur.dazhe.put(f[1], Float.parseFloat(f[4]));
                break;
            case "insurance":
                Offer o = new Offer();
                o.price = Integer.parseInt(f[3]);
                o.copies = Integer.parseInt(f[4]);
                o.desc = f[5];
                t.offers.put(f[1] + "|" + f[2], o);
                break;
            default:
                throw new IOException("timetable: bad line: " + line);
            }
        }
        return t;
    }

    /** "HH:mm" as minutes from the first day's midnight, not before {@code after}. */
    private static int minutes(String hhmm, int after) {
        if (hhmm.startsWith("-"))
            return -1;
        int v = after / 1440 * 1440 + Integer.parseInt(hhmm.substring(0, 2)) * 60
                + Integer.parseInt(hhmm.substring(3));
        return v < after ? v + 1440 : v;
    }

    synchronized void reset() {
        sold.clear();
    }

    Train train(String code) {
        return code == null ? null : trains.get(code.trim().toUpperCase());
    }

    /** A station matches its own name and its city's. */
    private boolean matches(String station, String place) {
        return station.equals(place) || cityOf.getOrDefault(station, station).equals(place);
    }

    /** The forced insurance offer between two places (cities or their stations), or null. */
    Offer offer(String from, String to) {
        return offers.get(cityOf.getOrDefault(from, from) + "|" + cityOf.getOrDefault(to, to));
    }

    /** The ride from the first stop matching {@code from} to a later one matching {@code to}. */
    Trip trip(Train t, String from, String to) {
        if (t == null || from == null || to == null)
            return null;
        for (int i = 0; i < t.stops.size(); i++) {
            if (t.stops.get(i).dep < 0 || !matches(t.stops.get(i).station, from))
                continue;
            for (int j = i + 1; j < t.stops.size(); j++)
                if (matches(t.stops.get(j).station, to))
                    return new Trip(t, i, j);
        }
        return null;
    }

    synchronized int remaining(Train t, String cls, String date) {
        int[] seat = t.seats.get(cls);
        return seat == null ? 0 : seat[1] - sold.getOrDefault(t.code + "|" + date + "|" + cls, 0);
    }

    /** Takes n tickets (or gives them back when n is negative); false when too few are left. */
    synchronized boolean take(Train t, String cls, String date, int n) {
        if (remaining(t, cls, date) < n)
            return false;
        sold.merge(t.code + "|" + date + "|" + cls, n, Integer::sum);
        return true;
    }

    static boolean isDate(String date) {
        try {
            LocalDate.parse(date);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The trainlineService reply: the trains stopping at from before to on that date. */
    Map<String, Object> search(String from, String to, String date, boolean gaotie) {
        Map<String, Object> filters = m();
        for (String k : "fromstationids tostationids fromtimetypes totimetypes tickettypes fromstoptypes tostoptypes traintypes".split(" "))
            filters.put(k, m());
        List<Object> segments = new ArrayList<>();
        for (Train t : trains.values()) {
            String type = t.code.substring(0, 1);
            Trip trip = isDate(date) ? trip(t, from, to) : null;
            if (trip != null && (!gaotie || type.equals("G") || type.equals("D")))
                segments.add(segment(trip, date, filters));
        }
        segments.sort((a, b) -> Integer.parseInt((String) ((Map<?, ?>) a).get("sfromtime"))
                - Integer.parseInt((String) ((Map<?, ?>) b).get("sfromtime")));
        Offer o = offer(from, to);
        return m("filters", filters, "segments", segments,
                "insurance", o == null ? m("bForce", "0", "dNForceInfo", "不购买保险需支付代购费" + AGENT_FEE + "元",
                        "sForcePrice", "20", "sForcePriceCopy", "1", "sForceDesc", "20元保50万",
                        "sAgentPrice", String.valueOf(AGENT_FEE))
                        : m("bForce", "1", "dNForceInfo", "本线路须购买保险", "sForcePrice", String.valueOf(o.price),
                                "sForcePriceCopy", String.valueOf(o.copies), "sForceDesc", o.desc,
                                "sAgentPrice", String.valueOf(AGENT_FEE)),
                "baoxian", m("0", "0", "20", 20, "40", 40, "60", 60, "80", 80, "100", 100));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> segment(Trip trip, String date, Map<String, Object> filters) {
        Train t = trip.train;
        Stop a = trip.from(), b = trip.to();
        int span = b.arr - a.dep, sfrom = a.dep % 1440, last = t.stops.size() - 1;
        String type = t.code.substring(0, 1), typeName = type;
        int typeNo = 0;
        for (int k = 0; k < TRAIN_TYPES.length; k += 2)
            if (TRAIN_TYPES[k].equals(type)) {
                typeName = TRAIN_TYPES[k + 1];
                typeNo = k / 2 + 1;
            }
        Map<String, Object> s = m("traincode", t.code, "fromstationname", a.station,
                "tostationname", b.station, "fromtime", a.depart, "totime", b.arrive,
                "sfromtime", String.valueOf(sfrom), "stotime", String.valueOf(sfrom + span),
                "spantime", span / 60 + "小时" + span % 60 + "分", "spanminute", String.valueOf(span),
                "distance", String.valueOf(trip.km()), "isfirst", trip.i == 0 ? "1" : "0",
                "islast", trip.j == last ? "1" : "0", "nextday", b.arr / 1440 - a.dep / 1440,
                "traintype", String.valueOf(typeNo), "traintypedesc", typeName);
        String fromBand = String.valueOf(a.dep % 1440 / 360 + 1), toBand = String.valueOf(b.arr % 1440 / 360 + 1);
        Map<String, Object> f = m("fromstation", a.station, "tostation", b.station,
                "fromtimetype", fromBand, "totimetype", toBand, "traintype", type,
                "fromstoptype", trip.i == 0 ? "1" : "2", "tostoptype", trip.j == last ? "1" : "2");
        ((Map<String, Object>) filters.get("fromstationids")).put(a.station, a.station);
        ((Map<String, Object>) filters.get("tostationids")).put(b.station, b.station);
        ((Map<String, Object>) filters.get("fromtimetypes")).put(fromBand, TIME_BANDS[a.dep % 1440 / 360]);
        ((Map<String, Object>) filters.get("totimetypes")).put(toBand, TIME_BANDS[b.arr % 1440 / 360]);
        ((Map<String, Object>) filters.get("traintypes")).put(type, typeName);
        ((Map<String, Object>) filters.get("fromstoptypes")).put(trip.i == 0 ? "1" : "2", trip.i == 0 ? "始发" : "过路");
        ((Map<String, Object>) filters.get("tostoptypes")).put(trip.j == last ? "1" : "2", trip.j == last ? "终到" : "过路");
        for (String k : PRICE_KEYS.split(" "))
            s.put(k, "-");
        Map<String, Object> dazhe = m(), yupiao = m();
        int min = Integer.MAX_VALUE;
        for (String[] c : CLASSES) {
            int price = trip.price(c[0]), left = remaining(t, c[0], date);
            yupiao.put(c[0], price < 0 || left <= 0 ? "无" : String.valueOf(left));
            if (price < 0)
                continue;
            for (String k : c[3].isEmpty() ? new String[0] : c[3].split(" ")) {
                s.put(k, String.valueOf(price));
                dazhe.put(k, t.dazhe.getOrDefault(c[0], 1f));
                min = Math.min(min, price);
            }
            if (left > 0) {
                String key = "ticket" + Character.toUpperCase(c[0].charAt(0)) + c[0].substring(1) + "Type";
                f.put(key, "1");
                ((Map<String, Object>) filters.get("tickettypes")).put(key, c[1]);
            }
        }
        s.put("minprice", String.valueOf(min));
        s.put("totalprice", String.valueOf(min));
        s.put("filters", f);
        s.put("dazhe", dazhe);
        s.put("yupiao", yupiao);
        return s;
    }

    /** The get_traininfo_by_traincode reply, or null for an unknown train. */
    Map<String, Object> stops(String code) {
        Train t = train(code);
        if (t == null)
            return null;
        List<Object> list = new ArrayList<>();
        for (Stop s : t.stops)
            list.add(m("no", String.format("%02d", list.size() + 1), "name", s.station,
                    "stoptime", s.arrive, "startime", s.depart,
                    "stayminute", s.arr < 0 || s.dep < 0 ? "----" : String.valueOf(s.dep - s.arr),
                    "distance", String.valueOf(s.km)));
        return m("traincode", t.code, "fromstation", t.stops.get(0).station,
                "tostation", t.stops.get(t.stops.size() - 1).station, "stops", list);
    }
}
