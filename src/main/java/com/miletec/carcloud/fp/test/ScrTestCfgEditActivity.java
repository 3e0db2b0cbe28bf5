/*
 * Test screen that lists every configuration property from the remote service as "name:value"
 * rows. Tapping a row opens a dialog that writes a new value back. Buttons refresh the list, save
 * the configuration, or send service request 11. refreshCfgList clears and refills the adapter
 * from the service; it runs when the service connects and after each action.
 */
package com.miletec.carcloud.fp.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

public class ScrTestCfgEditActivity extends CZCommonActivity {
	private ListView _testListView;
	private ArrayAdapter<String> _arrayAdapter ;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.scrtest_cfgprop);
		
		ArrayList<String> propertyList = new ArrayList<String>();
		// The adapter wraps propertyList, which refreshCfgList empties and refills.
		_arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, propertyList);
		
		_testListView = (ListView)findViewById(R.id.listView_TestCfgList);
		_testListView.setAdapter(_arrayAdapter);
		
		_testListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		_testListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String nvTxt = (String) parent.getItemAtPosition(position);
				// Splits at the first ':', so "speed:a:b" gives name "speed" and value "a:b"; a
				// name containing ':' would split wrongly.
				int eqPos = nvTxt.indexOf(':');
				String name = nvTxt.substring(0, eqPos);
				String value = nvTxt.substring(eqPos + 1);
				// Both an empty value and the literal text "null" open as an empty field.
				value = value.equals("null") || value.equals("") ? "" : value;
				
				
				LayoutInflater li = LayoutInflater.from(ScrTestCfgEditActivity.this);
				View propEView = li.inflate(R.layout.scrtest_dialog_text_propentry, null);
				final EditText tvName = (EditText)propEView.findViewById(R.id.txtedit_name);
				final EditText tvValue = (EditText)propEView.findViewById(R.id.txtedit_value);
				tvName.setText(name);
				// The name is read-only so that only the value can be changed.
				tvName.setEnabled(false);
				tvValue.setText(value);
				new AlertDialog.Builder(ScrTestCfgEditActivity.this).setTitle("property set")
																	.setView(propEView)
																	.setPositiveButton("set", new DialogInterface.OnClickListener() {
																		
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			try {
																				getIService().setCfgStringProperty(tvName.getText().toString(), tvValue.getText().toString());
																				// The list is rebuilt through _ownerHandler after
																				// the property is set.
																				_ownerHandler.post(new Runnable() {
																					
																					@Override
																					public void run() {
																						refreshCfgList(getIService());
																					}
																				});
																				
																			} catch (RemoteException e) {
																				// On failure the error is only logged and the list
																				// is not refreshed.
																				Log.e(TAG, "genie err", e);
																			}
																		}
																	})
																	.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
																		
																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																		}
																	}).create().show();
			}
		});
		
		findViewById(R.id.btn_TestRefreshCfgProp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshCfgList(getIService());
			}
		});
		
		findViewById(R.id.btn_TestSaveCfgProp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is refreshed before the save, and save failures are ignored.
				refreshCfgList(getIService());
				try {
					CarCloudAppSupporter.saveCfg(getIService());
				} catch (Exception ex) {
					// ignored
				}
			}
		});
		
		findViewById(R.id.btn_TestRemoveCfgProp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshCfgList(getIService());
				try {
					// Sends request code 11 with no argument; a RemoteException is ignored.
					getIService().requestService(11, null);
				} catch (RemoteException e) {
					// ignored
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.miletec.carcloud.ui.CZCommonActivity#onResumeOnCZRemote(com.miletec.cruzplus.serv.ICruzplusService)
	 */
	@Override
	public void onResumeOnCZRemote(ICruzplusService iService) {
		super.onResumeOnCZRemote(iService);
		// First fill of the list once the service is connected.
		refreshCfgList(iService);
	}
	
	public void refreshCfgList(ICruzplusService iService) {
		try {
			// The list is cleared first, so a failure partway leaves it partly filled.
			_arrayAdapter.clear();
			String[] aprop = iService.getCfgPropertyKeys();
			for (int i = 0; i < aprop.length; i++) {
				String sValue = iService.getCfgStringProperty(aprop[i]);
				// Null values show as nothing after the colon.
				_arrayAdapter.add(aprop[i]+":"+(sValue == null ? "" : sValue));
			}
			_testListView.invalidate();
		} catch (RemoteException e) {
			AppUtils.showDialog(this, "에러", "서비스가 기동되어 있지 않습니다.");
		}
	}
}
