/*
 * Loads a vehicle's fuel-cost history for a date range and shows it as one scrolling list: an
 * optional daily-cost bar graph, total and weekday cost, a summary digest, and one row per day.
 * onResume posts _task_loadContents to the activity's support handler. The task queries either a
 * remote server or a local method under the id "qrth", turns the reply into list items, and posts
 * them to the owner handler to be appended to _contentsList, the list the adapter reads. When the
 * adapter binds a row, _vconverter calls onAfterListItemViewInflated, which fills the row's views
 * by layout id. The graph row reads _valueArrayList, which the loading task fills. The host
 * activity must implement HelperHandlerInterface and be a ScrMgmtFuelCostCheckActivity.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.lib.CZLocalMethodLib;
import com.miletec.carcloud.lib.VssHelper;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.ui.PullDownListView;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.ScrMgmtUtil;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.net.ConnectException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragMgmtFuelCost extends Fragment
{
  private final String TAG = getClass().getName();

  /**
   * Modes read from the "opmode" argument. Week and month draw the daily graph. Year skips the
   * graph, always queries the server with "hs" set to 0, and uses the "cost_s" view type.
   */
  public static final int OPMODE_WEEK = 0;
  public static final int OPMODE_MONTH = 1;
  public static final int OPMODE_YEAR = 2;

  /* -- layout -- */
  PullDownListView  _listView;

  LinearLayout _linear_error;
  /* -- end -- */

  /**
   * The page number passed in the fragment arguments.
   */
  int _pageNumber;
  /**
   * Set true only after a load succeeds, so a failed load is retried on the next resume.
   */
  boolean _loaded = false;
  /**
   * When true, timing and lifecycle lines are logged as well.
   */
  boolean _trace = false;
  int _opMode = OPMODE_WEEK;
  /**
   * JSON text from the arguments; the loading task reads the session, vehicle id, and the start
   * and end dates in yyyyMMdd form from it.
   */
  private String  _params;
  private SimpleDateFormat _dateFormat = null;
  private SimpleDateFormat _dateFormatForTitle = new SimpleDateFormat("MM/dd");
  private SimpleDateFormat _dayofweekFormat = new SimpleDateFormat("E");
  /**
   * Two-line label, day number over short weekday, placed under each bar in week mode.
   */
  private SimpleDateFormat _dateFormatDay = new SimpleDateFormat("dd\nE");
  private DecimalFormat _moneyFormat = null;

  /**
   * One graph bar per day in the range. It is rebuilt by the loading task and handed, not copied,
   * to the diagram when the graph row binds.
   */
  private ArrayList<VerticalSimpleDiagrama.DValue> _valueArrayList;

  public ScrFragMgmtFuelCost() {
  }

  /* -- list content -- */
  protected FreeJSonFormListAdapter _contentsAdapterList;
  /**
   * Backing list for the adapter. After creation it is only filled from the owner handler, and it
   * is set to null in onDestroy.
   */
  protected ArrayList<FreeJSonFormListAdapter.Item> _contentsList;
  /* -- end -- */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are optional; any missing key leaves the field default, and opmode falls back to
    // week.
    Bundle args = getArguments();
    if (args != null) {
      _pageNumber = args.getInt("page_number");
      _params = args.getString("params");
      _opMode = args.getInt("opmode", OPMODE_WEEK);
    }
    // Money pattern comes from resources, so cost text follows the app's string resources.
    _moneyFormat = new DecimalFormat(getString(R.string.money_format));
    _dateFormat = new SimpleDateFormat("yyyyMMdd");
    _contentsList = new ArrayList<FreeJSonFormListAdapter.Item>();
    _valueArrayList = new ArrayList<VerticalSimpleDiagrama.DValue>();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.e(TAG, String.format("[%d]resume ", _pageNumber));
    // Loading runs through the handler instead of inline. If it has already succeeded, nothing is
    // posted.
    if(!_loaded) {
      HelperHandlerInterface hi =  (HelperHandlerInterface)getActivity();
      hi.getSupportHandler().post(_task_loadContents);
    }
  }

  Runnable _task_loadContents = new Runnable() {
    @Override
    public void run() {
      // Several resumes can queue this task before the first run finishes, so it checks the flag
      // again here.
      if (_loaded) return;
      JSONObject result = null;
      JSONObject params = new JSONObject();
      if(_trace) Log.e(TAG, String.format("[%d]load Contents ", _pageNumber));

      try {
        JSONObject reqParam = new JSONObject(_params);
        ICruzplusService iSvc = ((ScrMgmtFuelCostCheckActivity)getActivity()).getIService();
        // Session comes from "geniesession" if present, otherwise "usersession", otherwise empty
        // text.
        params.put("usersession", reqParam.optString("geniesession", reqParam.optString("usersession", "")));
        params.put("vehicleid", reqParam.optString("vehicleid", ""));
        params.put("startdate", reqParam.optString("startdate"));
        params.put("enddate", reqParam.optString("enddate"));
        params.put("summary", "1");
        params.put("hs", "1");

        boolean bServerQry = false;
        // Outside year mode, ScrMgmtUtil decides from the start date whether the server or the
        // local method answers.
        if(_opMode == OPMODE_YEAR) {
          params.put("hs", 0);
          bServerQry = true;
        }
        else
        {
          bServerQry = ScrMgmtUtil.useQueryServer(reqParam.optString("startdate"));
        }
        long startTime = System.currentTimeMillis();
        if(bServerQry) {
          JSONObject sendMsgObj = new JSONObject();
          // For the server, the parameters gain the vehicle access key and domain and are wrapped
          // under reqid "qrth". They are posted to the vehicle's cloud address, signed with the
          // servspec vsskey.
          sendMsgObj.put("reqid", "qrth").put("params",
                  params.put("vaccesskey", iSvc.getSyncedServerProperty("vehicle", "vaccesskey"))
                          .put("domain", iSvc.getSyncedServerProperty("vehicle", "domain")));
          result = VssHelper.invokeWebMethod(InvokeUtils.makeURL("https://",
                  iSvc.getSyncedServerProperty("vehicle", "cloudaddr")
                          + "/vss/base/get.json.jsp"),
                  iSvc.getSyncedServerStringProperty("servspec", "vsskey"), sendMsgObj);
        }
        else
        {
          result = CZLocalMethodLib.invokeJSONMethod("qrth", params, iSvc);
        }

        // A missing summary becomes an empty object, so the digest row is still built and its
        // optional reads give 0.
        JSONObject summary = result.optJSONObject("summary");
        if(summary == null) summary = new JSONObject();

        if(_trace)
          Log.e(TAG, String.format("[%d]call workingtime : %d ms", _pageNumber, (System.currentTimeMillis() - startTime)));

        // Maps each record's sdate to its record, so the graph can look up the cost for every
        // calendar day.
        HashMap<String, JSONObject> jsonHashMap = new HashMap<String, JSONObject>();

        FreeJSonFormListAdapter.Item fci;

        // Collects the history title and day records; they are appended after the graph, cost and
        // digest rows.
        ArrayList<FreeJSonFormListAdapter.Item> subList = new ArrayList<FreeJSonFormListAdapter.Item>();
        final ArrayList<FreeJSonFormListAdapter.Item> items = new ArrayList<FreeJSonFormListAdapter.Item>();

        double workingCost = 0;
        // daily history records
        if(result.has("dayhs")) {
          JSONArray darry = result.getJSONArray("dayhs");
          JSONObject view = new JSONObject();
          // An empty history still gets a title row, using the hstitle0 text but the same hstitle1
          // layout.
          if (darry.length() == 0) {
            fci = buildItemWithSrcView(view.put("viewtype", "hstitle0")
                    .put("viewid", R.layout.fragpanel_fuelcost_hstitle1)
                    .put("title", getString(R.string.fc_hstitle0)));

            subList.add(fci);
          } else {
            fci = buildItemWithSrcView(view.put("viewtype", "hstitle1")
                    .put("viewid", R.layout.fragpanel_fuelcost_hstitle1)
                    .put("title", getString(R.string.fc_hstitle1)));
            subList.add(fci);

            Calendar calendar = Calendar.getInstance();
            // Reads the array from last to first and inserts each record right after the title, so
            // the final order matches the array. For [A,B,C], the list goes [T,C], then [T,B,C],
            // then [T,A,B,C].
            for (int dayIndex = 0; dayIndex < darry.length(); dayIndex++) {

              JSONObject one = darry.getJSONObject(darry.length() - 1 - dayIndex);
              double averEfficiency = 0;
              // Distance is divided by 1000 and fuel by 10^9 to get km and ℓ. For example, dist
              // 12000 with fco 1500000000 gives 12 / 1.5 = 8.00 km/ℓ. The result stays 0 when cnt
              // is 0 or fco is 0.
              if (one.getInt("cnt") > 0 && one.optDouble("fco", 0) != 0)
                averEfficiency = (one.optDouble("dist", 0) / 1000) / (one.optDouble("fco", 0) / (1000.0 * 1000.0 * 1000.0));

              // View keys are written into the record object itself, so the map and the item share
              // it. The cost is cut to a whole number before money formatting. The first record
              // handled (the last in the array) is marked bottom, the last handled is marked top,
              // and a lone record is marked single.
              fci = buildItemWithSrcView(one.put("viewtype", "record")
                      .put("viewid", R.layout.fragpanel_fuelcost_record)
                      .put("title", String.format("%s  |  %.1f km  |   %.2f ℓ  |  %.2f km/ℓ",
                              (_dateFormatForTitle.format(_dateFormat.parse(one.getString("sdate")))), (one.getDouble("dist") / 1000.0),
                              ((one.getLong("fco") / (1000.0 * 1000.0 * 1000.0))), averEfficiency))
                      .put("value", _moneyFormat.format((int) one.getDouble("cost")))
                      .put("dayofweek", _dayofweekFormat.format(_dateFormat.parse(one.getString("sdate"))))
                      .put("viewsubtype", darry.length() == 1 ? "record_single" : (dayIndex == 0 ? "record_bottom" : (dayIndex == (darry.length() - 1)) ? "record_top" : "record_mid")));

              // insert right after the title item, newest first
              subList.add(1, fci);

              // only weekdays count toward the working cost
              calendar.setTime(_dateFormat.parse(one.getString("sdate")));
              // Saturday and Sunday are left out, so workingCost sums weekday costs only.
              int dWeek = calendar.get(Calendar.DAY_OF_WEEK);
              double cost = one.getDouble("cost");
              if (!(dWeek == Calendar.SUNDAY || dWeek == Calendar.SATURDAY)) {
                workingCost += cost;
              }

              jsonHashMap.put(one.getString("sdate"), one);
            }
          }
        }

        // graph
        if(_opMode != OPMODE_YEAR) {
          // Scale floor for the graph; any day costing more raises it.
          double max = 1000;
          Date date = _dateFormat.parse(reqParam.optString("startdate"));
          Date endDate = _dateFormat.parse(reqParam.optString("enddate"));

          // Whole days between the two dates; the bars run from the start date up to, but not
          // including, the end date. A seven-day span gives seven bars.
          long days = (endDate.getTime() - date.getTime()) / 1000 / 60 / 60 / 24;

          Calendar dayCal = Calendar.getInstance();
          dayCal.setTime(date);

          _valueArrayList.clear();
          for (int dayIndex = 0; dayIndex < days; dayIndex++) {
            // Days with no record get a zero-height bar.
            JSONObject one = jsonHashMap.get(_dateFormat.format(dayCal.getTime()));
            double cost = 0;
            if (one != null) {
              cost = one.getDouble("cost");
              if (cost > max) {
                max = cost;
              }
            }
            if(_opMode == OPMODE_MONTH) {
              // Month mode labels every fifth bar with its 1-based day: indices 0, 5 and 10 show
              // "1", "6" and "11".
              _valueArrayList.add(new VerticalSimpleDiagrama.DValue(cost, (dayIndex % 5 == 0 ? ((dayIndex + 1) + "") : "")));
            }
            else
            {
              _valueArrayList.add(new VerticalSimpleDiagrama.DValue(cost, _dateFormatDay.format(dayCal.getTime())));
            }
            dayCal.add(Calendar.DATE, 1);
          }

          // Rounds the scale to the next multiple of 5000. A peak of 7300 gives 10000; with no day
          // above 1000, max stays 1000 and becomes 5000.
          if (max < 1000) max = 1000;
          else max = ((((int) (max / (5000))) + 1) * 5000);

          fci = buildItemWithSrcView(new JSONObject().put("viewtype", "graph")
                  .put("viewid", R.layout.fragpanel_fuelcost_graph)
                  .put("maxvalue", max));
          items.add(fci);
        }

        // cost
        fci = buildItemWithSrcView(
                new JSONObject().put("viewtype", _opMode == OPMODE_YEAR ? "cost_s" : "cost")
                        .put("viewid", R.layout.fragpanel_fuelcost_cost)
                        .put("total", summary.optDouble("cost", 0)).put("working", workingCost));
        items.add(fci);

        // digest
        fci = buildItemWithSrcView(summary.put("viewtype", "digest")
                .put("viewid", R.layout.fragpanel_fuelcost_digest));
        items.add(fci);

        // daily history records
        int subItemCount = subList.size();
        // History rows go last, after the graph, cost and digest rows.
        for (int subItemIndex = 0; subItemIndex < subItemCount; subItemIndex++) {
          items.add(subList.get(subItemIndex));
        }
        subList.clear();

        ((HelperHandlerInterface)getActivity()).getOwnerHandler().post(new Runnable() {
          @Override
          public void run() {
            if (_contentsList == null) return;
            _contentsList.addAll(items);
            if (_contentsAdapterList != null) _contentsAdapterList.safeNotifyDataSetChanged();
          }
        });
        // Reached only if no exception occurred; after any failure the flag stays false and the
        // next onResume posts the load again.
        _loaded = true;
      }
      catch(ConnectException cx)
      {
        ((HelperHandlerInterface)getActivity()).getOwnerHandler().post(new Runnable() {
          // A connection failure shows the error panel and leaves the fragment unloaded.
          @Override
          public void run() {
            _linear_error.setVisibility(View.VISIBLE);
          }
        });
        return;
      }
      catch(Exception ex) {
        ex.printStackTrace();
        HelperHandlerInterface hi = (HelperHandlerInterface)getActivity();
        if (hi != null) {
          hi.getOwnerHandler().post(new Runnable() {
            @Override
            public void run() {
              if (_linear_error != null) _linear_error.setVisibility(View.VISIBLE);
            }
          });
        }
      }
    }
  };

  /**
   * Connects the adapter's bind and release callbacks to this fragment's methods for every item
   * built here.
   */
  private FreeJSonFormListAdapter.ValueConverter _vconverter = new FreeJSonFormListAdapter.ValueConverter() {
    @Override
    public void convert(View rootView, View itemView, JSONObject data, int position) throws JSONException {
      onAfterListItemViewInflated(rootView, itemView, data, position);
    }

    @Override
    public void release(View rootView, View itemView, JSONObject data) throws JSONException {
      onReleaseListItemView(rootView, itemView, data);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragpanel_fuelcost_layout, container, false);

    // A new adapter is made for each view over the same _contentsList, so rows loaded earlier
    // reappear after the view is rebuilt.
    _contentsAdapterList = new FreeJSonFormListAdapter(getActivity(),
            R.layout.panel_customview_container, R.id.panel_customview, _contentsList);

    _listView = (PullDownListView) rootView.findViewById(android.R.id.list);
    _listView.setAdapter(_contentsAdapterList);
    _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    _listView.setVerticalScrollBarEnabled(false);

    _linear_error = (LinearLayout) rootView.findViewById(R.id.layout_error);

    if (_trace) Log.e(TAG, String.format("[%d]create view", _pageNumber));
    AppHelper.attachDbgNameTag(getActivity(), rootView, TAG.substring(TAG.lastIndexOf('.') + 1));
    return rootView;
  }

  @Override
  public void onDestroy() {
    // Clearing and nulling the lists makes a pending result post return without adding anything.
    if (_trace) Log.e(TAG, String.format("[%d]destroy !!", _pageNumber));
    try {
      if (_contentsList != null) {
        _contentsList.clear();
      }
      _contentsList = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      if (_valueArrayList != null) {
        _valueArrayList.clear();
      }
      _valueArrayList = null;
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    try {
      // With the adapter gone, a load that finishes later still fills the list but skips the
      // notify until a new view exists.
      _contentsAdapterList = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.e(TAG, String.format("[%d]destroy view", _pageNumber));
  }

  public FreeJSonFormListAdapter.ValueConverter getValueConverter()
  {
    return _vconverter;
  }

  /**
   * Builds a list item from a JSON description of its view.
   * @param jArg : "viewtype" (required), "viewid" (layout id, required), "name" (optional)
   * @return the list item
   * @throws JSONException
   */
  private FreeJSonFormListAdapter.Item buildItemWithSrcView(JSONObject jArg) throws JSONException {
    String viewType = jArg.getString("viewtype");
    String viewName = "";
    if (jArg.has("name")) viewName = jArg.getString("name");
    FreeJSonFormListAdapter.Item it = new FreeJSonFormListAdapter.Item(jArg.getInt("viewid"),
            viewName, jArg, getValueConverter());

    return it;
  }

  /**
   * Chooses how to fill a row by its layout id, not by viewtype, so several view types can share
   * one layout.
   */
  public void onAfterListItemViewInflated(View rootView, View subItemView, JSONObject jData, int itemIndex) throws JSONException {
    String viewType = "";
    if(jData.has("viewtype")) viewType = jData.getString("viewtype");

    int viewid = jData.optInt("viewid", 0);


    if(viewid == R.layout.fragpanel_fuelcost_head) {
      TextView tv = (TextView)subItemView.findViewById(R.id.title);

      if(tv != null && jData.has("title")) {
        tv.setText(jData.getString("title"));
      }
    }
    else if(viewid == R.layout.fragpanel_fuelcost_hstitle1) {
      TextView tv = (TextView)subItemView.findViewById(R.id.title);

      if(tv != null && jData.has("title")) {
        tv.setText(jData.getString("title"));
      }
    }
    else if(viewid == R.layout.fragpanel_fuelcost_cost) {

      TextView tvValue1 = (TextView)subItemView.findViewById(R.id.value1);
      TextView tvValue2 = (TextView)subItemView.findViewById(R.id.value2);

      if (tvValue1 != null && jData.has("total")) {
        tvValue1.setText(_moneyFormat.format(jData.optDouble("total")));
      }
      if (tvValue2 != null && jData.has("working")) {
        tvValue2.setText(_moneyFormat.format(jData.optDouble("working")));
      }
    }
    else if(viewid == R.layout.fragpanel_fuelcost_graph) {

      // Left axis holds a caption followed by five values up to maxvalue, computed in integer
      // arithmetic. A max of 5000 gives 1000, 2000, 3000, 4000 and 5000.
      VerticalSimpleDiagrama costDiagram = (VerticalSimpleDiagrama)subItemView.findViewById(R.id.verticalSimpleDiagrama);

      // left axis: a caption followed by five evenly spaced values up to maxvalue
      int max = jData.getInt("maxvalue");
      String[] leftStr = new String[6];
      leftStr[0] = "Cost";
      for(int i = 1;i < leftStr.length; i++) {
        leftStr[i] = _moneyFormat.format(max * i / 5);
      }

      costDiagram.setLeftStringArray(leftStr);
      costDiagram.setMaxValue(jData.getInt("maxvalue"));
      costDiagram.setValueArrayList(_valueArrayList);

      costDiagram.invalidate();
    }
    else if(viewid == R.layout.fragpanel_fuelcost_digest) {

      TextView tVdist = (TextView)subItemView.findViewById(R.id.value1);
      TextView tVts = (TextView)subItemView.findViewById(R.id.value2);
      TextView tVfco = (TextView)subItemView.findViewById(R.id.value3);
      TextView tVub = (TextView)subItemView.findViewById(R.id.value4);

      // Stays 0.00 unless cnt and fco are both nonzero, matching the formula used for the day
      // records.
      double averEfficiency = 0.0;
      if (tVdist != null && jData.has("dist")) {
        tVdist.setText(String.format("%.1f", jData.optDouble("dist", 0) / 1000.0));
      }
      if (tVts != null && jData.has("ts")) {
        // ts is in seconds; it is cut to whole minutes, then split into hours and minutes. 7500 s
        // gives 125 min, shown as 2 h 5 min.
        int totalTime = (int) jData.getDouble("ts") / 60;
        int min = totalTime % 60;
        int hour = totalTime / 60;

        tVts.setText(String.format(getString(R.string.time_interval_format),
                hour, min));
      }
      if (tVfco != null && jData.has("fco")) {
        tVfco.setText(String.format("%.2f", (jData.optDouble("fco", 0.0) / (1000.0 * 1000.0 * 1000.0))));
      }
      if (jData.optInt("cnt") > 0 && jData.optDouble("fco", 0) != 0) {
        averEfficiency = (jData.optDouble("dist", 0) / 1000) / (jData.optDouble("fco", 0) / (1000.0 * 1000.0 * 1000.0));
      }
      if (tVub != null) {
        tVub.setText(String.format("%.2f", averEfficiency));
      }
    }
    else if(viewid == R.layout.fragpanel_fuelcost_record){
      // Record rows show the weekday, the title with colored separators, and the formatted cost.
      TextView tv = (TextView)subItemView.findViewById(R.id.title);
      TextView value = (TextView)subItemView.findViewById(R.id.value1);
      TextView dw = (TextView)subItemView.findViewById(R.id.dayofweek);

      if(dw != null && jData.has("dayofweek")) {
        dw.setText(jData.getString("dayofweek"));
      }

      if(tv != null && jData.has("title")) {
        tv.setText(jData.getString("title"));

        String str = jData.getString("title");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str);
        int lastIndex = 0;
        int index = 0;
        // color every "|" separator in the title
        while (true) {
          if (lastIndex < str.length()) {
            index = str.indexOf("|", lastIndex);
            if (index == -1) {
              break;
            }
            else
            {
              ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.mgmt_text_normal));
              lastIndex = index + 1;
              stringBuilder.setSpan(colorSpan, index, index + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
              tv.setText(stringBuilder);
            }
          } else {
            break;
          }
        }
      }

      if(value != null && jData.has("value")) {
        value.setText(jData.getString("value"));
      }
    }
    else
    {
      // Any other layout shows its title and, in a desc view if present, the item data as indented
      // JSON.
      TextView tv = (TextView)subItemView.findViewById(R.id.title);
      if(tv != null && jData.has("title")) {
        tv.setText(jData.getString("title"));
      }

      // unknown view: show the raw item data
      TextView value = (TextView)subItemView.findViewById(R.id.desc);
      if(value != null)
      {
        value.setText(jData.toString(4));
      }
    }
  }

  /**
   * Rows hold no resources, so release has nothing to undo.
   */
  public void onReleaseListItemView(View rootView, View subItemView, JSONObject jData) throws JSONException {

  }
}
