/*
 * Turns JSON text returned by the server into model objects: a train search result with its filter
 * groups, segments, nested trains, remaining-ticket counts and insurance options; a contact list;
 * a train's stop list; and status, card-verification and pay-token results. Every parser first
 * handles a null input or the text "null" (any case) without parsing, then drops a leading
 * lowercase "null" prefix before building the JSON. What that early exit returns differs:
 * parseSearchResult, parseStatusResult and parsePayToken give an empty object, while
 * parseContacts, parseStops and parseCardVerifyResult give null. Seat prices of "-" become -1.
 * parseSearchResult also writes fixed amounts into the shared static AppConfig.insurePrices array,
 * so each search that carries insurance data overwrites what other readers see.
 */
package com.zaltetor.util;

import com.zaltetor.config.AppConfig;
import com.zaltetor.model.AccountInfo;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.PassengerInfo;
import com.zaltetor.model.TicketQuery;
import com.zaltetor.model.Train;
import com.zaltetor.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields of its own, so the methods can be called in any order;
 * the one piece of shared state touched is AppConfig.insurePrices, written by parseSearchResult.
 */
public class ResponseParser {

    /**
     * Builds a TicketQuery in one pass: top-level strings, then the eight filter groups, then one
     * Train per segment, then insurance data. A null or "null" response gives an empty
     * TicketQuery, not null. Malformed JSON or a missing required key throws JSONException. A
     * numeric field that holds text other than "-" throws the unchecked NumberFormatException from
     * Integer.parseInt or Float.parseFloat.
     */
    public static TicketQuery parseSearchResult(String response) throws JSONException {
        TicketQuery query = new TicketQuery();
        System.out.println(response);
        if (response == null || response.equalsIgnoreCase("null")) {
            return query;
        }
        // For example "null{\"segments\":[]}" becomes "{\"segments\":[]}": substring(4) drops
        // exactly the four prefix characters. This check is case-sensitive, unlike the
        // equalsIgnoreCase above, so a "NULL{...}" prefix stays and the JSONObject constructor
        // throws.
        if (response.startsWith("null")) {
            response = response.substring(4);
        }
        System.out.println(response);

        // The constructor throws JSONException when the text is not a JSON object, for instance a
        // top-level array.
        JSONObject object = new JSONObject(response);
        // isNull is true both for a missing key and for a JSON null, so in either case the setter
        // is skipped and the model keeps its default value.
        if (!object.isNull("zzType")) {
            query.setZzType(object.getString("zzType"));

        }
        if (!object.isNull("updatedate")) {
            query.setUpdateDate(object.getString("updatedate"));

        }
        if (!object.isNull("fromcity")) {
            query.setFromCity(object.getString("fromcity"));

        }
        if (!object.isNull("tocity")) {
            query.setToCity(object.getString("tocity"));

        }
        // Collects the filter groups under their JSON key names; it is handed to setExtraParams
        // after the segment loop, empty when "filters" is absent.
        HashMap<String, Object> map = new HashMap<>();
        // Once "filters" is present, all eight sub-objects are required: getJSONObject throws
        // JSONException for any that is missing, and the whole parse fails.
        if (!object.isNull("filters")) {
            JSONObject filters = object.getJSONObject("filters");

            // Each group is copied key by key into its own HashMap of strings. The same pattern
            // repeats for the seven groups below, each stored in map under its JSON name.
            JSONObject fromStationIds = filters.getJSONObject("fromstationids");
            HashMap<String, String> fromstationids = new HashMap<>();
            Iterator<?> keys = fromStationIds.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                fromstationids.put(key, fromStationIds.getString(key));
            }
            map.put("fromstationids", fromstationids);

            JSONObject toStationIds = filters.getJSONObject("tostationids");
            HashMap<String, String> tostationids = new HashMap<>();
            keys = toStationIds.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                tostationids.put(key, toStationIds.getString(key));
            }
            map.put("tostationids", tostationids);

            JSONObject fromTimeTypes = filters.getJSONObject("fromtimetypes");
            HashMap<String, String> fromtimetypes = new HashMap<>();
            keys = fromTimeTypes.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                fromtimetypes.put(key, fromTimeTypes.getString(key));
            }
            map.put("fromtimetypes", fromtimetypes);

            JSONObject toTimeTypes = filters.getJSONObject("totimetypes");
            HashMap<String, String> totimetypes = new HashMap<>();
            keys = toTimeTypes.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                totimetypes.put(key, toTimeTypes.getString(key));
            }
            map.put("totimetypes", totimetypes);

            JSONObject ticketTypes = filters.getJSONObject("tickettypes");
            HashMap<String, String> ticketTypesString = new HashMap<>();
            keys = ticketTypes.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                ticketTypesString.put(key, ticketTypes.getString(key));
            }
            map.put("tickettypes", ticketTypesString);

            JSONObject fromStopTypes = filters.getJSONObject("fromstoptypes");
            HashMap<String, String> fromStopTypesString = new HashMap<>();
            keys = fromStopTypes.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                fromStopTypesString.put(key, fromStopTypes.getString(key));
            }
            map.put("fromstoptypes", fromStopTypesString);

            JSONObject toStopTypes = filters.getJSONObject("tostoptypes");
            HashMap<String, String> toStopTypesString = new HashMap<>();
            keys = toStopTypes.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                toStopTypesString.put(key, toStopTypes.getString(key));
            }
            map.put("tostoptypes", toStopTypesString);

            // This is the last group, so a full "filters" object leaves map with eight entries.
            JSONObject trainTypesObject = filters.getJSONObject("traintypes");
            HashMap<String, String> trainTypes = new HashMap<>();
            keys = trainTypesObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                trainTypes.put(key, trainTypesObject.getString(key));
            }
            map.put("traintypes", trainTypes);

        }

        List<Train> trainList = new ArrayList<>();
        // "segments" is required even though most other top-level keys are optional, and a
        // response without it throws here. An empty array yields an empty train list.
        JSONArray segments = object.getJSONArray("segments");
        // One Train per segment, added in array order, so trainList keeps the server's ordering.
        for (int i = 0; i < segments.length(); i++) {
            Train train = new Train();
            JSONObject jsonObject = segments.getJSONObject(i);
            if (!jsonObject.isNull("traincode")) {
                train.setTrainCode(jsonObject.getString("traincode"));
            }
            if (!jsonObject.isNull("arrivedayname")) {

                train.setArriveDayName(jsonObject.getString("arrivedayname"));
            }
            if (!jsonObject.isNull("distance")) {
                // Unlike the seat prices, distance gets no "-" substitution, so any non-numeric
                // string here throws NumberFormatException.
                train.setDistance(Integer.parseInt(jsonObject.getString("distance")));
            }
            if (!jsonObject.isNull("edz")) {
                // "-" marks a seat class with no price and is stored as -1, so every seat-price
                // field uses -1 for "unavailable". For example "-" gives -1.0f and "553.5" gives
                // 553.5f.
                train.setSecondClassSeat(Float.parseFloat(jsonObject.getString("edz")
                        .equals("-") ? "-1" : jsonObject.getString("edz")));
            }
            if (!jsonObject.isNull("isfirst")) {
                // Only the exact string "1" yields true; "0", "true" or "" all yield false.
                train.setFirst(jsonObject.getString("isfirst").equals("1"));

            }
            if (!jsonObject.isNull("fromstationname")) {
                train.setFromStationName(jsonObject.getString("fromstationname"));
            }
            // The block further down reads the same key again, and its result replaces the value
            // set here; "-" gives -1 here as well.
            if (!jsonObject.isNull("minprice")) {
                train.setMinPrice(jsonObject.optInt("minprice", -1));
            }
            if (!jsonObject.isNull("sumtime")) {
                train.setSumTime(jsonObject.getString("sumtime"));
            }
            if (!jsonObject.isNull("betweentime")) {
                train.setBetweenTime(jsonObject.getString("betweentime"));

            }
            if (!jsonObject.isNull("totaltime")) {
                train.setTotalTime(jsonObject.getString("totaltime"));

            }
            if (!jsonObject.isNull("sumdistance")) {
                // getInt throws JSONException when the value cannot be read as a number. These
                // minute and distance totals get no "-" handling.
                train.setSumDistance(jsonObject.getInt("sumdistance"));

            }
            if (!jsonObject.isNull("summinute")) {
                train.setSumMinute(jsonObject.getInt("summinute"));
            }
            if (!jsonObject.isNull("totalminute")) {
                train.setTotalMinute(jsonObject.getInt("totalminute"));
            }
            if (!jsonObject.isNull("betweenminute")) {
                train.setBetweenMinute(jsonObject.getInt("betweenminute"));

            }
            if (!jsonObject.isNull("fromtime")) {

                train.setFromTime(jsonObject.getString("fromtime"));
            }
            if (!jsonObject.isNull("gjrws")) {
                train.setAdvSoftBerthUpper(Float.parseFloat(jsonObject.getString("gjrws")
                        .equals("-") ? "-1" : jsonObject.getString("gjrws")));

            }
            if (!jsonObject.isNull("nextday")) {
                train.setNextDay(jsonObject.getInt("nextday"));
            }
            if (!jsonObject.isNull("gjrwx")) {
                train.setAdvSoftBerthLower(Float.parseFloat(jsonObject.getString("gjrwx")
                        .equals("-") ? "-1" : jsonObject.getString("gjrwx")));
            }
            if (!jsonObject.isNull("sfromtime")) {

                // sfromtime is read as a string so that "-" can become -1 before Integer.parseInt;
                // any other text throws NumberFormatException.
                int sfromtime = Integer.parseInt(jsonObject.getString("sfromtime").equals(
                        "-") ? "-1" : jsonObject.getString("sfromtime"));

                train.setSFromTime(sfromtime);
            }

            if (!jsonObject.isNull("stotime")) {

                int stotime = Integer.parseInt(jsonObject.getString("stotime").equals(
                        "-") ? "-1" : jsonObject.getString("stotime"));

                train.setSToTime(stotime);
            }
            if (!jsonObject.isNull("islast")) {

                train.setLast(jsonObject.getString("islast").equals("1"));

            }
            // A non-numeric value other than "-" throws NumberFormatException here, even though
            // the optInt call above would have turned it into -1.
            if (!jsonObject.isNull("minprice")) {

                int minprice = Integer.parseInt(jsonObject.getString("minprice").equals(
                        "-") ? "-1" : jsonObject.getString("minprice"));

                train.setMinPrice(minprice);
            }
            if (!jsonObject.isNull("remark")) {
                train.setRemark(jsonObject.getString("remark"));
            }

            if (!jsonObject.isNull("rws")) {

                float rws = Float.parseFloat(jsonObject.getString("rws").equals(
                        "-") ? "-1" : jsonObject.getString("rws"));

                train.setSoftBerthUpper(rws);
            }
            if (!jsonObject.isNull("rwx")) {

                float rwx = Float.parseFloat(jsonObject.getString("rwx").equals(
                        "-") ? "-1" : jsonObject.getString("rwx"));

                train.setSoftBerthLower(rwx);
            }
            if (!jsonObject.isNull("rz")) {

                float rz = Float.parseFloat(jsonObject.getString("rz").equals(
                        "-") ? "-1" : jsonObject.getString("rz"));

                train.setSoftSeat(rz);
            }
            if (!jsonObject.isNull("spanminute")) {

                int spanminute = Integer.parseInt(jsonObject.getString("spanminute").equals(
                        "-") ? "-1" : jsonObject.getString("spanminute"));

                train.setSpanMinute(spanminute);
            }
            if (!jsonObject.isNull("spantime")) {
                train.setSpanTime(jsonObject.getString("spantime"));
            }
            if (!jsonObject.isNull("stopno")) {

                int stopno = Integer.parseInt(jsonObject.getString("stopno").equals(
                        "-") ? "-1" : jsonObject.getString("stopno"));

                train.setStopNo(stopno);
            }
            if (!jsonObject.isNull("swz")) {
                float swz = Float.parseFloat(jsonObject.getString("swz").equals(
                        "-") ? "-1" : jsonObject.getString("swz"));
                train.setBusinessSeat(swz);
            }
            if (!jsonObject.isNull("tdz")) {
                float tdz = Float.parseFloat(jsonObject.getString("tdz").equals(
                        "-") ? "-1" : jsonObject.getString("tdz"));
                train.setSpecialSeat(tdz);
            }
            if (!jsonObject.isNull("tostationname")) {
                train.setToStationName(jsonObject.getString("tostationname"));
            }
            if (!jsonObject.isNull("totalprice")) {
                // totalprice is parsed directly, so "-" or any non-numeric text throws
                // NumberFormatException.
                train.setTotalPrice(Integer.parseInt(jsonObject.getString("totalprice")));
            }
            if (!jsonObject.isNull("totime")) {
                train.setToTime(jsonObject.getString("totime"));
            }
            if (!jsonObject.isNull("traintype")) {
                // traintype follows the same "-" to -1 rule as the times, giving an int code,
                // while traintypedesc below keeps the text.
                int traintype = Integer.parseInt(jsonObject.getString("traintype").equals(
                        "-") ? "-1" : jsonObject.getString("traintype"));

                train.setTrainType(traintype);
            }
            if (!jsonObject.isNull("traintypedesc")) {
                train.setTrainTypeDesc(jsonObject.getString("traintypedesc"));
            }
            if (!jsonObject.isNull("ydz")) {

                float ydz = Float.parseFloat(jsonObject.getString("ydz").equals(
                        "-") ? "-1" : jsonObject.getString("ydz"));

                train.setFirstClassSeat(ydz);
            }
            if (!jsonObject.isNull("yws")) {

                float yws = Float.parseFloat(jsonObject.getString("yws").equals(
                        "-") ? "-1" : jsonObject.getString("yws"));

                train.setHardBerthUpper(yws);
            }
            if (!jsonObject.isNull("ywx")) {

                float ywx = Float.parseFloat(jsonObject.getString("ywx").equals(
                        "-") ? "-1" : jsonObject.getString("ywx"));

                train.setHardBerthLower(ywx);
            }
            if (!jsonObject.isNull("ywz")) {
                float ywz = Float.parseFloat(jsonObject.getString("ywz").equals(
                        "-") ? "-1" : jsonObject.getString("ywz"));
                train.setHardBerthMiddle(ywz);
            }
            if (!jsonObject.isNull("yz")) {

                float yz = Float.parseFloat(jsonObject.getString("yz").equals(
                        "-") ? "-1" : jsonObject.getString("yz"));

                train.setHardSeat(yz);
            }

            // filters and dazhe are always attached to the train, empty when their keys are
            // missing, so they are never null for callers.
            HashMap<String, Object> filters = new HashMap<>();
            if (!jsonObject.isNull("filters")) {
                JSONObject obj = jsonObject.getJSONObject("filters");
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();

                    filters.put(key, obj.getString(key));
                }

            }
            HashMap<String, Float> dazhe = new HashMap<>();
            // Values go through String.valueOf(obj.get(key)), so both a JSON number 0.85 and a
            // string "0.85" become 0.85f. A non-numeric value throws NumberFormatException.
            if (!jsonObject.isNull("dazhe")) {
                JSONObject obj = jsonObject.getJSONObject("dazhe");
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();

                    float factor = Float.parseFloat(String.valueOf(obj.get(key)));

                    dazhe.put(key, factor);

                }

            }

            // Nested trains are stricter than segments. traincode, isfirst, islast, fromtime,
            // totime, sfromtime, stotime, distance, runtime and runtime_minute are all read
            // without an isNull check, so any missing one throws JSONException and aborts the
            // whole search parse. Only the seat prices are optional.
            if (!jsonObject.isNull("trains")) {

                JSONArray jsonArray = jsonObject.getJSONArray("trains");

                List<Train> lists = new ArrayList<>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    Train train1 = new Train();
                    JSONObject object1 = jsonArray.getJSONObject(j);

                    train1.setTrainCode(object1.getString("traincode"));
                    train1.setFirst(object1.getString("isfirst").equals("1"));
                    train1.setLast(object1.getString("islast").equals("1"));
                    train1.setFromTime(object1.getString("fromtime"));
                    train1.setToTime(object1.getString("totime"));

                    // Here sfromtime goes to setSFromTimeAlt and is read with getInt, while the
                    // segment above parses it from a string into setSFromTime. A "-" here
                    // therefore throws instead of becoming -1.
                    train1.setSFromTimeAlt(object1.getInt("sfromtime"));
                    train1.setSToTime(object1.getInt("stotime"));
                    train1.setDistance(object1.getInt("distance"));


                    train1.setRunTime(object1.getString("runtime"));
                    train1.setRuntimeMinute(object1.getInt("runtime_minute"));

                    // The seat prices of a nested train use the same "-" to -1 rule as the segment
                    // fields.
                    if (!object1.isNull("yz")) {

                        float yz = Float.parseFloat(object1.getString("yz")
                                .equals("-") ? "-1" : object1.getString("yz"));

                        train1.setHardSeat(yz);

                    }

                    if (!object1.isNull("rz")) {

                        float rz = Float.parseFloat(object1.getString("rz")
                                .equals("-") ? "-1" : object1.getString("rz"));

                        train1.setSoftSeat(rz);

                    }

                    if (!object1.isNull("yws")) {

                        float yws = Float.parseFloat(object1.getString("yws")
                                .equals("-") ? "-1" : object1.getString("yws"));

                        train1.setHardBerthUpper(yws);

                    }

                    if (!object1.isNull("ywz")) {

                        float ywz = Float.parseFloat(object1.getString("ywz")
                                .equals("-") ? "-1" : object1.getString("ywz"));

                        train1.setHardBerthMiddle(ywz);

                    }

                    if (!object1.isNull("ywx")) {

                        float ywx = Float.parseFloat(object1.getString("ywx")
                                .equals("-") ? "-1" : object1.getString("ywx"));

                        train1.setHardBerthLower(ywx);

                    }

                    if (!object1.isNull("rws")) {

                        float rws = Float.parseFloat(object1.getString("rws")
                                .equals("-") ? "-1" : object1.getString("rws"));

                        train1.setSoftBerthUpper(rws);

                    }

                    if (!object1.isNull("rwx")) {

                        float rwx = Float.parseFloat(object1.getString("rwx")
                                .equals("-") ? "-1" : object1.getString("rwx"));

                        train1.setSoftBerthLower(rwx);

                    }

                    if (!object1.isNull("gjrws")) {

                        float gjrws = Float.parseFloat(object1.getString("gjrws")
                                .equals("-") ? "-1" : object1.getString("gjrws"));

                        train1.setAdvSoftBerthUpper(gjrws);

                    }

                    if (!object1.isNull("gjrwx")) {

                        float gjrwx = Float.parseFloat(object1.getString("gjrwx")
                                .equals("-") ? "-1" : object1.getString("gjrwx"));

                        train1.setAdvSoftBerthLower(gjrwx);

                    }

                    if (!object1.isNull("ydz")) {

                        float ydz = Float.parseFloat(object1.getString("ydz")
                                .equals("-") ? "-1" : object1.getString("ydz"));

                        train1.setFirstClassSeat(ydz);

                    }

                    if (!object1.isNull("edz")) {

                        float edz = Float.parseFloat(object1.getString("edz")
                                .equals("-") ? "-1" : object1.getString("edz"));

                        train1.setSecondClassSeat(edz);

                    }

                    if (!object1.isNull("tdz")) {

                        float tdz = Float.parseFloat(object1.getString("tdz")
                                .equals("-") ? "-1" : object1.getString("tdz"));

                        train1.setSpecialSeat(tdz);

                    }

                    if (!object1.isNull("swz")) {

                        float swz = Float.parseFloat(object1.getString("swz")
                                .equals("-") ? "-1" : object1.getString("swz"));

                        train1.setBusinessSeat(swz);
                    }

                    lists.add(train1);
                }
                // setTrains is called only when "trains" is present; otherwise the Train keeps
                // whatever default its model gives.
                train.setTrains(lists);
            }

            List<UserInfo> datas = new ArrayList<>();
            // ticketInfo stays null when "yupiao" is missing and is passed on as null, so callers
            // must check getTicketInfo before use. Once "yupiao" is present, all ten count keys
            // are required, and they are stored as strings without numeric parsing.
            UserInfo ticketInfo = null;
            if (!jsonObject.isNull("yupiao")) {
                ticketInfo = new UserInfo();
                JSONObject yupiao = jsonObject.getJSONObject("yupiao");
                ticketInfo.setSecondClassSeatCount(yupiao.getString("edz"));
                ticketInfo.setAdvSoftBerthCount(yupiao.getString("gjrw"));
                ticketInfo.setSoftBerthCount(yupiao.getString("rw"));
                ticketInfo.setSoftSeatCount(yupiao.getString("rz"));
                ticketInfo.setBusinessSeatCount(yupiao.getString("swz"));
                ticketInfo.setSpecialSeatCount(yupiao.getString("tdz"));
                ticketInfo.setNoSeatCount(yupiao.getString("wz"));
                ticketInfo.setFirstClassSeatCount(yupiao.getString("ydz"));
                ticketInfo.setHardBerthCount(yupiao.getString("yw"));
                ticketInfo.setHardSeatCount(yupiao.getString("yz"));
            }
            train.setTicketInfo(ticketInfo);

            train.setFilters(filters);

            train.setDiscountMap(dazhe);


            trainList.add(train);

        }


        // extraParams is always set, to an empty map when the response has no "filters".
        query.setExtraParams(map);
        query.setTrainList(trainList);

        HashMap<String,String> map1 = new HashMap<>();
        // All six insurance keys are required once "insurance" is present, and otherwise the
        // forceInsure map stays empty.
        if (!object.isNull("insurance")) {
            JSONObject object1 = object.getJSONObject("insurance");
            map1.put("bForce", object1.getString("bForce"));
            map1.put("dNForceInfo", object1.getString("dNForceInfo"));
            map1.put("sForcePrice", object1.getString("sForcePrice"));
            map1.put("sForcePriceCopy", object1.getString("sForcePriceCopy"));
            map1.put("sForceDesc", object1.getString("sForceDesc"));
            map1.put("sAgentPrice", object1.getString("sAgentPrice"));

        }
        ArrayList<String> insuranceList = new ArrayList<>();

        if (!object.isNull("baoxian")) {
            JSONObject object1 = object.getJSONObject("baoxian");

            // only the "0" entry is stored; the other amounts are read just to require them
            String string0 = object1.getString("0");
            insuranceList.add(0, string0);
            // The amounts written to the shared static array are fixed (0, 20, 40, 60, 80, 100)
            // and do not come from the response values. The array needs at least six slots, or an
            // ArrayIndexOutOfBoundsException follows. Because each write comes right after its
            // getInt check, a missing "40" key throws only after indices 0 and 1 have already been
            // overwritten.
            AppConfig.insurePrices[0] = 0;

            object1.getInt("20");
            // add(index, value) with indices 1 to 5 in order only appends, since the list size
            // equals the index at each call.
            insuranceList.add(1, string0);
            AppConfig.insurePrices[1] = 20;

            object1.getInt("40");
            insuranceList.add(2, string0);
            AppConfig.insurePrices[2] = 40;

            object1.getInt("60");
            insuranceList.add(3, string0);
            AppConfig.insurePrices[3] = 60;

            object1.getInt("80");
            insuranceList.add(4, string0);
            AppConfig.insurePrices[4] = 80;

            object1.getInt("100");
            insuranceList.add(5, string0);
            AppConfig.insurePrices[5] = 100;

        }
        // When "baoxian" is absent, resultList is an empty list and AppConfig.insurePrices is left
        // untouched. When "insurance" is absent, forceInsure is an empty map.
        query.setResultList(insuranceList);
        query.setForceInsure(map1);

        return query;
    }


    /**
     * Expects a top-level JSON array and returns a raw ArrayList of AccountInfo, one per element,
     * in array order. A null or "null" input returns null rather than an empty list, and an empty
     * array returns an empty list. Each element must have "name", "mobile" and "backphone", or
     * JSONException propagates to the caller.
     */
    public static ArrayList parseContacts(String jsonString) throws JSONException {
        if (jsonString == null || jsonString.equalsIgnoreCase("null")) {
            return null;
        }
        if (jsonString.startsWith("null")) {
            jsonString = jsonString.substring(4);
        }

        JSONArray jsonArray = new JSONArray(jsonString);
        ArrayList<AccountInfo> accountInfos = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setName(jsonObject.getString("name"));

            accountInfo.setPhone(jsonObject.getString("mobile"));
            accountInfo.setEmail(jsonObject.getString("backphone"));
            accountInfos.add(accountInfo);
        }
        return accountInfos;
    }

    /*
    获取停车站
     */
    public static ArrayList parseStops(String jsonstring) {
        // The list is created before the try block. A JSONException midway is caught and printed,
        // and the method then returns the stops added so far, possibly an empty list. Only a null
        // or "null" input returns null.
        ArrayList<PassengerInfo> list = new ArrayList<>();
        try {
            if (jsonstring == null || jsonstring.equalsIgnoreCase("null")) {
                return null;
            }
            if (jsonstring.startsWith("null")) {
                jsonstring = jsonstring.substring(4);
            }

            JSONObject jsonObject = new JSONObject(jsonstring);
            // get throws JSONException when either key is missing, and that is caught below. A
            // present but non-string value instead raises ClassCastException, which is not caught.
            String fromstation = (String) jsonObject.get("fromstation");
            String tostation = (String) jsonObject.get("tostation");

            JSONArray stops = jsonObject.getJSONArray("stops");
            int length = stops.length();
            for (int i = 0; i < length; i++) {
                PassengerInfo stop = new PassengerInfo();
                JSONObject object = stops.getJSONObject(i);
                stop.setNo(object.getString("no"));
                stop.setName(object.getString("name"));
                stop.setStopTime(object.getString("stoptime"));
                stop.setStartTime(object.getString("startime"));
                stop.setStayMinute(object.getString("stayminute"));
                String distance = object.getString("distance");

                // Removes the "公里" (kilometre) unit and surrounding spaces, so "1234 公里" becomes
                // "1234". The distance stays a string.
                stop.setDistance(distance.replace("公里", "")
                        .trim());

                list.add(stop);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;

    }

    /**
     * Never returns null. A null or "null" input gives a default HttpResult, and malformed JSON
     * gives one with code 999. The status string is converted through CommonUtil.parseIntOr with 0
     * as its second argument.
     */
    public static HttpResult parseStatusResult(String jsonString) {
        HttpResult result = new HttpResult();

        if (jsonString != null) {
            try {
                if (jsonString.equalsIgnoreCase("null")) {
                    return result;
                }
                if (jsonString.startsWith("null")) {
                    jsonString = jsonString.substring(4);
                }

                JSONObject jsonObject = new JSONObject(jsonString);
                if (!jsonObject.isNull("status")) {
                    result.setCode(CommonUtil.parseIntOr(jsonObject.getString("status"), 0));
                }
                if (!jsonObject.isNull("info")) {
                    result.setMessage(jsonObject.getString("info"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // 999 is set after any status already read, so on a parse failure it replaces that
                // value.
                result.setCode(999);
            }
        }
        return result;
    }

    /**
     * Unlike parseStatusResult, returns null both for a null or "null" input and on a
     * JSONException, so callers must check for null. On success, "randomValidateId" becomes the
     * result data and "info" becomes the message, with one field name turned into a Chinese label.
     */
    public static HttpResult parseCardVerifyResult(String jsonString) {
        HttpResult result = new HttpResult();

        try {
            if (jsonString == null || jsonString.equalsIgnoreCase("null")) {
                return null;
            }
            if (jsonString.startsWith("null")) {
                jsonString = jsonString.substring(4);
            }

            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.isNull("status")) {
                result.setCode(CommonUtil.parseIntOr(jsonObject.getString("status"), 0));
            }
            if (!jsonObject.isNull("randomValidateId")) {
                result.setData(jsonObject.getString("randomValidateId"));
            }
            if (!jsonObject.isNull("info")) {
                // This raw message is only provisional: it is overwritten at the end of this block
                // by the rewritten text.
                result.setMessage(jsonObject.getString("info"));
                String str = jsonObject.getString("info");
                // The else-if chain replaces only the first field name it finds, in the order
                // listed, but all occurrences of that name. For example, for "idType and idNumber
                // invalid" only "idType" matches and is replaced, and "idNumber" stays as it is.
                // Moving a branch changes which name wins when a message contains several.
                if (str.contains("bankCardType")) {
                    str = str.replace("bankCardType", "信用卡类型");
                } else if (str.contains("validDate")) {
                    str = str.replace("validDate", "信用卡有效期");

                } else if (str.contains("cvnCode")) {
                    str = str.replace("cvnCode", "卡背面三位数字");

                } else if (str.contains("idType")) {
                    str = str.replace("idType", "证件类型");

                } else if (str.contains("idNumber")) {
                    str = str.replace("idNumber", "身份证号");

                } else if (str.contains("name")) {
                    str = str.replace("name", "开卡人姓名");

                } else if (str.contains("mobilePhone")) {
                    str = str.replace("mobilePhone", "预留手机号码");

                } else if (str.contains("isNeedBind")) {
                    str = str.replace("isNeedBind", "信用卡未绑定");

                } else if (str.contains("randomValidateId")) {
                    str = str.replace("randomValidateId", "验证码");

                } else if (str.contains("randomCode")) {
                    str = str.replace("randomCode", "验证码");

                } else if (str.contains("bankAccount")) {
                    str = str.replace("bankAccount", "银行卡号");

                } else if (str.contains("shortBankAccount")) {
                    str = str.replace("shortBankAccount", "卡背面三位数字");

                } else if (str.contains("fail")) {
                    str = str.replace("fail", "支付失败,请稍后重试!");

                }
                // When no name matched, str still equals the raw info text, so the message is
                // unchanged.
                result.setMessage(str);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }
        return result;

    }

    /**
     * Behaves like parseStatusResult: never null, and code 999 on a JSON failure. When "data" is
     * present, it must hold "request_token", "sign", "req_id" and "_input_charset". These are
     * stored under the keys "token", "sign", "req_id" and "charset".
     */
    public static HttpResult parsePayToken(String jsonString) {
        HttpResult result = new HttpResult();

        if (jsonString != null) {
            try {
                if (jsonString.equalsIgnoreCase("null")) {
                    return result;
                }
                if (jsonString.startsWith("null")) {
                    jsonString = jsonString.substring(4);
                }

                JSONObject jsonObject = new JSONObject(jsonString);
                if (!jsonObject.isNull("status")) {
                    result.setCode(CommonUtil.parseIntOr(jsonObject.getString("status"), 0));
                }
                if (!jsonObject.isNull("info")) {
                    result.setMessage(jsonObject.getString("info"));
                }
                if (!jsonObject.isNull("data")) {
                    HashMap<String, String> ret = new HashMap<>();
                    JSONObject data = jsonObject.getJSONObject("data");
                    // A missing key among the four throws before setData is reached, so no partial
                    // map is stored. Code becomes 999, while any message already read stays.
                    ret.put("token", data.getString("request_token"));

                    ret.put("sign", data.getString("sign"));
                    ret.put("req_id", data.getString("req_id"));
                    ret.put("charset", data.getString("_input_charset"));
                    result.setData(ret);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                result.setCode(999);
            }
        }
        return result;
    }
}
