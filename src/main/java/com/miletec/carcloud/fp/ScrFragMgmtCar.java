/*
 * Shows a grid of vehicle-management menu cells inside a fragment. When the remote service is
 * first delivered, onResumeOnCZRemote reads session, vehicle and device properties from it, and
 * onFirstLoad builds _menuList from JSON entries, pads it with empty cells up to twelve and
 * refreshes the adapter on the UI thread. The adapter sizes each cell from the measured frame
 * views and attaches click handlers chosen by the entry's "type". Link entries start an activity
 * named by class with the entry's params, and package entries launch an installed app or open its
 * store page. When no vehicle ID is known, most links open a help page in a WebView dialog through
 * helpForLimbo.
 */
package com.miletec.carcloud.fp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.miletec.carcloud.HelperHandlerInterface;
import com.miletec.carcloud.mgmt.R;
import com.miletec.carcloud.ui.CZCommonSingleScrFragment;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.IServHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.web.CZWebMethodLib;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ScrFragMgmtCar extends CZCommonSingleScrFragment{
	/**
	 * Casts the host activity, so this throws unless the fragment is attached to an activity that
	 * implements HelperHandlerInterface.
	 */
	public Handler getActivityOwnerHandler() {
		return ((HelperHandlerInterface)getActivity()).getOwnerHandler();
	}

	/**
	 * When true, onFirstLoad adds the realtime and driving-list entries; the field starts true and
	 * nothing in this class changes it.
	 */
	private boolean _style0support=true;

	/**
	 * Backing model for the grid, with one JSONObject per cell. It is created empty in onCreate,
	 * so the adapter reports zero cells until onFirstLoad fills it.
	 */
	private ArrayList<JSONObject> _menuList;
	private View _rootView;

	PackageManager _pm;
	private FragmentActivity _thisActivity;
	private LayoutInflater _inflater;
	private GridView _gridView;
	private View _frameBodyView;
	private View _frameView;
	/**
	 * Positions map one-to-one onto _menuList indices, and each item id is simply its position.
	 */
	public BaseAdapter _gridAdapter=new BaseAdapter(){

		@Override
		public int getCount() {
			return _menuList.size();
		}

		@Override
		public Object getItem(final int position) {
			return _menuList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			boolean isInstalled=false;
			final JSONObject item=_menuList.get(position);
			final LinearLayout layerLayout;
			final ImageView imgView;
			TextView textView;
			if(convertView==null) {
				convertView = _inflater.inflate(R.layout.m_mgmtcar_panel_item, parent, false);
			}

			layerLayout=(LinearLayout)convertView.findViewById(R.id.linear_layer);
			imgView=(ImageView)convertView.findViewById(R.id.imageview);
			textView=(TextView)convertView.findViewById(R.id.textview);
			// The padding is a third of the height difference between the outer frame and the
			// body, e.g. a 900 px frame and an 840 px body give 20 px. Both views must already be
			// laid out, or their heights read as 0.
			final int iconLayoutTopBotPadding=(_frameView.getHeight()-_frameBodyView.getHeight())/3;
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape fits three rows: an 840 px body with 20 px padding gives 840/3-20-1 =
				// 259 px per cell. The layout params exist because the cell was inflated against
				// its parent.
				convertView.getLayoutParams().height=_frameBodyView.getHeight()/3-iconLayoutTopBotPadding-1;

			} else {
				// Portrait fits four rows: 840/4-20-2 = 188 px per cell with the same numbers.
				convertView.getLayoutParams().height=_frameBodyView.getHeight()/4-iconLayoutTopBotPadding-2;
			}
			try {
				// "image" holds a drawable resource id. Entries without it keep whatever image the
				// recycled view last showed.
				if(item.has("image")) {
					imgView.setImageDrawable(getResources().getDrawable(item.getInt("image")));
				}
				// Padding cells carry an empty name, so their label is hidden.
				if(item.optString("name").equals("")) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setText(item.optString("name"));
				}
			} catch(final Exception e) { e.printStackTrace(); };
			// "type" selects the behaviour: "link" and "package" get click handlers here, while
			// other types such as the "empty" padding cells get none in this method.
			final String menuStyle=item.optString("type","");
			if(menuStyle.equals("link")) {
				// For the audiobt device type, the realtime entry (matched by class or by
				// params.fragmentname), the fuel-cost entry and the eco-check entry are dimmed to
				// 40% alpha with the overlay layer shown. A click listener is still attached to
				// them below.
				if(_devType!=null&&_devType.equals("audiobt")&&(   item.optString("class", "").equals("com.miletec.carcloud.fp.ScrMgmtRealtimeActivity")||(item.optJSONObject("params")!=null&&item.optJSONObject("params").optString("fragmentname", "").equals("com.miletec.carcloud.fp.ScrFragMgmtRealtime"))||item.optString("class", "").equals("com.miletec.carcloud.fp.ScrMgmtFuelCostCheckActivity")||item.optString("class", "").equals("com.miletec.carcloud.fp.ScrMgmtEcoCheckActivity") )) {
					layerLayout.setVisibility(View.VISIBLE);
					convertView.setAlpha(0.4f);
				}
				// The entry is stored as the view's tag, so the listener reads the entry bound to
				// the view at click time instead of one captured when the view was first built.
				convertView.setTag(item);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final JSONObject item=(JSONObject)v.getTag();
						// With a vehicle ID, entries flagged not_support_beta show a fixed alert
						// and stop. Otherwise the activity named in "class" is loaded by
						// reflection and started, with the title stripped of newlines and the
						// params passed as a JSON string. Any lookup or JSON failure is printed
						// and ignored.
						if(_vehicleID!=null) {
							if(item.optBoolean("not_support_beta",false)) {
								AppHelper.showSafeAlertDialog(_thisActivity, "알림","베타 테스트 중입니다. 해당 서비스는 이용이 불가합니다.");
								return;
							}
							try {

								final Intent intent=new Intent(getActivity(),Class.forName(item.getString("class")));
								intent.putExtra("title",item.getString("name").replace("\n", ""));
								if(item.has("params")) {
									intent.putExtra("params",item.getJSONObject("params").toString());
								}
								startActivity(intent);
							} catch(final Exception e2) {
								e2.printStackTrace();
							}
						} else {
							// Without a vehicle ID, only the diagnosis-shop and emergency entries,
							// matched by their localized names, still open their screen; every
							// other link shows help through helpForLimbo.
							if(item.optString("name", "").equals(getString(R.string.mgmt_menuname_diagshop))||item.optString("name", "").equals(getString(R.string.mgmt_menuname_emergency) )) {
								try {
									final Intent intent=new Intent(getActivity(),Class.forName(item.getString("class")));
									intent.putExtra("title",item.getString("name").replace("\n", ""));
									if(item.has("params")) {
										intent.putExtra("params",item.getJSONObject("params").toString());
									}
									startActivity(intent);
								} catch(final Exception e1) { e1.printStackTrace(); }
							} else {
								helpForLimbo(item.optString("name"));	
							}
						}
					}
				});
			} else if(menuStyle.equals("package")) {
				// getApplicationInfo succeeds only for an installed package, and
				// NameNotFoundException leaves isInstalled false.
				final String packageName=item.optString("package_name",null);
				try {
					 getActivity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
					 isInstalled = true;
				} catch (final PackageManager.NameNotFoundException e) {
				    e.printStackTrace();
				}
				Drawable resource=null;
				// Only the one known package name gets an icon, grey when the app is missing. For
				// any other name, resource stays null and the image is cleared.
				if(!isInstalled) {
					if(packageName.equals("com.miletec.monstergauge")) {
						resource=getResources().getDrawable(R.drawable.icon_monstergauge_grey);
					}
				}else {
					if(packageName.equals("com.miletec.monstergauge")) {
						resource=getResources().getDrawable(R.drawable.icon_monstergauge);
					}
				}
				imgView.setImageDrawable(resource);
				if(isInstalled) {
					convertView.setTag(item);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final JSONObject item=(JSONObject)v.getTag();
							final String packageName=item.optString("package_name","");
							// Uses the PackageManager cached in onCreate to get the app's launcher
							// intent.
							final Intent intent=_pm.getLaunchIntentForPackage(packageName); 
							if(item.has("params")) {
								intent.putExtra("params",item.optJSONObject("params").toString());
							}
							if (intent != null) {
								getActivity().startActivity(intent);
							}
						}
					});
				}else {
					convertView.setTag(item);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final JSONObject item=(JSONObject)v.getTag();
							final String packageName=item.optString("package_name","");
							// The market: details URI lets a store app open the page for the
							// missing package.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id="+packageName));
							startActivity(intent);
						}
					});
				}
			}
			return convertView;
		}
	};
	@Override
	public void onDestroy() {
		// Resetting the flag lets onResumeOnCZRemote load data again. _menuList is recreated in
		// onCreate, so the rebuilt menu starts from an empty list.
		_firstDataLoad=true;
		super.onDestroy();
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These values are cached for the adapter and the click handlers, which run later on the
		// UI thread.
		_pm=getActivity().getPackageManager();
		_thisActivity=getActivity();
		_inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_menuList=new ArrayList<JSONObject>();
	}
	double _screenInch;
	double _screenRatio;
	boolean _screenIsNormalSize;
	boolean _screenIsLandScape=false;
	boolean _screenIsLong;
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_screenIsLandScape=true;
			
		} else {
			_screenIsLandScape=false;
		}
		final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;
        // Computes the physical diagonal from pixels and dpi. For example, 1080x1920 at 480 dpi on
        // both axes gives sqrt(2.25²+4²) ≈ 4.59 inches.
        final double x = Math.pow(metrics.widthPixels/metrics.xdpi,2);
        final double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);
        final double screenInches = Math.sqrt(x+y);
        
        // Masks screenLayout to compare only the size bucket, and below only the long-screen bits.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            _screenIsNormalSize = true;
        }else {
            _screenIsNormalSize = false;
        }
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES) {
            _screenIsLong = true;
        }else {
            _screenIsLong = false;
        }
        _screenInch=screenInches;
        
        // The ratio is always long side over short side, e.g. 1920/1080 ≈ 1.78 in portrait.
        if(!_screenIsLandScape) {
             _screenRatio=height/(double)width;
        }else {
             _screenRatio=width/(double)height;
        }
        _screenIsNormalSize = false;
		_rootView=inflater.inflate(R.layout.m_mgmtcar_frag_layout, container,false);
		
		_frameBodyView=_rootView.findViewById(R.id.frame_body);
		_frameView=_rootView.findViewById(R.id.frame);
		_gridView=(GridView)_rootView.findViewById(R.id.gridview);
		// The grid is bound while the list is still empty; onFirstLoad later fills it and notifies
		// the adapter.
		_gridView.setAdapter(_gridAdapter);
		// The debug tag uses the text of TAG after its last dot.
		AppHelper.attachDbgNameTag(getActivity(),_rootView,TAG.substring(TAG.lastIndexOf('.')+1));
		return _rootView;
	}
	/**
	 * These fields are set by onResumeOnCZRemote and copied into menu params by onFirstLoad, so
	 * they must be filled before the menu is built. A null _vehicleID switches link clicks to the
	 * help path.
	 */
	private String _geniesessionID;
	private String _vehicleID;
	private String _vehicleName;
	private String URL_QR_HOSTNAME;
	private String _devType;
	private int _devVer;
	private int _fueltype;
	/**
	 * Appends entries in a fixed order, and grid positions follow that order. The list is never
	 * cleared here, so a second call would append duplicates.
	 */
	public void onFirstLoad() {
		try {
			if(_style0support)
			_menuList.add(new JSONObject()
			.put("type", "link")
			.put("not_support_beta", false)
			.put("name", getString(R.string.mgmt_menuname_realtime))
			.put("image", R.drawable.icon_realtime)
					.put("params", new JSONObject()
							.put("layoutID", R.layout.scrmgmt_realtime)
							.put("title", getString(R.string.mgmt_menuname_realtime))
							.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtRealtime")
					)
					.put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity")
			);
			// Vehicle values are copied into params when the entry is built, so later field
			// changes do not reach existing entries.
			_menuList.add(new JSONObject()
			.put("type", "link")
			.put("name", getString(R.string.mgmt_menuname_today))
			.put("image", R.drawable.icon_drivingtoday)
			.put("class", "com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity")
					.put("params", new JSONObject()
							.put("ctlid", "today")
							.put("vehicleid", _vehicleID)
							.put("usersession", _geniesessionID)
							.put("vehiclename", _vehicleName)
							.put("fueltype", _fueltype)
					)
			);
			if(_style0support)
				_menuList.add(new JSONObject()
						.put("type", "link")
						.put("name", getString(R.string.mgmt_menuname_drivinglist))
						.put("image", R.drawable.icon_drivingall)
						.put("class", "com.miletec.carcloud.fp.ScrMgmtDrivingList2Activity")
						.put("params", new JSONObject()
								.put("vehicleid", _vehicleID)
								.put("usersession", _geniesessionID)
								.put("vehiclename", _vehicleName)
								.put("fueltype", _fueltype)
								.put("hostname", URL_QR_HOSTNAME)
						)
				);
			_menuList.add(new JSONObject()
			.put("type", "link")
					.put("name", getString(R.string.mgmt_menuname_fuelcost))
					.put("image", R.drawable.icon_fuelcost)
					.put("class", "com.miletec.carcloud.fp.ScrMgmtFuelCostCheckActivity")
			);
			_menuList.add(new JSONObject()
			.put("type", "link")
			.put("name", getString(R.string.mgmt_menuname_instrument))
			.put("image", R.drawable.icon_instrument)
			.put("class", "com.miletec.carcloud.fp.ScrMgmtInstrumentV2Activity")
			);
			_menuList.add(new JSONObject()
					.put("type", "link")
					.put("not_support_beta", false)
					.put("name", getString(R.string.mgmt_menuname_diag))
					.put("image", R.drawable.icon_diag)
					.put("params", new JSONObject()
									.put("layoutID", R.layout.default_scr_fragcontainer_activity)
									.put("title", getString(R.string.mgmt_menuname_diag))
									.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagTroubleCode1")
					)
					.put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity")
			);
			_menuList.add(new JSONObject()
					.put("type", "link")
					.put("name", getString(R.string.mgmt_menuname_style))
					.put("image", R.drawable.icon_drivingstyle)
					.put("class", "com.miletec.carcloud.fp.ScrMgmtEcoCheckActivity")
			);
			// url stays null if the lookup throws. JSONObject.put with a null value leaves the
			// "url" key out of the parking params.
			String url=null;
			try {
				url= CZWebMethodLib.getInvokeURL(getIService(),"qrhspath");
			} catch (final Exception e2) {
				e2.printStackTrace();
			}
			_menuList.add(new JSONObject()
					.put("type", "link")
					.put("name", getString(R.string.mgmt_menuname_parkingloc))
					.put("image", R.drawable.icon_parking)
					.put("class", "com.miletec.carcloud.fp.ScrMgmtGoogleMapViewActivity")
							.put("params", new JSONObject()
									.put("ctlid", "parking")
									.put("vehicleid", _vehicleID)
									.put("usersession", _geniesessionID)
									.put("vehiclename", _vehicleName)
									.put("fueltype", _fueltype)
									.put("url", url)
							)
				);
			_menuList.add(new JSONObject()
			.put("type", "link")
			.put("name", getString(R.string.mgmt_menuname_diagshop))
			.put("image", R.drawable.icon_search_garage)
							.put("params", new JSONObject()
									.put("layoutID", R.layout.default_scr_fragcontainer_activity)
									.put("title", getString(R.string.mgmt_diag_searhcing_shop))
									.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagSearchShop")
							)
							.put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity")
			);
			_menuList.add(new JSONObject()
			.put("type", "link")
			.put("name", getString(R.string.mgmt_menuname_emergency))
			.put("image", R.drawable.icon_emergency_call)
							.put("params", new JSONObject()
									.put("layoutID", R.layout.default_scr_fragcontainer_activity)
									.put("title", getString(R.string.mgmt_diag_searhcing_emergency_service))
									.put("fragmentname", "com.miletec.carcloud.fp.ScrFragMgmtDiagSearchEmergencyService")
							)
							.put("class", "com.miletec.carcloud.fp.ScrFragContainerActivity")
			);

			// The extra package entry is added only when devType is non-null, not audiobt and dver
			// is at least 200; dver 199 skips it.
			if(_devType!=null&&!_devType.equals("audiobt")) {
				if(_devVer>= 200) {
					_menuList.add(new JSONObject()
							.put("type", "package")
							.put("name", "몬스터게이지")
							.put("empty_image", R.drawable.ic_main_empty)
							.put("package_name", "com.miletec.monstergauge")
					);
				}
			}

			// pad the grid with empty cells up to a fixed number of slots
			final int menuCount = 12;
			// Ten link entries plus the package entry make eleven, so one empty cell is added;
			// without the package entry, two are added. A list of twelve or more adds none,
			// because the loop runs zero times.
			final int addEmptyCount=menuCount-_menuList.size();
			for(int i=0;i<addEmptyCount;i++) {
				_menuList.add(new JSONObject()
						.put("type", "empty")
						.put("image", R.drawable.icon_empty)
						.put("name", "")
				);
			}
		} catch(final JSONException e1) {
			// A JSONException stops further additions, and the partly built list is kept and still
			// shown.
			e1.printStackTrace();
		}
		
		
		
		// The fragment may be detached when this runs from the service callback.
		// notifyDataSetChanged must run on the UI thread.
		if(getActivity()==null)return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_gridAdapter.notifyDataSetChanged();
			}
		});
	}
	boolean _firstDataLoad=true;
	@Override
	public void onResumeOnCZRemote(final ICruzplusService remoteServ) {
		// Only the first delivery loads data. The flag is cleared before onFirstLoad, so later
		// resumes do not rebuild the menu.
		if(!_firstDataLoad)return;
		if(remoteServ==null) return;
		try {
			String _usersession=IServHelper.safeGetSynedServerProperty(remoteServ,"user", "usersession", null);
			// geniesession falls back to the usersession value when it is absent.
			_geniesessionID=IServHelper.safeGetSynedServerProperty(remoteServ,"user", "geniesession", _usersession);
			_vehicleID=remoteServ.getSyncedServerProperty("vehicle", "vehicleid");
			_devType=remoteServ.getSyncedServerProperty("vehicle", "devtype");
			_devVer=IServHelper.safeGetSynedServerIntProperty(remoteServ,"vehicle", "dver", 0);
			URL_QR_HOSTNAME=remoteServ.getCfgStringProperty("cfg.query_addr");
			if(_vehicleID!=null) {
				_vehicleName=remoteServ.getSyncedServerProperty("vehicle", "vehiclename");
				// parseInt throws if fueltype is missing or not numeric. The catch below then
				// skips onFirstLoad and leaves _firstDataLoad true, so the next resume retries.
				_fueltype=Integer.parseInt(remoteServ.getSyncedServerProperty("vehicle", "fueltype"));
			}
			_firstDataLoad=false;
			onFirstLoad();
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveCZRemoteMsg(final int messageID, final String jsonData) {
		super.onReceiveCZRemoteMsg(messageID, jsonData);
	}

	public void onReleaseListItemView(final View rootView, final View viewHolder, final JSONObject data) throws JSONException {

	}
	Dialog dialog;
	WebView webview;
	LinearLayout linear_error;
	/**
	 * Maps the clicked entry's localized title to a help page on the configured host; a title with
	 * no match keeps an empty URL. A progress dialog is shown, then a sized dialog holding a
	 * WebView loads the page.
	 */
	private void helpForLimbo(String title) {
		String url = "";
		if (title.equals(getString(R.string.mgmt_menuname_realtime))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_realtime.html";
		} else if (title.equals(getString(R.string.mgmt_menuname_today))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_today.html";
		} else if (title.equals(getString(R.string.mgmt_menuname_drivinglist))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_drivinglist.html";
		} else if (title.equals(getString(R.string.mgmt_menuname_fuelcost))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_fuelcost.html";
		} else if (title.equals(getString(R.string.mgmt_menuname_instrument))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_instrument.html";
		} else if (title.equals(getString(R.string.mgmt_menuname_diag))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_diag.html?asdf";
		} else if (title.equals(getString(R.string.mgmt_menuname_style))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_drivingstyle.html";
		} else if (title.equals(getString(R.string.mgmt_menuname_parkingloc))) {
			url = "https://" + URL_QR_HOSTNAME + "/v21/html/limbo_parkingloc.html";
		}
		// The progress dialog is kept in dl so the WebView client can dismiss it when the page
		// finishes loading.
		dl = AppHelper.showSafeProgressDialog(getActivity(),getString(R.string.alarmdlg_onRequestData));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		dialog = new Dialog(_thisActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_limbo_help);
		// Landscape uses 70% of the width and 95% of the height, e.g. 1920x1080 gives 1344x1026;
		// portrait uses the full width.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dialog.getWindow().setLayout((int) ((dm.widthPixels) * 0.7), (int) (dm.heightPixels * 0.95));
		}else{
			dialog.getWindow().setLayout( dm.widthPixels,(int) (dm.heightPixels * 0.95));
		}
		dialog.setCancelable(true);
		webview = (WebView) dialog.findViewById(R.id.webview_limbo);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				AppHelper.cancelSafeDialog(getActivity(),dl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Swaps the WebView for the error panel. linear_error is assigned below but before
				// loadUrl, so it is already set when this callback runs.
				showErrorLayout();
			}
		});
		TextView btnCncel = (TextView) dialog.findViewById(R.id.txt_confirm);
		btnCncel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		linear_error = (LinearLayout) dialog.findViewById(R.id.linear_error);

		WebSettings set = webview.getSettings();
		// JavaScript is enabled so the help pages can run their scripts.
		set.setJavaScriptEnabled(true);
		set.setLoadsImagesAutomatically(true);
		webview.loadUrl(url);
		dialog.show();
	}

	/**
	 * Relies on webview and linear_error having been set by helpForLimbo.
	 */
	private void showErrorLayout(){
		webview.setVisibility(View.GONE);
		linear_error.setVisibility(View.VISIBLE);
	}

	/**
	 * Shared between helpForLimbo, which creates it, and the WebView client, which cancels it.
	 */
	ProgressDialog dl;
}
