/*
 * Shows deal items as a home card in one of three layouts, chosen by the "viewtype" key in the
 * "params" JSON argument: a card list, a space list, or a single summary panel. onCreate reads
 * resources and arguments through initParameter, then prepares empty content entries. onCreateView
 * inflates the layout and, for the card and space types, attaches a RecyclerView whose adapter
 * shares the inherited _contentsArr. onUpdateContents either posts a load task or takes "items"
 * from the update. updateContents then pushes the first _showCnt entries to the adapter, or fills
 * the summary panel with one random item. getParamObj builds the deal-list query from the filters
 * and, for LBS goods, a parking or current location.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.ui.CountingAnimTextView;
import com.miletec.carcloud.utils.DownloadImageTask;
import com.miletec.carcloud.utils.LocationHelper;

import java.text.DecimalFormat;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter built in onCreateView receives this instance as its CommonRecyclerAdapterInterface,
 * so the binding, click and item-layout callbacks below are supplied by this class.
 */
public class ScrFragHomeCardDeal2 extends ScrFragHomeCardDependOnWeb implements CommonRecyclerAdapterInterface
{
	// 테스트 로그를 출력 할 때, true로 설정 함
	private boolean _trace = false;
	private String  TAG = this.getClass().getSimpleName();
	// 주행 상태 설정 변수
	private boolean _drvStartStatus = false;
	private String _queryAddr;
	
	// 컨텍스트 및 액티비티 설정
	private Context      _context;
	private Activity     _activity;
	// 메모리에 로딩된 컨텐츠 수 표시 뷰 변수
	private CountingAnimTextView _itemCntView;
	/**
	 * Picks which of the first four loaded items the summary panel shows.
	 */
	private Random               _random;

	/**
	 * Set only for the card and space types in initParameter; the default type leaves it at 0.
	 */
	private int                 _adapterItemUIType;          // 아탭터 아이템의 UI 유형
	private int                 _adapterItemLayoutID;        // 아답터 아이템의 레이아웃 ID

	// 정보 레이아웃 변수
	private LinearLayout _itemLayout;             // 아이템 레이아웃
	private ImageView    _thumbnailView;          // 썸네일 이미지뷰
	private TextView     _nameView;               // 상품명
	private TextView     _descView;               // 요약설명
	private TextView     _originalPriceView;      // 원가
	private TextView     _sellingPriceView;       // 할인가
	private TextView     _dcrateView;             // 할인율

	// 안내 및 부가 정보 뷰
	private TextView     _noticeView;
	private TextView     _noticeDescView;
	private LinearLayout _noticeLayout;
	private LinearLayout _infoLayout;
	private LinearLayout _tagLayout;
	private TextView     _locTextView;
	private TextView     _radiusView;

	// 카드 뷰
	private View         _contentsView;
	private TextView     _cardSettingBtn;
	private TextView     _titleView;
	private RecyclerView _recyclerView;
	private CommonRecyclerViewItemAdapter _adapter;

	// 레이아웃 설정 값
	private int     _viewLayoutID;
	private int     _viewType;
	private int     _spanCount;
	private int     _spacing;
	private boolean _includeEdge;
	private int     _orientation;
	/**
	 * Sent to the server as "cnt". It is 3 for the card type and -1 for the space and default
	 * types.
	 */
	private int     _qrCnt;
	/**
	 * Number of entries handed to the adapter and number of empty placeholders created.
	 */
	private int     _showCnt;
	/**
	 * Read from an integer resource and sent only with location-based queries.
	 */
	private int     _radius;
	/**
	 * True when the "self_rendering" argument is absent.
	 */
	private boolean _self_rendering;

	// 조회 파라미터
	private String _keyword;
	private String _category;
	private String _title;
	private String _viewRole;
	/**
	 * The default "LBS" makes getParamObj query by location; any other value queries by keyword
	 * and category only.
	 */
	private String _goodsType;

	private DecimalFormat _moneyFormat;     // 화폐단위 포멧

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_context   = this.getContext();
		_activity  = this.getActivity();

		// The pattern comes from a string resource and is used for both the original and selling
		// price texts.
		_moneyFormat = new DecimalFormat(_context.getString(R.string.money_format));

		_random      = new Random();

		// Must run before onInitEmptyContentsArray, which sizes the placeholders from _showCnt and
		// the adapter item fields set here. onCreateView also needs _viewLayoutID from it.
		initParameter();

		onInitEmptyContentsArray();

	} // end onCreate()

	/**
	 * 자식 노드를 설정하고 레이아웃 구성
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The layout is inflated only once. Later calls reuse the same view tree, so the lookups
		// below return the same views.
		if(_contentsView == null) {
			_contentsView = inflater.inflate(_viewLayoutID, container, false);
		}

		// The view type from initParameter selects which views to look up. Only the card and space
		// types continue to the RecyclerView setup after the switch.
		switch (_viewType) {
			case TYPE_CARD:
				/***************************************************
				 * Setup Recycler view
				 */
				_recyclerView = (RecyclerView) _contentsView.findViewById(R.id.recyclerview);

				/***************************************************
				 * Create card setting button
				 */
				_cardSettingBtn = (TextView) _contentsView.findViewById(R.id.cardSettingBtn);

				/***************************************************
				 * Create title view
				 */
				_titleView = (TextView) _contentsView.findViewById(R.id.textview_title);
				// The title is taken from params, or from the default title resource when params
				// has none.
				_titleView.setText(_title);
				_cardSettingBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuClick(v);
					}
				});
				break;

            // The space layout has no title or settings button, only the list.
            case TYPE_SPACE:
                _recyclerView = (RecyclerView) _contentsView.findViewById(R.id.recyclerview);
                break;

			// The summary panel binds its views directly and returns early, so no layout manager
			// or adapter is created for it.
			default:
				/***************************************************
				 * Get information layout
				 */
				_itemLayout = (LinearLayout) _contentsView.findViewById(R.id.itemLayout);
				_thumbnailView = (ImageView) _contentsView.findViewById(R.id.thumbnailview);
				_nameView = (TextView) _contentsView.findViewById(R.id.titleview);
				_descView = (TextView) _contentsView.findViewById(R.id.descview);
				_originalPriceView = (TextView) _contentsView.findViewById(R.id.origin_priceview);
				_sellingPriceView = (TextView) _contentsView.findViewById(R.id.selling_priceview);
				_dcrateView = (TextView) _contentsView.findViewById(R.id.dcrateview);
				_noticeView = (TextView) _contentsView.findViewById(R.id.noticeView);
				_noticeDescView = (TextView) _contentsView.findViewById(R.id.noticeDescView);
				_noticeLayout = (LinearLayout) _contentsView.findViewById(R.id.noticeLayout);
				_infoLayout = (LinearLayout) _contentsView.findViewById(R.id.infoLayout);
				_tagLayout = (LinearLayout) _contentsView.findViewById(R.id.tagLayout);
				_locTextView = (TextView) _contentsView.findViewById(R.id.locationview);
				_itemCntView = (CountingAnimTextView) _contentsView.findViewById(R.id.itemcntview);
				// 기본 뷰 유형은 리사이클러 뷰를 사용하지 않음
				return _contentsView;
		}

		/***************************************************
		 * Initialize animator
		 */
		// Scale enlarge animator
		AnimationUtils.loadAnimation(getContext(), R.anim.scale_enlarge);

		// GridItemDecoration - 아이템의 모서리에 간격을 삽입
		GridLayoutManager mLayoutManager = new GridLayoutManager(_context, _spanCount);
		// The manager gets the opposite of _orientation. For example, the card type sets
		// HORIZONTAL, so the else branch gives a VERTICAL manager, while the decoration below
		// still receives the original _orientation.
		if (_orientation == GridLayoutManager.VERTICAL) {
			mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
		}
		else {
			mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
		}
		_recyclerView.setLayoutManager(mLayoutManager);
		Log.d("yerim", "hey!");
		// Because _contentsView is reused, a second onCreateView call sees the decoration already
		// added and does not stack extra spacing.
		if(_recyclerView.getItemDecorationCount() == 0) {
			_recyclerView.addItemDecoration(new GridSpacingItemDecoration2(_orientation, _spanCount, _spacing, _includeEdge));
		}
		_recyclerView.setHasFixedSize(true);
		_recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The adapter shares the inherited _contentsArr and receives this fragment for its
		// callbacks.
		_adapter = new CommonRecyclerViewItemAdapter(this, _contentsArr, _orientation, null);

		_recyclerView.setAdapter(_adapter);

		return _contentsView;
	} // end onCreateView()


	// 리소스와 인자로부터 설정정보를 적용
	private void initParameter() {

		// URL 주소 설정
		QUERY_URL  = this.getResources().getString(R.string.URL_DEALCARD);
		QUERY_CMD  = this.getResources().getString(R.string.CMD_QUERY_DEAL_LIST);
		// 아이템 카운트를 업데이트 하기 위한 액션 명
		UPDATE_CMD = this.getResources().getString(R.string.CMD_UPDATE_DEAL_CNT);
		_radius    = getResources().getInteger(R.integer.home_card_deal_radius);

		/*******************************************************************
		 * Setup design view type
		 */
		if(getArguments().containsKey("self_rendering")) {
			_self_rendering = getArguments().getBoolean("self_rendering");
		}
		else {
			_self_rendering = true;
		}

		/*******************************************************************
		 * Parse parameters
		 */
		String paramStr = getArguments().getString("params");
		// If parsing fails, the filter fields and _viewType are not assigned here and keep their
		// current values.
		try {
			JSONObject paramObj = new JSONObject(paramStr);

			_keyword  = paramObj.optString("keyword", "");
			_category = paramObj.optString("category", "");
			_title    = paramObj.optString("title", getResources().getString(R.string.homecard_default_title));
			_viewRole = paramObj.optString("viewrole", "main");
			_goodsType = paramObj.optString("goodstype", "LBS");
			// Only "card" and "space" are recognised; any other value, or a missing key, becomes
			// TYPE_UNDEFINED.
			String viewtype = paramObj.optString("viewtype", "default");
			if(viewtype.equals("card")) {
				_viewType = TYPE_CARD;
			}
			else if(viewtype.equals("space")) {
				_viewType = TYPE_SPACE;
			}
			else {
				_viewType = TYPE_UNDEFINED;
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		// The card type queries and shows 3 items. The space type shows 1 and sends cnt -1. The
		// default type inflates the tagged item layout as the whole fragment view and leaves
		// spacing and adapter item fields unset.
		switch(_viewType) {
			case TYPE_CARD:
				_viewLayoutID = R.layout.homefrag_deal2;
				_qrCnt    = 3;
				_showCnt  = 3;
				_spanCount = 1;
				_spacing   = this.getResources().getDimensionPixelSize(R.dimen.home_grid_item_spacing);
				_includeEdge = true;
				_orientation = GridLayoutManager.HORIZONTAL;
				_adapterItemUIType = 1;
				_adapterItemLayoutID = R.layout.home_recycler_item_listview_for_deal;
				break;

            case TYPE_SPACE:
                _viewLayoutID = R.layout.homefrag_card_space;
                _spanCount = 1;
                _qrCnt    = -1;
                _showCnt  = 1;
                _spacing   = this.getResources().getDimensionPixelSize(R.dimen.home_grid_item_spacing);
                _includeEdge = false;
                _orientation = GridLayoutManager.HORIZONTAL;
                _adapterItemUIType = 1;
                _adapterItemLayoutID = R.layout.home_recycler_item_listview_for_deal_with_tag;
                break;

			default:
				_viewLayoutID = R.layout.home_recycler_item_listview_for_deal_with_tag;
				_qrCnt    = -1;
				_showCnt  = 1;
				break;
		}

	} // end initParameter()


	@Override
	public void onUpdateContents(JSONObject jsonObj)
	{
		// The parent handles the update first; the drive state and rendering mode are resolved
		// after it.
		super.onUpdateContents(jsonObj);

		// 주행상태 설정 값 얻기
		try {
			// The vehicle state only picks the default. A value other than null or "0" makes a
			// missing "drvstart" count as true, and an explicit "drvstart" in the JSON overrides
			// either case.
			String drvstatus = getIService().getVehicleProperty("vdata", "drvstart");
			if(drvstatus != null && !drvstatus.equals("0")) {
				_drvStartStatus = jsonObj.optBoolean("drvstart", true);
			}
			else {
				_drvStartStatus = jsonObj.optBoolean("drvstart", false);
			}

			// 서버 접속 주소 설정
			_queryAddr  = getIService().getCfgStringProperty("cfg.query_addr");

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Only the summary panel has a location label.
		if(_viewType == TYPE_UNDEFINED) {
			if (!_drvStartStatus) {
				_locTextView.setText(getResources().getString(R.string.parking_location));
			} else {
				_locTextView.setText(getResources().getString(R.string.driving_location));
			}
		}

		// When self-rendering, the fragment loads its own list on the support handler. Otherwise
		// the list comes from "items" in the update JSON, and _contentsArr becomes an empty array
		// if that key is absent.
		if(_self_rendering) {
			_supportHandler.post(new LoadLifeItemTask());
		}
		else {
			_contentsArr = jsonObj.optJSONArray("items");
			if(_contentsArr == null) {
				_contentsArr = new JSONArray();
			}

			updateContents();
		}

	} // end onUpdateContents()


	@Override
	public void updateContents()
	{
		if(_viewType == TYPE_UNDEFINED) {
			// Restores the info area, undoing any GPS notice that setGPSNoticeView showed earlier.
			_infoLayout.setVisibility(View.VISIBLE);
			_noticeLayout.setVisibility(View.GONE);

			// With nothing loaded, only the image is replaced and the method returns before the
			// array is read. The texts keep their previous values.
			if(_contentsLen == 0) {
				// 썸네일 이미지가 없을 경우 보여줄 이미지 클릭했을 때의 이미지 설정
				_thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				_thumbnailView.setImageResource(R.drawable.icon_gray_noimage);
				return;
			}

			// 앞쪽 최대 4개의 혜택 정보 중 하나를 랜덤하게 보여준다.
			int cnt = 4;
			if(_contentsLen < 4) {
				cnt = _contentsLen;
			}
			JSONObject itemObj = (JSONObject) _contentsArr.opt(_random.nextInt(cnt));

			// 썸네일 이미지 설정
			if(itemObj.has("imageurl") && itemObj.optString("imageurl").length() != 0) {
				_thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				_thumbnailView.setImageResource(R.drawable.icon_gray_loading);
				(new DownloadImageTask(_activity, itemObj.optString("itemid", ""), _thumbnailView, true, 1)).execute(itemObj.optString("imageurl"));
			} else {
				// 썸네일 이미지가 없을 경우 보여줄 이미지 클릭했을 때의 이미지 설정
				_thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				_thumbnailView.setImageResource(R.drawable.icon_gray_noimage);
			}

			// 상품명 설정
			_nameView.setText(itemObj.optString("title", this.getResources().getString(R.string.noname)));

			// 상품 요약정보 설정
			_descView.setText(itemObj.optString("description", this.getResources().getString(R.string.novalue)));

			// 상품 원가 설정
			_originalPriceView.setText(_moneyFormat.format(itemObj.optInt("originalprice", 0)) + this.getResources().getString(R.string.home_money_unit));

			// 할인된 가격 설정
			_sellingPriceView.setText(_moneyFormat.format(itemObj.optInt("sellingprice", 0)) + this.getResources().getString(R.string.home_money_unit));

			// 할인율 설정
			_dcrateView.setText(itemObj.optString("dcrate", this.getResources().getString(R.string.value_zero)) + this.getResources().getString(R.string.unit_percent));

			// Counts up to the total number of loaded items, not the single item shown.
			_itemCntView.animCounting(_contentsLen, 3);

			// Tapping anywhere on the panel opens the full list screen instead of the single deal.
			_contentsView.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 onMoreViewClick();
				 }
			 });
		}
		else {
			// The adapter is read back from the RecyclerView so the one currently attached
			// receives the change.
			_adapter = (CommonRecyclerViewItemAdapter) _recyclerView.getAdapter();
			JSONArray items = new JSONArray();

			// Copies the first _showCnt entries. opt returns null past the end; for example, with
			// _showCnt 3 and two loaded items, index 2 puts null into items.
			for(int i=0; i<_showCnt; i++) {
				Object item = _contentsArr.opt(i);
				items.put(item);
			}
			_adapter.change(items);
		}
	} // end updateContents()


	/**
	 * 클래스 멤버 배열의 사이즈를 재조정 하며 빈 JSONObject 로 채운다.
	 */
	@Override
	public void onInitEmptyContentsArray()
	{
		// Uses values set by initParameter, so it must run after it. For the default type, the
		// layout ID and UI type passed here are 0.
		initContentsArray();
		setEmptyContentsArray(_showCnt, _adapterItemLayoutID, _adapterItemUIType);
	} // end onInitEmptyContentsArray

	/**
	 * Left empty, so the card settings button wired in onCreateView does nothing here.
	 */
	@Override
	public void onMenuClick(View v) {

	}

	/**
	 * 추가적으로 서버에 보내야하는 요청 파라미터를 설정함
	 * @return JSONObject
     */
	@Override
	public JSONObject getParamObj(String queryCmd) {
		JSONObject paramObj = null;

		// 딜 리스트 조회 명령
		if(queryCmd.equals(getResources().getString(R.string.CMD_QUERY_DEAL_LIST))) {
			// Goods that are not location-based are filtered by type, keyword and category, with
			// no radius or coordinates.
			if(!_goodsType.equals("LBS")) {
				try {
					// 검색 카테고리를 지정한 경우 파라미터 설정
					paramObj = new JSONObject();
					paramObj.put("cnt", _qrCnt);
					paramObj.put("filter_goodstype", _goodsType);
					paramObj.put("filter_keyword", _keyword);
					paramObj.put("filter_category", _category);
					return paramObj;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

			JSONObject locationObj = null;
			// 주행 or 주차상태에 따른 위치 기준으로 반경 내 리스트를 얻도록 수행
			try
			{
				// 주차 로케이션 정보 설정
				if(_viewRole.equals("sub")) {
					locationObj = LocationHelper.getLastParkingLocationJObj(getIService());
				}
				// 현재 위치 설정
				else
				{
					locationObj = LocationHelper.getLastLocationJObj(_context, new String [] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(locationObj != null) {
				try {
					// 검색 카테고리를 지정한 경우 파라미터 설정
					paramObj = new JSONObject();
					paramObj.put("cnt", _qrCnt);
					paramObj.put("radius", _radius);
					paramObj.put("filter_goodstype", _goodsType);
					paramObj.put("filter_lat", locationObj.optDouble("lati", -1));
					// optDouble without a default returns NaN when "longi" is missing.
					// JSONObject.put rejects NaN with a JSONException, which the catch below turns
					// into a null return.
					paramObj.put("filter_lng", locationObj.optDouble("longi"));
					paramObj.put("filter_category", _category);
					paramObj.put("filter_keyword", _keyword);
					return paramObj;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
			else {
				// 위치정보를 얻을 수 없는 경우 안내메시지 설정
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setGPSNoticeView();
					}
				});
			}
		}

		return paramObj;
	}// end getParamObj

	// GPS 수신 에러시 안내 메시지 출력
	private void setGPSNoticeView() {
		// Only the summary panel shows this notice; the card and space types leave their lists
		// unchanged.
		if(_viewType == TYPE_UNDEFINED) {
			// 썸네일 이미지가 없을 경우 보여줄 이미지 클릭했을 때의 이미지 설정
			_thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			_thumbnailView.setImageResource(R.drawable.icon_none);

			_infoLayout.setVisibility(View.GONE);
			_noticeLayout.setVisibility(View.VISIBLE);

			// 위치정보를 얻을 수 없음 설정
			if(_drvStartStatus) {
				_noticeView.setText(getResources().getString(R.string.homecard_deal_notice_gps_for_driving));
				_noticeDescView.setText(getResources().getString(R.string.homecard_deal_notice_gps_desc_for_driving));
			}
			// 현재 차량 위치를 구할 수 없음
			else {
				_noticeView.setText(getResources().getString(R.string.homecard_deal_notice_gps_for_parking));
				_noticeDescView.setText(getResources().getString(R.string.homecard_deal_notice_gps_desc_for_parking));
			}
		}
	}

	@Override
	public void onBindContentsOnUIView(CommonRecyclerViewItemAdapter.ItemViewHolder holder, int posotion) {
		// 현재 아이템 정보 조회
		JSONObject itemObj = holder.getItemObj();
		View view = holder.getUiView();
		// The "layoutID" stored in the item selects the binding branch. A value matching neither
		// layout, including the default 0, leaves the view untouched.
		int layoutID = itemObj.optInt("layoutID", 0);
		if(layoutID == R.layout.home_recycler_item_listview_for_deal) {
			// 상품 썸네일
			ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnailview);
			// 상품명
			TextView nameView = (TextView) view.findViewById(R.id.titleview);
			// 상품 요약정보
			TextView descView = (TextView) view.findViewById(R.id.descview);
			// 상품 원가 정보
			TextView originalPriceView = (TextView) view.findViewById(R.id.origin_priceview);
			// 상품 할인가 정보
			TextView sellingPriceView = (TextView) view.findViewById(R.id.selling_priceview);
			// 상품 할인율 정보
			TextView dcrateView = (TextView) view.findViewById(R.id.dcrateview);
			// 상품 거리 정보
			TextView locView = (TextView) view.findViewById(R.id.localview);

			// 썸네일 이미지가 없을 경우 보여줄 이미지 클릭했을 때의 이미지 설정
			if(itemObj.optString("imageurl").equals("")) {
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				thumbnailView.setImageResource(R.drawable.icon_gray_noimage);
			}
			else {
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				thumbnailView.setImageResource(R.drawable.icon_gray_loading);
				(new DownloadImageTask(_activity, itemObj.optString("itemid", ""), thumbnailView, true, 1)).execute(itemObj.optString("imageurl"));
			}

			// Formats the distance with one decimal place; for example, 2.345 becomes "2.3km".
			if(itemObj.has("distance")) {
				// 상품 거리정보 설정
				locView.setText(String.format("%.1fkm", itemObj.optDouble("distance", 0)));
			}
			else {
				locView.setText("");
			}

			// 상품명 설정
			nameView.setText(itemObj.optString("title", getResources().getString(R.string.noname)));

			// 상품 요약정보 설정
			descView.setText(itemObj.optString("description", getResources().getString(R.string.novalue)));

			// 상품 원가 정보 설정
			originalPriceView.setText(_moneyFormat.format(itemObj.optInt("originalprice", 0)) + getResources().getString(R.string.home_money_unit));

			// 상품 할인가 정보 설정
			sellingPriceView.setText(_moneyFormat.format(itemObj.optInt("sellingprice", 0)) + getResources().getString(R.string.home_money_unit));

			// 상품 할인율 정보 설정
			dcrateView.setText(itemObj.optString("dcrate", getResources().getString(R.string.value_zero)) + getResources().getString(R.string.unit_percent));

			// The bound item is stored as the view's tag, and the listener reads it back at click
			// time.
			view.setTag(itemObj);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					JSONObject itemObj = (JSONObject) view.getTag();
					onContentsItemClick(itemObj);
				}
			});
		}
		else if(layoutID == R.layout.home_recycler_item_listview_for_deal_with_tag) {
			// In this layout each text is written only when its key exists; otherwise the view
			// keeps whatever text it already holds.
			LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
			// 상품 썸네일
			ImageView thumbnailView = (ImageView) view.findViewById(R.id.thumbnailview);
			// 상품명
			TextView nameView = (TextView) view.findViewById(R.id.titleview);
			// 상품 요약정보
			TextView descView = (TextView) view.findViewById(R.id.descview);
			// 상품 원가 정보
			TextView originalPriceView = (TextView) view.findViewById(R.id.origin_priceview);
			// 상품 할인가 정보
			TextView sellingPriceView = (TextView) view.findViewById(R.id.selling_priceview);
			// 상품 할인율 정보
			TextView dcrateView = (TextView) view.findViewById(R.id.dcrateview);
			// 혜택 태그 정보
			LinearLayout tagLayout = (LinearLayout) view.findViewById(R.id.tagLayout);
			// 혜택 정보 보기 뷰
			CountingAnimTextView itemCntView = (CountingAnimTextView) view.findViewById(R.id.itemcntview);

			// 썸네일 이미지가 없을 경우 보여줄 이미지 클릭했을 때의 이미지 설정
			if(itemObj.has("imageurl") && itemObj.optString("imageurl").length() != 0) {
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				thumbnailView.setImageResource(R.drawable.icon_gray_loading);
				(new DownloadImageTask(_activity, itemObj.optString("itemid", ""), thumbnailView, true, 1)).execute(itemObj.optString("imageurl"));
			}
			else {
				thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				thumbnailView.setImageResource(R.drawable.icon_gray_noimage);
			}

			if(itemObj.has("title")) {
				// 상품명 설정
				nameView.setText(itemObj.optString("title"));
			}

			if(itemObj.has("description")) {
				// 상품 요약정보 설정
				descView.setText(itemObj.optString("description"));
			}

			if(itemObj.has("originalprice")) {
				// 상품 원가 정보 설정
				originalPriceView.setText(_moneyFormat.format(itemObj.optInt("originalprice")) + getResources().getString(R.string.home_money_unit));
			}

			if(itemObj.has("sellingprice")) {
				// 상품 할인가 정보 설정
				sellingPriceView.setText(_moneyFormat.format(itemObj.optInt("sellingprice")) + getResources().getString(R.string.home_money_unit));
			}

			if(itemObj.has("dcrate")) {
				// 상품 할인율 정보 설정
				dcrateView.setText(itemObj.optString("dcrate") + getResources().getString(R.string.unit_percent));
			}

			// Shows the total number of loaded items, and tapping the item opens the full list
			// rather than a single deal.
			itemCntView.animCounting(_contentsLen, 3);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoreViewClick();
				}
			});
		}
	} // end onBindContentsOnUIView()

	@Override
	public void onDetachedContentsOnUIView(RecyclerView.ViewHolder holder) {
	}


	/**
	 * Saved so the dialog's confirm button can read them later. Another item click before
	 * confirming replaces them.
	 */
	private String _selectedItemId;
	private String _selectedItemSrcUrl;
	@Override
	public void onContentsItemClick(JSONObject itemObj) {
		String itemId     = itemObj.optString("itemid", "");
		String srcUrl     = itemObj.optString("srcurl", "");
		// An item without "itemid" is ignored silently; one with an id but no "srcurl" gets a
		// toast instead of the dialog.
		if(itemId != null && itemId.length() != 0) {
			if(srcUrl != null && srcUrl.length() != 0) {
				_selectedItemId     = itemId;
				_selectedItemSrcUrl = srcUrl;
				// 웹 페이지 연결 여부를 확인하는 안내 창을 보여줌
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
				alertDialogBuilder.setTitle(getString(R.string.dlgtitle_guide))
						.setMessage(getString(R.string.homecard_web_connect_dialog))
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										_onClickIntentWeb();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			else {
				Toast.makeText(_context, "연결된 URL주소가 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs only from the confirm button. It opens the saved URL with ACTION_VIEW, then posts a
	 * count update for the saved item ID.
	 */
	private void _onClickIntentWeb() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(_selectedItemSrcUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);

		// 선택된 아이템의 카운트를 업데이트 한다.
		_supportHandler.post(new ItemCountUpdateTask(_selectedItemId));
	}

	@Override
	public void onMoreViewClick() {
		// Opens the common list activity with the fragment name "ScrFragHomeRecyclerListDeal2" and
		// this card's raw params string unchanged.
		Intent intent = new Intent(_context, ScrHomeRecyclerListCommonActivity.class);
		intent.putExtra("fragname", "ScrFragHomeRecyclerListDeal2");
		intent.putExtra("params", getArguments().getString("params"));
		_activity.startActivity(intent);
	}

	@Override
	public int getAdapterItemUIType() { return _adapterItemUIType; }

	@Override
	public int getAdapterItemLayoutID() { return _adapterItemLayoutID; }

} // end public class ScrFragHomeCardDeal2
