/*
 * Shows the remote service's Sta properties as "key:value" rows and lets the user edit one value.
 * refreshStaList rebuilds the list from the service. It runs when the base class hands over the
 * service on resume, when the refresh button is pressed, and after each set. Tapping a row opens a
 * dialog with the key locked and the value editable. Confirming writes the value through the
 * service and then reloads the list.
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
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.ArrayList;

public class ScrTestStaEditActivity extends CZCommonActivity {

	private ListView _testListView;
	private ArrayAdapter<String> _arrayAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.scrtest_staprop);

    	ArrayList<String> stalist = new ArrayList<String>();
    	// The adapter owns this backing list for the screen's lifetime; refreshStaList clears and
    	// refills it rather than replacing the adapter.
    	this._arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stalist);    	

        _testListView = (ListView)this.findViewById(R.id.listview);
        _testListView.setAdapter(this._arrayAdapter);

        _testListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _testListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            	// Rows are the "key:value" strings built by refreshStaList. The split uses the
            	// first colon, so "mode:a:b" gives key "mode" and value "a:b".
            	final String propStr = (String)parent.getItemAtPosition(position);
            	
            	int keylen = propStr.indexOf(':');
            	final String key = propStr.substring(0,keylen);
            	
            	String keyValue = propStr.substring(keylen+1);
            	// A value of "null" or an empty value both open as an empty edit field.
            	if(keyValue.equals("null")||keyValue.equals("")) {keyValue="";}

            	View entryView = LayoutInflater.from(ScrTestStaEditActivity.this).inflate(R.layout.scrtest_dialog_text_propentry, null);
                final EditText tvName = (EditText)entryView.findViewById(R.id.txtedit_name);
                final EditText tvValue = (EditText)entryView.findViewById(R.id.txtedit_value);

            	tvName.setText(key);
            	// The key is shown but locked, so the dialog can only change the value of the
            	// existing key.
            	tvName.setEnabled(false);
            	tvValue.setText(keyValue);

            	AlertDialog diag = new AlertDialog.Builder(ScrTestStaEditActivity.this)
            			.setTitle("property set").setView(entryView).setPositiveButton("set", new DialogInterface.OnClickListener() {								
            				public void onClick(final DialogInterface dialogInterface, final int i) {

            					try {
            						// Both fields are read when the button is pressed, so the
            						// edited text is sent rather than the value loaded into the
            						// dialog.
            						getIService().setStaStringProperty(tvName.getText().toString(), tvValue.getText().toString());

            						// The reload is posted to the owner handler, so it runs after
            						// this click callback has returned.
            						ScrTestStaEditActivity.this._ownerHandler.post(new Runnable(){
        								@Override
        								public void run() {
        									refreshStaList(getIService());
        								}
        							});
            						
            					}catch(RemoteException e) {
            						// A failed set is only logged; the list keeps its current
            						// rows.
            						Log.e(ScrTestStaEditActivity.this.TAG, "genie err", e);
            					}
            					
            				}
            			})
            			.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            				public void onClick(final DialogInterface dialogInterface, final int i) {
            					
            				}
            			}).create();
            	
            	diag.show();
            }
        });

        View btnOk = this.findViewById(R.id.btn_refresh);
        btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				refreshStaList(ScrTestStaEditActivity.this.getIService());
			}
		});
    }
    
	@Override
	public void onResumeOnCZRemote(final ICruzplusService iremoteserv) {
		super.onResumeOnCZRemote(iremoteserv);
		
		Log.e(this.TAG, "on resume getIService :"+this.getIService());
		
		this.refreshStaList(iremoteserv);
	}

	public void refreshStaList(final ICruzplusService iserv) {
		try { 
			// Because the list is cleared first, a RemoteException partway through leaves only the
			// rows added before it.
			this._arrayAdapter.clear();
			
			String[] keys = iserv.getStaPropertyKeys();
			for(int i=0; i<keys.length; i++) {
				String value = iserv.getStaStringProperty(keys[i]);

				// A null value is stored as an empty string, so such a key shows as "key:".
				this._arrayAdapter.add(keys[i]+":"+(value==null?"":value));
			}
			
			_testListView.invalidate();
			
		} catch (RemoteException e) {
				AppUtils.showDialog(this, "에러", "서비스가 기동되어 있지 않습니다.");
		}
	}	
}
