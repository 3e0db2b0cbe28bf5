/*
 * Browses the app's private files directory in a plain string list and shows a details dialog for
 * a tapped file. refreshLocalFileList fills the list: the current directory path comes first, then
 * a blank entry, then one entry per child, with directories marked by "#". Tapping a "#" entry
 * descends into it. The back key climbs to the parent until the files directory is reached, and
 * the refresh button jumps back to that directory. _dirStatus records which directory is shown so
 * back navigation knows where to go.
 */
package com.miletec.carcloud.fp.test;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScrTestLocalStorageExplorerActivity extends CZCommonActivity {

		private ListView _testListView;

		private ArrayAdapter<String> _arrayAdapter;
		private File _homeDir;
		/**
		 * Directory currently listed. Only refreshLocalFileList sets it, so it stays null until
		 * the first refresh.
		 */
		private File _dirStatus;
	

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.scrtest_synced_server_data);
			// Root of browsing; back navigation stops here.
			_homeDir = getApplication().getFilesDir();
			List<String>objects = new ArrayList<String>();
			_arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, objects);
			_testListView = (ListView) findViewById(R.id.listview);
			_testListView.setAdapter(_arrayAdapter);
			_testListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			_testListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					String selectedFromList =(String) adapter.getItemAtPosition(position);
					// the first list entry holds the current directory path
					File curDir = new File(adapter.getItemAtPosition(0).toString());
					if(selectedFromList.startsWith("#")){
						String dirName =  selectedFromList.substring(1);
						curDir = new File(curDir, dirName);
						refreshLocalFileList(curDir);
					}
					else {
						final File f = new File(curDir, selectedFromList);
						
						LayoutInflater inflater = LayoutInflater.from(ScrTestLocalStorageExplorerActivity.this);
					    final View dialogView = inflater.inflate(R.layout.scrtest_dialog_text_description, null);
					    TextView txtFileName = (TextView)dialogView.findViewById(R.id.txt_file_name);
					    TextView txtVolume = (TextView)dialogView.findViewById(R.id.txt_volume);
					    TextView txtSize = (TextView)dialogView.findViewById(R.id.txt_size);
					    TextView txtLastModifiedTime = (TextView)dialogView.findViewById(R.id.txt_last_modified_time);
					    
					    // For names containing ".jpg" or ".png" that decode, the size field shows pixel
					    // dimensions such as "640 X 480". The bitmap is recycled right away
					    // because only its size is needed.
					    if(selectedFromList.contains(".jpg")||selectedFromList.contains(".png")) {
					    	
					    	Bitmap bitmap=null;
					    	try {
					    		// decodeFile returns null when the file cannot be decoded, which
					    		// drops to the kilobyte size below.
					    		bitmap = BitmapFactory.decodeFile(curDir+"/"+selectedFromList);
					    		if(bitmap!=null)
					    			txtSize.setText(bitmap.getWidth() + " X " +bitmap.getHeight());
					    		else
					    			txtSize.setText(String.valueOf(f.length() /1024)+"KB");
							} finally{
								if(bitmap!=null)
								bitmap.recycle();
							}
					    }else {
					    	txtSize.setText(String.valueOf(f.length() /1024)+"KB");
							}
					    
					    txtFileName.setText(selectedFromList);
					
					    // The volume field always shows the kilobyte size, even when the size
					    // field shows pixel dimensions.
					    txtVolume.setText(String.valueOf(f.length() /1024)+"KB");
					    
					    // "hh:mmaa" gives a 12-hour clock followed by an AM/PM marker.
					    txtLastModifiedTime.setText(DateFormat.format("yyyy.MM.dd hh:mmaa",f.lastModified()).toString());
					    
					    AlertDialog.Builder dialog = new AlertDialog.Builder(ScrTestLocalStorageExplorerActivity.this);
					    dialog.setTitle("FILE INFO").setView(dialogView).setPositiveButton("CONFIRM", null).create().show();
					}
				}
			});
			View btnSend = findViewById(R.id.btn_refresh);
			btnSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshLocalFileList(_homeDir);
				}
			});
		}
		
	
		@Override
		public void onBackPressed() {
			// File.equals compares paths, so this holds only when the home directory itself is
			// displayed.
			if(!_dirStatus.equals(_homeDir))
				refreshLocalFileList(_dirStatus.getParentFile());
			else 
				super.onBackPressed();
		}

		@Override
		public void onResumeOnCZRemote(ICruzplusService cruzerServ) {
			super.onResumeOnCZRemote(cruzerServ);	
			refreshLocalFileList(_homeDir);
		}

		/**
		 * Order matters: index 0 must be the directory path because the click handler rebuilds the
		 * current directory from it. Children are added in the order listFiles returns them,
		 * without sorting.
		 */
		private void refreshLocalFileList(File parDir) {
			_dirStatus = parDir;
			_arrayAdapter.clear();
			_arrayAdapter.add(_dirStatus.toString());
			_arrayAdapter.add("");
			File[] files = parDir.listFiles();
			for(int i=0;i<files.length;i++){
				// directories are marked with a leading '#'
				String name = ""+(files[i].isDirectory()?"#":"")+files[i].getName();
				_arrayAdapter.add(name);
			}
			_testListView.invalidate();
		}
	}
