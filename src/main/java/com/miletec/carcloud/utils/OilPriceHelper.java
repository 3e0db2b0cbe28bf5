/*
 * Maps numeric fuel-type codes to display names and to server lookup keys, and reads the current
 * fuel price from the service. getBaseFuelType reduces composite codes to a base type,
 * getOilSIDCode turns that base type into the key read under "oilprice", and the two ByLocalSetup
 * methods read the vehicle's "fueltype" string from ICruzplusService and pass it through these
 * mappings. The price lookup uses a user-entered price instead when the manual-update config value
 * is 1.
 */
package com.miletec.carcloud.utils;

import android.content.Context;
import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;

public class OilPriceHelper {

	/**
	 * 복합 유종 코드(10 이상)는 십의 자리를 기본 유종으로 사용한다.
	 */
	public static int getBaseFuelType(int curroiltypecode) {
		// Worked values: 34 becomes 3, 24 becomes 2, 13 and 14 become 1, and 5 stays 5.
		return (curroiltypecode>=10) ? curroiltypecode / 10 : curroiltypecode;
	}
	
	/**
	 * Uses the raw code, not the base type, so composite codes 13, 14, 24 and 34 get their own
	 * names; language must be non-null and is matched exactly in lower case.
	 */
	public static String getOilName(int fueltype, String language) {
		// The "unknown" text survives only in the non-Korean branch for an unmatched code, because
		// the Korean branch assigns its own default.
		String oilname = "unknown";
		
		if(language.equals("kr") || language.equals("ko") ) {		// 한국어인 경우에만 처리 한다.	
			switch(fueltype) {
			case 1: // 가솔린 
				oilname = "휘발유";
				break;
			case 13: // 바이퓨얼 
				oilname = "바이퓨얼";
	    		break;
			case 2: // 디젤 
				oilname = "경유";
				break;
			case 3:	// LPG
				oilname = "LPG";
				break;
			case 34:	// 하이브리드 LPG
				oilname = "하이브리드LPG";
				break;
			case 4:		// 전기 
				oilname = "전기";
				break;
			case 5: 	// 수소 (전기로 표시)
				oilname = "전기";
	    		break;
			case 14: 	// 하이브리드       
				oilname = "하이브리드";
				break;
			case 24:	// 하이브리드 디젤
				oilname = "하이브리드디젤";
				break;		
			default:
				oilname = "없음";
				break;
			}
		}
			// 기본 대응 영문 
		else {		
			switch(fueltype) {
			case 1: // 가솔린 
				oilname = "gasoline";
				break;
			case 2: // 디젤 
				oilname = "diesel";
				break;
			case 3:	// LPG
				oilname = "lpg";
				break;
			case 34:	// 하이브리드 LPG 
				oilname = "HEV lpg";
				break;
			case 4:		// 전기 
				oilname = "electricity";
				break;
			case 5: 	// 수소
				oilname = "hydrogen";
				break;
			// Code 13 yields the same English name as code 3, while the Korean branch gives it a
			// distinct name.
			case 13: // 바이퓨얼 
				oilname = "lpg";
	    		break;				
			case 14: 	// 하이브리드       
				oilname = "HEV";
				break;
			case 24:	// 하이브리드 디젤
				oilname = "HEV diesel";
				break;		
			default:
				break;
			}			
		}
		
		return oilname;
		
	}

	public static String getOilSIDCode(int curroiltypecode) {
		String sidcode = "unknown";
		
		// Composite codes are reduced first, so 24 gives "diesel" and 14 gives "gasoline"; codes
		// with no base match keep "unknown".
		switch(getBaseFuelType(curroiltypecode)) {
		case 1: 	// 가솔린차 
			sidcode="gasoline";
    		break;
		case 2:		// 디젤차 
			sidcode="diesel";
    		break;
		case 3: 	// LPG차  
			sidcode="lpg";
    		break;
		case 5: 	// 수소차
			sidcode="hydrogen";
    		break;
		case 4:		// 전기차 
			sidcode="electricity";
    		break;
		default:
			break;
		}
		
		return sidcode;
	}

	public static String getOilNameByLocalSetup(ICruzplusService svc, Context ctx) throws RemoteException {
		// A missing or non-numeric fueltype makes parseInt throw NumberFormatException, which this
		// method does not catch.
		int curroiltypecode = Integer.parseInt(svc.getSyncedServerStringProperty("vehicle", "fueltype"));
		// Locale.getLanguage returns a lowercase ISO code such as "ko", which getOilName compares
		// against.
		String lang = ctx.getResources().getConfiguration().locale.getLanguage();
		return getOilName(curroiltypecode, lang);
	}
	
	public static double getOilPriceByLocalSetup(ICruzplusService svc) throws RemoteException {
		try {
			// Manual mode returns the stored user price and never reads the server-synced price.
			if(svc.getCfgIntProperty("cfg.fuelprice.manual_update") == 1) { 
				String userprice = svc.getCfgStringProperty("cfg.fuelprice.user");
				
				if(userprice == null)
					return 0.0;
				return Double.parseDouble(userprice);
			}
			else {
				int curroiltypecode = Integer.parseInt(svc.getSyncedServerStringProperty("vehicle", "fueltype"));
				String oilprice= svc.getSyncedServerStringProperty("oilprice", getOilSIDCode(curroiltypecode));
				
				if(oilprice == null)
					return 0.0;
				return Double.parseDouble(oilprice);
			}
		}
		catch(NumberFormatException ex) {
			// -1.0 marks a value that failed to parse, in either the fueltype or the price, as
			// distinct from 0.0, which means no price was stored.
			return -1.0;
		}
	}	
}
