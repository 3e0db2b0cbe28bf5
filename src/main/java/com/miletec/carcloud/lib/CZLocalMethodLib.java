/*
 * Answers named local queries against the vehicle's trip, driving, parking and item-status tables,
 * choosing a branch by the function name and returning a JSON object whose keys depend on that
 * name. Each branch builds SQL text, runs it through CarCloudAppSupporter.runSQLQuery or
 * runSQLQuerySingle on the given service, and copies the rows into the result. The vehicle uid is
 * read from the service configuration before any branch runs, and a failure there returns an empty
 * object. Date ranges arrive as yyyyMMdd strings and are reformatted to yyyy-MM-dd before they go
 * into the SQL. A null name returns null, and an unknown name returns an empty object.
 */
package com.miletec.carcloud.lib;

import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CZLocalMethodLib {
	/**
	 * Returns null only when funame is null; otherwise the object stays empty when a branch fails
	 * before its first put.
	 */
	public static JSONObject invokeJSONMethod(String funame,JSONObject reqinfo,ICruzplusService svrconn){
		JSONObject	retobj=null;
		SimpleDateFormat dateidFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat dbdateidFormat=new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat ts14Format = new SimpleDateFormat("yyyyMMddHHmmss");
		
		if(funame!=null) {
			retobj=new JSONObject();			
			int vuid=-1;
			try {	
				// The uid is read once here as an int, and only qrlastloc uses it; the vitemstatus
				// branches read it again as a string.
				vuid=svrconn.getCfgIntProperty("@vehicleuid");
					
			} catch (Exception e2) {
				e2.printStackTrace();
				return retobj;				
			}
			
			if(funame.equals("qrtripcnts")) {
				try {
					
					// A date that does not parse as yyyyMMdd is printed and leaves retobj without
					// a data key.
					Date sDate = dateidFormat.parse(reqinfo.optString("startdate"));
					String psdate=dbdateidFormat.format(sDate);
					Date eDate = dateidFormat.parse(reqinfo.optString("enddate"));
					String pedate=dbdateidFormat.format(eDate);
					// Counts trips per calendar day, using date(startdate) as the group key, with
					// the newest day first.
					String sql = "select sdate as tripdate,count(sdate) as cnt from (SELECT date(startdate) as 'sdate' ";
					sql += String.format(" FROM tripdata a WHERE  startdate between '%s' and '%s') group by sdate order by sdate desc",
							psdate,pedate);					
					JSONArray jres=CarCloudAppSupporter.runSQLQuery(svrconn,sql,null);
					
					retobj.put("data", jres);
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
			} else if(funame.equals("qrth")){
				
				// Unlike qrtripcnts, a bad date here returns the empty object at once.
				Date sDate = null,eDate=null;
				try {
					sDate = dateidFormat.parse(reqinfo.optString("startdate"));
					eDate = dateidFormat.parse(reqinfo.optString("enddate"));
				} catch (ParseException e1) {
					e1.printStackTrace();
					return retobj;
				}				
				String sdbdate=dbdateidFormat.format(sDate);
				String edbdate=dbdateidFormat.format(eDate);
				
				String sql1 = "SELECT count(*) as cnt, sum(ts) as ts,sum(dist) as dist";
				sql1+=",sum(fco) as fco,sum(idlts) as idlts,sum(idlfco) as idlfco";
				// fueleffi is (dist/1000)/(fco/1000000000); for dist 48000 and fco 4000000000 it
				// is 48/4 = 12. Cost is x_fuelunitcost*fco/1000000000, so a unit cost of 1500 with
				// that fco gives 6000.
				sql1+=", sum(dist)/1000/(sum(fco)/1000000000) as fueleffi,sum(cost) as cost";
				sql1+=",sum(idlcost) as idlcost, sum(accts) as accts,sum(declts) as declts ,sum(fctts) as fctts ,sum(accfco) as accfco ,sum(acccost) as acccost";
				sql1+=" from (select strftime('%Y%m%d',startdate) as startdate ,idlfco,idlts, ts,dist,fco,x_fuelunitcost*fco/1000000000  as cost,x_fuelunitcost*idlfco/1000000000  as idlcost,accts,declts,fctts,accfco, x_fuelunitcost*accfco/1000000000  as acccost ";
				sql1+= String.format(" FROM tripdata a WHERE startdate between '%s' and '%s' ) b ", sdbdate,edbdate);

				try {
					JSONArray jres=CarCloudAppSupporter.runSQLQuery(svrconn,sql1,null);
					// Aggregates without GROUP BY yield one row, so element 0 is the summary; a
					// null result stores the string "{}" rather than an object.
					if(jres!=null) {
						retobj.put("summary", (JSONObject)jres.get(0));
					} else {
						retobj.put("summary", "{}");
					}
				}  catch (Exception e) {
					e.printStackTrace();
				} 			
				
				// The per-day breakdown is added only when the request has an hs key, whatever its
				// value.
				if(reqinfo.has("hs")) {
					// 일별로...
					String sql2 = "SELECT startdate as sdate, count(*) as cnt, sum(ts) as ts,sum(dist) as dist";
					sql2+=",sum(fco) as fco,sum(idlts) as idlts,sum(idlfco) as idlfco";
					sql2+=", sum(dist)/1000/(sum(fco)/1000000000) as fueleffi, sum(cost) as cost";
					// Grouping by the yyyyMMdd string gives one row per day; fueltype and
					// fuelprice are not aggregated, so SQLite takes each from one row of that
					// day's group.
					sql2+=",sum(idlcost) as idlcost, fueltype, fuelprice from (select strftime('%Y%m%d',startdate) as startdate ,idlfco,idlts, ts,dist,fco,x_fuelunitcost*fco/1000000000  as cost,x_fuelunitcost*idlfco/1000000000  as idlcost,x_fueltype as fueltype, x_fuelunitcost as fuelprice";
					sql2+= String.format(" FROM tripdata a WHERE startdate between '%s' and '%s' ) b group by startdate order by startdate desc", sdbdate,edbdate);
					
					JSONArray dhs=new JSONArray();
					try {
						JSONArray dayhsinfo=CarCloudAppSupporter.runSQLQuery(svrconn,sql2,null);
	
						if(dayhsinfo!=null) {
							for(int qq=0;qq<dayhsinfo.length();++qq) {
								dhs.put(dayhsinfo.getJSONObject(qq));
							}
							retobj.put("dayhs", dhs);
						}
					} catch (Exception e) {
						// On failure the key is still set, to an empty array; a null query result
						// instead leaves dayhs absent.
						JSONHelper.silentPut(retobj, "dayhs", new JSONArray());
						e.printStackTrace();
					}
				}
			} else if(funame.equals("qrhspath")) {
				try {
					int interval=0;
					String tsid=null;
					JSONArray hspathlist=new JSONArray();
					// Without a tsid nothing is queried and the empty retobj is returned.
					tsid=reqinfo.optString("tsid",null);
					boolean hasInterval=reqinfo.has("interval");
					if(tsid!=null) {
						String sql1="SELECT count(*) as count ,max(ts) as max ,min(ts) as min FROM drivingdata WHERE tsid=? and lati>0";
						JSONArray odometerInfo=CarCloudAppSupporter.runSQLQuery(svrconn,sql1,new String[] {tsid});
						if(odometerInfo==null){
							return new JSONObject();
						} else {
							// retobj is replaced by the count/max/min row, so those fields stay in
							// the reply beside hspath.
							retobj=odometerInfo.optJSONObject(0);
							if(retobj.getInt("count")==0){
								retobj=new JSONObject();
								retobj.put("hspath", hspathlist);
							} else {
								if(hasInterval){
									interval=reqinfo.optInt("interval");
									// interval is the bucket width in ts units. A requested
									// interval is raised to at least 10. Otherwise the span is
									// spread over reqcnt points: max 3600, min 0 and reqcnt 30
									// give 120, and a span shorter than reqcnt gives 1.
									if(interval<10) interval=10;
								} else {
									int reqcnt=reqinfo.optInt("reqcnt",30);
									int max=retobj.optInt("max");
									int min=retobj.optInt("min");
									if(reqcnt==0) interval=60; else interval=Math.max(1,(max-min)/reqcnt);
								}
								
								// Integer division of ts by interval puts samples into buckets,
								// and GROUP BY a keeps one row per bucket, thinning the path to
								// about span/interval points.
								String sql2=String.format("SELECT CAST( ts/%d AS UNSIGNED ) AS a, ts,dist,lati, longi FROM drivingdata WHERE tsid=? and lati>0 group by a order by a",interval);
								odometerInfo.remove(0); // count,max,min 제거
								retobj.put("hspath",CarCloudAppSupporter.runSQLQuery(svrconn,sql2,new String[] {tsid}));
							}
						}
					}
				} catch (Exception e) {
					// Any failure discards partial results, including the count row, and returns
					// an empty object.
					retobj=new JSONObject();
					e.printStackTrace();
				}				
			}  else if(funame.equals("qrlastloc")) {
				// 최근 주차 위치-주차됨 and 주행충 검사
				int funcres=0;
				try {
					// The parking row is the one whose uid vehiclestatus.pkuid names for this
					// vehicle; a missing row gives result 1.
					JSONObject pkloc=CarCloudAppSupporter.runSQLQuerySingle(svrconn,"select lati, longi , pkts as ts, textaddr as addr, strftime('%Y%m%d%H%M%S',parkingdate) as parkingdate from parkingdata where uid=(select pkuid from vehiclestatus where vehicleuid=?) ",new String[] {Integer.toString(vuid)});
					if(pkloc==null){
						funcres=1; // 정보 없음
					} else {
						// A lati or longi of -1 or below gives result 2, with edate defaulting to
						// empty; otherwise flags is set to 0 and result stays 0.
						if(pkloc.getInt("lati")>-1 && pkloc.getInt("longi")>-1){
							JSONObject tshs=new JSONObject();
							tshs.put("edate", pkloc.getString("parkingdate"));
							pkloc.put("flags", 0);
							pkloc.put("tshs", tshs);								
						} else {
							JSONObject tshs=new JSONObject();
							tshs.put("edate", pkloc.optString("parkingdate",""));
							pkloc.put("tshs",tshs);
							funcres=2; // 주행 충전중
						}
						retobj.put("lastloc", pkloc);
					}			
				} catch (Exception e) {
					funcres=1;
					e.printStackTrace();
				} finally {
					try {
						retobj.put("result", funcres);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if(funame.equals("qrigth")) {
				// 주행 히스토리
				Date sDate = null,eDate=null;
				try {
					sDate = dateidFormat.parse(reqinfo.optString("startdate"));
					eDate = dateidFormat.parse(reqinfo.optString("enddate"));
				} catch (ParseException e1) {
					e1.printStackTrace();
					return retobj;
				}				
				
				// enddate is startdate plus ts seconds; at most 50 trips are returned, newest
				// first.
				String sql2="select tsid, strftime('%Y%m%d%H%M%S',startdate) as sdate,startdate, datetime(startdate ,'+' || ts || ' seconds') as enddate, ";
				sql2+=" idlfco,idlts, ts,dist,fco,x_fuelunitcost*fco/1000000000  as cost,x_fuelunitcost*idlfco/1000000000  as idlcost, dist/1000/(fco/1000000000) as fueleffi,accfco,accts, x_fueltype as fueltype,x_fuelunitcost as fuelprice FROM tripdata  ";
				sql2+=String.format("where startdate between '%s' and '%s'  order by startdate desc limit 50",dbdateidFormat.format(sDate),dbdateidFormat.format(eDate));
				
				JSONArray ighs=new JSONArray();
				try {
					JSONArray igninfo=CarCloudAppSupporter.runSQLQuery(svrconn,sql2,null);
					if(igninfo!=null) {
						for(int qq=0;qq<igninfo.length();++qq) {
							ighs.put(igninfo.getJSONObject(qq));
						}
						retobj.put("ighs", ighs);
					} else {
						retobj.put("ighs", ighs);
					}
				} catch (Exception e) {
					// Errors still yield an ighs array, holding whatever rows were copied before
					// the failure.
					try {
						retobj.put("ighs", ighs);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
				}
				
			} else if(funame.equals("qrtimeline")) {				
				String schts14=dbdateidFormat.format(new Date(System.currentTimeMillis()-1000));
				Calendar tc=Calendar.getInstance();
				tc.setTime(new Date());
				// The upper bound is tomorrow's date, so trips started today are included.
				tc.add(Calendar.DATE, 1);
				
				
				String sql2="select tsid, strftime('%Y%m%d%H%M%S',startdate) as sdate, ";
				sql2+=" ts, sts, dist,fco,x_fuelunitcost*fco/1000000000  as cost, dist/1000/(fco/1000000000) as fueleffi  FROM tripdata ";
				sql2+=String.format("where startdate<'%s' order by startdate desc ",dbdateidFormat.format(new Date(tc.getTimeInMillis())));
				
				JSONArray rlist=new JSONArray();
				
				try {
					JSONArray igninfo=CarCloudAppSupporter.runSQLQuery(svrconn,sql2,null);
					if(igninfo!=null) {
						for(int qq=0;qq<igninfo.length();++qq) {
							JSONObject orderT=new JSONObject();
							JSONObject order=new JSONObject();
							JSONObject rinfo=null;							
							rinfo=igninfo.getJSONObject(qq);							
							// Each trip triggers one more query for its parking rows by tsid, and
							// the first match becomes destination.
							String sql1=String.format("select lati, longi, textaddr as addr from  parkingdata WHERE tsid='%s' and lati>0 and longi>0 ", rinfo.get("tsid"));
							JSONArray parkingInfo=CarCloudAppSupporter.runSQLQuery(svrconn,sql1,null);
							if(parkingInfo!=null) {
								rinfo.put("destination",parkingInfo.get(0) );
							} 
							Date rotDate = ts14Format.parse(rinfo.getString("sdate"));
							// edate is sdate plus ts seconds, so ts 90 adds 90000 ms; a missing ts
							// counts as 0.
							rinfo.put("edate",ts14Format.format(new Date(rotDate.getTime()+rinfo.optInt("ts", 0)*1000)));
							rlist.put(rinfo);
						}
					}
					retobj.put("rlist", rlist);
				} catch (Exception e) {
					// A failure keeps the trips already added, so the list may be partial.
					try {
						retobj.put("rlist", rlist);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}			
				}				
		} else if(funame.equals("qrvitemstatus")) {
			try {
				// The uid is read again as a string and placed unquoted into the SQL; a null
				// result stores the string "{}".
				String sql1=String.format("select * FROM vitemstatus WHERE vehicleuid=%s",svrconn.getCfgStringProperty("@vehicleuid"));
				JSONArray vitemRows=CarCloudAppSupporter.runSQLQuery(svrconn,sql1,null);
				if(vitemRows!=null) {
					retobj.put("vitems",vitemRows );
				} else {
					retobj.put("vitems", "{}");
				}
			} catch (Exception e) {
				try {
					retobj.put("vitems", "{}");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}				
			}			
		} else if(funame.equals("qrvitemstatus_ver2")){
			try {
				// Same as qrvitemstatus but reads the vitemstatus_ver2 table.
				String sql1=String.format("select * FROM vitemstatus_ver2 WHERE vehicleuid=%s",svrconn.getCfgStringProperty("@vehicleuid"));
				JSONArray vitemRows=CarCloudAppSupporter.runSQLQuery(svrconn,sql1,null);
				if(vitemRows!=null) {
					retobj.put("vitems",vitemRows );
				} else {
					retobj.put("vitems", "{}");
				}
			} catch (Exception e) {
				try {
					retobj.put("vitems", "{}");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}				
			}			
		}
		} 
		
		return retobj;
	}
}
