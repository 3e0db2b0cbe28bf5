/*
 * Base class for home cards that draw one line chart. onCreate picks one of three layouts from the
 * "cardviewtype" creating param. onCreateView inflates that layout once and configures the chart
 * as static: no drag, zoom or tap highlight, axes starting at zero, and no legend or description.
 * onUpdateContents works on an AsyncTask thread: on its first successful pass it caches the
 * session and vehicle ids, then calls `_refreshContents` and invalidates the chart on the UI
 * thread. The `_drawing` flag drops updates that arrive while one is still in progress.
 */
package com.miletec.carcloud.fp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.miletec.carcloud.home.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.utils.ExRunnable;
import com.miletec.cruzplus.serv.ICruzplusService;

import org.json.JSONObject;

public abstract class  ScrFragHomeCardLineChart  extends  ScrFragHomeCommon{

	private final String TAG = this.getClass().getName();

	private final static boolean trace = false;

	private ScrFragHomeCardLineChart _this = this;

	protected View    _contentsView;
	private LineChart _lineChartView;

	/**
	 * Layout codes chosen in onCreate; MINI also reduces the left axis labels from 8 to 5.
	 */
	protected static final int CARDVIEWTYPE_NORMAL      = 0;
	protected static final int CARDVIEWTYPE_MINI        = 1;
	protected static final int CARDVIEWTYPE_VERTICAL    = 2;

	private int _cardViewType;

	/**
	 * Stays true if the id lookup throws, so the next update retries it.
	 */
	private boolean _first =  true;

	/**
	 * These ids are filled on the worker thread in onUpdateContents, for use by
	 * `_refreshContents`.
	 */
	protected String _geniesessionID;
	protected String _vehicleID;
	protected int    _vehicleUID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing key and any unknown value both fall back to the normal layout.
		final String cardviewtypeStr = this.getCreatingParams().optString("cardviewtype", "normal");
		if(cardviewtypeStr.equals("mini")) {
			_cardViewType = CARDVIEWTYPE_MINI;
		}
		else if(cardviewtypeStr.equals("vertical")) {
			_cardViewType = CARDVIEWTYPE_VERTICAL;
		}
		else {
			_cardViewType = CARDVIEWTYPE_NORMAL;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept, so later calls reuse it and only re-apply the title and chart
		// settings.
		if ( this._contentsView == null)
		{
			switch(_cardViewType) {
				case CARDVIEWTYPE_NORMAL :
					this._contentsView = inflater.inflate(R.layout.homefrag_multi_normalchart, container, false);
					break;
				case CARDVIEWTYPE_VERTICAL:
					this._contentsView = inflater.inflate(R.layout.homefrag_multi_vertical_chart, container, false);
					break;
				case CARDVIEWTYPE_MINI :
					this._contentsView = inflater.inflate(R.layout.homefrag_multi_minichart, container, false);
					break;
			}
		}

		final TextView title = (TextView)this._contentsView.findViewById(R.id.textview_title);
		if(title != null) {
			if(this.getCreatingParams().has("title")) {
				title.setText(this.getCreatingParams().optString("title"));
			}
		}

		// Every layout must contain R.id.chart, because the chart is configured without a null
		// check.
		this._lineChartView = (LineChart)_contentsView.findViewById(R.id.chart);

		_lineChartView.setGridBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
		_lineChartView.setDrawGridBackground(true);
		_lineChartView.setNoDataText("loading...");

		final Description desc = _lineChartView.getDescription();
		desc.setEnabled(false);

		_lineChartView.setDrawBorders(false);
		_lineChartView.setDrawMarkerViews(false);
		_lineChartView.setDragEnabled(false); 		// 터치시 드레그 방지
		_lineChartView.setScaleEnabled(false);
		_lineChartView.setPinchZoom(false);
		_lineChartView.setAutoScaleMinMaxEnabled(false);
		_lineChartView.setHighlightPerTapEnabled(false);
		_lineChartView.setClickable(true);

		final XAxis xl = _lineChartView.getXAxis();
		xl.setPosition(XAxis.XAxisPosition.BOTTOM);
		xl.setDrawAxisLine(true);
		xl.setAxisLineColor(ContextCompat.getColor(getContext(), R.color.darkgray));

		// Both the x axis and the left axis start at 0, so the first data point sits at the left
		// edge.
		xl.setAxisMinimum(0f);

		xl.setDrawGridLines(false);
		xl.setDrawLimitLinesBehindData(true);

		xl.setAvoidFirstLastClipping(true);

		xl.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));

		final YAxis leftAxis = _lineChartView.getAxisLeft();
		leftAxis.setAxisMinimum(0f);

		// Forcing the count spaces the labels evenly between the axis minimum and maximum.
		leftAxis.setLabelCount((_cardViewType == CARDVIEWTYPE_MINI)? 5: 8, true);
		leftAxis.setDrawAxisLine(false);
		leftAxis.setDrawGridLines(true );
		leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));
		leftAxis.removeAllLimitLines();

		final YAxis rightYAxis = _lineChartView.getAxisRight();

		rightYAxis.setDrawLabels(false);
		rightYAxis.setDrawAxisLine(false);
		rightYAxis.setDrawGridLines(false);
		rightYAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.default_textcolor_normal));

		// The right axis is hidden, but its range is fixed at 0 to 100.
		rightYAxis.setAxisMaximum(100);

		final Legend legend = _lineChartView.getLegend();
		legend.setEnabled(false);

		return _contentsView;

	}

	public LineChart getLineChart() {
		return this._lineChartView;
	}

	@Override
	public void onUpdateContents(JSONObject contents) {

		final long startusage_ts = System.currentTimeMillis();

		// The runnable is built with `contents`, and what `getParam` returns is what
		// `_refreshContents` receives.
		AsyncTask.execute(new ExRunnable<JSONObject>(contents) {

			@Override
			public void run() {
				final long startProcessing_ts = System.currentTimeMillis();

				if (_first == true) {
					try {
						final ICruzplusService svc = getIService();
						// The session id comes from "geniesession", falls back to "usersession",
						// and is null if neither is set.
						_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(svc ,"geniesession", CarCloudAppSupporter.getSyncedUserStringPropValue(svc,"usersession", null));
						_vehicleID = svc.getSyncedServerProperty("vehicle", "vehicleid");
						_vehicleUID = svc.getCfgIntProperty("@vehicleuid");

						_first = false;
					} catch (Throwable ex) {
						ex.printStackTrace();
						return ;
					}
				}

				// If no vehicle id is known, nothing is drawn.
				if(_vehicleID == null) {
					return ;
				}
				// Skips this update if an earlier one has not yet finished invalidating.
				if ( _drawing) {
					return;
				}
				_drawing = true;

				try {
					final JSONObject param = this.getParam();
					_refreshContents(param);

					// The chart is only redrawn on the UI thread; clearing `_drawing` in finally
					// keeps a failed invalidate from blocking later updates.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								_lineChartView.invalidate();
							} finally {
								_drawing = false;
							}
						}
					});
				} catch (Throwable ex) {
					// Also clears the flag when refresh throws or when `getActivity` returns null
					// because the fragment has been detached.
					_drawing = false;
					ex.printStackTrace();
				}
			}
		});
	}

	// Updates the chart built in onCreateView(); called on a background thread.
	protected void _refreshContents(JSONObject contents) {

	}

	/**
	 * Set on the worker thread and cleared on the UI thread.
	 */
	boolean _drawing = false;

	protected int getCardViewType() {
		return this._cardViewType;
	}
}
