/*
 * Wraps the booking service's HTTP endpoints for submitting an order, checking a contact, listing
 * orders, reading order details, deleting an order and paying. Each method builds a URL or form
 * body, sends it through the HttpRequest builder with a LANG header, reads the reply as JSON, and
 * copies fields into an HttpResult and the TrainQuery, RouteInfo, Train and SeatInfo models. Any
 * exception is caught, printed, and turned into result code 999, so callers check the code rather
 * than catching. getOrderList sorts its results with OrderIdComparator. submitOrder reads the user
 * id from the application-wide GHCApplication profile.
 */
package com.zaltetor.util;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.model.HttpResult;
import com.zaltetor.model.RouteInfo;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.Train;
import com.zaltetor.model.TrainQuery;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class OrderService {

	/**
	 * Set once per instance by the constructor through createHttpClient.
	 */
	protected HttpConnection httpClient = null;

	public OrderService() {
		super();
		this.httpClient = this.createHttpClient();
	}

	/**
	 * Create the HTTP client instance
	 * 
	 * @return HTTP client
	 */
	protected HttpConnection createHttpClient() {
		// Subclasses may override this to supply another connection, but because the constructor
		// calls it, an override runs before the subclass's own fields are initialized.
		return new HttpConnection();
	}

	/**
	 * Posts a form-encoded order built from ticketInfo. On code 200 it writes the returned order
	 * id back into ticketInfo and returns that same object as data. Example: the reply
	 * {"code":"200","info":"ok","data":{"orderid":"123"}} gives code 200, message "ok", and
	 * ticketInfo.getOrderId() becomes "123".
	 */
	public HttpResult submitOrder(TrainQuery ticketInfo) {
		HttpResult retval = new HttpResult();
		try {
			String urlString = "http://union.trainbooking.example/svc/svc_book/submitorder";
			StringBuffer sb = new StringBuffer();
			sb.append("traincode=").append(
					ticketInfo.getExpectInfo().getTrain().getTrainCode()); // traincode
			sb.append("&fromstation=").append(
					ticketInfo.getExpectInfo().getTrain().getFromStationName()); // fromstation
			sb.append("&tostation=").append(
					ticketInfo.getExpectInfo().getTrain().getToStationName()); // tostation
			sb.append("&seatid=").append(
					String.valueOf(ticketInfo.getExpectInfo().getSeatCodes().get(0))); // seatid
			sb.append("&otherseatids=").append(""); // otherseatids
			sb.append("&date=").append(ticketInfo.getExpectInfo().getTravelDate()); // date
			// The count is the passenger list size, which matches the number of entries in the
			// passenger array built below.
			sb.append("&cnt=").append(String.valueOf(ticketInfo.getPassengers().size())); // cnt
			sb.append("&isrealname=").append("1"); // isrealname

			// 乘机人信息
			JSONStringer js = new JSONStringer();

			List<SeatInfo> list = ticketInfo.getPassengers();
			js.array();
			for (int i = 0; i < list.size(); ++i) {
				SeatInfo ti = list.get(i);
				js.object();
				// The one-argument URLEncoder.encode uses the platform default charset, whereas
				// checkUser encodes explicitly as UTF-8.
				js.key("name").value(URLEncoder.encode(ti.getName()));
				js.key("type").value(ti.getIdCardType());
				js.key("no").value(URLEncoder.encode(ti.getIdNumber()));
				// Every passenger gets the same insurance index, taken from the query rather than
				// from the individual passenger.
				js.key("insurance").value(ticketInfo.getInsureIndex());
				js.endObject();
			}
			js.endArray();

			// The JSON array is appended without encoding the array as a whole; only the name and
			// id number inside it were encoded.
			sb.append("&passenger=").append(js.toString());
			sb.append("&name=").append(URLEncoder.encode(ticketInfo.getContactName()));
			sb.append("&phone=").append(URLEncoder.encode(ticketInfo.getContactPhone()));
			// The backup phone is filled with the same contact phone.
			sb.append("&backupphone=").append(URLEncoder.encode(ticketInfo.getContactPhone()));
			sb.append("&address=").append("");
			sb.append("&province=").append("");
			sb.append("&city=").append("");
			sb.append("&area=").append("");
			sb.append("&areaid=").append("");
			sb.append("&songpiaotype=").append("0");
			sb.append("&delivery=").append("");
			sb.append("&remark=").append("");
			// A profile must already be loaded in GHCApplication; if it is absent, the exception
			// is caught and the result is code 999.
			sb.append("&usercenterid=").append(GHCApplication.profile.getUserId()); // usercenterid
			sb.append("&source=").append("YOUR_SOURCE"); // source
			sb.append("&username=").append("YOUR_USERNAME"); // username
			sb.append("&pwd=").append("YOUR_PASSWORD"); // pwd
			sb.append("&isforce=").append(ticketInfo.getForce());
			HttpRequest hr = HttpRequest.post(urlString).header("LANG", "zh_CN").prepare()
					.header("Accept-Encoding", "gzip").setFollowRedirects(true).setTimeout(15000)
					.send(sb.toString());

			String rt = hr.readBody("UTF-8");
			System.out.println(rt);
			// If the reply has no "code", the getString call below throws, so a missing code also
			// ends as 999.
			JSONObject jo = new JSONObject(rt);
			if (!jo.isNull("code"))
				retval.setCode(Integer.parseInt(jo.getString("code"), 10));
			if (!jo.isNull("info"))
				retval.setMessage(jo.getString("info"));
			System.out.println(jo.getString("code"));
			if (Integer.parseInt(jo.getString("code"), 10) == 200) {
				if (!jo.isNull("data")) {
					JSONObject dt = jo.getJSONObject("data");
					ticketInfo.setOrderId(dt.getString("orderid"));
					retval.setData(ticketInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The message may already have been set from the reply before the failure, so a 999
			// result can still carry server text.
			retval.setCode(999);
		}
		return retval;
	}

	/**
	 * Asks the service whether a contact name and phone map to a user, and returns that user's id
	 * string as data when the code is 200.
	 */
	public HttpResult checkUser(String linkName, String linkPhone) {
		HttpResult retval = new HttpResult();

		try {
			String urlString = "http://union.trainbooking.example/svc/svc_book/checkUser/";
			List<SeatInfo> list = new ArrayList<SeatInfo>();

			// Parameters go in the query string of a POST with no body, and both values are
			// URL-encoded as UTF-8.
			String param = "?name="
					+ URLEncoder.encode(linkName, "UTF-8")
					+ "&phone="
					+ URLEncoder.encode(linkPhone, "UTF-8")
					+ "&username=YOUR_USERNAME&pwd=YOUR_PASSWORD";
			String url = new StringBuilder(urlString).append(param).toString();

			String rt = "";
			// Network errors are swallowed here and leave rt empty; new JSONObject("") then
			// throws, so the outer catch still reports 999.
			try {
				rt = HttpRequest.post(url).header("LANG", "zh_CN")
						.header("Content-Type", "text/xml; charset=UTF-8").prepare().setFollowRedirects(true)
						.setTimeout(15000).readBody("UTF-8");
			} catch (Exception ex) {

			}
			JSONObject jo = new JSONObject(rt);
			if (!jo.isNull("code"))
				retval.setCode(Integer.parseInt(jo.getString("code"), 10));
			if (!jo.isNull("info"))
				retval.setMessage(jo.getString("info"));
			System.out.println(jo.getString("code"));
			if (Integer.parseInt(jo.getString("code"), 10) == 200) {
				if (!jo.isNull("data")) {
					Object dt = jo.get("data");
					// The server may send "data" as an empty string instead of an object; the user
					// id is read only when data is non-empty.
					if (dt != null && !"".equals(dt))
						retval.setData(jo.getJSONObject("data").getString(
								"userid"));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			retval.setCode(999);
		} catch (Exception e) {
			e.printStackTrace();
			retval.setCode(999);
		}

		return retval;
	}

	/**
	 * Fetches the user's orders as a map of JSON objects and returns them as a list of TrainQuery,
	 * newest order id first. If "list" is missing or null, no data is set.
	 */
	public HttpResult getOrderList(String userId) {
		HttpResult retval = new HttpResult();
		String urlFormat = "http://passport.trainbooking.example/mobileservice/orderlist/?userid=$USERID$";
		String param = urlFormat.replace("$USERID$", userId);

		try {
			String rt = HttpRequest.get(param).header("LANG", "zh_CN").prepare().setFollowRedirects(true).setTimeout(15000).execute();

			// An exact "null" reply sets 999, but processing goes on. Stripping the prefix below
			// then leaves "", which fails to parse, so the result still ends as 999.
			if (rt == null || rt.equalsIgnoreCase("null")) {
				retval.setCode(999);
			}
			// The service can prefix the JSON with "null"; for example "null{"list":{}}" becomes
			// "{"list":{}}" before parsing.
			if (rt.startsWith("null")) {
				rt = rt.substring(4);
			}

			JSONObject jo = new JSONObject(rt);

			if (!jo.isNull("list")) {

				JSONObject orderList = null;

				// When "list" is not an object, for example an empty JSON array, it is treated as
				// an empty map and the result is an empty list.
				try {
					orderList = jo.getJSONObject("list");
				} catch (JSONException e) {
					orderList = new JSONObject();
				}
				List<TrainQuery> retList = new ArrayList<TrainQuery>();
				// Only the values are used; the keys just select each order object.
				Iterator orders = orderList.keys();
				while (orders.hasNext()) {
					TrainQuery querytemp = new TrainQuery();
					Train traintemp = new Train();
					JSONObject orderTemp = orderList
							.getJSONObject(orders.next().toString());

					if (!orderTemp.isNull("id"))
						querytemp.setOrderId(orderTemp.getString("id"));
					if (!orderTemp.isNull("from"))
						traintemp.setFromStationName(orderTemp
								.getString("from"));
					if (!orderTemp.isNull("to"))
						traintemp.setToStationName(orderTemp.getString("to"));
					if (!orderTemp.isNull("traincode"))
						traintemp.setTrainCode(orderTemp.getString("traincode"));
					if (!orderTemp.isNull("fromtime"))
						traintemp.setFromTime(orderTemp.getString("fromtime"));
					if (!orderTemp.isNull("totime"))
						traintemp.setToTime(orderTemp.getString("totime"));
					if (!orderTemp.isNull("addtime"))
						querytemp.setCreateTime(orderTemp.getString("addtime"));
					if (!orderTemp.isNull("statusstr"))
						querytemp.setStatusText(orderTemp.getString("statusstr"));

					RouteInfo routetemp = new RouteInfo();
					routetemp.setTrain(traintemp);

					if (!orderTemp.isNull("date"))
						routetemp
								.setTravelDate(orderTemp.getString("date"));
					if (!orderTemp.isNull("totalmoney"))
						routetemp.setTotalPrice(Float.parseFloat(orderTemp
								.getString("totalmoney")));
					if (!orderTemp.isNull("seatstr")) {
						// The list view carries seats as one combined string, so it is stored as a
						// single-element list.
						List<String> seatSet = new ArrayList<String>();
						seatSet.add(orderTemp.getString("seatstr"));
						routetemp.setSeatNames(seatSet);
					}

					querytemp.setExpectInfo(routetemp);
					retList.add(querytemp);
				}

				// JSONObject key order is not defined, so sorting gives a stable newest-first
				// order.
				Collections.sort(retList, new OrderIdComparator());
				// 返回结果
				retval.setData(retList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			retval.setCode(999);
		}

		return retval;
	}

	/**
	 * Builds one TrainQuery from the detail reply: passengers, the requested trip under
	 * expectInfo, and the trip actually ticketed under realInfo. Data is set even when most fields
	 * are absent.
	 */
	public HttpResult getOrderDetail(String orderId) {
		HttpResult retval = new HttpResult();
		String urlFormat = "http://passport.trainbooking.example/mobileservice/detail/?orderid=$ORDERID$";

		try {
			String param = urlFormat.replace("$ORDERID$", orderId);
			String rt = HttpRequest.get(param).header("LANG", "zh_CN").prepare().setFollowRedirects(true).setTimeout(15000).execute();
			System.out.println(rt);
			if (rt == null || rt.equalsIgnoreCase("null")) {
				retval.setCode(999);
			}
			if (rt.startsWith("null")) {
				rt = rt.substring(4);
			}
			JSONObject jo = new JSONObject(rt);

			TrainQuery query = new TrainQuery();

			if (!jo.isNull("id")) // id
				query.setOrderId(jo.getString("id"));
			if (!jo.isNull("createtime")) // 创建时间
				query.setCreateTime(jo.getString("createtime"));
			if (!jo.isNull("updatetime")) // 更新时间
				query.setUpdateTime(jo.getString("updatetime"));
			if (!jo.isNull("linkman")) // 联系人
				query.setContactName(jo.getString("linkman"));
			if (!jo.isNull("phone")) // 联系人手机
				query.setContactPhone(jo.getString("phone"));
			if (!jo.isNull("backupphone")) // 联系人备用电话
				query.setBackupPhone(jo.getString("backupphone"));
			if (!jo.isNull("status")) // 订单状态
				query.setStatus(jo.getInt("status"));
			if (!jo.isNull("statusname")) // 订单状态
				query.setStatusText(jo.getString("statusname"));
			if (!jo.isNull("ispay")) // 是否已支付
				query.setPayStatus(jo.getInt("ispay"));
			if (!jo.isNull("ischupiao")) // 是否具备出票状态
				query.setTicketStatus(jo.getInt("ischupiao"));
			if (!jo.isNull("ispeisong")) // 是否已配送
				query.setDeliveryStatus(jo.getInt("ispeisong"));

			List<SeatInfo> dispatchList = new ArrayList<SeatInfo>();
			if (!jo.isNull("realnameinfo")) // 乘客实名信息
			{
				JSONArray dispatchInfoArray = jo.getJSONArray("realnameinfo");
				for (int i = 0; i < dispatchInfoArray.length(); ++i) {
					SeatInfo seat = new SeatInfo();
					JSONObject dispatch = dispatchInfoArray.getJSONObject(i);
					// Each passenger entry must carry all four keys; a missing one throws and
					// discards the whole detail with code 999.
					seat.setName(dispatch.getString("name"));
					seat.setIdCardType(dispatch.getInt("type"));
					seat.setIdNumber(dispatch.getString("no"));
					seat.setInsuranceCount(dispatch.getInt("insurance_cnt"));
					dispatchList.add(seat);
				}
			}
			// Passengers are always set, as an empty list when "realnameinfo" is absent.
			query.setPassengers(dispatchList);

			if (!jo.isNull("expect")) // 待出票的车次信息
			{
				RouteInfo route = new RouteInfo();
				Train train = new Train();

				// Fees and prices arrive as strings and are parsed with Float.parseFloat, so an
				// empty or non-numeric value fails the whole call.
				JSONObject expect = jo.getJSONObject("expect");
				if (!expect.isNull("traincode")) // 车次
					train.setTrainCode(expect.getString("traincode"));
				if (!expect.isNull("fromstation")) // 开车地点
					train.setFromStationName(expect.getString("fromstation"));
				if (!expect.isNull("tostation")) // 到达地点
					train.setToStationName(expect.getString("tostation"));
				if (!expect.isNull("fromtime")) // 开车时间
					train.setFromTime(expect.getString("fromtime"));
				if (!expect.isNull("totime")) // 到达时间
					train.setToTime(expect.getString("totime"));

				route.setTrain(train);
				if (!expect.isNull("date")) // 乘车日期
					route.setTravelDate(expect.getString("date"));
				if (!expect.isNull("piaomoney")) // 票面价总和
					route.setTicketPrice(Float.parseFloat(expect
							.getString("piaomoney")));
				if (!expect.isNull("feedaigou")) // 代购费/服务费
					route.setAgentFee(Float.parseFloat(expect
							.getString("feedaigou")));
				if (!expect.isNull("delivery")) // 送票费
					route.setDeliveryFee(Float.parseFloat(expect
							.getString("delivery")));
				if (!expect.isNull("feealipay")) // 支付宝手续费
					route.setAlipayFee(Float.parseFloat(expect
							.getString("feealipay")));
				if (!expect.isNull("feeinsurance")) // 保险费
					route.setInsurePrice(Float.parseFloat(expect
							.getString("feeinsurance")));

				if (!expect.isNull("totalmoney")) // 总价
					route.setTotalPrice(Float.parseFloat(expect
							.getString("totalmoney")));

				if (!expect.isNull("price")) // 单价
				{
					List<Float> priceList = new ArrayList<Float>();
					priceList.add(Float.parseFloat(expect.getString("price")));
					route.setPrices(priceList);
				}

				if (!expect.isNull("seatname")) // 坐席名称
				{
					List<String> seatNames = new ArrayList<String>();
					seatNames.add(expect.getString("seatname"));
					route.setSeatNames(seatNames);
				}

				// The requested trip has one seat type, so its ticket count is a single entry
				// equal to the number of passengers.
				List<Integer> ticketCounts = new ArrayList<Integer>();
				ticketCounts.add(dispatchList.size());
				route.setTicketCounts(ticketCounts);
				
				query.setExpectInfo(route);
			}
			/*
			 * 实买的车次信息
			 */
			if (!jo.isNull("realpiao")) {
				Train train = new Train();
				RouteInfo route = new RouteInfo();

				// The ticketed trip uses the keys "fromstationname" and "tostationname" rather
				// than the "fromstation" and "tostation" used by "expect".
				JSONObject expect = jo.getJSONObject("realpiao");
				if (!expect.isNull("traincode")) // 车次
					train.setTrainCode(expect.getString("traincode"));
				if (!expect.isNull("fromstationname")) // 开车地点
					train.setFromStationName(expect
							.getString("fromstationname"));
				if (!expect.isNull("tostationname")) // 到达地点
					train.setToStationName(expect.getString("tostationname"));
				if (!expect.isNull("fromtime")) // 开车时间
					train.setFromTime(expect.getString("fromtime"));
				if (!expect.isNull("totime")) // 到达时间
					train.setToTime(expect.getString("totime"));

				if (!expect.isNull("piaomoney")) // 票面价总和
					route.setTicketPrice(Float.parseFloat(expect
							.getString("piaomoney")));
				if (!expect.isNull("feedaigou")) // 代购费/服务费
					route.setAgentFee(Float.parseFloat(expect
							.getString("feedaigou")));
				if (!expect.isNull("delivery")) // 送票费
					route.setDeliveryFee(Float.parseFloat(expect
							.getString("delivery")));
				if (!expect.isNull("feealipay")) // 支付宝手续费
					route.setAlipayFee(Float.parseFloat(expect
							.getString("feealipay")));
				if (!expect.isNull("feeinsurance")) // 保险费
					route.setInsurePrice(Float.parseFloat(expect
							.getString("feeinsurance")));

				if (!expect.isNull("totalmoney")) // 总价
					route.setTotalPrice(Float.parseFloat(expect
							.getString("totalmoney")));
				route.setTrain(train);
				if (!expect.isNull("date")) // 乘车日期
					route.setTravelDate(expect.getString("date"));

				// Seat names, counts and prices are read only when all three arrays are present.
				if (!expect.isNull("zuoxi") && !expect.isNull("cnt")
						&& !expect.isNull("price")) // 坐席，数量，价格
				{
					// The three arrays are parallel and sized by "zuoxi". For example, ["A","B"],
					// [1,2] and ["10","20"] give seat names [A,B], counts [1,2] and prices
					// [10.0,20.0]. A shorter count or price array throws, and the result is 999.
					JSONArray priceArr = expect.getJSONArray("zuoxi");
					JSONArray cntArr = expect.getJSONArray("cnt");
					JSONArray prArr = expect.getJSONArray("price");
					List<String> zuoxiList = new ArrayList<String>();
					List<Integer> cntList = new ArrayList<Integer>();
					List<Float> prList = new ArrayList<Float>();
					for (int i = 0; i < priceArr.length(); ++i) {
						zuoxiList.add(priceArr.getString(i));
						cntList.add(cntArr.getInt(i));
						prList.add(Float.parseFloat(prArr.getString(i)));
					}
					route.setSeatNames(zuoxiList);
					route.setTicketCounts(cntList);
					route.setPrices(prList);
				}

				if (!expect.isNull("ticketno")) // 票号
				{
					// Maps each key of the "ticketno" object to its ticket number string.
					HashMap<String, String> ticketNumbers = new HashMap<String, String>();
					try {
						JSONObject ticketPrice = expect
								.getJSONObject("ticketno");
						Iterator ticketKey = ticketPrice.keys();
						while (ticketKey.hasNext()) {
							String key = ticketKey.next().toString();
							String value = ticketPrice.getString(key);
							ticketNumbers.put(key, value);
						}
					} catch (JSONException e) {
						// A "ticketno" value that is not an object leaves the ticket numbers null
						// rather than empty.
						ticketNumbers = null;
					}
					route.setTicketNumbers(ticketNumbers);
				}
				query.setRealInfo(route);
			}
			retval.setData(query);

		} catch (Exception ex) {
			ex.printStackTrace();
			retval.setCode(999);
		}

		return retval;
	}

	/**
	 * Deletes an order and copies the reply's "status" and "message" into the result. These keys
	 * differ from the "code" and "info" used by submitOrder.
	 */
	public HttpResult deleteOrder(String userId, String orderId) {
		HttpResult retval = new HttpResult();

		String urlFormat = "http://passport.trainbooking.example/mobileservice/delorder/?userid=$USERID$&orderid=$ORDERID$";

		try {
			// The user and order ids are substituted into the URL template as given, without URL
			// encoding.
			String param = urlFormat.replace("$USERID$", userId).replace(
					"$ORDERID$", orderId);
			String rt = HttpRequest.get(param).header("LANG", "zh_CN").prepare().setFollowRedirects(true).setTimeout(15000).execute();

			if (rt == null || rt.equalsIgnoreCase("null")) {
				retval.setCode(999);
			}
			if (rt.startsWith("null")) {
				rt = rt.substring(4);
			}
			JSONObject jo = new JSONObject(rt);
			// When the reply has no "status", the result keeps whatever code HttpResult starts
			// with.
			if (!jo.isNull("status"))
				retval.setCode(jo.getInt("status"));
			if (!jo.isNull("message"))
				retval.setMessage(jo.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			retval.setCode(999);
		}
		return retval;
	}

	/**
	 * Requests payment of an order through a GET whose query string is assembled from the
	 * arguments. The reply is read like deleteOrder's, with "status" as the code and "message" as
	 * the text.
	 */
	public HttpResult payOrder(String orderid, String money, String userid) {
		HttpResult retval = new HttpResult();

		StringBuilder urlFormat = new StringBuilder(
				"http://pay.trainbooking.example/pay/toPay/?");
		// The xback parameter is sent empty, and money and userid are appended exactly as passed
		// in.
		urlFormat.append("xback=").append("&orderid=").append(orderid)
				.append("&thirdtype=").append("sumakuai").append("&money=")
				.append(money).append("&userid=").append(userid);

		try {
			String rt = HttpRequest.get(urlFormat.toString()).header("LANG", "zh_CN").prepare().setFollowRedirects(true).setTimeout(15000).execute();
			if (rt == null || rt.equalsIgnoreCase("null")) {
				retval.setCode(999);
			}
			// The same "null" prefix stripping as in the other GET calls applies here.
			if (rt.startsWith("null")) {
				rt = rt.substring(4);
			}
			JSONObject jo = new JSONObject(rt);
			if (!jo.isNull("status"))
				retval.setCode(jo.getInt("status"));
			if (!jo.isNull("message"))
				retval.setMessage(jo.getString("message"));
		} catch (Exception e) {
			e.printStackTrace();
			retval.setCode(999);
		}
		return retval;
	}

}
