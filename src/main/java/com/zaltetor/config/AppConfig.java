/*
 * Static lookup tables and settings, filled once when the class loads. They hold a city list,
 * price and insurance labels, ID card type names, bank names paired with codes, ticket type codes,
 * and seat codes mapped to names both ways. Each city entry is a Chinese name, a tab and a
 * romanized name. Static initializers run in textual order, so every table built from the Integer
 * constants must stay below those constants.
 */
package com.zaltetor.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class AppConfig {

	public static int toCityFlag = 1;

	public static int fromCityFlag = 2;

	public static Float maxApkSize = 2.592E8F;

	public static String apkFileName = "zaltetor.apk";

	public static int maxPassengerCount = 4;

	public static int defaultTicketType = 1;

	public static int noneValue = 0;
	
	/**
	 * Empty here; nothing in this class fills trainNoList.
	 */
	public static ArrayList trainNoList = new ArrayList();
	
	public static ArrayList priceList = new ArrayList();
	
	/**
	 * Ten slots, all zero until assigned; nothing in this class writes them.
	 */
	public static int[] insurePrices = new int[10];
	
	public static List cityList = new ArrayList();
	
	static {
		
		cityList.add("北京\tbeijing");
		cityList.add("上海\tshanghai");
		cityList.add("广州\tguangzhou");
		cityList.add("深圳\tshenzhen");
		cityList.add("武汉\twuhan");
		cityList.add("郑州\tzhengzhou");
		cityList.add("西安\txian");
		cityList.add("杭州\thangzhou");
		cityList.add("重庆\tchongqing");
		cityList.add("哈尔滨\thaerbin");
		cityList.add("沈阳\tshenyang");
		cityList.add("乌鲁木齐\twulumuqi");
	
		// Index 0 is the agent-fee label, and indexes 1 to 5 are the insurance tiers, in rising
		// price.
		priceList.add("5 元代购费");
		priceList.add("20元保50万");
		priceList.add("40元保100万");
		priceList.add("60元保150万");
		priceList.add("80元保200万");
		priceList.add("100元保250万");
	}



	public static final Integer typeAdult = 1;

	public static final Integer typeChild = 2;

	public static final Integer typeStudent = 3;

	public static final Integer typeMilitary = 4;

	public static final Integer typeDisabled = 5;


	public static ArrayList idCardTypeList = new ArrayList();
	static {
		idCardTypeList.add("二代身份证");
		idCardTypeList.add("一代身份证");
		idCardTypeList.add("港澳通行证");
		idCardTypeList.add("台湾通行证");
		idCardTypeList.add("护照通行证");
	}

	/**
	 * bankNameList and bankCodeList are parallel: the name at index i goes with the code at index
	 * i. For example, index 1 pairs the ICBC name with "ICBC". Both lists must be changed
	 * together, at the same positions.
	 */
	public static ArrayList bankNameList = new ArrayList();
	public static ArrayList bankCodeList = new ArrayList();
	static {
		bankNameList.add("中国招商银行");
		bankNameList.add("中国工商银行");
		bankNameList.add("中国建设银行");
		bankNameList.add("中国农业银行");
		bankNameList.add("中国光大银行");
		bankNameList.add("中国交通银行");
		bankNameList.add("中国民生银行");
		bankNameList.add("中国银行");
		bankNameList.add("中信银行");
		bankNameList.add("浦发银行");
		bankNameList.add("广东发展银行");
		bankNameList.add("上海银行");
		
		bankCodeList.add("CMB");
		bankCodeList.add("ICBC");
		bankCodeList.add("CCB");
		bankCodeList.add("ABC");
		bankCodeList.add("CEB");
		bankCodeList.add("COMM");
		bankCodeList.add("CMBC");
		bankCodeList.add("BOC");
		bankCodeList.add("CITIC");
		bankCodeList.add("SPDB");
		bankCodeList.add("GDB");
		bankCodeList.add("SB");
	}

	/**
	 * Holds adult, student, military and disabled, in that order, and leaves out typeChild. These
	 * Integer constants are not compile-time constants, so the array would hold nulls if it were
	 * moved above them.
	 */
	public static Integer[] ticketTypeCodes = { typeAdult, typeStudent, typeMilitary, typeDisabled };


	/**
	 * 座位类型
	 */
	public static final Integer hardSeatCode = 1;

	public static final Integer noSeatCode = 2;

	public static final Integer softSeatCode = 3;

	public static final Integer hardBerthCode = 6;

	public static final Integer softBerthCode = 8;

	public static final Integer firstClassCode = 9;

	public static final Integer secondClassCode = 10;

	public static final Integer advSoftBerthCode = 12;


	/**
	 * Seat codes are not contiguous (1, 2, 3, 6, 8, 9, 10, 12), so names are looked up by key, not
	 * by position. An int key autoboxes to an equal Integer, so seatCodeNames.get(6) finds the
	 * hard-berth name.
	 */
	public static HashMap seatCodeNames = new HashMap();
	static {
		seatCodeNames.put(hardSeatCode, "硬座");
		seatCodeNames.put(noSeatCode, "无座");
		seatCodeNames.put(softSeatCode, "软座");
		seatCodeNames.put(hardBerthCode, "硬卧");
		seatCodeNames.put(softBerthCode, "软卧");
		seatCodeNames.put(firstClassCode, "一等座");
		seatCodeNames.put(secondClassCode, "二等座");
		seatCodeNames.put(advSoftBerthCode, "高级软卧");

	}

	/**
	 * Exact inverse of seatCodeNames; a seat type added to one map must also be added to the
	 * other.
	 */
	public static HashMap seatNameCodes = new HashMap();
	static {
		seatNameCodes.put("硬座", hardSeatCode);
		seatNameCodes.put("无座", noSeatCode);
		seatNameCodes.put("软座", softSeatCode);
		seatNameCodes.put("硬卧", hardBerthCode);
		seatNameCodes.put("软卧", softBerthCode);
		seatNameCodes.put("一等座", firstClassCode);
		seatNameCodes.put("二等座", secondClassCode);
		seatNameCodes.put("高级软卧", advSoftBerthCode);
	}

	public static boolean debugEnabled = false;

	public static boolean autoUpdateEnabled = true;
	
	public static boolean testMode = false;
}
