/*
 * Lets the user browse external storage, tick files and upload them to a server under a session
 * id, collecting the outcome in the two strings of Lib.getResultLast. onCreate reads limits and
 * filters from the intent extras, reopens the last used folder and fills the list through
 * ListFill; tapping a folder or ".." row refills it. The upload button checks the file count and
 * total size, then a worker thread walks the checked rows, splits any file over 4,096,000 bytes
 * into pieces and sends each through FileUpload while a timer animates the progress message.
 * FileUpload posts one multipart request per file or piece and appends result entries;
 * getMediaInfo and GetDuration supply the video thumbnail or audio description attached to media
 * files.
 */
package co.kr.ixlevia.misquare.js;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import co.kr.ixlevia.misquare.js.Lib.enmgSegment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: 업로드 파일 선택
 */

public class UpFileList extends ListActivity {
    
    private String TAG = "UpFileList";
    
	/**
	 * sWaitMsg holds the animated progress text shared by the timer task and the UI thread;
	 * sExtFilter is stored upper-cased so ListFill can compare it with upper-cased extensions.
	 */
	private String sSessionId = "",sWaitMsg = "", sExtFilter="", sFilenameFilter="";
	/**
	 * The folder currently listed, reassigned on each navigation.
	 */
	private File file = null;
	private UpFileListAdapter adapter = null;	
	private ProgressDialog progressDialog = null;
	private TextView tvTitle = null;
	private Timer timer = null;	
	private AlertDialog.Builder alertDialog = null;	
	/**
	 * Static so UploadBtnView can reach the button without an instance; each onCreate overwrites
	 * it with its own view.
	 */
	private static ImageButton ibUpload;	
	/**
	 * Limits from the intent: iMaxCount and iCurrentCount are file counts, iMaxFileSize and
	 * iCurrentFileSize byte totals for the whole upload, iLimitFileSize the per-file byte limit
	 * and iLimitFileName the longest allowed name, the last two applied in ListFill.
	 */
	private static int iMaxCount,iCurrentCount,iMaxFileSize,iLimitFileSize,iCurrentFileSize,iLimitFileName;
	/**
	 * Finished files for the progress bar; FileUpload raises it once per whole file and once per
	 * final piece, never for thumbnails.
	 */
	private int iTotalUploadCount = 0;	
	
	/**
	 * Expects the extras SessionID, MaxCount, CurrCount, FileExtFilter, FileNameFilter,
	 * MaxFileSize, LimitFileSize, CurrFileSize and LimitFileName; FileExtFilter must be present
	 * because it is upper-cased straight away.
	 */
	public void onCreate(Bundle savedInstanceState) {
	    	    
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 최근 앱 목록(Task Manager > Recent Windows)에 화면이 표시되지 않도록 함
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.up_filelist_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.up_filelist_title);
		tvTitle = (TextView) findViewById(R.id.tvFileTitle);
		
		Bundle extras = getIntent().getExtras();
		
		sSessionId = extras.getString("SessionID");
		iMaxCount = extras.getInt("MaxCount");
		iCurrentCount = extras.getInt("CurrCount");
		sExtFilter = extras.getString("FileExtFilter").toUpperCase(Locale.US);
		sFilenameFilter = extras.getString("FileNameFilter");
		iMaxFileSize = extras.getInt("MaxFileSize");
		iLimitFileSize = extras.getInt("LimitFileSize");
		iCurrentFileSize = extras.getInt("CurrFileSize");
		iLimitFileName = extras.getInt("LimitFileName");

		// Resets the shared result pair to empty strings so the += appends in FileUpload start
		// from "" rather than from null.
		Lib.setResultLast(new String[2]);
		Lib.getResultLast()[1] = ""; Lib.getResultLast()[0] = "";
		
        // Horizontal style so the bar can show files done; its maximum is set by the worker to the
        // number of checked rows.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.lbl_inprogress));
        progressDialog.setMessage(getString(R.string.msg_wait));
        
        String sRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String sLocation = sRoot;
        
        // 마지막으로 사용한 폴더, 없으면 SDCard 루트로
        try {
        	// setting_fol_last is written by FileUpload with the folder of the last sent file; an
        	// empty value or any exception while reading it falls back to the storage root.
        	sLocation = Lib.act_covimobileapp.sharedPref.getString("setting_fol_last", sRoot).toString();
        	if(sLocation.equals("")) sLocation = sRoot; 
        } catch (Exception e) {
        	sLocation = sRoot;
        }        
        file = new File(sLocation);
 
        // A saved folder that no longer exists, or a path that names a file, also falls back to
        // the root.
        if(!file.exists() || file.isFile()) { file = new File(sRoot); }
        
        ListFill(file); 
        
        alertDialog = new AlertDialog.Builder(this);
        // The OK button only closes the dialog; the builder is reused for both limit messages by
        // setting its message before each show.
        alertDialog.setPositiveButton(R.string.lbl_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {      
            }
        });
        
        ibUpload = (ImageButton) findViewById(R.id.ibUpload);
        ibUpload.setOnClickListener(new View.OnClickListener() {   
        	public void onClick(View v) {
        		Lib.WriteLog(TAG, "onCreate| Upload onClick");
        		// CoviMobileApp.UpdateClose runs before any check, as it does in
        		// onPrepareOptionsMenu.
        		CoviMobileApp.UpdateClose();
        		
            	// Rows are matched to ticked boxes by name through hashmapCheckbox, so iTotal
            	// spans the whole list, folders and ".." included.
            	int iTotal = UpFileList.this.adapter.getCount();
            	
            	// 업로드 첨부파일 수 검사
            	if((UpFileList.this.adapter.hashmapCheckbox.size() + iCurrentCount) > iMaxCount)
            	{
            		// Example: with iMaxCount 5, iCurrentCount 3 and three boxes ticked, 3 + 3 >
            		// 5, so the message shows and nothing is sent.
            		alertDialog.setMessage(String.format(getString(R.string.msg_fileupload_maxnum),iMaxCount));
                	alertDialog.show();
                	return; 
            	}
            	
        		// 업로드 파일 용량 산정
            	int iAddFileSize = 0; 
            	// Sums the lengths of the ticked files, each cast to int; a failure on one row is
            	// logged and that row adds nothing.
            	for(int i=0;i<iTotal;i++)
            	{
            		try {
            			if(UpFileList.this.adapter.hashmapCheckbox.containsKey(UpFileList.this.adapter.getItem(i).getName())){
            				String ffile = UpFileList.this.adapter.getItem(i).getPath();
            				iAddFileSize += (int) new File(ffile).length();
                    	}
            		} catch (Exception ex) {
            			Lib.WriteLog(TAG, "onCreate| Upload onClick| catch(업로드 파일 용량 계산): " + ex.toString());
            		}
            	}

            	// 업로드 첨부파일 전체 용량 검사
            	if(iCurrentFileSize + iAddFileSize > iMaxFileSize)
            	{
            		// Example: iCurrentFileSize 8,000,000 plus 3,000,000 ticked bytes against
            		// iMaxFileSize 10,000,000 gives 11,000,000, over the limit, so the message
            		// shows and nothing is sent.
            		alertDialog.setMessage(String.format(getString(R.string.msg_fileupload_maxsize),Lib.FormattedFileSize(iMaxFileSize)));
            		alertDialog.show();
            		return;
            	}

            	// With nothing ticked the click ends here.
            	if (UpFileList.this.adapter.hashmapCheckbox.size() > 0)                 			
        		{
            		// 업로드 첨부파일 수 검사
                	if(UpFileList.this.adapter.hashmapCheckbox.size() + iCurrentCount > iMaxCount)
                	{
                		return;
                	}
                	
                    // While the dialog is open a further click starts no second upload.
                    if(!progressDialog.isShowing()) {
                    	new Thread(new Runnable() {
		        			public void run() {
		        				timer = new Timer();
		        		        timer.schedule(new TimerTask() {
		        		            public void run() {
										// After a 1024 ms delay and then every 1024 ms the message
										// gains a dot; once it holds four they are removed, so "X"
										// runs "X.", "X..", "X...", "X....", then "X" again.
										if(sWaitMsg.equals("")) sWaitMsg = getString(R.string.msg_wait);
		        		            	if(sWaitMsg.indexOf("....") == -1) sWaitMsg += "."; 
		        		            	else sWaitMsg = sWaitMsg.replace("....","");
		        		            	// Dialog text is changed on the UI thread, hence the
		        		            	// hand-off.
		        		            	runOnUiThread(new Runnable() {      								                      		
		        						public void run() {
		        							progressDialog.setMessage(sWaitMsg);				
		        		            	}});
		        		            }
		        		        }, 1024, 1024);
		        			}
                    	}).start();   
                    	
                    	progressDialog.setProgress(0);
                    	progressDialog.show();
                    	
                    	// i is a field of the runnable so the runOnUiThread callbacks below can
                    	// log the current row.
                    	new Thread(new Runnable() {
                    		int i = 0; 
		        			public void run() {
		        				Boolean bThumbFlag = false;
		        				String sPath = null, sFileExt = null, sFilePath = null;		        				
		        				// Extensions that trigger getMediaInfo, compared upper-case.
		        				String[] sMedia = { "AMR", "MP3", "MPEG", "MP4", "3GA", "3GP", "AVI" };
		        				long iFileSize = 0;
		        				// The bar's maximum is the number of ticked names, matching how
		        				// iTotalUploadCount grows.
		        				progressDialog.setMax(UpFileList.this.adapter.hashmapCheckbox.size());
		        				for(i=0;i<iTotal;i++)
		                    	{
		        					try {
		        						if(UpFileList.this.adapter.hashmapCheckbox.containsKey(UpFileList.this.adapter.getItem(i).getName()))
		        						{
		        							sPath = UpFileList.this.adapter.getItem(i).getPath();            			

		        							sFileExt = Lib.SegmentGet(sPath, enmgSegment.ExtensionOnly); 
		        							
		        							File ffile = new File(sPath);
		        							sFilePath = "";
		        							
		        							// 멀티미디어 파일이면 썸네일/미디어 정보 조회
            								if(Arrays.asList(sMedia).contains(sFileExt.toUpperCase(Locale.US)))
	            							{        									
            									// sFilePath becomes "V:" plus a thumbnail path, "M:"
            									// plus mime and duration, "" or "Error"; it is
            									// passed as sThumPath to every FileUpload for this
            									// file.
            									sFilePath = getMediaInfo(sPath);
	            							}
		        							
		        							iFileSize = ffile.length();
		        							
		        							// 파일이 4MB 넘나 검사
		        							boolean bFileChunk = false;
		        							// Files above 4000*1024 = 4,096,000 bytes go up in
		        							// pieces made by Lib.FileChunk; each piece is sent
		        							// with the whole file's size, not its own.
		        							if(iFileSize > 4000*1024)
		        							{
		        								bFileChunk = true; 
		        								String[] sChunkFiles = Lib.FileChunk(sPath, 4000*1024);
		        								boolean bSent = true;
		        								
		        								for(int i=0;i<sChunkFiles.length;i++)
		        								{
		        									Boolean bFinal = false; 
		        									// Only the last piece carries bFinal true, which is
		        									// when FileUpload records and counts the file; if a
		        									// file splits into three pieces, the first two are
		        									// sent with ChunkFinal=false.
		        									if(i == (sChunkFiles.length - 1)) bFinal = true; 
		        									// After a chunk fails the rest, the final one included, are not sent.
		        									if(bSent) bSent = FileUpload(sChunkFiles[i], bFinal, sFilePath, (int) iFileSize);
		        									// Each chunk file is removed once it has been sent or skipped,
		        									// so only the source file remains.
		        									new File(sChunkFiles[i]).delete();
		        								}
		        			            		
		        			            		if(Arrays.asList(sMedia).contains(sFileExt.toUpperCase(Locale.US)))
		        			            		{
		        			            			// A video thumbnail goes up after the file with its
		        			            			// own path as sThumPath and size 0, so FileUpload
		        			            			// adds no result entry for it; the jpg is then
		        			            			// deleted.
		        			            			if(sFilePath.startsWith("V:"))
		        			            			{
		        			            				FileUpload(sFilePath.replaceFirst("V:", ""), false, sFilePath.replaceFirst("V:", ""), 0);
		        			            				new File(sFilePath.replaceFirst("V:", "")).delete();
		        			            			}
		        			            		}
		        			            		
		        								// Progress reflects files finished so far, updated
		        								// on the UI thread.
		        								runOnUiThread(new Runnable() {
	        										public void run() {
	        											Lib.WriteLog(TAG, "FileUpload| runOnUiThread(분할): setProgress | i:" + i + ", totalcount: " + iTotalUploadCount);
	        											progressDialog.setProgress(iTotalUploadCount);
	        										}});
		        							}
		        							if(!bFileChunk)
		        							{
		        								// A file at or under the threshold goes up whole
		        								// with bFinal false; FileUpload counts it because
		        								// its name lacks ".chunk".
		        								FileUpload(sPath, false, sFilePath, (int) iFileSize);
		        								
		        								if(Arrays.asList(sMedia).contains(sFileExt.toUpperCase(Locale.US)))
		        			            		{
		        			            			if(sFilePath.startsWith("V:"))
		        			            			{
		        			            				FileUpload(sFilePath.replaceFirst("V:", ""), false, sFilePath.replaceFirst("V:", ""), 0);
		        			            				new File(sFilePath.replaceFirst("V:", "")).delete();
		        			            			}		        			            			
		        			            		}
		        								
		        								runOnUiThread(new Runnable() {
	        										public void run() {
	        											Lib.WriteLog(TAG, "FileUpload| runOnUiThread(분할아님): setProgress | i:" + i + ", totalcount: " + iTotalUploadCount);
	        											progressDialog.setProgress(iTotalUploadCount);
	        										}});
		        							} 
		        						}
		        					} catch (Exception e) {
			        				    // A failure on one ticked row is logged and the loop moves
			        				    // on to the next.
			        				    Lib.WriteLog(TAG, "onCreate|Upload onClick| catch: " + e.toString());
			        				}
		                    	}
		        				
		        				// Stops the dot animation, closes the dialog and ends the screen;
		        				// the outcome stays in Lib.getResultLast.
		        				timer.cancel();
		            			progressDialog.dismiss();
		            			
		            			UpFileList.this.finish();
		        			}
                    	}).start();               	                
                    }
        		}
        	}
        });
     
	}
	
	/**
	 * Rebuilds the list for a folder: sub-folders first and files after, each group sorted, with a
	 * ".." row on top. Folder rows carry the folder label as data and file rows their byte length,
	 * which onListItemClick uses to tell them apart. If listFiles returns null the loop throws,
	 * the catch logs it and the list holds at most the ".." row.
	 */
	private void ListFill(File file) {
        File[] files = file.listFiles();        
        tvTitle.setText(getString(R.string.lbl_folder_name) + ": " + file.getName());        
        List<UpFileListHolder> fileList = new ArrayList<UpFileListHolder>();
        List<UpFileListHolder> itemList = new ArrayList<UpFileListHolder>();
        
        try {
            for (File filex : files) { 
                if (filex.isDirectory()) {
                	fileList.add(new UpFileListHolder(filex.getName(),getString(R.string.lbl_folder),filex.getAbsolutePath()));	
                } 
                else 
                {
                	String sFileNameFilter = filex.getName();
                	boolean bExtFilter = false;
                	
                	// 지정된 파일 확장자 필터 유무
            		if(sExtFilter.indexOf(Lib.SegmentGet(sFileNameFilter, enmgSegment.ExtensionOnly).toUpperCase(Locale.US)) > -1)
            		{
            			bExtFilter = true; 
            		}
            		else if (filex.length() > iLimitFileSize )
            		{
            			bExtFilter = true; 
            		}
            		else if (filex.getName().length() > iLimitFileName )
            		{
            			bExtFilter = true; 
            		}
            		else 
            		{
            			// Otherwise sFilenameFilter is split on dots and the file is hidden if its
            			// name without extension contains any non-empty piece: with "tmp.bak",
            			// "old_bak_copy.txt" is hidden because "old_bak_copy" contains "bak".
            			String[] sFileFilter = sFilenameFilter.split("\\.");
            			for (int i=0;i<sFileFilter.length;i++)
            			{
            				if (!sFileFilter[i].equals("") && sFileNameFilter.replace("." + Lib.SegmentGet(sFileNameFilter, enmgSegment.ExtensionOnly), "").indexOf(sFileFilter[i]) != -1)
            				{
            					bExtFilter = true;
            					break;
            				}
            			}
            		}
            		
                	if(!bExtFilter) itemList.add(new UpFileListHolder(filex.getName(), (filex.length() + ""), filex.getAbsolutePath()));
                }
            }
        } catch(Exception e) {
        	Lib.WriteLog(TAG, "ListFill| catch:" + e.toString());
        }
         
        // Uses UpFileListHolder's natural order for each group before files are appended after
        // folders.
        Collections.sort(fileList);
        Collections.sort(itemList);
        fileList.addAll(itemList);
         
        // The ".." entry is left out in a folder named "sdcard" and at the root, which has no parent.
        if(!file.getName().equalsIgnoreCase("sdcard") && file.getParent() != null)
        	fileList.add(0, new UpFileListHolder("..", getString(R.string.lbl_up), file.getParent()));
         
        // Replaces the adapter, so the upload click only sees the rows of the folder now shown.
        adapter = new UpFileListAdapter(this, R.layout.up_filelist_view, fileList);
        this.setListAdapter(adapter);
    }
	
	/**
	 * Only rows whose data is the folder or up label navigate, hiding the upload button; file rows
	 * are left to the adapter.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        UpFileListHolder item = adapter.getItem(position);
        
        if(item.getData().equalsIgnoreCase(getString(R.string.lbl_folder)) || item.getData().equalsIgnoreCase(getString(R.string.lbl_up))){
            ibUpload.setVisibility(View.INVISIBLE); file = new File(item.getPath());
            ListFill(file);            
        }
    }
	
	/**
	 * Posts one file or piece as multipart/form-data to the Uri_Upload address plus the session
	 * id, with ChunkFinal in the query. Returns true when sending and reading the response raise
	 * no exception; the response is only logged. On failure it logs, shows a dialog and returns
	 * false, which stops the remaining pieces of a split file.
	 */
	private boolean FileUpload (String sPath, boolean bFinal, String sThumPath, int iFileSize) {
		Lib.WriteLog(TAG, "FileUpload| sPath: " + sPath + ", bFinal: " + bFinal + ", sThumPath: " + sThumPath + ", iFileSize: " + iFileSize);
		String sUrl = getString(R.string.Uri_Upload) + sSessionId;		
		String lineEnd = Lib.sgLineEnd;
		String boundary =  "*****";
		String twoHyphens = "--";
				
		try {			
			// 파일 경로 저장
			SharedPreferences.Editor editor = Lib.act_covimobileapp.sharedPref.edit();
            // Remembers the sent file's folder so the next onCreate reopens it.
            editor.putString("setting_fol_last", Lib.SegmentGet(sPath, enmgSegment.FolderHierarchy));
            editor.commit();
            		
			FileInputStream mFileInputStream = new FileInputStream(new File(sPath));
            URL connectUrl = new URL(sUrl + "&ChunkFinal=" + bFinal);
		
			// HttpURLConnection 생성
			HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
            
            // A length of 0 selects the default chunk size, so the body is streamed instead of
            // buffered whole.
            conn.setChunkedStreamingMode(0);
            
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			// body 작성
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);					
			// The filename field gets the name URL-encoded in UTF-8, and the same encoded form
			// goes into the result strings.
			String sFI = URLEncoder.encode(Lib.SegmentGet(sPath, enmgSegment.FileNameAndExt),"UTF-8");

			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";" + "filename=\"" + sFI + "\"" + lineEnd);
			dos.writeBytes(lineEnd);

			// Copies the file in blocks of at most 1 MB sized by available(); the loop ends when
			// read returns 0 or -1.
			int bytesAvailable = mFileInputStream.available();
			int maxBufferSize = 1024 * 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
			
			// file 전송
			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = mFileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
			}
			
			// Ends the part and writes the closing boundary "--*****--".
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush(); // finish upload...
			dos.close();

			// 서버 응답 읽기
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = rd.readLine()) != null)
				builder.append(line + "\n");
			rd.close();

			mFileInputStream.close();
			
			Lib.WriteLog(TAG,"FileUpload| sPath: " + sFI);
			Lib.WriteLog(TAG,"FileUpload| ====== end =====");
			Lib.WriteLog(TAG,"FileUpload| " + builder.toString());
			
			// Only whole files and the final chunk add an entry to the result lists. [0] gets
			// "sessionId|" per file; [1] gets "name@@size|", "V:$$name@@size|" for video, or
			// "M:mime mm:ss$$name@@size|" for audio.
			if (sFI.indexOf(".chunk") == -1) {
				// A thumbnail upload passes its own path as sThumPath, so it adds no result entry and is not counted.
				if (!sThumPath.equals(sPath)) {
					Lib.getResultLast()[0] += sSessionId + "|";
					
					if (sThumPath.equals("") || sThumPath.equals("Error")) 
					{
						Lib.getResultLast()[1] += sFI + "@@" + iFileSize + "|";
					} 
					else
					{
						if (sThumPath.startsWith("V:")) Lib.getResultLast()[1] += "V:$$" + sFI + "@@" + iFileSize + "|";
						if (sThumPath.startsWith("M:")) Lib.getResultLast()[1] += sThumPath + "$$" + sFI + "@@" + iFileSize + "|";
					}
					iTotalUploadCount ++;
				}
			}
			else if (bFinal)
			{
				// 마지막 분할 파일 이름에서 원래 파일 이름 복원
				String sBaseName = sFI.split("\\.chunk")[0];
				String sFileExt = sBaseName.substring(sBaseName.lastIndexOf("_") + 1);
				sFI = sBaseName.substring(0, sBaseName.lastIndexOf("_"));
				sFI += "." + sFileExt;
				
				Lib.getResultLast()[0] += sSessionId + "|";
				
				if (sThumPath.equals("") || sThumPath.equals("Error")) 
				{
					Lib.getResultLast()[1] += sFI + "@@" + iFileSize + "|";
				} 
				else
				{
					if (sThumPath.startsWith("V:")) Lib.getResultLast()[1] += "V:$$" + sFI + "@@" + iFileSize + "|";
					if (sThumPath.startsWith("M:")) Lib.getResultLast()[1] += sThumPath + "$$" + sFI + "@@" + iFileSize + "|";
				}
			}			
			// Counts a split file once its last piece is through; whole files were counted above,
			// as they pass bFinal false.
			if (bFinal) iTotalUploadCount ++;
			return true;
            
		} catch (Exception e) {
			String sException = e.toString();
			Lib.WriteLog(TAG, "FileUpload| catch:" + sException);
			Lib.DlgShow(getString(R.string.lbl_fail), sException, this);
			return false;
		}	
	}
	
	/**
     * getMediaInfo
     * @description 동영상이면 썸네일(jpg)을 저장하고, 소리면 mime 타입과 길이를 조회
     * @param sFilePath
     * @return 동영상일 경우 "V:" + 썸네일 경로, 소리일 경우 "M:" + mime 길이, 없으면 "", 오류 시 "Error"
     */
    private String getMediaInfo(String sFilePath)
    {    	    	
    	// Looks the name up among MediaStore videos first, then audio, matching only on display
    	// name.
    	OutputStream outstrem = null;
    	String sResult = "";
    	
		try {			
				Cursor cursor = getBaseContext().getContentResolver().query(
				    	    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				    	    new String[] { MediaStore.Video.Media._ID },
				    	    MediaStore.Video.Media.DISPLAY_NAME + " = ?",
				    	    new String[]{Lib.SegmentGet(sFilePath, enmgSegment.FileNameAndExt)},
				    	    null);
				
				if(cursor.getCount() != 0)
		    	{
					cursor.moveToFirst();
						Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(    
					    	getBaseContext().getContentResolver(),
					        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)), MediaStore.Video.Thumbnails.MICRO_KIND,    
					        null);    
							cursor.close();
					
							// The thumbnail sits beside the video with its extension swapped:
							// "/x/clip.mp4" gives "/x/clip.jpg".
							String sPath = sFilePath.substring(0, sFilePath.lastIndexOf(".")) + ".jpg";
							File fileCacheItem = new File(sPath);    
				        	// A file of that name is the user's own: it is neither overwritten nor sent.
				        	if (!fileCacheItem.createNewFile()) return "";
				        	outstrem = new FileOutputStream(fileCacheItem);    
				        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstrem);
				        	
	                    return "V:"+ sPath;
		    	} else
		    	{
		    		cursor.close();
			    		Cursor cursor2 = getBaseContext().getContentResolver().query(
			    	    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	    new String[] { MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION },
			    	    MediaStore.Audio.Media.DISPLAY_NAME + " = ?",
			    	    new String[]{Lib.SegmentGet(sFilePath, enmgSegment.FileNameAndExt)},
			    	    null);
			    		if(cursor2.getCount() != 0)
				    	{
	                    	cursor2.moveToFirst();
	                    	// Example: mime "audio/mpeg" with DURATION 125400 yields "M:audio/mpeg
	                    	// 02:05".
	                    	String sMime = cursor2.getString(cursor2.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)) 
	                    				   + " " + 
	                    				   GetDuration(cursor2.getString(cursor2.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
	                    	cursor2.close();
	                    	
	                    	return "M:" + sMime;
				    	} else
				    	{
				    		cursor2.close();    			
				    	}
		    	}		
		} catch (Exception e) {
			Lib.WriteLog(TAG, "getMediaInfo| catch:" + e.toString());
			// Any exception here yields "Error", which FileUpload treats like having no media
			// info.
			sResult = "Error";
		} finally{
			// Closes the thumbnail stream on the video path; on the other paths outstrem is null
			// and the exception from close is swallowed.
			try{    
	        	outstrem.close();    
	        }catch(Exception e){
	        	
	        }    
		}	
		
		return sResult;
    }
    
    /**
	 * GetDuration
	 * @description 멀티미디어 길이 반환 
	 * @param sDuration 길이(밀리초)
	 * @return String 분:초
	 */
    private String GetDuration(String sDuration) 
    {
	    // Turns milliseconds into seconds with two decimals, half up: 125400 gives 125.40, at
	    // least 60, so "02:05"; 45670 gives 45.67, whose digits before the point give "00:45".
	    // Minutes are not capped, so 3,600,000 gives "60:00".
	    BigDecimal duration = new BigDecimal(sDuration);
	    BigDecimal thousand = new BigDecimal("1000");
	    duration = duration.divide(thousand,2,BigDecimal.ROUND_HALF_UP);	    
	    String sTime = "";
	    if (duration.intValue() >= 60) 
	    {
	    	int iTotalSeconds = duration.intValue();
	    	String minutes = String.format("%02d", iTotalSeconds / 60);
	    	String seconds = String.format("%02d", iTotalSeconds % 60);
	    	sTime = minutes + ":" + seconds;
	    } else {
	    	sDuration = duration.toString();
	    	sTime = "00:" + String.format("%02d", Integer.parseInt(sDuration.substring(0, sDuration.indexOf("."))));	    		    
	    }
	    
	    return sTime;   	    
	}
    
    /**
     * Acts on the button saved by the latest onCreate, letting other code show it again after
     * navigation hid it.
     */
    public static void UploadBtnView(boolean bViewMode) {
    	if(bViewMode) ibUpload.setVisibility(View.VISIBLE);
    	else ibUpload.setVisibility(View.INVISIBLE);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {    	
		// Calls CoviMobileApp.UpdateClose each time the menu is about to show, then keeps the
		// default menu handling.
		CoviMobileApp.UpdateClose();		
		return super.onPrepareOptionsMenu(menu);
	}
}
