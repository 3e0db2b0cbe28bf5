/*
 * Shows each object of the JSON array passed as the "array" string extra as its 4-space indented
 * text, one per row of a single-choice list.
 */
package com.miletec.carcloud.fp.test;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.CZCommonActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ScrTestPropSetArrayListActivity extends CZCommonActivity {

		private ListView _testListView;
	    
		private ArrayAdapter<String> _arrayAdapter;
		private String _arrayData;
	


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.scrtest_vehicledata);
			Bundle bundle = getIntent().getExtras();
			if(bundle==null){
			
				// Without extras the layout is shown but no adapter is attached to the list.
				return;
			}
			_arrayData = bundle.getString("array");
			List<String>items = new ArrayList<String>();
			
			_arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, items);
			_testListView = (ListView) findViewById(R.id.listview);
			_testListView.setAdapter(_arrayAdapter);
			_testListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// A parse failure or a non-object element is printed and ends the loop; elements added
			// before it stay listed.
			try {
				if (_arrayData != null) {
					JSONArray arygot = new JSONArray(_arrayData);
					for (int arIdx = 0; arIdx < arygot.length(); arIdx++) {
						_arrayAdapter.add(arygot.getJSONObject(arIdx).toString(4));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
		}
		
	
	}
