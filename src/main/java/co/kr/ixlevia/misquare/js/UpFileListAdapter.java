/*
 * Fills each row of an uploadable-file list from a UpFileListHolder, showing its name and a
 * description column. Rows whose data equals the folder or "up" label get a folder icon and a
 * hidden checkbox. All other rows treat that data as a byte count, show it formatted, and pick a
 * thumbnail by file extension. Because row views are recycled, the checked state lives in
 * hashmapCheckbox, keyed by file name. Each bind restores that state, and the checkbox listener
 * updates the map and shows or hides the upload button through UpFileList.UploadBtnView.
 */
package co.kr.ixlevia.misquare.js;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UpFileListAdapter extends ArrayAdapter<UpFileListHolder>
{
	private String TAG ="UpFileListAdapter";

	/**
	 * Holds the resource id given as textViewResourceId; getView inflates it as the whole row
	 * layout.
	 */
	private int iID = 0;
	private Context context = null;
    /**
     * Holds the same list handed to the superclass; getItem and getView index it directly by
     * position.
     */
    public List<UpFileListHolder> listFile = null;
    
    /**
     * Gets each distinct CheckBox view that getView binds, so it grows with the number of row
     * views created, not with the number of files.
     */
    public List<CheckBox> listCheckbox = null;
    /**
     * A key present here means that file name is checked; two entries with the same name share one
     * key and so one checked state.
     */
    public HashMap<String, CheckBox> hashmapCheckbox = new HashMap<String, CheckBox>();
    
	public UpFileListAdapter(Context context, int textViewResourceId, List<UpFileListHolder> objects)
	{
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.iID = textViewResourceId;
		this.listFile = objects;
		this.listCheckbox = new ArrayList<CheckBox>();
	}

	@Override
	public UpFileListHolder getItem(int position) {
		return this.listFile.get(position);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {		
		CoviMobileApp.UpdateClose();		
		
        View row = convertView;
        
        // These tables are rebuilt on every call; lookups compare them with the lower-cased
        // extension.
        String[] extension_img ={"png", "jpg", "jpeg", "gif", "bmp"};
        String[] extension_av ={"avi", "wmv", "mp4"};
        String[] extension_doc ={"doc", "docx"};
    	String[] extension_xls ={"xls", "xlsx"};
    	String[] extension_sound ={ "amr", "mp3"};
    	String[] extension_ppt ={ "ppt", "pptx"};
	    	
        UpFileListHolder holder = this.listFile.get(position); 
        
        try
        {
	        // A new row is inflated only when the list has no recycled view to reuse; otherwise
	        // the old view is rebound below.
	        if(row == null) 
	        {
	
	        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(this.iID, null);
	           
	        }
	
	        // A null holder leaves the row as inflated or as last bound.
	        if(holder == null) return row;
	        
	        String strFileNm = holder.getName();
	        String strGubun = holder.getData();
            
	        TextView tvDescription = (TextView)row.findViewById(R.id.tvDescription);
            tvDescription.setText(strGubun);  
            
            TextView tvFileNm = (TextView)row.findViewById(R.id.tvFile);
            tvFileNm.setText(strFileNm);
            
            CheckBox checkBox = (CheckBox)row.findViewById(R.id.checkboxFile);
            // The tag is reset to the current file name on every bind, so a recycled checkbox's
            // listener always reads the file it now shows.
            checkBox.setTag(strFileNm);
            
            ImageView ivThumnail = (ImageView)row.findViewById(R.id.ivThumnail);
            ImageView ivFolder = (ImageView)row.findViewById(R.id.ivFolder);
            
            // Folder and parent entries are recognised by comparing the data with the localised
            // labels, so every other entry must carry a numeric size here.
            if(strGubun.equals(Lib.act_covimobileapp.getString(R.string.lbl_folder)) || strGubun.equals(Lib.act_covimobileapp.getString(R.string.lbl_up))) {
            	checkBox.setVisibility(CheckBox.INVISIBLE);
            	ivThumnail.setVisibility(ImageView.INVISIBLE);
            	ivFolder.setVisibility(ImageView.VISIBLE);
            } else {
            	String strExt = Lib.SegmentGet(strFileNm, Lib.enmgSegment.ExtensionOnly).toLowerCase(Locale.US);//확장자명
	        	checkBox.setVisibility(CheckBox.VISIBLE);
	        	ivFolder.setVisibility(ImageView.INVISIBLE);

	        	// A non-numeric value or one above Integer.MAX_VALUE throws NumberFormatException,
	        	// which the catch below logs, leaving the row partly bound.
	        	int iFileSize = Integer.parseInt(strGubun);
	        	String strViewFileSize = Lib.FormattedFileSize(iFileSize);	//용량
            	tvDescription.setText(strViewFileSize);
	        	
	        	if(Arrays.asList(extension_img).contains(Lib.SegmentGet(strFileNm, Lib.enmgSegment.ExtensionOnly).toLowerCase(Locale.US)))
		        {
	            	BitmapFactory.Options options = new BitmapFactory.Options();
	            	// Decodes at 1/16 of the width and height, e.g. a 4096x3072 image comes back
	            	// as 256x192, which is then stretched to 60x60 regardless of aspect ratio.
	            	options.inSampleSize = 16;
                	Bitmap bm = BitmapFactory.decodeFile(holder.getPath(), options);
                	// If the file cannot be decoded, decodeFile gives null and the thumbnail is
                	// cleared rather than left showing a recycled image.
                	ivThumnail.setImageBitmap(bm == null ? null : Bitmap.createScaledBitmap(bm, 60, 60, true));
                	ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(Arrays.asList(extension_av).contains(strExt))
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.avi));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
		        else if(Arrays.asList(extension_sound).contains(strExt))
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.mp3));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(Arrays.asList(extension_doc).contains(strExt)) //확장자가 doc, docx인 경우
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.docx));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(Arrays.asList(extension_xls).contains(strExt)) //확장자가 xls, xlsx인 경우
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.xlsx));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(Arrays.asList(extension_ppt).contains(strExt)) //확장자가 ppt, pptx인 경우
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.pptx));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(strExt.equals("pdf"))
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(strExt.equals("txt"))
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.text));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
	        	else if(strExt.equals("hwp"))
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.hwp));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
		        else if(strExt.equals("zip"))
		        {
	        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.zip));
	        		ivThumnail.setVisibility(ImageView.VISIBLE);
		        }
		        else
		        {
	        		// Extensions outside every table hide the thumbnail instead of clearing it.
	        		ivThumnail.setVisibility(ImageView.INVISIBLE);
		        }
            }
            
            // 동적으로 생성됨으로써 Toggle이 되기 때문에 클릭 된  list의 컨트롤만 상태를 유지 해야 한다.
            // hashmap의 containsKey를 가지고 판단
			if(this.hashmapCheckbox.containsKey(checkBox.getTag().toString()) == true)
				checkBox.setChecked(true);
			else
				checkBox.setChecked(false);
			
            // Restoring the checked state above never changes the map even if a recycled view
            // still has an older listener. Checking an already-present key and unchecking an
            // absent one both do nothing there.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The button is shown on every newly checked file but hidden only when the
					// last checked file is removed, so its visibility follows whether the map is
					// empty.
					if(isChecked == true) {
						if(hashmapCheckbox.containsKey(buttonView.getTag().toString()) == false) {
							UpFileList.UploadBtnView(true);
							hashmapCheckbox.put(buttonView.getTag().toString(), (CheckBox)buttonView);
						}
					} else {
						if(hashmapCheckbox.containsKey(buttonView.getTag().toString()) == true) {
							hashmapCheckbox.remove(buttonView.getTag().toString());

							if(hashmapCheckbox.size() == 0) {
								UpFileList.UploadBtnView(false);
							}
						}
					}
				}
			});
            // Each checkbox is kept once; a recycled view's checkbox is already here.
            if (!this.listCheckbox.contains(checkBox)) this.listCheckbox.add(checkBox);
        }
        catch(Exception e)
        {
        	// Any failure while binding is only logged, and the row is still returned with
        	// whatever was set before the failure.
        	Lib.WriteLog(TAG, "getView| catch:" + e.toString());
        }
        
        return row;
    }
}
