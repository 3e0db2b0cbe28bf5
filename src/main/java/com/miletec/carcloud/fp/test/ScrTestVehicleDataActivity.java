/*
 * Lists the vehicle properties of one domain as "key:value" rows read from the remote service. The
 * domain comes from the "domain" intent extra and defaults to "vdata". refreshVehicleDataList
 * rebuilds the rows on resume, when the service is handed over, and when the refresh button is
 * pressed.
 */
package com.miletec.carcloud.fp.test;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

public class ScrTestVehicleDataActivity extends CZCommonActivity {

	private ListView _testListView;
	private ArrayAdapter<String> _arrayAdapter;
	private String _domain;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.scrtest_vehicledata);
        
    	Bundle extras = getIntent().getExtras();
    	// Returning here leaves the adapter null and the refresh button unwired;
    	// refreshVehicleDataList checks for that.
    	if(extras == null){
    		return;
    	}
    	
    	this._domain = extras.getString("domain");
    	if(this._domain == null) {
    		this._domain = "vdata";
    	}

    	ArrayList<String> vehicleDatas = new ArrayList<String>();
    	this._arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vehicleDatas);    	

        _testListView = (ListView)this.findViewById(R.id.listview);
        _testListView.setAdapter(this._arrayAdapter);

        _testListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        View btnOk = this.findViewById(R.id.btn_refresh);
        btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				refreshVehicleDataList(ScrTestVehicleDataActivity.this.getIService());
			}
		});

    }
    
	@Override
	public void onResumeOnCZRemote(final ICruzplusService iremoteserv) {
		super.onResumeOnCZRemote(iremoteserv);
		
		// No adapter check here; refreshVehicleDataList does its own guard.
		this.refreshVehicleDataList(iremoteserv);
	}

	public void refreshVehicleDataList(final ICruzplusService iserv) {
		// Guards the case where onCreate returned early, since onResumeOnCZRemote calls this
		// without checking.
		if(this._arrayAdapter == null) {
			return;
		}
		// A missing service shows the same error dialog as a RemoteException, and the old rows
		// stay.
		if(iserv == null) {
			AppUtils.showDialog(this, "에러", "서비스가 기동되어 있지 않습니다.");
			return;
		}
		try { 
			// Clearing before the remote calls means a RemoteException midway leaves only the rows
			// already added.
			this._arrayAdapter.clear();
			
			String[] keys = iserv.getVehiclePropertyKeys(this._domain);
			for(int i=0; i<keys.length; i++) {
				String value = iserv.getVehicleProperty(this._domain, keys[i]);

				// A null value becomes an empty string after the colon.
				this._arrayAdapter.add(keys[i]+":"+(value==null?"":value));
			}
			
			_testListView.invalidate();
			
		} catch (RemoteException e) {
				AppUtils.showDialog(this, "에러", "서비스가 기동되어 있지 않습니다.");
		}
	}	
}
