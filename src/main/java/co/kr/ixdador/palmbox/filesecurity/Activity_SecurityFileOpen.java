/*
 * Opens a file from a URL under the restrictions the caller requests. onCreate shows a warning
 * when Wi-Fi, mobile data or Bluetooth will be blocked, then start() validates the intent extras
 * and runs DoAsyncTask. The task downloads the file into a private temp folder off the UI thread,
 * sets the requested save-as watch, and builds a view intent. On success, onPostExecute applies
 * the clipboard, screen-capture and radio blocks, and showListDlg lets the user pick a viewer app.
 * onDestroy undoes every block and watcher and turns radios back on, so every exit path goes
 * through finish().
 */
package co.kr.ixdador.palmbox.filesecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import co.kr.ixdador.palmbox.filesecurity.net.HTTP_Request;
import co.kr.ixdador.palmbox.filesecurity.view.MyProgressBar;
import co.kr.ixdador.palmbox.filesecurity.view.applist.AppInfo;
import co.kr.ixdador.palmbox.filesecurity.view.applist.AppListDlg;
import co.kr.ixdador.security.OrgFileOB;
import co.kr.ixdador.security.SCLib;
import co.kr.ixdador.security.SaveAsSDCardOB;
import co.kr.ixdador.security.mdm.MDM_BlueTooth;
import co.kr.ixdador.security.mdm.MDM_Network;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

public final class Activity_SecurityFileOpen extends Activity {

	private static final String TAG = "Activity_SecurityFileOpen";
	private MyProgressBar m_pgrDlg = null;
	private SaveAsSDCardOB m_SDDeleteOB = null;
	private OrgFileOB m_orgFileOB = null;

	/**
	 * Bit mask built from the FLAG_FILEOPEN_* constants below and read from EXTRA_FILEOPEN_OPTION;
	 * each feature is tested with a mask-and-compare in DoAsyncTask.
	 */
	private int m_iFileOpenOption = 0;
	private String m_strFileURL = "";
	private String m_strLocalFile = "";
	/**
	 * Last path segment of the URL, derived in start() only while still null; its extension
	 * decides whether the server must be asked for the real name.
	 */
	private String m_strExtraFileName = null;
	private String m_strFileEXT = null;

	private MDM_BlueTooth m_mdmBlueToothe = null;
	private MDM_Network m_mdmNetwork = null;

	/**
	 * Radio states captured just before blocking, so onDestroy turns back on only the radios that
	 * were on beforehand.
	 */
	private boolean m_bBluetoothON = false;
	private boolean m_bWifiON = false;
	private boolean m_bMobileON = false;

	/**
	 * True when the extension from the URL's last segment is supported; when false, doInBackground
	 * asks the server for the file name instead.
	 */
	private boolean m_bEXTCheck = false;
	/**
	 * Set only by a result with request code 3 and consumed by onRestart; while false, any restart
	 * finishes the activity.
	 */
	private boolean m_bMarketReuslt = false;

	/**
	 * Set when doSCBlock or doCBBlock returns 1; onDestroy calls the matching stop and clean only
	 * while its flag is false.
	 */
	private boolean m_bAleadySC = false;
	private boolean m_bAleadyCB = false;

	public static final String VIEWER_NAME = "DaView Indy";

	/** Extra file url */
	public static final String	EXTRA_FILE_URL	= "EXTRA_FILE_URL";

	/** Usable secure file open options */
	public static final String EXTRA_FILEOPEN_OPTION = "EXTRA_FILEOPEN_OPTION";

	/** Refuse to open while an SD card is mounted */
	public static final String EXTRA_SDCARD_CHECK = "EXTRA_SDCARD_CHECK";

	/** Functions disabled while the file is open */
	public static final String EXTRA_WIFI_BLOCK = "EXTRA_WIFI_BLOCK";
	public static final String EXTRA_MOBILEDATA_BLOCK = "EXTRA_MOBILEDATA_BLOCK";
	public static final String EXTRA_BLUETOOTH_BLOCK = "EXTRA_BLUETOORH_BLOCK";

	/**
	 * Flags combine by OR; for example 0x5 requests the screen-capture block and the save-as
	 * watch, but no clipboard block, since 0x5 & 0x2 is 0. FLAG_FILEOPEN_ALL is 1|2|4.
	 */
	public static final int FLAG_FILEOPEN_NONE = 0x0;
	public static final int FLAG_FILEOPEN_SCREENCAPTURE = 0x1;
	public static final int FLAG_FILEOPEN_CLIPBOARD = 0x2;
	public static final int FLAG_FILEOPEN_AS_SAVE = 0x4;
	public static final int FLAG_FILEOPEN_ALL = 0x7;

	private AlertDialog m_dlgWarning = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getView());
		// A fresh launch warns or starts the download. A recreated instance only re-shows the
		// viewer list saved by onSaveInstanceState, because the download is already done.
		if(savedInstanceState == null) {
			String strMsg = createMsg();
			if(strMsg != null) {
				// OK dismisses the warning and starts the work; backing out cancels with
				// RESULT.CANCEL, so nothing is downloaded or blocked.
				m_dlgWarning = new AlertDialog.Builder(this).setMessage(strMsg).setTitle("Warning").setPositiveButton("확인", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_dlgWarning.dismiss();
						start();
					}
				}).setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT.CANCEL);
						finish();
					}
				}).create();
				m_dlgWarning.show();
			} else {
				start();
			}
		}else {
			boolean bShow = savedInstanceState.getBoolean("SHOW_DLG", false);
			if(bShow) {
				m_strLocalFile = savedInstanceState.getString("FILE");
				showListDlg();
			}
		}
	}

	private void start() {
		// The URL and option extras are required; a missing one ends the activity with its own
		// result code before any controller or download exists.
		if (!getIntent().hasExtra(EXTRA_FILE_URL)) {
			setResult(RESULT.EXTRA_FILEURL);
			finish();
			return;
		}

		if (!getIntent().hasExtra(EXTRA_FILEOPEN_OPTION)) {
			setResult(RESULT.EXTRA_OPTION);
			finish();
			return;
		}

		// The SD-card check applies only when the caller asks for it. A mounted card ends the
		// activity with SDCARD_MOUNT before anything is blocked.
		boolean bCheck = getIntent().getBooleanExtra(EXTRA_SDCARD_CHECK, false);
		if (bCheck && SDCardUtil.isMountSDCard()) {
			setResult(RESULT.SDCARD_MOUNT);
			finish();
			return;
		}	
	
		// Bluetooth control
		m_mdmBlueToothe = new MDM_BlueTooth(this);
		// Wifi / mobile data control
		m_mdmNetwork = new MDM_Network(this);

		m_strFileURL = getIntent().getStringExtra(EXTRA_FILE_URL);
		m_iFileOpenOption = getIntent().getIntExtra(EXTRA_FILEOPEN_OPTION,	FLAG_FILEOPEN_NONE);

		if(m_strExtraFileName ==  null) {
			int iPos = m_strFileURL.lastIndexOf(File.separator) + 1;
			int iLength = m_strFileURL.length();
			m_strExtraFileName = m_strFileURL.substring(iPos, iLength);
		}

		String strExs = MyFileUile.getFileExtension(m_strExtraFileName);

		Log.d(TAG, "onCreate, m_strFileURL : " + m_strFileURL);
		Log.d(TAG, "onCreate, m_strExtraFileName : " + m_strExtraFileName);
		Log.d(TAG, "onCreate, strExs : " + strExs);

		// Extension taken from the URL is supported
		if (MyFileUile.getSupportExs(strExs) != null) {
			m_strFileEXT = strExs;
			m_bEXTCheck = true;
			new DoAsyncTask().execute();
		} else {
			m_bEXTCheck = false;
			new DoAsyncTask().execute();
		}
	}

	private LinearLayout getView() {
		LinearLayout linear =  new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setBackgroundColor(Color.parseColor("#00666666"));
		return linear;
	}

	private AppListDlg m_dlgAppList = null;

	/**
	 * Shows the viewer chooser for m_strLocalFile. Every way of leaving it except the rotation
	 * case deletes the downloaded file and finishes with a result.
	 */
	private void showListDlg() {
		m_dlgAppList = new AppListDlg(this, MyFileUile.getViewList(), m_strLocalFile);
		m_dlgAppList.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Selected app;
				AppInfo appInfo = ((AppListDlg) dialog).m_SelectAppInfo;

				if (appInfo != null) {
					// Already install
					if (appInfo.IS_INSTALL) {
						System.out.println("TRACE : " + m_strLocalFile );
						System.out.println("TRACE : " + new File(m_strLocalFile).exists());

						// Watches the downloaded file for the chosen app before launching it;
						// onDestroy stops this watcher.
						m_orgFileOB = new OrgFileOB(m_strLocalFile, appInfo.strName);
						m_orgFileOB.startWatching();

						// Need install
					} else {
						if(m_strLocalFile != null && !m_strLocalFile.equals("")) {
							new File(m_strLocalFile).delete();
						}
						setResult(RESULT.NOT_FOUNG_VIEWER);
						finish();
						return;
					}

					// Launches the chosen viewer explicitly by package and activity with request
					// code 1; returning from it does not set m_bMarketReuslt, so onRestart
					// finishes this activity.
					ComponentName cn = new ComponentName(appInfo.strPackage, appInfo.strActivity);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setComponent(cn);
					intent.setDataAndType(Uri.fromFile(new File(m_strLocalFile)), appInfo.strDataType);
					startActivityForResult(intent, 1);

				// Dismiss cacel
				} else {
					// onStop and onSaveInstanceState call setScreenRotation(true) before
					// dismissing; when it reads true here, the file is kept and the activity stays
					// open.
					if(m_dlgAppList.getScreenRoatation()) {
						return;
					}else {
						// delete local file;
						if(m_strLocalFile != null && !m_strLocalFile.equals("")) {
							new File(m_strLocalFile).delete();
						}
						setResult(RESULT.SELECT_CANCEL);
						finish();
					}
				}
			}
		});

		// Cancel, such as the back key, always deletes the download and reports SELECT_CANCEL.
		m_dlgAppList.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Canceled
				// delete local file;
				if(m_strLocalFile != null && !m_strLocalFile.equals("")) {
					File cacheFile = new File(m_strLocalFile);
					cacheFile.delete();
				}
				setResult(RESULT.SELECT_CANCEL);
				finish();
			}
		});
		m_dlgAppList.show();
	}

	/**
	 * Downloads into <parent of files dir>/PBTemp and returns the new path. Runs on the task's
	 * background thread, and any network error propagates to doInBackground.
	 */
	private String doDownload(String url) throws Exception {
		// Temp folder create
		String strTempFolder = this.getFilesDir().getParentFile()
				.getAbsolutePath();
		File tempFolder = null;
		tempFolder = new File(strTempFolder + "/PBTemp");
		tempFolder.mkdirs();
		// Delete 0byte file temp folder
		File fileList[] = new File(strTempFolder + "/PBTemp")
				.listFiles();
		// Removes zero-length files left in the folder; files with content are kept.
		for (int i = 0; fileList != null && i < fileList.length; i++) {
			long fileLen = fileList[i].length();
			Log.d(TAG, "doDownload, delete : " + fileList[i].getName()
					+ ", len : " + fileLen);
			if (fileLen == 0) {
				fileList[i].delete();
			}
		}
		// Change permission 775
		MyFileUile.filePermissonChange(new File(strTempFolder
				+ "/PBTemp"), 0775);
		// The name is the current time in milliseconds followed by m_strFileEXT, which must
		// already be set by start() or doInBackground.
		String file = strTempFolder + "/PBTemp"
				+ File.separator + System.currentTimeMillis() + m_strFileEXT;

		Log.d(TAG, "doDownload, file : " + file);

		// Writes the response body to the path; the path is returned only if this call does not
		// throw.
		HTTP_Request.getResultStream(url, file);
		return file;
	}

	/**
	 * Returns null when the file is missing or its permission change fails, which onPostExecute
	 * reports as NOT_SUPPORT. Throws "-4" when no MIME type is known for m_strFileEXT.
	 */
	private Intent fileOpenAct(String path)	throws Exception {
		File file = new File(path);

		// Check the local file exist;
		if (!file.exists()) {
			Log.d(TAG, "fileOpenAct, file, not exists");
			return null;
		}

		// Change permission 775
		try {
			MyFileUile.filePermissonChange(file, 0775);
		} catch (Exception e) {
			Log.d(TAG, "fileOpenAct, Exception : " + e.getMessage());
			return null;
		}

		String strDataType = null;
		String fileName = file.getName();
		int idx = fileName.lastIndexOf(".");

		if (idx != -1) {
			strDataType = fileName.substring(idx);
		}

		// The MIME type comes from m_strFileEXT, so the substring found from the file name above
		// is replaced here.
		strDataType = MyFileUile.getSupportExs(m_strFileEXT);

		if (strDataType == null) {
			throw new Exception("-4");
		}

		Log.d(TAG, "fileOpenAct, strDataTypa : " + strDataType);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), strDataType);

		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult, call");

		// Only request code 3 marks a return that should re-show the chooser; the viewer launch
		// uses 1.
		if (requestCode == 3) {
			m_bMarketReuslt = true;
		}
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart, call : " + m_bMarketReuslt);
		super.onRestart();
		// When not coming back from request code 3, finishing here runs onDestroy, which lifts the
		// blocks after the viewer is left.
		if (!m_bMarketReuslt) {
			finish();
			return;
		}
		showListDlg();
		m_bMarketReuslt = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing with the rotation flag set keeps the dismiss listener from deleting the file
		// or finishing.
		if(m_dlgAppList !=  null && m_dlgAppList.isShowing()) {
			m_dlgAppList.setScreenRotation(true);
			m_dlgAppList.dismiss();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// CB block stop
		if (!m_bAleadyCB) {
			// Stopping runs for a block whose flag is false, including a block that was never
			// requested.
			SCLib.stopCBBlock();
			SCLib.cleanCBBlock();
		}
		// SC block stop
		if (!m_bAleadySC) {
			SCLib.stopSCBlock();
			SCLib.cleanSCBlock();
		}

		// Saveas sdcard file delete
		if (m_SDDeleteOB != null) {
			// Stops the save-as watcher started by doInBackground and drops the reference.
			m_SDDeleteOB.stopOB();
			m_SDDeleteOB = null;
		}

		// Executed original file watching stop
		if (m_orgFileOB != null) {
			m_orgFileOB.stopWatching();
			m_orgFileOB = null;
		}

		// ProgressDialog close
		try {
			if (m_pgrDlg != null) {
				if (m_pgrDlg.isShowing()) {
					m_pgrDlg.dismiss();
					m_pgrDlg = null;
				}
			}
		} catch (Exception e) {
		}

		// warnning dlg close
		try {
			if(m_dlgWarning != null && m_dlgWarning.isShowing()) {
				m_dlgWarning.dismiss();
				m_dlgWarning = null;
			}
		}catch(Exception e) {}

		// BlueTooth enable
		Log.d(TAG, "onDestroy, m_bBluetoothON : " + m_bBluetoothON);
		// The no-argument setEnable is always called first; setEnable(true) follows only when
		// Bluetooth was on before blocking. The null check covers instances that never ran
		// start().
		if (m_mdmBlueToothe != null) {
			m_mdmBlueToothe.setEnable();
			if (m_bBluetoothON)
				m_mdmBlueToothe.setEnable(true);
		}

		// MobileData enable
		Log.d(TAG, "onDestroy, m_bMobileON : " + m_bMobileON);
		if (m_mdmNetwork != null) {
			m_mdmNetwork.setMobileEnable();
			if (m_bMobileON) {
				m_mdmNetwork.setMobileEnable(true);
			}
		}

		// Wifi enable
		Log.d(TAG, "onDestroy, m_bWifiON : " + m_bWifiON);
		if (m_mdmNetwork != null) {
			m_mdmNetwork.setEnable();
			if (m_bWifiON) {
				m_mdmNetwork.setEnable(true);
			}
		}
	}

	/**
	 * Builds the warning from the three block extras in a fixed order; for example, Wi-Fi and
	 * Bluetooth give "Wi-Fi, Bluetooth", and none returns null, so no dialog is shown.
	 */
	private String createMsg() {
		String strRet = "";
		if(getIntent().getBooleanExtra(EXTRA_WIFI_BLOCK, false)) {
			strRet += "Wi-Fi";
		}
		if(getIntent().getBooleanExtra(EXTRA_MOBILEDATA_BLOCK, false)) {
			if(!strRet.equals("")) {
				strRet += ", ";
			}
			strRet += "3G/4G";
		}
		if(getIntent().getBooleanExtra(EXTRA_BLUETOOTH_BLOCK, false)) {
			if(!strRet.equals("")) {
				strRet += ", ";
			}
			strRet += "Bluetooth";
		}
		if(strRet.equals("")) {
			return null;
		}
		// The joined list goes into the fixed Korean warning sentence about functions that will be
		// disabled.
		return "파일 오픈 시 " + strRet + "의 기능은 비활성화 됩니다.";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the chooser state and file path for the recreated instance, then dismisses with
		// the rotation flag so the dismiss listener keeps the file.
		try {
			if(m_dlgAppList !=  null && m_dlgAppList.isShowing()) {
				outState.putBoolean("SHOW_DLG", true);
				outState.putString("FILE", m_strLocalFile);
				m_dlgAppList.setScreenRotation(true);
				m_dlgAppList.dismiss();
			}
		}catch(Exception e) {}
	}


	/**
	 * Shows a progress dialog and does the download and save-as setup in the background. It
	 * returns a RESULT code that onPostExecute acts on.
	 */
	class DoAsyncTask extends AsyncTask<Void, Integer, Integer> {
		private Intent m_intent = null;

		@Override
		protected void onPreExecute() {
			m_pgrDlg = MyProgressBar.show(Activity_SecurityFileOpen.this,
					"Loading..",
					"Loading..", false, false, null);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress 1 sets the downloading title and 2 the applying-security title; other
			// values leave the title unchanged.
			if(values[0] == 1) {
				m_pgrDlg.setTitle("다운로드 중");
			}else if(values[0] == 2) {
				m_pgrDlg.setTitle("보안적용 중");
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Log.d(TAG, "onCreate, doInBackground call");
			// Check local file ext support;
			try {
				publishProgress(1);
				// Without a supported URL extension, the server file name decides support; an
				// unsupported one ends with NOT_SUPPORT before any download.
				if (!m_bEXTCheck) {
					String strSrcFileName = HTTP_Request.getFileName(m_strFileURL);
					Log.d(TAG, "getResult, NOT_SUPPORT : " + strSrcFileName);
					String strExs = MyFileUile.getFileExtension(strSrcFileName);
					if (MyFileUile.getSupportExs(strExs) == null) {
						Log.d(TAG, "getResult, NOT_SUPPORT : " + strExs);
						return RESULT.NOT_SUPPORT;
					}
					m_strFileEXT = strExs;
				}
				// Any failure in the lookup or download, including ones that are not network
				// errors, is reported as NETWORK_ERROR.
				m_strLocalFile = doDownload(m_strFileURL);
			} catch (ConnectException e) {
				e.getStackTrace();
				Log.d(TAG, "getResult, ConnectException : " + e.getStackTrace().toString());
				return RESULT.NETWORK_ERROR;
			} catch (UnknownHostException e) {
				e.getStackTrace();
				Log.d(TAG, "getResult, UnknownHostException : " + e.getStackTrace().toString());
				return RESULT.NETWORK_ERROR;
			} catch (IOException e) {
				Log.d(TAG, "getResult, IOException : " + e.getStackTrace().toString());
				e.printStackTrace();
				return RESULT.NETWORK_ERROR;
			} catch (Exception e) {
				Log.d(TAG, "getResult, Exception : " + e.getStackTrace());
				e.printStackTrace();
				return RESULT.NETWORK_ERROR;
			}
			
			// The save-as watcher is only needed when the option has bit 0x4, for example options
			// 0x4 or 0x7.
			publishProgress(2);
			// Save-as option: watch the SD card
			if ((m_iFileOpenOption & Activity_SecurityFileOpen.FLAG_FILEOPEN_AS_SAVE)
					== Activity_SecurityFileOpen.FLAG_FILEOPEN_AS_SAVE) {

				m_SDDeleteOB = new SaveAsSDCardOB(
						Activity_SecurityFileOpen.this);
				m_SDDeleteOB.run();
			}
			
			try {
				// A "-4" message means no MIME type was found and becomes NOT_SUPPORT; any other
				// exception becomes EXCEPTION.
				m_intent = fileOpenAct(m_strLocalFile);
			} catch (Exception e) {
				e.printStackTrace();
				if ("-4".equals(e.getMessage())) {
					return RESULT.NOT_SUPPORT;
				} else {
					return RESULT.EXCEPTION;
				}
			}
			return RESULT.SUCCESS;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			try {
				if (m_pgrDlg != null) {
					if (m_pgrDlg.isShowing()) {
						m_pgrDlg.dismiss();
						m_pgrDlg = null;
					}
				}
			} catch (Exception e) {
			}
			// Blocks are applied only on SUCCESS. Their order does not matter, because onDestroy
			// undoes each one independently.
			if (result == RESULT.SUCCESS) {
			
				// Copy & Paste block start
				if ((m_iFileOpenOption & Activity_SecurityFileOpen.FLAG_FILEOPEN_CLIPBOARD)
						== Activity_SecurityFileOpen.FLAG_FILEOPEN_CLIPBOARD) {
					// Executed only over API level 11 (Honeycomb 3.0)
					if (Build.VERSION.SDK_INT > 10) {
						// Copy & paute block
						m_bAleadyCB = SCLib.doCBBlock(getApplicationContext()) == 1;
						Log.d(TAG, "onPostExecute, doCBBlock: " + m_bAleadyCB);
					}
				}

				// Screen capture block start
				if ((m_iFileOpenOption & Activity_SecurityFileOpen.FLAG_FILEOPEN_SCREENCAPTURE)
						== Activity_SecurityFileOpen.FLAG_FILEOPEN_SCREENCAPTURE) {
					// Screen capture block
					m_bAleadySC = SCLib.doSCBlock(getApplicationContext()) == 1;
					Log.d(TAG, "onPostExecute, doSCBlock : " + m_bAleadySC);
				}
				
				// Wifi block start
				if (getIntent().getBooleanExtra(EXTRA_WIFI_BLOCK, false)) {
					// Wifi enable
					Log.d(TAG, "onPostExecute, WIFI_BLOCK");
					// The current radio state is read before disabling, so onDestroy can restore
					// it.
					m_bWifiON = ((WifiManager) getSystemService(WIFI_SERVICE))
							.isWifiEnabled();
					m_mdmNetwork.setDisable();
				}

				// 3G/4G data bloack start
				if (getIntent().getBooleanExtra(EXTRA_MOBILEDATA_BLOCK, false)) {
					Log.d(TAG, "onPostExecute, EXTRA_MOBILEDATA_BLOCK");
					// Mobile data enable
					m_bMobileON = m_mdmNetwork.isMobileDataEnable();
					// Mobile data des able
					m_mdmNetwork.setMobileDisable();
				}

				// Bluetooth block start
				// BlueTooth block
				if (getIntent().getBooleanExtra(EXTRA_BLUETOOTH_BLOCK, false)) {
					Log.d(TAG, "onPostExecute, EXTRA_BLUETOOTH_BLOCK");
					// BluToothe enable
					m_bBluetoothON = BluetoothAdapter.getDefaultAdapter()
							.isEnabled();
					m_mdmBlueToothe.setDisable();
				}

				// File open progress
				try {
					// A null intent means the file was missing or its permission change failed.
					// Finishing then also runs onDestroy, which lifts the blocks just applied.
					if(m_intent == null) {
						setResult(RESULT.NOT_SUPPORT);
						finish();
					}else {
						showListDlg();
					}
				} catch (Exception e) {
					// 선택한 작업이 안된경우 tempiten delete;
					new File(m_strLocalFile).delete();
					setResult(RESULT.EXCEPTION);
					finish();
				}
			} else {
				// File down appError
				setResult(result);
				// Failure codes from doInBackground go back to the caller unchanged.
				finish();
			}
		}
	}
}
