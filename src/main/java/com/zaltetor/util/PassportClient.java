/*
 * Wraps the account service's mobile endpoints for login, registration, password changes,
 * passengers, contacts and SMS codes, with each call returning an HttpResult. Every method follows
 * the same path: build a form body or query string, send it through HttpRequest with a LANG zh_CN
 * header, redirects followed and a 15000 ms timeout, and strip a leading "null" from the reply. It
 * then parses a JSON envelope of status, info and optional data into the result's code, message
 * and data. Calls are blocking and share no state between them, so they need no set order. Any
 * exception inside the try ends in code 999.
 */
package com.zaltetor.util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.zaltetor.model.HttpResult;
import com.zaltetor.model.SeatInfo;
import com.zaltetor.model.TicketOrder;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassportClient {
	protected HttpConnection transport = null;

	public PassportClient() {
		transport = createTransport();
	}

	/**
	 * The constructor calls this, so an override runs before the subclass's own field initialisers
	 * and must not depend on them.
	 */
	protected HttpConnection createTransport() {
		return new HttpConnection();
	}

	/**
	 * Posts the credentials as a URL-encoded form and, on a reply carrying data, returns the
	 * account fields as a TicketOrder in the result's data.
	 */
	public HttpResult login(String userName, String password) {
		HttpResult result = new HttpResult();
		try {
			String url = "https://account.railtrip.example/mobileservice/validate/";
			// Each value is URL-encoded as UTF-8 before substitution, so a user name "a b&c" is
			// sent as "a+b%26c" and cannot split the form into extra fields.
			String form = "username=$USERNAME$&password=$PASSWORD$"
					.replace("$USERNAME$", URLEncoder.encode(userName, "UTF-8"))
					.replace("$PASSWORD$", URLEncoder.encode(password, "UTF-8"));
			String respStr = HttpRequest.post(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.send(form).execute();
			// A null body or the literal text null gives code 999; the later parse of the emptied
			// text throws, so the method still ends in the catch with 999.
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			// Some replies carry a four-character null prefix before the JSON; for example
			// null{"status":"200"} becomes {"status":"200"} so that JSONObject can parse it.
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			// The status is parsed as a decimal integer, so "200" gives code 200, while a
			// non-numeric value such as "ok" throws and turns into 999.
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
			// isNull is true both for an absent key and for an explicit JSON null, so every data
			// field is optional and a missing one is simply left unset on the TicketOrder.
			if (!jsonObject.isNull("data")) {
				TicketOrder ticketOrder = new TicketOrder();
				JSONObject dataObject = jsonObject.getJSONObject("data");
				if (!dataObject.isNull("id")) {
					ticketOrder.setId(dataObject.getString("id"));
				}
				if (!dataObject.isNull("username")) {
					ticketOrder
							.setUsername(dataObject.getString("username"));
				}
				if (!dataObject.isNull("mobile")) {
					ticketOrder.setMobile(dataObject.getString("mobile"));
				}
				if (!dataObject.isNull("password")) {
					ticketOrder.setPassword(dataObject.getString("password"));
				}
				if (!dataObject.isNull("name")) {
					ticketOrder.setName(dataObject.getString("name"));
				}
				if (!dataObject.isNull("type")) {
					ticketOrder.setType(dataObject.getString("type"));
				}
				if (!dataObject.isNull("isunion")) {
					ticketOrder.setIsUnion(dataObject.getString("isunion"));
				}
				if (!dataObject.isNull("isvalidate")) {
					ticketOrder.setIsValidate(dataObject.getString("isvalidate"));
				}
				if (!dataObject.isNull("lastlogin")) {
					ticketOrder.setLastLogin(dataObject.getString("lastlogin"));
				}
				if (!dataObject.isNull("remark")) {
					ticketOrder.setRemark(dataObject.getString("remark"));
				}
				if (!dataObject.isNull("status")) {
					ticketOrder.setStatus(dataObject.getString("status"));
				}
				if (!dataObject.isNull("addtime")) {
					ticketOrder.setAddTime(dataObject.getString("addtime"));
				}
				if (!dataObject.isNull("modtime")) {
					ticketOrder.setModTime(dataObject.getString("modtime"));
				}
				result.setData(ticketOrder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// This also replaces any status already parsed, so a reply whose data object is
			// malformed reports 999 even when it carried status 200.
			result.setCode(999);
		}
		return result;
	}

	/**
	 * Same envelope handling as login, but the form sends mobile and password, and the data object
	 * is mapped into a TicketOrder with the same fields.
	 */
	public HttpResult register(String mobile, String pwd) {
		HttpResult result = new HttpResult();
		try {
			String url = "https://account.railtrip.example/mobileservice/registe/";
			String form = "mobile=$MOBILE$&password=$PASSWORD$"
					.replace("$MOBILE$", URLEncoder.encode(mobile, "UTF-8"))
					.replace("$PASSWORD$", URLEncoder.encode(pwd, "UTF-8"));
			String respStr = HttpRequest.post(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.send(form).execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
			if (!jsonObject.isNull("data")) {
				TicketOrder ticketOrder = new TicketOrder();
				JSONObject dataObject = jsonObject.getJSONObject("data");
				if (!dataObject.isNull("id")) {
					ticketOrder.setId(dataObject.getString("id"));
				}
				if (!dataObject.isNull("username")) {
					ticketOrder
							.setUsername(dataObject.getString("username"));
				}
				if (!dataObject.isNull("mobile")) {
					ticketOrder.setMobile(dataObject.getString("mobile"));
				}
				if (!dataObject.isNull("password")) {
					ticketOrder.setPassword(dataObject.getString("password"));
				}
				if (!dataObject.isNull("name")) {
					ticketOrder.setName(dataObject.getString("name"));
				}
				if (!dataObject.isNull("type")) {
					ticketOrder.setType(dataObject.getString("type"));
				}
				if (!dataObject.isNull("isunion")) {
					ticketOrder.setIsUnion(dataObject.getString("isunion"));
				}
				if (!dataObject.isNull("isvalidate")) {
					ticketOrder.setIsValidate(dataObject
							.getString("isvalidate"));
				}
				if (!dataObject.isNull("lastlogin")) {
					ticketOrder.setLastLogin(dataObject.getString("lastlogin"));
				}
				if (!dataObject.isNull("remark")) {
					ticketOrder.setRemark(dataObject.getString("remark"));
				}
				if (!dataObject.isNull("status")) {
					ticketOrder.setStatus(dataObject.getString("status"));
				}
				if (!dataObject.isNull("addtime")) {
					ticketOrder.setAddTime(dataObject.getString("addtime"));
				}
				if (!dataObject.isNull("modtime")) {
					ticketOrder.setModTime(dataObject.getString("modtime"));
				}
				result.setData(ticketOrder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * Sends user name and mobile in the query string of a GET and reads only status and info; any
	 * data in the reply is ignored.
	 */
	public HttpResult resetPassword(String userName, String mobile) {
		HttpResult result = new HttpResult();
		try {
			String url = "http://account.railtrip.example/mobileservice/resetpassword/?username=$USERNAME$&mobile=$MOBILE$"
					.replace("$USERNAME$", URLEncoder.encode(userName, "UTF-8"))
					.replace("$MOBILE$", URLEncoder.encode(mobile, "UTF-8"));
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * Posts the user id, the old password and both copies of the new one as separate form fields;
	 * nothing in this method compares newPwd with confirm.
	 */
	public HttpResult changePassword(String userId, String oldPwd,
			String newPwd, String confirm) {
		HttpResult result = new HttpResult();
		try {
			String url = "https://account.railtrip.example/mobileservice/changepassword/";
			String form = "userid=$USERID$&password=$PASSWORD$&newpassword=$NEW_PASSWORD$&newpassword2=$NEW_PWD2$"
					.replace("$USERID$", URLEncoder.encode(userId, "UTF-8"))
					.replace("$PASSWORD$", URLEncoder.encode(oldPwd, "UTF-8"))
					.replace("$NEW_PASSWORD$",
							URLEncoder.encode(newPwd, "UTF-8"))
					.replace("$NEW_PWD2$", URLEncoder.encode(confirm, "UTF-8"));
			String respStr = HttpRequest.post(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.send(form).execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * The passenger type goes into the query as plain decimal digits, so type 1 becomes
	 * passengertype=1, and only status and info are read from the reply.
	 */
	public HttpResult addPassenger(String name, int type, String idNo,
			String userId) {
		HttpResult result = new HttpResult();
		try {
			String url = "http://account.railtrip.example/mobileservice/addpassenger/?userid=$USERID$&name=$NAME$&passengertype=$PASSENGER_TYPE$&passengerno=$PASSENGER_NO$"
					.replace("$USERID$", URLEncoder.encode(userId))
					.replace("$NAME$", URLEncoder.encode(name, "UTF-8"))
					.replace("$PASSENGER_TYPE$", String.valueOf(type))
					.replace("$PASSENGER_NO$", URLEncoder.encode(idNo, "UTF-8"));
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	public HttpResult editPassenger(String name, int type, String idNo,
			String id) {
		HttpResult result = new HttpResult();
		// The URL is built before the try, so an exception while building it, for example from a
		// null argument, reaches the caller instead of becoming code 999.
		String url = "http://account.railtrip.example/mobileservice/editpassenger/?id=$ID$&name=$NAME$&passengertype=$PASSENGER_TYPE$&passengerno=$PASSENGER_NO$"
				.replace("$ID$", id)
				.replace("$NAME$", URLEncoder.encode(name))
				.replace("$PASSENGER_TYPE$", String.valueOf(type))
				.replace("$PASSENGER_NO$", URLEncoder.encode(idNo));
		System.out.println(url);
		try {
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			System.out.println(respStr);
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * Fetches the passengers stored for a user and returns them as a List of SeatInfo in the
	 * result's data, in the order of the reply's array.
	 */
	public HttpResult getPassengerList(String userId) {
		HttpResult result = new HttpResult();
		String url = "http://account.railtrip.example/mobileservice/getpassengerlist/?userid=$USERID$"
				.replace("$USERID$", userId);
		try {
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			// Here a null or literal null body counts as success with no passengers: the method
			// returns at once with code 200 and data left unset.
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(200);
				return result;
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
			if (!jsonObject.isNull("data")) {
				JSONArray dataArray = jsonObject.getJSONArray("data");
				List<SeatInfo> seats = new ArrayList<SeatInfo>();
				// One entry that fails to parse aborts the whole loop; the partly filled list is
				// dropped and the result ends in the catch with code 999.
				for (int i = 0; i < dataArray.length(); i++) {
					SeatInfo seat = new SeatInfo();
					JSONObject dataObject = dataArray.getJSONObject(i);
					if (!dataObject.isNull("id")) {
						seat.setId(dataObject.getString("id"));
					}
					if (!dataObject.isNull("userid")) {
						seat.setUserId(dataObject.getString("userid"));
					}
					if (!dataObject.isNull("name")) {
						seat.setName(dataObject.getString("name"));
					}
					// passengertype arrives as text and is parsed base 10 into the SeatInfo's id
					// card type, so "2" gives 2.
					if (!dataObject.isNull("passengertype")) {
						seat.setIdCardType(Integer.parseInt(
								dataObject.getString("passengertype"), 10));
					}
					if (!dataObject.isNull("passengerno")) {
						seat.setIdNumber(dataObject.getString("passengerno"));
					}
					seats.add(seat);
				}
				result.setData(seats);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	public HttpResult deletePassenger(String userId, String id) {
		HttpResult result = new HttpResult();
		// Both ids are substituted into the query exactly as given, without URL encoding, so
		// callers pass plain identifiers.
		String url = "http://account.railtrip.example/cpassenger/delete4mobile/?userid=$USERID$&passengerid=$PASSENGER_ID$"
				.replace("$USERID$", userId)
				.replace("$PASSENGER_ID$", id);
		try {
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(200);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * Unlike the other calls, this one does not parse JSON: the code is touched only on failure,
	 * and the reply text itself becomes the message.
	 */
	public HttpResult addContact(String name, String mobile, String userId) {
		HttpResult result = new HttpResult();
		String url = "http://account.railtrip.example/ccontact/addmobile/?userid=$USERID$&name=$USERNAME$&mobile=$USERHPONE$"
				.replace("$USERID$", userId)
				.replace("$USERNAME$", URLEncoder.encode(name))
				.replace("$USERHPONE$", URLEncoder.encode(mobile));
		try {
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(999);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			// On a normal reply the code stays at HttpResult's default and the message holds the
			// raw body after prefix stripping; a bare null body leaves code 999 and an empty
			// message.
			result.setMessage(respStr);
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * The mobile number is URL-encoded, while the unique value is appended as given, so the caller
	 * must supply it query-safe.
	 */
	public HttpResult sendRandCode(String mobile, String unique) {
		HttpResult result = new HttpResult();
		String url = "http://account.railtrip.example/mobileservice/sendRandcode/?source=android&mobile="
				+ URLEncoder.encode(mobile) + "&unique=" + unique;
		try {
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(200);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}

	/**
	 * Sends the code received by SMS together with the same mobile and unique values used for
	 * sendRandCode; on success the reply may carry account data.
	 */
	public HttpResult checkRandCode(String mobile, String unique, String randCode) {
		HttpResult result = new HttpResult();
		String url = "http://account.railtrip.example/mobileservice/checkRandcode/?source=android&mobile="
				+ URLEncoder.encode(mobile) + "&unique=" + unique + "&randcode=" + URLEncoder.encode(randCode);
		try {
			String respStr = HttpRequest.get(url).header("LANG", "zh_CN")
					.prepare().setFollowRedirects(true).setTimeout(15000)
					.execute();
			if (respStr == null || respStr.equalsIgnoreCase("null")) {
				result.setCode(200);
			}
			if (respStr.startsWith("null"))
				respStr = respStr.substring(4);
			JSONObject jsonObject = new JSONObject(respStr);
			if (!jsonObject.isNull("status"))
				result.setCode(Integer.parseInt(jsonObject.getString("status"),
						10));
			if (!jsonObject.isNull("info"))
				result.setMessage(jsonObject.getString("info"));
			// The data object is mapped exactly as in login, so a successful check can hand back
			// the matching account as a TicketOrder.
			if (!jsonObject.isNull("data")) {
				TicketOrder ticketOrder = new TicketOrder();
				JSONObject dataObject = jsonObject.getJSONObject("data");
				if (!dataObject.isNull("id")) {
					ticketOrder.setId(dataObject.getString("id"));
				}
				if (!dataObject.isNull("username")) {
					ticketOrder
							.setUsername(dataObject.getString("username"));
				}
				if (!dataObject.isNull("mobile")) {
					ticketOrder.setMobile(dataObject.getString("mobile"));
				}
				if (!dataObject.isNull("password")) {
					ticketOrder.setPassword(dataObject.getString("password"));
				}
				if (!dataObject.isNull("name")) {
					ticketOrder.setName(dataObject.getString("name"));
				}
				if (!dataObject.isNull("type")) {
					ticketOrder.setType(dataObject.getString("type"));
				}
				if (!dataObject.isNull("isunion")) {
					ticketOrder.setIsUnion(dataObject.getString("isunion"));
				}
				if (!dataObject.isNull("isvalidate")) {
					ticketOrder.setIsValidate(dataObject
							.getString("isvalidate"));
				}
				if (!dataObject.isNull("lastlogin")) {
					ticketOrder.setLastLogin(dataObject.getString("lastlogin"));
				}
				if (!dataObject.isNull("remark")) {
					ticketOrder.setRemark(dataObject.getString("remark"));
				}
				if (!dataObject.isNull("status")) {
					ticketOrder.setStatus(dataObject.getString("status"));
				}
				if (!dataObject.isNull("addtime")) {
					ticketOrder.setAddTime(dataObject.getString("addtime"));
				}
				if (!dataObject.isNull("modtime")) {
					ticketOrder.setModTime(dataObject.getString("modtime"));
				}
				result.setData(ticketOrder);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(999);
		}
		return result;
	}
}
