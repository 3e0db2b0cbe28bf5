/*
 * Shows a weekly fuel-efficiency ranking card. onUpdateContents posts _task_load_data to the
 * support handler. That task reads the session, vehicle name and user name from the service, calls
 * mydrive_digest on the ranking server and copies the reply into the ranking fields. Those fields
 * are written in a block locked on the fragment and read by the synchronized updateView, so one
 * refresh never mixes two replies. updateView is then posted to the owner handler and also
 * recomputes the current Monday-to-Sunday period through calculateDate; onCreateView must have run
 * first, because it binds every view updateView writes to.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.carcloud.utils.OilPriceHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ScrFragHomeCardRanking extends ScrFragHomeCommon {
    private FragmentActivity _this = null;
    private View _rootView = null;
    private TextView _tvDueDayBefore = null, _tvPeriod = null;
    private TextView _tvUsername = null;
    private TextView _tvRankNumber = null, _tvRankUsernameFirst = null, _tvRankFueleffiFirst = null;
    private TextView _tvRankUsernameSecond = null, _tvRankFueleffiSecond = null, _tvRankUsernameThird = null, _tvRankFueleffiThird = null;

    private RankingBar _rankingBar = null;

    private TextView _tvRankFueleffiMine = null, _tvRankFueleffiAvg = null, _tvRankFueleffiMax = null, _tvRankFueleffiMin = null;
    private TextView _tvRankInfo = null, _tvRankInfoEmpty = null;
    private String _rankInfoTemplate = null;

    //자신의 기기명, ranking에 필요한 변수들
    private int _dueDayBefore;
    /**
     * Monday and Sunday of the current week, recomputed by calculateDate on every updateView.
     */
    private Date _startDate, _endDate;

    /**
     * Locale.US keeps '.' as the decimal separator, because these strings are parsed back with
     * Float.valueOf for the ranking bar.
     */
    private DecimalFormat decimalFormat = new DecimalFormat(".#", DecimalFormatSymbols.getInstance(Locale.US));
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    // %s is replaced with the configured query server address
    private String _qr_ranking_url = "https://%s/v21/qrranking2.json.jsp";

    /**
     * Values from the latest reply, written by _task_load_data under the fragment lock and read by
     * updateView; they stay 0 or empty until a reply arrives.
     */
    int my_rank = 0;
    int total   = 0;
    double my_effi    = 0.0;
    double ave_effi   = 0.0;
    double first_effi = 0.0;
    double second_effi= 0.0;
    double third_effi = 0.0;
    double min_effi   = 0.0;
    String first_username = "";
    String second_username= "";
    String third_username = "";

    //운전자 session
    String _usersessionID = null;
    String _vehicleID = null;
    String _vehicleName = "";
    String _userName = "";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        _this = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root is inflated once and reused by later onCreateView calls, and the lookups below
        // rebind every field to that same root.
        if(_rootView == null)
            _rootView = inflater.inflate(R.layout.homefrag_ranking, container, false);

        _tvDueDayBefore = _rootView.findViewById(R.id.tv_dueday_before);
        _tvPeriod = _rootView.findViewById(R.id.tv_period);

        _tvUsername = _rootView.findViewById(R.id.tv_username);

        _tvRankNumber = _rootView.findViewById(R.id.tv_rank_number);

        _tvRankUsernameFirst = _rootView.findViewById(R.id.tv_rank_username_first);
        _tvRankUsernameSecond = _rootView.findViewById(R.id.tv_rank_username_second);
        _tvRankUsernameThird = _rootView.findViewById(R.id.tv_rank_username_third);

        _tvRankFueleffiFirst = _rootView.findViewById(R.id.tv_rank_fueleffi_first);
        _tvRankFueleffiSecond = _rootView.findViewById(R.id.tv_rank_fueleffi_second);
        _tvRankFueleffiThird = _rootView.findViewById(R.id.tv_rank_fueleffi_third);

        _tvRankFueleffiAvg = _rootView.findViewById(R.id.tv_fueleffi_avg);
        _tvRankFueleffiMine = _rootView.findViewById(R.id.tv_fueleffi_mine);
        _tvRankFueleffiMax = _rootView.findViewById(R.id.tv_fueleffi_max);
        _tvRankFueleffiMin = _rootView.findViewById(R.id.tv_fueleffi_min);

        _tvRankInfo = _rootView.findViewById(R.id.tv_rank_info);
        _tvRankInfoEmpty = _rootView.findViewById(R.id.tv_rank_info_empty);

        _rankingBar = _rootView.findViewById(R.id.rankingbar);

        return _rootView;
    }

    /**
     * Synchronized on the fragment, the same monitor _task_load_data holds while writing the
     * ranking fields, so the views get one consistent reply.
     */
    private synchronized void updateView(){

        _tvUsername.setText(_userName);

        //RankBar 텍스트 업데이트
        _tvRankUsernameFirst.setText(first_username);
        _tvRankUsernameSecond.setText(second_username);
        _tvRankUsernameThird.setText(third_username);

        _tvRankFueleffiFirst.setText(String.format("%.1f", first_effi));
        _tvRankFueleffiSecond.setText(String.format("%.1f", second_effi));
        _tvRankFueleffiThird.setText(String.format("%.1f", third_effi));

        _tvRankFueleffiMin.setText(String.format("%.1f", min_effi));
        // The maximum label and the bar's upper end both use the top-ranked value, so the bar
        // spans min_effi to first_effi.
        _tvRankFueleffiMax.setText(String.format("%.1f", first_effi));

        //RankBar Average 텍스트 및 값 설정
        _tvRankFueleffiAvg.setText(String.format("%.1f", ave_effi));

        //RankingBar 속성 설정
        _rankingBar.setMax(Float.valueOf(decimalFormat.format(first_effi)));
        _rankingBar.setMin(Float.valueOf(decimalFormat.format(min_effi)));

        //TextView 업데이트
        //my_effi가 0보다 크면 내 순위 표시
        if(my_effi > 0) {
            _tvRankInfoEmpty.setVisibility(View.GONE);

            _tvRankNumber.setText(String.valueOf(my_rank));
            _tvRankFueleffiMine.setText(String.format("%.1f", my_effi));
            _rankingBar.setPosition(Float.valueOf(decimalFormat.format(my_effi)));
        } else{
            _tvRankInfoEmpty.setVisibility(View.VISIBLE);
        }
        _rankingBar.setAveragePosition(Float.valueOf(decimalFormat.format(ave_effi)));
        _rankingBar.invalidate();

        // The template is read from the inflated text only once; later refreshes substitute into
        // the original placeholders rather than into text already filled in.
        if(_rankInfoTemplate == null)
            _rankInfoTemplate = _tvRankInfo.getText().toString();
        // replace is literal and swaps every occurrence, so with total 42 each "%d" becomes "42"
        // and each "%s" becomes the vehicle name.
        String tmpStr = _rankInfoTemplate.replace("%s", _vehicleName).replace("%d", String.valueOf(total));
        _tvRankInfo.setText(tmpStr);

        // Recomputed on every update so the period and day count follow today's date even when the
        // reply is unchanged.
        calculateDate();

        _tvPeriod.setText(String.format("%s ~ %s", dateFormat.format(_startDate), dateFormat.format(_endDate)));
        _tvDueDayBefore.setText(String.valueOf(_dueDayBefore));
    }

    private Runnable _task_load_data = new Runnable() {
        @Override
        public void run() {
            JSONObject rs = null;
            ICruzplusService iService = getIService();
            JSONObject paramsObj = new JSONObject();
            JSONObject recvJo = new JSONObject();

            // This return comes before the try, so the finally that clears pending posts of this
            // task is skipped on this path.
            if(iService == null)
                return;
            try {

                //session ID
                String sessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(iService, "usersession", null));
                String oilPrice = Double.toString(OilPriceHelper.getOilPriceByLocalSetup(iService));
                //차량 기기명 및 로그인 사용자 명 얻기
                String syncedString = iService.getSyncedServerStringProperty("vehicle", "vehiclename");
                // Everything after the last space is replaced by the oil name: "abc def ghi"
                // becomes "abc def " plus that name; a name with no space is kept whole.
                int index = syncedString.lastIndexOf(' ');
                if(index != -1){
                    _vehicleName = String.format("%s %s", syncedString.substring(0, index), OilPriceHelper.getOilNameByLocalSetup(iService, getContext()));
                }else{
                    _vehicleName = String.format("%s %s", syncedString, OilPriceHelper.getOilNameByLocalSetup(iService, getContext()));
                }

                _userName = iService.getSyncedServerStringProperty("user", "username");
                // The field is formatted in place, so after the first run it holds the full
                // address and later calls find no %s and leave it as it is.
                _qr_ranking_url = String.format(_qr_ranking_url,iService.getCfgStringProperty("cfg.query_addr"));
                paramsObj.put("params", new JSONObject()
                        .put("usersession", sessionID)
                        .put("vehicleid", iService.getSyncedServerStringProperty("vehicle", "vehicleid"))
                );
                rs = InvokeUtils.invokeJSONMethod(_qr_ranking_url, "mydrive_digest", paramsObj);

                JSONObject rankingObj = rs.getJSONObject("ranking");
                // Locked on the fragment, like updateView, so the fields change as one set.
                synchronized (ScrFragHomeCardRanking.this) {
                if(rankingObj != null) {
                    my_rank       = rankingObj.optInt("myranking", 0);
                    total         = rankingObj.optInt("totalcnt", 0);
                    // A missing key gives 0, not the NaN that optDouble without a default yields.
                    ave_effi      = rankingObj.optDouble("avr_fueleffi",0.0);
                    min_effi      = rankingObj.optDouble("min_fueleffi",0.0);
                    first_effi    = rankingObj.optDouble("top_fueleffi",0.0);
                    second_effi   = rankingObj.optDouble("second_fueleffi",0.0);
                    third_effi    = rankingObj.optDouble("third_fueleffi",0.0);

                    // Missing names fall back to the novalue_dash resource string.
                    first_username  = rankingObj.optString("top_username",getResources().getString(R.string.novalue_dash));
                    second_username = rankingObj.optString("second_username",getResources().getString(R.string.novalue_dash));
                    third_username  = rankingObj.optString("third_username",getResources().getString(R.string.novalue_dash));
                }

                // Without thisweek, my_effi keeps whatever the previous reply set.
                if(rs.has("thisweek")) {
                    JSONObject thisWeekObj = rs.getJSONObject("thisweek");
                    my_effi = thisWeekObj.optDouble("fueleffi");
                }
                }

                // The view update is posted to the owner handler rather than run on the support
                // handler that runs this task; with no owner handler the parsed values wait for a
                // later updateView.
                if(getActivityOwnerHandler() != null) {
                    getActivityOwnerHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            updateView();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    // Drops any further posts of this task still queued on the support handler, so
                    // repeated onUpdateContents calls that arrived during this run do not fetch
                    // again.
                    getActivitySupportHandler().removeCallbacks(_task_load_data);
                } catch (Exception ignored) {

                }
            }
        }
    };

    @Override
    public void onUpdateContents(JSONObject params) {
        super.onUpdateContents(params);

        // The network call runs from the support handler, not inside this callback.
        getActivitySupportHandler().post(_task_load_data);
    }

    /**
     * Sets _startDate to this week's Monday, _endDate to the following Sunday and _dueDayBefore to
     * the days left including today.
     */
    private void calculateDate(){
        Calendar cal = Calendar.getInstance();
        Date todayDate = cal.getTime();
        // Sunday is moved back to Saturday so that setting MONDAY picks the Monday six days
        // earlier, not the next day, when the calendar's week starts on Sunday.
        if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DATE, - 1);
        }
        cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
        _startDate = cal.getTime();

        // The calendar keeps the current time of day, so the end date is exactly 6 days after the
        // start at the same clock time.
        cal.add(Calendar.DAY_OF_MONTH, 6);
        _endDate = cal.getTime();
        long diffMillis = Math.abs(_endDate.getTime() - todayDate.getTime());

        // On Wednesday the end is 4 days away, giving 4 + 1 = 5; on Sunday the difference is 0,
        // giving 1.
        _dueDayBefore = (int)(diffMillis/(24*60*60*1000))+ 1;
    }
}
