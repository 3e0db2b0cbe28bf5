/*
 * Shows the device re-setup instructions: a car image, an action text, a description with a shop
 * link, and a buy row that asks for confirmation before opening the shop page. About 300 ms after
 * a resume while _first is set, it reveals the bottom "next" button. Pressing that button checks
 * location (on API 23 and up) and the data network before opening the discovery screen. onPause
 * cancels a pending reveal, so the button setup runs only while the screen is active.
 */
package com.miletec.carcloud.fp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.FreeJSonFormListAdapter;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigModifyDeviceSecondActivity extends ScrConfigCommonActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_czUIHelper.setManualServiceStart(true);
	}

	@Override
	public void onResumeOnCZRemote(ICruzplusService iservice) {
		super.onResumeOnCZRemote(iservice);
		notifyContentsUpdated();
		// Any earlier pending post is removed before the new 300 ms post, so at most one reveal is
		// queued.
		if (_first) {
			_ownerHandler.removeCallbacks(showBottomTask);
			_ownerHandler.postDelayed(showBottomTask, 300);
		}

    }
	@Override
	public void onPause() {
		// Drops a pending button setup so it does not run while paused. _first is cleared only when
		// the setup runs, so a later resume posts it again.
		_ownerHandler.removeCallbacks(showBottomTask);
		super.onPause();
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.cfg_menuname_recfg_device);
	}

	@Override
	protected void onRequestUpdateContents(ArrayList<FreeJSonFormListAdapter.Item> items) {
		try {
			// Rows are built once; a refresh with a filled list changes nothing.
			if (items.size()!=0) {
				return;
			}

			items.add(this.buildListItem(
				new JSONObject()
					.put("viewtype", "item")
					.put("viewid", R.layout.cfgpanel_img)
					.put("imgsrc", R.drawable.img_k5)
			));
			items.add(this.buildListItem(
				new JSONObject()
					.put("viewtype", "item")
					.put("viewid", R.layout.cfgpanel_textview)
					.put("text", getString(R.string.cfg_modifydevicesecond_action))
					.put("enable_click", false)
					.put("enable_description", false)
					.put("enable_headicon", false)
					.put("enable_status", false)
					.put("hide_bottomline", true)
			));
			items.add(this.buildListItem(
	        		new JSONObject()
	        			.put("viewtype", "desc")
		        		.put("viewid", R.layout.cfgpanel_textview_more_text)
		        		.put("text", getString(R.string.cfg_modifydevicesecond_desc))
	        ));
			// This row has no text; onAfterListItemViewInflated only gives it a click handler that
			// opens a confirm dialog.
			items.add(this.buildListItem(
					new JSONObject()
							.put("viewtype", "desc")
							.put("viewid", R.layout.cfgpanel_modifydevice_buy_device)
			));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public boolean onAfterListItemViewInflated(View parentView, View itemView, JSONObject propObj, int itemIndex) throws JSONException {
		if(super.onAfterListItemViewInflated(parentView, itemView, propObj, itemIndex)) return true;
		int viewLayoutId = propObj.optInt("viewid");
		// If the description layout contains textview_buyscanner, that view opens the shop page
		// directly in a browser without asking first.
		if(viewLayoutId == R.layout.cfgpanel_textview_more_text) {
			TextView textView = (TextView) itemView.findViewById(R.id.textview);
			String text = propObj.optString("text", "(msg)");
			textView.setText(text);


			View buyView = itemView.findViewById(R.id.textview_buyscanner);
			if (buyView!=null) {
				buyView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://shop.example/products/device"));
						startActivity(intent);
					}
				});
			}
			return true;
		} else if(viewLayoutId == R.layout.cfgpanel_textview) {
			TextView textView = (TextView) itemView.findViewById(R.id.textview);
			String text = propObj.optString("text", "(msg)");
			textView.setText(text);
			return true;
		} else if(viewLayoutId == R.layout.cfgpanel_img) {
			ImageView imageView = (ImageView) itemView.findViewById(R.id.imageview);
			// A missing imgsrc passes -1 as the resource id.
			imageView.setImageResource(propObj.optInt("imgsrc",-1));
			imageView.setAdjustViewBounds(true);
			return true;
		} else if(viewLayoutId == R.layout.cfgpanel_modifydevice_buy_device) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setCancelable(false) means the dialog closes only through OK, which opens
					// the shop page, or cancel, which just dismisses it.
					new AlertDialog.Builder(_this)
							.setCancelable(false)
							.setMessage(getString(R.string.cfg_move_tobuy))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://shop.example/products/device"));
									startActivity(intent);
								}
							})
							.setNegativeButton(getString(R.string.cancel), null)
							.show();
				}
			});
			return true;
		}
        return false;
        }


	private Runnable showBottomTask = new Runnable() {

		@Override
		public void run() {
			// Clearing _first here stops later resumes from posting this again. If the bottom
			// layout is absent, the button stays as it was.
			_first = false;
			View bottomView = findViewById(R.id.layout_bottombtn);
			if(bottomView != null) {
				try {
					bottomView.setVisibility(View.VISIBLE);
				} catch (Exception x) {
				}
				TextView textView = (TextView)bottomView.findViewById(R.id.textview_bottombtn);
				textView.setText(getString(R.string.next));
				bottomView.setOnClickListener(new View.OnClickListener() {

					@SuppressLint("InlinedApi")
					@Override
					public void onClick(View v) {
						// From Android 6 (API 23) on, the dialog warns that location must be on to
						// find Bluetooth devices. OK only closes the alert, while the second
						// choice goes on to the same network check as the else branch.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !AppHelper.isLocationEnabled(_this)) {
							AppHelper.showSafeAlertDialog(
									_this,
									"알림",
									"위치 기능이 꺼져 있습니다.위치 기능을 켜주셔야 블루투스 장치를 검색할수 있습니다.",
									"확인",
									new Runnable() {
										@Override
										public void run() {
										}
									},
									"무시하고 계속",
									new Runnable() {
										@Override
										public void run() {
											// An active network type of -1 is taken as no data
											// network: only an alert is shown, and discovery is
											// not opened.
											if (AppHelper.getActiveNetworkType(_this)==-1) {
												AppHelper.showSafeAlertDialog(_this, "알림", "데이터 네트워크가 꺼져 있습니다.최초 셋업을 위해 서버와의 연결이 필요합니다. \n핫스팟,와이파이,또는 모바일 네트워크 등을 통해 데이터 네트워크를 켜주세요.");
											} else {
												Intent i = new Intent(getApplicationContext(), ScrConfigModifyDeviceDiscovery2Activity.class);
												startActivity(i);
											}
										}
									}
							);
						} else {
							// Below API 23, or with location on, only the network check runs
							// before discovery opens.
							if (AppHelper.getActiveNetworkType(_this)==-1) {
								AppHelper.showSafeAlertDialog(_this, "알림", "데이터 네트워크가 꺼져 있습니다.최초 셋업을 위해 서버와의 연결이 필요합니다. \n핫스팟,와이파이,또는 모바일 네트워크 등을 통해 데이터 네트워크를 켜주세요.");
							} else {
								Intent i = new Intent(getApplicationContext(), ScrConfigModifyDeviceDiscovery2Activity.class);
								startActivity(i);
							}
						}

					}
				});
			}
		}
	};
	/**
	 * Read in onResumeOnCZRemote and cleared by showBottomTask once the button is set up.
	 */
	boolean _first = true;
	

}
