/*
 * Lists the stored push-message history and lets the user delete chosen entries or all of them.
 * onCreate runs IniLayout to wire the list and its three controls, then ReadHistory to load the
 * comma-separated history file into mArrayList, then IniList to attach a CustomAdapter only when
 * entries exist. The activity and the adapter share mArrayList. DelList removes the ticked
 * entries, builds a fresh adapter and has DelHistory rewrite the file. The chkEmpty flag keeps the
 * controls from using the adapter when there are no entries.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MsgHistory extends Activity {
	private String TAG = "MsgHistory";
	
	private CustomAdapter mCustomAdapter = null;
	private ArrayList<String> mArrayList = new ArrayList<String>();
	
	private ListView mListView = null;
	private CheckBox mAllCheckBox = null;
	private Button btAllDel = null;
	private Button btSelDel = null;
	private View empty = null;
	
	/**
	 * Set to "EMPTY" when the file is missing, unreadable or blank, or when deletions leave
	 * nothing. Every click handler checks it first, because mCustomAdapter is never built when the
	 * list starts empty.
	 */
	private String chkEmpty = "not";
	
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.push_history);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Lib.WriteLog(TAG, "onCreate");
        
        IniLayout();
        ReadHistory();
        if(!chkEmpty.equals("EMPTY")){ IniList(); }
    }
    
    @Override 
    public void onContentChanged() {
        super.onContentChanged();

        empty = findViewById(R.id.emptytxt_main);
        ListView list = (ListView)findViewById(R.id.main_listview);
        list.setEmptyView(empty);
    }
    
	private void IniList(){
    	mCustomAdapter = new CustomAdapter(this, mArrayList);
		mListView.setAdapter(mCustomAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
    }
    
    private void IniLayout(){
    	
    	mListView = (ListView) findViewById(R.id.main_listview);
    	
    	  empty = findViewById(R.id.emptytxt_main);
          mListView.setEmptyView(empty);
        
    	btSelDel = (Button) findViewById(R.id.del_select);
    	btSelDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(chkEmpty.equals("EMPTY")){
					Toast.makeText(MsgHistory.this, getString(R.string.msg_del_nolist), Toast.LENGTH_LONG).show();
				} else {
					AlertDialog dialog = new AlertDialog.Builder(MsgHistory.this)
											.setTitle(getString(R.string.lbl_del_select))
											.setMessage(getString(R.string.msg_del_select_desc))
											.setPositiveButton(getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() { 
												public void onClick(DialogInterface dialog, int whichButton){ 
													DelList();
												} 
											})
											.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() { 
												public void onClick(DialogInterface dialog, int whichButton){ 
												} 
											})
											.create();
											
					dialog.show();  
				}
			}
		});
    	
    	btAllDel = (Button) findViewById(R.id.del_all);
    	btAllDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(chkEmpty.equals("EMPTY")){
					Toast.makeText(MsgHistory.this, getString(R.string.msg_del_nolist), Toast.LENGTH_LONG).show();
				} else {
					AlertDialog alertDisplay = new AlertDialog.Builder(MsgHistory.this) 
											.setTitle(getString(R.string.lbl_del_all))
											.setMessage(getString(R.string.msg_del_all_desc))
											.setPositiveButton(getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() { 
												public void onClick(DialogInterface dialog, int whichButton){ 
													// Ticks every row and then reuses DelList, so
													// deleting all follows the same path as deleting a
													// selection.
													mCustomAdapter.setAllChecked(true);
													DelList();
												}
											})
											.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() { 
												public void onClick(DialogInterface dialog, int whichButton){ 
													
												} 
											})
											.create();
									
					alertDisplay.show();
				}
			}
		});
    	
    	mAllCheckBox = (CheckBox) findViewById(R.id.main_all_check_box);
		mAllCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!chkEmpty.equals("EMPTY")){
					mCustomAdapter.setAllChecked(mAllCheckBox.isChecked());
					mCustomAdapter.notifyDataSetChanged();
				}
			}
		});
    }
    
    
    private void ReadHistory(){
    	try {
    		// The path is the external storage root, then the folder and file names from string
    		// resources. DelHistory writes to the same path.
    		String sDir = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/" + getString(R.string.PUSH_HISTORY_TXT);
    		FileInputStream fIn = new FileInputStream(sDir);
        	BufferedReader myReader = new BufferedReader (new InputStreamReader(fIn));
        	String aDataRow = "";
        	String aBuffer = "";
        	// Lines are joined with no separator, so only commas split entries and a line break in
        	// the file does not.
        	while ((aDataRow = myReader.readLine()) != null) {
        		aBuffer += aDataRow;
        	}
        	myReader.close();
        	
        	// Java's split drops trailing empty strings, so the comma DelHistory writes after each
        	// entry adds no blank row: "a|b,c|d," yields two entries.
        	String[] sSep = aBuffer.split("\\,");
        	for (int i = 0; i < sSep.length; i++) {
				mArrayList.add(sSep[i]);
			}
        	
        	// A blank file still adds one empty string from split, but the flag keeps IniList from
        	// running, so nothing is shown.
        	if (aBuffer.equals("")) {
        		chkEmpty = "EMPTY";
			}
       	
    	} catch (Exception e) {
    		// Any failure, such as a missing file, is treated as an empty history.
    		Lib.WriteLog(TAG, "ReadHistory| catch:" + e.toString());
    		chkEmpty = "EMPTY";
    	}
    }
    
    

//***************************************************************************
    private void DelList() {
    	// The count is fixed before any removal. getChecked is recomputed on each pass but returns
    	// the same ascending positions, because ticks don't change inside the loop. Example: ticks
    	// at 1 and 3 remove index 1, then index 3-1=2, which held the original fourth entry.
    	int loop = mCustomAdapter.getChecked().size();
		int i = 0;
		int j = 0;
		// checked positions are ascending, so shift each by the number already removed
		while (i < loop) {
			j = mCustomAdapter.getChecked().get(i);
			mArrayList.remove(j - i);
			++i;
		}
		
		mCustomAdapter.setAllChecked(false);
		mCustomAdapter.notifyDataSetChanged();
		mAllCheckBox.setChecked(false);
		
		// The old adapter's tick array keeps its former length, so a new adapter is built for the
		// shorter list.
		IniList();
		
		DelHistory(mArrayList, this);
    }
    
    private void DelHistory(ArrayList<String> saveList, Context context){
    	Lib.WriteLog(TAG, "DelHistory");
    	
    	if (saveList.size() == 0) {
    		chkEmpty = "EMPTY";
		}
    	
    	String aBuffer = "";
		// Every entry gets a trailing comma, so ["x","y"] becomes "x,y,". An empty list writes an
		// empty file.
		for(int i = 0; i < saveList.size(); i++){
			aBuffer +=  saveList.get(i) + ",";
		}
		
    	try {
        	String sDir = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/" + context.getString(R.string.PUSH_HISTORY_TXT);
        	File historyFile = new File(sDir);
            // FileOutputStream without append truncates the file, so the whole list is rewritten.
            // Bytes use the platform default charset.
            FileOutputStream historyWriter = new FileOutputStream(historyFile);
            historyWriter.write(aBuffer.getBytes());
            historyWriter.close();
    	} catch (Exception e) {
    		Lib.WriteLog(TAG, "DelHistory| catch:" + e.toString());
    	}
    }

//*******************************************************************    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		// Tapping a row toggles its tick. getView makes the row checkbox non-clickable, so this
		// listener is the only way to tick a single row.
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			Lib.WriteLog(TAG, "onItemClick| position: " + position);
			mCustomAdapter.setChecked(position);
			mCustomAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	class ViewHolder{
		private CheckBox cBox = null;
		private TextView txt1 = null;
		private TextView txt2 = null;
		private Button btn = null;
	}
	
	/**
	 * Draws one row per entry of the shared list and keeps one tick flag per position, in an array
	 * whose length is fixed at construction.
	 */
	class CustomAdapter extends BaseAdapter {
		private ViewHolder viewHolder = null;
		private LayoutInflater inflater = null;
		private ArrayList<String> sArrayList = new ArrayList<String>();
		private boolean[] isCheckedConfrim;
		
		
		public CustomAdapter(Context context, ArrayList<String> strList) {
			this.inflater = LayoutInflater.from(context);
			this.sArrayList = strList;
			isCheckedConfrim = new boolean[sArrayList.size()];
		}
		
		public void setAllChecked(boolean value){
			int loop = isCheckedConfrim.length;
			for(int i = 0; i < loop; i++){
				isCheckedConfrim[i] = value;
			}
		}
		
		public void setChecked(int position){
			isCheckedConfrim[position] = !isCheckedConfrim[position];
		}
		
		/**
		 * Scans from index 0, so positions come back in ascending order, which DelList's index
		 * shift depends on.
		 */
		public ArrayList<Integer> getChecked(){
			int loop = isCheckedConfrim.length;
			ArrayList<Integer> dataCount = new ArrayList<Integer>();
			for(int i = 0; i < loop; i++){
				if(isCheckedConfrim[i]){
					dataCount.add(i);
				}
			}
			return dataCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getCount() {
			return sArrayList.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				this.viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.push_history_row, null);
				this.viewHolder.cBox = (CheckBox)convertView.findViewById(R.id.main_check_box);
				this.viewHolder.txt1 = (TextView)convertView.findViewById(R.id.textView1);
				this.viewHolder.txt2 = (TextView)convertView.findViewById(R.id.textView2);
				this.viewHolder.btn = (Button)convertView.findViewById(R.id.button1);
				convertView.setTag(this.viewHolder);
			} else {
				this.viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// A non-clickable, non-focusable checkbox lets the tap reach the row, where the item
			// click listener toggles the tick.
			this.viewHolder.cBox.setClickable(false);
			this.viewHolder.cBox.setFocusable(false);
			
			final String linksTmp =  sArrayList.get(position);
		
			String[] sSep = linksTmp.split("\\|");
			
			if (sSep.length > 3 && sSep[0].contains("LINK")) {
				this.viewHolder.txt1.setText(linksTmp.split("\\|")[1]);
				this.viewHolder.txt2.setText(linksTmp.split("\\|")[3]);
				this.viewHolder.btn.setVisibility(View.VISIBLE);
				this.viewHolder.btn.setFocusable(false);
				
				this.viewHolder.btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							if (linksTmp.split("\\|")[2].replaceFirst("^https?://", "").startsWith(getString(R.string.Uri_LinkChk))) {
								finish();
								
								Lib.act_covimobileapp.webvw.loadUrl(linksTmp.split("\\|")[2]);	
								
							} else if (linksTmp.split("\\|")[2].contains("http://") ||
									linksTmp.split("\\|")[2].contains("https://")) {
								Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(linksTmp.split("\\|")[2]));
								startActivity(i);
							}
						} catch (Exception e) {
							Lib.WriteLog(TAG, "CustomAdapter| getView|catch:" + e.toString());
						}
					}
				});
			} else {
				this.viewHolder.btn.setVisibility(View.GONE);
				// Other entries show fields 0 and 1, so each one needs at least one '|'.
				this.viewHolder.txt1.setText(linksTmp.split("\\|")[0]);
				this.viewHolder.txt2.setText(linksTmp.split("\\|")[1]);
			}
			
			
			
			// Recycled views keep their old state, so the tick is reset from the array on every
			// bind.
			this.viewHolder.cBox.setChecked(isCheckedConfrim[position]);
			return convertView;
		}
		
	}//end of CustomAdapter
}
