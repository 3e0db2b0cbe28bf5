/*
 * Runs diagnostic trouble code (DTC) queries for vehicle parts described in a vehicle spec JSON.
 * It keeps the results in a local diagdata SQL table and exchanges the spec, code translations and
 * results with a remote JSON service. A typical path runs through these steps.
 * syncLocalVSpecFromServer yields a spec, and getDiagPartsListFrom turns its uds/obd parts into
 * part objects. queryDTCWithTranslation queries one part and can translate the codes, then
 * saveDiagResultOnLocal stores the result. Later, getDiagResultsOnLocal and
 * joinDiagResultOnDiagParts attach stored results to parts, and uploadDiagResultToServer sends
 * them and marks them synced. Every member is static, and all calls share the sqlLiteDateFormat
 * formatter.
 */
package com.miletec.carcloud.utils;

import android.content.Context;
import android.os.RemoteException;

import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTCQueryHelper {
	/**
	 * Values written into a result's "resultval" field: OK on a successful query, FAILTO_QUERY or
	 * NORESPONSE when a query fails.
	 */
	public final static int QUERY_RESULT_NOT_YET = 0;
	public final static int QUERY_RESULT_OK = 1;
	public final static int QUERY_RESULT_FAILTO_QUERY = 2;
	public final static int QUERY_RESULT_NORESPONSE = 3;
	
	/**
	 * Formats the "diagdate" strings placed in result objects; one instance is shared by every
	 * call in this class.
	 */
	private static SimpleDateFormat sqlLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Carries a result code that queryDTCWithTranslation copies into "resultval"; the constructors
	 * that take no code leave it at -1.
	 */
	public static class DTCQueryException extends Exception {
		int _resultVal = -1;
		public DTCQueryException(int resultVal, String msg) {
			super(msg);
			_resultVal = resultVal;
		}
		public DTCQueryException(String msg, Throwable t) {
			super(msg, t);
		}
		public DTCQueryException(Throwable t) {
			super( t);
		}
		public int getResultVal() {
			return _resultVal;
		}
	}
	
	/**
	 * Joins codes into single-quoted, comma-separated text, e.g. {"P0100","U0073"} gives
	 * 'P0100','U0073'; null or empty input gives "". generateDTCTranslationObj wraps this text in
	 * brackets to parse it back as a JSONArray.
	 */
	public static String toCodesString(String[] codes) {
		if ( codes == null || codes.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (int i=0; i<codes.length; i++) {
				if ( i != 0 ) {
					sb.append(",");
				}
				sb.append(String.format("'%s'", new Object[] { codes[i] }));
			}
			return sb.toString();
		} finally {
			sb.setLength(0);
		}
		
	}
	/**
	 * Never throws. Any failure is turned into a result object with cnt 0, a resultval code and an
	 * "errdesc" message under "parameters". Translation is only requested when the query found at
	 * least one trouble code.
	 */
	public static JSONObject queryDTCWithTranslation(ICruzplusService cruzplus, 
			UDSCommHelper cmdAdp, JSONObject queryPart, boolean translation) {
		JSONObject qresult = null;
		
		try {
			qresult = _queryDTC(cruzplus, cmdAdp, queryPart);
			
			/*
			 * 고장 코드가 확인되면 서버에서 번역 처리 한다.
			 */
			if ( translation ) {
				if ( qresult.optInt("cnt") > 0 ) {
					qresult.put("parameters", generateDTCTranslationObj(cruzplus, queryPart, qresult));
				}
			}
		} catch ( DTCQueryException e) {
			// Putting null for "troublecodes" removes that key in org.json, so failure results
			// have no troublecodes field. If building the object fails, qresult keeps its earlier
			// value, which is null when the query itself threw.
			try {
				qresult = new JSONObject()
					.put("qaddr", queryPart.optString("qaddr").toUpperCase())
					.put("qtype", queryPart.optString("qtype"))
					.put("cnt", 0)
					.put("troublecodes", null)
					.put("resultval", e.getResultVal())
					.put("diagdate", sqlLiteDateFormat.format(new Date()))
					.put("parameters", new JSONObject()
					.put("errdesc", e.getMessage())
				);
			} catch (JSONException e1) {
			}
		} catch ( Exception e) {
			try {
				qresult = new JSONObject()
					.put("qaddr", queryPart.optString("qaddr").toUpperCase())
					.put("qtype", queryPart.optString("qtype"))
					.put("cnt", 0)
					.put("troublecodes", null)
					.put("resultval", 
						( e instanceof UDSCommHelper.UDSResponseNoneException ) ? QUERY_RESULT_NORESPONSE : QUERY_RESULT_FAILTO_QUERY)
					.put("diagdate", sqlLiteDateFormat.format(new Date()))
					.put("parameters", new JSONObject()
					.put("errdesc", e.getMessage())
				);
			} catch (JSONException e1) {
			}
		}
		return qresult;
	}	
	/**
	 * Accepts only qtype "obd" or "uds"; any other value throws FAILTO_QUERY. params.qbody is
	 * either one hex string or a JSONArray of them, and each body is sent to qaddr with ra, both
	 * parsed as hex. Codes from the first body become "troublecodes" and "cnt"; codes from later
	 * bodies go to "vcodes". The HashSets drop duplicate codes but do not keep their order.
	 */
	public static JSONObject _queryDTC(ICruzplusService cruzplus, 
			UDSCommHelper cmdAdp, JSONObject queryPart) throws DTCQueryException {
		/*
		 * 콘텐츠 정보로 부터 qaddr, ra, qbody를 추출.
		 */
		byte[] qbody = null;
		String qtype = queryPart.optString("qtype", "");
		JSONObject qparams = null;
		
		if ( qtype.equals("obd" ) || qtype.equals("uds")) {
			qparams = queryPart.optJSONObject("params");
			
			ArrayList<String> parameters = new ArrayList<String>();
			
			Object obj = qparams.opt("qbody");
			if ( obj instanceof JSONArray) {
				JSONArray qbodyArray = (JSONArray)obj;
				for (int i=0;i<qbodyArray.length(); i++) {
					parameters.add(qbodyArray.optString(i));
				}
			} else {
				parameters.add(qparams.optString("qbody"));
			}
			
			HashSet<String> cresult = new HashSet<String>();
			HashSet<String> vresult = new HashSet<String>();
			
			for (int i=0; i<parameters.size(); i++) {
				String hexBody = parameters.get(i);
				qbody = null;
				try {
					qbody = ByteArrayHelper.hexStringToBytesArray(hexBody, false);
				} catch (Exception e) {
				}
			
				// A body that cannot be converted from hex aborts the whole query, even if it is
				// not the first body.
				if ( qbody == null ) {
					throw new DTCQueryException(QUERY_RESULT_FAILTO_QUERY, "고장진단 요청 메시지 이상. 본사문의 바람");
				}
				String[] cresultArray  = null;
				try {
					// Example: qaddr "7E0" is parsed as 0x7E0 = 2016; a missing ra defaults to
					// "0". A parse error lands in the same catch as a communication error.
					cresultArray = cmdAdp.queryDTC(cruzplus, Integer.parseInt(queryPart.optString("qaddr",""),16), 
							Integer.parseInt(qparams.optString("ra","0"),16), qbody);
				} catch (Exception e) {
					// Only the first request must succeed; a failure on a later body is ignored
					// and adds no codes.
					if (i==0){
						throw new DTCQueryException(QUERY_RESULT_FAILTO_QUERY, e.getLocalizedMessage());
					}
				}
				if ( i == 0 ) {
					if ( cresultArray != null ) {
						cresult.addAll(Arrays.asList(cresultArray));
					}
				} else {
					if (cresultArray != null ) {
						vresult.addAll(Arrays.asList(cresultArray));
					}
				}
			}
			
			// An empty set becomes null, so cnt is 0 and toCodesString yields "".
			String[] cresultArray = cresult.size() == 0 ? null : StringArrayHelper.toArray(cresult);
			String[] vresultArray = vresult.size() == 0 ? null : StringArrayHelper.toArray(vresult);
			
			JSONObject qresult = null;
			try {
				qresult = new JSONObject()
					.put("qaddr", queryPart.optString("qaddr").toUpperCase())
					.put("cnt", cresultArray != null ? cresultArray.length : 0)
					.put("troublecodes", toCodesString(cresultArray))
					.put("vcodes", toCodesString(vresultArray))
					.put("resultval", QUERY_RESULT_OK)
					.put("diagdate", sqlLiteDateFormat.format(new Date()));
			} catch (JSONException e) {
			}
			// Unlike the failure results in queryDTCWithTranslation, this success object carries
			// no "qtype" key.
			return qresult;
		} else {
			throw new DTCQueryException(QUERY_RESULT_FAILTO_QUERY, "잘못된 진단 파트. 본사문의 바람");
		}
	}
	/**
	 * Returns the cached spec when both specs have the same diagdata.ver, or when the server call
	 * or the comparison throws. Otherwise it stores the server spec and returns it. Returns null
	 * only when the cached value cannot be parsed as JSON.
	 */
	public static JSONObject syncLocalVSpecFromServer(ICruzplusService cruzplus, 
			Context context, int timeout) throws RemoteException {
		JSONObject vspec = null;
		
		String cachedVspec = cruzplus.getSyncedServerProperty("vehicle", "vspec");
		JSONObject requestObj = new JSONObject();
		JSONObject cachedVspecObj;
		try {
			cachedVspecObj = new JSONObject(cachedVspec);
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
		try {
			String vehicleid = cruzplus.getSyncedServerProperty("vehicle", "vehicleid");
			// The "usersession" lookup result is passed as the last argument of the "geniesession"
			// lookup.
			String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplus,
				"geniesession",
				CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplus,
					"usersession", null)
			);
			String devname = cruzplus.getSyncedServerProperty("vehicle", "devname");
			String dver = cruzplus.getSyncedServerProperty("vehicle", "dver");
			String caddr = cruzplus.getCfgStringProperty("cfg.query_addr");

			requestObj.put("reqid", "vspec")
				.put("params", new JSONObject()
					.put("usersession", usersession)
					.put("vehicleid", vehicleid)
					.put("devname", devname)
					.put("dver", dver)
				);
			JSONObject responseObj = GenieMethodInvokeHelper.invokeJSONMethod(
				"https://" + caddr + "/v21/vehicle.json.jsp", requestObj, timeout);
			
			vspec = responseObj.optJSONObject("vspec");
			
			/* 진단 데이터 버전이 같으면 로컬에 보관된 정보를 그대로 사용한다. */
			if ( cachedVspecObj.has("diagdata")
					&& ((Integer)JSONHelper.findValuebyDomain(cachedVspecObj, "diagdata.ver")).intValue()
						== ((Integer)JSONHelper.findValuebyDomain(vspec, "diagdata.ver")).intValue() ) {
				return cachedVspecObj;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			return cachedVspecObj;
		}
		try {
			/*
			 * 버전이 서로 다르므로 새롭게 veh_spec 정보를 로컬에 보관한다.
			 */
			CarCloudAppSupporter.putSyncedServerStringProperty(cruzplus, "vehicle", "vspec", vspec.toString());
			return vspec;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return vspec;
	}	
	public static List<JSONObject> getDiagPartsListFrom(JSONObject jsonvspec) {
		ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
		extractDiagPartsListFrom(resultList, jsonvspec);
		return resultList;
	}
	/**
	 * Requires diagdata.vparts to be a JSONArray in the spec. Only uds/obd items are added. Field
	 * "a" is uppercased into both itemid and qaddr, and "n" fills both title and partname. A
	 * JSONException stops the loop, leaving the items added so far.
	 */
	public static void extractDiagPartsListFrom(List<JSONObject> resultList, JSONObject jsonvspec) {
		try {
			JSONArray qitems = 
				(JSONArray)JSONHelper.findValuebyDomain(jsonvspec, "diagdata.vparts");
			
			for (int i=0; i<qitems.length(); i++) {
				JSONObject qitem = qitems.optJSONObject(i);
				String qtype = qitem.optString("qtype", "");
		
				if (  (qtype.equals("uds") || qtype.equals("obd"))) {
					resultList.add(new JSONObject()
						.put("itemid", qitem.optString("a").toUpperCase())
						.put("qaddr",  qitem.optString("a").toUpperCase())
						.put("qtype", qitem.optString("qtype"))
						.put("parttype",  qitem.optString("parttype"))
						.put("title", qitem.optString("n", null))
						.put("partname", qitem.optString("n", null) )
						.put("params", qitem.optJSONObject("params"))
					);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static List<JSONObject> getDiagResultsOnLocal(ICruzplusService cruzplus, List<JSONObject> partsList) throws RemoteException {
		List<JSONObject> diagResultList = new ArrayList<JSONObject>();
		extractDiagResultsOnLocal(cruzplus, diagResultList, partsList);
		return diagResultList;
		
	}
	public static interface OnListItemAddListener {
		public void onItemAdd(JSONObject item);
	}
	
	
	/**
	 * Appends the stored diagdata rows of the current vehicle whose qaddr matches a uds/obd part,
	 * in ascending qaddr order. Returns the number of rows appended, or 0 when extLists is null or
	 * the query fails.
	 */
	public static int extractDiagResultsOnLocal(ICruzplusService cruzplus, List<JSONObject> extLists, List<JSONObject> parts) throws RemoteException {
		int count = 0;
		if ( extLists == null ) {
			return count;
		}
		StringBuilder qnameBuilder = new StringBuilder();
		int partCount = 0;
		for (JSONObject part: parts) {
			String qtype = part.optString("qtype", "");
			if ( !qtype.equals("uds") && !qtype.equals("obd")) {
				continue;
			}
			/* 인수와 인수 사이에 콤마를 붙인다. */
			if ( partCount != 0 ) 
				qnameBuilder.append(",");
			partCount++;
			
			qnameBuilder.append("'");
			// Example: qaddr "7e0" becomes '7E0'. A quote inside the value is doubled so it stays
			// within the SQL literal.
			qnameBuilder.append(part.optString("qaddr").toUpperCase().replace("'", "''"));
			qnameBuilder.append("'");
		}
		// The vehicle uid is bound through the "?" placeholder; only the IN list is formatted into
		// the SQL text.
		int vehicleUid = cruzplus.getCfgIntProperty("@vehicleuid");
		
		try {
			JSONArray resultSet = 
				CarCloudAppSupporter.runSQLQuery(cruzplus, 
					String.format("select qaddr,resultval,troublecodes,cnt,parameters,diagdate from diagdata where vehicleuid=? and qaddr in (%s) order by qaddr asc", qnameBuilder.toString()), 
					new String[] { Integer.toString(vehicleUid)}, 
					new String[] { "parameters"});
			
			if ( resultSet != null ) {
				for (int i=0; i<resultSet.length(); i++) {
					count++;
					extLists.add(resultSet.optJSONObject(i));
				}
			}
		} catch (CarCloudAppSupporter.CZFunException e) {
			e.printStackTrace();
		}
		return count;
	}

	public static void joinDiagResultOnDiagParts(List<JSONObject> diagPartList, List<JSONObject> lstDiagResult) throws RemoteException {
		// Matches results to parts by "qaddr" and passes the six listed fields and the
		// "diagresult" name to JSONHelper.
		JSONHelper.leftSiblingJoinByStringKey(diagPartList, lstDiagResult, "qaddr", "diagresult", 
			new String[] { "qaddr", "resultval", "troublecodes", "cnt","parameters","diagdate"});
	}
	
	/**
	 * The stored troublecodes text, such as 'P0100','U0073', is wrapped in brackets and parsed as
	 * a JSON array of strings before being sent for translation. A JSONException yields null; a
	 * local SQL-layer failure is rethrown as RemoteException.
	 */
	public static JSONObject generateDTCTranslationObj(ICruzplusService cruzplus, JSONObject queryPart, JSONObject qresult) throws RemoteException {
		try {
			String troublecodes = qresult.optString("troublecodes", null);
			String vehicleid = cruzplus.getSyncedServerProperty("vehicle", "vehicleid");
			String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplus,
				"geniesession",
				CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplus,
					"usersession", null));
			String url = "https://" + cruzplus.getCfgStringProperty("cfg.query_addr") + "/v21/troublecodes.json.jsp";
			
			return new JSONObject()
				.put("ver", 1)
				.put("qaddr", queryPart.optString("qaddr").toUpperCase())
				.put("qtype", queryPart.optString("qtype"))
				.put("troublecodes", translationDTCFromVMI(usersession, vehicleid, url,
					new JSONArray("[" + troublecodes + "]")));
		} catch (JSONException e) {
			return null;
		} catch (CarCloudAppSupporter.CZFunException e) {
			throw new RemoteException("can't connect to local core");
		}
	}
	
	/**
	 * 고장진단 결과를 로컬 DB에 저장한다.
	 * 
	 * @throws RemoteException 
	 ***/
	public static void saveDiagResultOnLocal(ICruzplusService cruzplus, JSONObject diagresult) throws CarCloudAppSupporter.CZFunException, RemoteException {
		// A null diagresult is ignored. synced is written as 'n' so that uploadDiagResultToServer
		// can later set it to 'y'. With "replace into", a row that collides on a unique key of the
		// table is replaced. A missing qaddr defaults to "0" and a missing diagdate to the current
		// time.
		if ( diagresult != null ) {
				int vehicleUId = cruzplus.getCfgIntProperty("@vehicleuid");
				SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				CarCloudAppSupporter.runSQLUpdate(cruzplus,
					String.format("replace into diagdata (uid,vehicleuid,qaddr,synced,cnt,troublecodes,resultval,parameters,diagdate,gmt) values "
						+ "(null,?,?,'n',?,?,?,?,?,9)"),
					new String[] {
						Integer.toString( vehicleUId ), 
						diagresult.optString("qaddr", "0").toUpperCase(), 
						Integer.toString(diagresult.optInt("cnt", 0)), 
						diagresult.optString("troublecodes", null), 
						Integer.toString(diagresult.optInt("resultval",0)), 
						diagresult.has("parameters") ?
								diagresult.optJSONObject("parameters").toString() : null, 
						diagresult.optString("diagdate", sqlDateFormat.format(new Date()))
					}
				);
		}
	}
	/** 
	 * 진단 파트 목록에서 qaddr가 같은 항목에 진단 결과를 반영한다.
	 * @throws CZFunException ***/
	public static void updateDiagPartListWithDiagResult(List<JSONObject> diagPartList, JSONObject diagresult) throws CarCloudAppSupporter.CZFunException {
		// If no part has the result's qaddr, the list is left unchanged; otherwise that part's
		// "diagresult" is replaced.
		JSONObject diagPart = JSONHelper.findJSONObject(diagPartList, "qaddr", diagresult.optString("qaddr"));
		if ( diagPart != null ) {
			try {
				diagPart.put("diagresult", diagresult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * view 참조가 아닌 상황 진단쿼리의 결과를 반영한다.
	 */
	public static void updateDiagPartWithDiagResult(JSONObject part, JSONObject diagresult) {
		JSONHelper.silentPut(part, "diagresult", diagresult);
	}
	
	/**
	 *  서버의 기능을 통해 고장 코드를 번역한다.
	 */
	public static JSONArray translationDTCFromVMI(
		String usersession, String vehicleid,String url, JSONArray codes) {
		/**
		 * 아무 코드도 없으면 번역할 필요 없음
		 */
		if ( codes == null ) return null;
		try {
			JSONObject requestObj = new JSONObject();
			
			requestObj.put("reqid", "troublecodes")
			.put("params", new JSONObject()
				.put("usersession", usersession)
				.put("vehicleid", vehicleid)
				.put("codes", codes)
			);
			
			JSONObject responseObj = GenieMethodInvokeHelper.invokeJSONMethod(
				url, requestObj);
			if ( responseObj.has("troublecodes") ) {
				return responseObj.optJSONArray("troublecodes");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 진단 결과 서버로 DIAG 데이터를 업로드한다 
	 * @param upDiagPartResultList
	 ***/
	public static void uploadDiagResultToServer(ICruzplusService cruzplus, List<JSONObject> upDiagPartResultList) {
		try {
			int vehicleuid = cruzplus.getCfgIntProperty("@vehicleuid");
			String vehicleId = cruzplus.getSyncedServerProperty("vehicle", "vehicleid");
			String usersession = CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplus,
				"geniesession",
				CarCloudAppSupporter.getSyncedUserStringPropValue(cruzplus,
					"usersession", null));
			String vaccesskey = cruzplus.getSyncedServerProperty("vehicle", "vaccesskey");
			String caddr = cruzplus.getCfgStringProperty("cfg.query_addr");

			JSONObject requestObj = new JSONObject();
			requestObj.put("reqid", "upload_diagdata")
				.put("params", new JSONObject()
					.put("usersession", usersession)
					.put("vehicleid", vehicleId)
					.put("vaccesskey", vaccesskey)
					.put("diagdata", JSONHelper.toJSONAryay(upDiagPartResultList))
				);
			GenieMethodInvokeHelper.invokeJSONMethod(
				"https://" + caddr + "/v21/diagnostics.json.jsp", requestObj);
		
			CarCloudAppSupporter.runSQLUpdate(cruzplus,
				String.format("update diagdata set synced='y' where vehicleuid=? and qaddr in (%s) ", 
				toArrayString(upDiagPartResultList,"qaddr")),
				new String[] {  Integer.toString(vehicleuid) }
			);
			
		} catch ( Exception ce ){
			ce.printStackTrace();
		}
	}
	
	/**
	 * Quotes one field from each object and joins them with commas, doubling any quotes inside.
	 * Example: [{qaddr:"7E0"},{qaddr:"7E8"}] gives '7E0','7E8', and an empty list gives "".
	 */
	public static String toArrayString(List<JSONObject> cntList, String fieldName) {
		if ( cntList.size() == 0 ) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (int i=0; i<cntList.size(); i++) {
				if ( i != 0 ) 
					sb.append(",");
				sb.append(String.format("'%s'", cntList.get(i).optString(fieldName).replace("'", "''")));
			}
			return sb.toString();
		} finally {
			try {
				sb.setLength(0);
			} catch ( Exception e) { }
		}
	}
}
