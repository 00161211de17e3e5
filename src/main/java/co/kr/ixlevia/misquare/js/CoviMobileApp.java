/*
 * Runs a web portal inside a WebView and wraps it with device checks, a session-inactivity timer
 * and native file handling. On start, the activity asks the server whether the device is
 * registered (REGCHK). It then builds the WebView and validates the device and app version (VLD).
 * It applies the returned policy and opens the login page, a push link or an automatic login. Back
 * presses walk a history stack kept in Lib.stg rather than the WebView's own history, and a second
 * press within 2048 ms closes the app. A Timer ticks every 1024 ms and counts idle ticks in a
 * static counter; touches, scrolling and page loads reset it, and with the auto-logout policy the
 * activity finishes when the count passes the server limit. Page scripts reach native code through
 * the "HybridApp" bridge to download, upload, take photos, record, convert documents or close.
 * Results return through onActivityResult or the two AsyncTasks, which call the page's
 * DrawImageTable function.
 */
package co.kr.ixlevia.misquare.js;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CoviMobileApp extends Activity
{
	private static String TAG = "CoviMobileApp";
	public WebView webvw = null; @SuppressWarnings("unused") private ProgressBar progressBar = null;
	private ProgressDialog progressDialog = null; 
	@SuppressWarnings("unused")
	private TextView txtvw_status = null; 
	/**
	 * One Timer reference is shared by the startup status-dot animation and the inactivity
	 * checker. Each ConnOpen or TimerReset replaces it with a new instance, because a cancelled
	 * java.util.Timer cannot be scheduled again.
	 */
	private static Timer timer; 
	/**
	 * Counts idle ticks of the inactivity timer. It is static so the static UpdateClose and
	 * ResetClose can zero it. TimerReset, onDestroy and touch or scroll activity also reset it.
	 */
	private static int int_finish_cnt = 0;
	/**
	 * Upload limits in bytes, set by FlSelCam and FlSelRec from megabyte values and read later by
	 * AsyncTaskFileUpload. For example, 10 MB becomes 10 * 1024 * 1024 = 10485760. Values of 2048
	 * MB or more exceed int range and wrap negative.
	 */
	private static int igCurrFileSize; private static int igLimitFileSize; private static int igMaxFileSize;
	private final Handler handler = new Handler(); 
	private PowerManager.WakeLock wakeLock = null; 
	public SharedPreferences sharedPref = null; private SharedPreferences sharedPref_pol = null;
	/**
	 * Set when the activity is launched with a "groupLink" extra. The first load of the main page
	 * then redirects to sgPushGWLink, and onPageStarted or onPageFinished clears the flag so the
	 * redirect happens once.
	 */
	private boolean bgStartedPushClick = false; 
	/**
	 * Marks that an automatic login is pending. goLogIn loads the login page, and onPageFinished
	 * sees the flag, clears it and injects the credential script, so the script only runs after
	 * the login page has loaded.
	 */
	private boolean bgStartAutoLogin = false;
	/**
	 * Set just before an external viewer opens a downloaded file. onResume consumes it to restart
	 * the inactivity timer and delete temporary files.
	 */
	private boolean bgAfterFileView = false;
	/**
	 * iLogoutTime is the idle limit in timer ticks, about one second each, taken from the server's
	 * LogOutAutoTimeLimit. dategProgressShownAt is stamped on every page start.
	 */
	private String sgUserID_db = ""; @SuppressWarnings("unused") private String sgPushGWLink = ""; @SuppressWarnings("unused") private String sgLoginID = ""; private int iLogoutTime = 0; private Date dategProgressShownAt = null;
	public Date getProgressShownAt(){return dategProgressShownAt;}
	public void setProgressShownAt(Date dategProgressShownAt){this.dategProgressShownAt = dategProgressShownAt;}
	private String sgUriPre = "";
	public String getUriPrev() { return sgUriPre; }
	/**
	 * Records the current page in sgUriPre and also pushes it onto the shared back-history stack
	 * Lib.stg. It skips about:blank and javascript: URLs, and URLs ending in "#". An empty string
	 * makes the substring call throw; that is caught and logged, and the value is still stored.
	 */
	public void setUriPrev(String sgUriPre){
		if (sgUriPre.indexOf("about:blank") == -1 && sgUriPre.indexOf("javascript:") == -1)
		{
			try
			{
				if (!sgUriPre.substring(sgUriPre.length() - 1, sgUriPre.length()).equals("#"))
					Lib.stg.push(sgUriPre);
			}
			catch(Exception ex){
				Lib.WriteLog(TAG, "setUriPrev|catch:" + ex.toString());
			}
		}
		this.sgUriPre = sgUriPre;
	}
	/**
	 * Last sampled WebView scroll offset. The inactivity tick treats a change in it as user
	 * activity.
	 */
	private int igScrolYPre = 0;
	public int getScrollYPre(){ return igScrolYPre; }
	public void setScrollYPre(int igScrolYPre){this.igScrolYPre = igScrolYPre;}
	/**
	 * Static so another class can request a timer restart through setCloseTimerReset. onResume
	 * consumes the flag by cancelling and re-creating the inactivity timer.
	 */
	private static boolean bgCloseTimerReset = false; 
	public static void setCloseTimerReset(boolean bgCloseTimerReset) { CoviMobileApp.bgCloseTimerReset = bgCloseTimerReset; }
	/**
	 * Policy flags filled in by UriLoad from the VLD response; later calls such as goLogIn, the
	 * download task and the inactivity tick read them.
	 */
	private boolean bgPol_SpecExplicit = false; private boolean bgPol_DocToImg = false; private static boolean bgTempFileClear = false; private boolean gbPol_AutoLogin = false; private boolean gbPol_AutoLogout = false; private boolean gbPol_UniqueID = false;
	public boolean getPol_SpecExplicit() { return bgPol_SpecExplicit; } public void setPol_SpecExplicit(boolean bgPol_SpecExplicit) { this.bgPol_SpecExplicit = bgPol_SpecExplicit; }
	public boolean getPol_DocToImg() { return bgPol_DocToImg; } public void setPol_DocToImg(boolean bgPol_DocToImg) { this.bgPol_DocToImg = bgPol_DocToImg; }
	public static boolean getTempFileClear() { return bgTempFileClear; } public static void setTempFileClear(boolean bgTempFileClear) { CoviMobileApp.bgTempFileClear = bgTempFileClear; }
	public boolean getPol_AutoLogIn() { return gbPol_AutoLogin; } public void setPol_AutoLogIn(boolean gbPol_AutoLogin) { this.gbPol_AutoLogin = gbPol_AutoLogin; }
	public boolean getPol_AutoLogout() { return gbPol_AutoLogout; } public void setPol_AutoLogout(boolean gbPol_AutoLogout) { this.gbPol_AutoLogout = gbPol_AutoLogout; }
	public boolean getPol_UniqueID() { return gbPol_UniqueID; } public void setPol_UniqueID(boolean gbPol_UniqueID) { this.gbPol_UniqueID = gbPol_UniqueID; }

	@Override
	public void onStart() { Lib.WriteLog(TAG, "onStart"); super.onStart(); }	
	
	@Override
	public void onRestart() { Lib.WriteLog(TAG, "onRestart"); super.onRestart(); }
	
	@Override
	public void onResume() { 
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it. Each
		// flag is cleared before its timer work, so a repeated resume does not repeat it.
		Lib.WriteLog(TAG, "onResume"); 
		super.onResume();
		if(webvw!=null) CookieSyncManager.getInstance().startSync();
		if (bgAfterFileView){
			bgAfterFileView = false; TimerReset(); Lib.TempFileDel(getBaseContext());
		}
		if (bgCloseTimerReset){
			bgCloseTimerReset = false; timer.cancel(); TimerReset();
		}
	}
	
	@Override
	public void onPause() { 
		Lib.WriteLog(TAG, "onPause"); 
		super.onPause();
		if(webvw!=null) CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onStop() { Lib.WriteLog(TAG, "onStop"); super.onStop(); }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Lib.WriteLog(TAG, "onCreate");
		Intent intent = getIntent();
		if(intent.getStringExtra("groupLink") != null)
		{
			sgPushGWLink = intent.getStringExtra("groupLink");
			bgStartedPushClick = true;
		}

		super.onCreate(savedInstanceState); 
		// FLAG_SECURE must be set on the window before content is shown to keep it out of
		// screenshots and the recent-apps preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); 				//Secure방식 : 스크린캡쳐 방지
		CookieSyncManager.createInstance(getBaseContext());
        
		try{
			Lib.act_covimobileapp = this;
			Setting.act_covimobileapp = this;
			
			String retval = DeviceRegChk();
			if (retval.contains("Error") || retval.contains("REG") || retval.contains("CAND"))
				return;
			
			Lib.CreateFolder(getBaseContext());
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			sharedPref_pol = this.getSharedPreferences("Mi-Square-JS", Context.MODE_PRIVATE);

			// When no language is stored ("" or "-1"), it is derived from the device's display
			// language. For example, "korean" contains "ko", so "0" (Korean) is saved; "english"
			// does not, so "1" (English) is saved.
			String userLanguage = java.util.Locale.getDefault().getDisplayLanguage().toLowerCase(java.util.Locale.US);
			String set = sharedPref.getString("set_lng", "").toString(); //0:한국어,1:영어
			if (set.equals("-1") || set.equals("")){
				if (userLanguage.indexOf("ko") > -1 || userLanguage.indexOf("한국어") > -1) 
					set = "0";
				else
					set = "1";
				sharedPref.edit().putString("set_lng", set).commit();
			}
			
			if (set.equals("0")) Lib.enmLanguage = Lib.enmgLanguage.Korean; else Lib.enmLanguage = Lib.enmgLanguage.English;
			Lib.LocaleSet(getBaseContext(), Lib.enmLanguage); 
			sharedPref_pol.edit().putString("DeviceID", Lib.DeviceIDGet(Lib.enmgDeviceID.Any, getBaseContext())).commit();
			
	        // Android requires requestFeature before setContentView and throws if the order is
	        // reversed.
	        getWindow().requestFeature(Window.FEATURE_PROGRESS);
			
			setContentView(R.layout.covimobileapp); 
			txtvw_status = (TextView)findViewById(R.id.text01);
			WebvwIni();

			setProgressShownAt(new Date());
			SetUserAgent();
			ConnOpen();
        }
        catch(Exception ex){
        	Lib.WriteLog(TAG, "onCreate| catch:" + ex.toString()); 
        }
	}
	
	@Override
	@SuppressLint("Wakelock")
	public void onDestroy() { 
		// Releases the partial wake lock acquired in onPageFinished, which otherwise stays held
		// for the whole activity lifetime.
		Lib.WriteLog(TAG, "onDestroy");
		if (wakeLock != null){ wakeLock.release(); wakeLock = null; }
		int_finish_cnt = 0; Lib.FinishPrepare(this, getBaseContext());
		super.onDestroy(); 
	}
	
	@Override
	public void onBackPressed()
	{
		Lib.WriteLog(TAG, "onBackPressed");
		try{
			if (!webvw.getUrl().toUpperCase(java.util.Locale.US).contains(getString(R.string.Uri_check_main)))
				Lib.forward.push(webvw.getUrl());
		}catch(Exception ex){
			Lib.WriteLog(TAG, "onBackPressed| catch:" + ex.toString());
		}
		ActionBack();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		Lib.WriteLog(TAG, "onActivityResult| code:" + requestCode + ", result:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data); 
		String strUrl = "";
		try
		{
			switch (requestCode) 
			{
				///기기등록
				case 1:
					if (resultCode == RESULT_OK)
					{
						// If the registration screen reports the platform as "Denied", the
						// activity finishes and the process exits.
						if (data.getStringExtra("Plf") != null)
						{
							if(data.getStringExtra("Plf").equals("Denied")){
								finish();
								Lib.WriteLog(TAG, "onActivityResult CASE1 -지원하지 않는 플랫폼으로 종료 ---------- finish");
								System.exit(-1);
								return;
							}
						}
						
						// Builds the REG request body as a brace-delimited list of unquoted keys
						// and quoted values, in the same form DeviceRegChk and DeviceVld send.
						strUrl = strUrl + "{";
						strUrl = strUrl + "DvcId:\"" + data.getStringExtra("DeviceID") + "\",";
						strUrl = strUrl + "Uid:\"" + data.getStringExtra("USER_ID") + "\",";
						strUrl = strUrl + "Pwd:\"" + data.getStringExtra("USER_PWD") + "\",";
						strUrl = strUrl + "Brnd:\"" + Build.MODEL + "\",";
						// Capitalises the first letter of the brand, so "samsung" becomes
						// "Samsung". An empty brand would throw here, which the outer catch logs.
						String ven = Build.BRAND; ven = ven.substring(0, 1).toUpperCase(java.util.Locale.US) + ven.substring(1);
						strUrl = strUrl + "Ven:\"" + ven + "\",";
						strUrl = strUrl + "Os:\"Android\",";
						strUrl = strUrl + "OsFullName:\"Android\",";
						strUrl = strUrl + "VerNm:\"" + Build.VERSION.RELEASE + "\",";
						strUrl = strUrl + "VerCd:\"" + Build.ID + "\",";
						strUrl = strUrl + "Note:\"" + data.getStringExtra("Note") + "\",";
						String Lng = java.util.Locale.getDefault().getLanguage().toLowerCase(java.util.Locale.US);
						// Only a device language of exactly "en" is sent as en-US. Every other
						// language, such as "ja", is sent as ko-KR.
						if(Lng.equals("en")) strUrl = strUrl + "Lng:\"en-US\""; else strUrl = strUrl + "Lng:\"ko-KR\"";
						strUrl = strUrl + "}";
						
						// Lib.HtpPst marks connection failures by returning text containing
						// "F:CONN:". Every outcome below shows a dialog with the Finish action, so
						// the app closes after registration is requested.
						String Response = Lib.HtpPst(getString(R.string.Uri_Vld2), Integer.parseInt(getString(R.string.Uri_PORT)), "REG", strUrl);
						
						if(Response.contains("F:CONN:")){
							Lib.DlgShow(getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail), getString(R.string.msg_device_cand_error), Lib.enmgAction.Finish);
						}
						else{
							JSONObject jobj = new JSONObject(Response);
							// Status names must match Lib.enmgResp constants. An unknown name
							// makes valueOf throw, and the outer catch logs it without showing a
							// dialog.
							Lib.enmgResp Status = Lib.enmgResp.valueOf(jobj.getString("Status"));
							
							switch (Status)
							{
								case Candidated:
									Lib.DlgShow(getString(R.string.lbl_request) + " " + getString(R.string.lbl_complete), getString(R.string.msg_device_cand_complete), Lib.enmgAction.Finish); break;
								case Duplication:
									Lib.DlgShow(getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail), getString(R.string.msg_device_cand_duplication), Lib.enmgAction.Finish); break;
								case Invalid:
									Lib.DlgShow(getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail), getString(R.string.msg_device_cand_invalid), Lib.enmgAction.Finish); break;
								case Error:
									Lib.DlgShow(getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail), getString(R.string.msg_device_cand_error), Lib.enmgAction.Finish); break;
								default:
									Lib.DlgShow(getString(R.string.lbl_request) + " " + getString(R.string.lbl_fail), getString(R.string.msg_device_cand_error), Lib.enmgAction.Finish); break;
							}
						}
					}
					else
					{
						finish();
						Lib.WriteLog(TAG, "onActivityResult CASE1 -기기등록 신청안하고 종료 ---------- finish");
					}
					break;
				case 2: //환경설정으로 부터 정상 복귀
					// Preferences are re-read because the settings screen may have changed the
					// stored login flag and credentials.
					sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					if (Lib.getResultLast()[0] == "RESET")
					{
						startActivityForResult(new Intent(this, Setting.class), 2); //reset 시 팝업을 다시 생성.
					}
					else
					{	
						// Auto-login runs only when the policy allows it, the user enabled it
						// ("1") and the WebView is on the login page. ConnOpen re-validates the
						// device; because bgStartAutoLogin is already true, UriLoad skips its own
						// navigation. doAutoLogIn then injects the credentials.
						if (getPol_AutoLogIn() && sharedPref.getString("set_login", "").equals("1"))
							if (webvw.getUrl().toLowerCase(java.util.Locale.US).indexOf("website/login.aspx") > -1)
							{
								bgStartAutoLogin = true;
								timer.cancel();
								ConnOpen();
								doAutoLogIn(sharedPref.getString("setting_cred_uid", ""), sharedPref.getString("setting_cred_pwd", ""));
							}
					}
					
					if (Lib.getResultLast()[0] == "BACK")
					{
						startActivityForResult(new Intent(this, co.kr.ixlevia.misquare.js.Setting.class), 2); //저장안하고 back누르면 팝업을 다시 생성.
						// Unless the WebView is on about:blank or an authentication page, login is
						// retried with the stored credentials. Otherwise the pending auto-login is
						// cleared and the plain login page opens.
						if (webvw.getUrl().toUpperCase(java.util.Locale.US).indexOf("ABOUT:BLANK") <= -1 && webvw.getUrl().toUpperCase(java.util.Locale.US).indexOf("/AUTHENTICATION") <= -1) 
							goLogIn(sharedPref.getString("setting_cred_uid", ""), sharedPref.getString("setting_cred_pwd", ""));
						else{ bgStartAutoLogin = false; timer.cancel(); goLogIn(null, null); }
					}
					break;
				case 11: //파일업로드
					// The picker leaves '|'-separated paths in result slot 1 and '|'-separated
					// info fields in slot 0. Each path's file name is expected as
					// "<attach>@@<name>". A name without "@@" makes the [1] index throw, and the
					// outer catch then stops processing the remaining files.
					String[] PathArray = Lib.getResultLast()[1].split("\\|");
					String[] InfoArray = Lib.getResultLast()[0].split("\\|");
					
					for (int i = 0; i < PathArray.length; i++)
					{
						String AttachOrig = "";
						String FilePath = "";
						String FilePathEnc = "";
						String FileName = "";
						String FileNameEnc = "";
						String FileNameEncFull = "";
						String FileNameAndExt = "";
						FileName = Lib.SegmentGet(PathArray[i], Lib.enmgSegment.FileNameAndExt);
						
						if (!FileName.equals("")){
							FileNameEnc = FileName.replace('+', ' ');
							FileNameEncFull = FileNameEnc;
							
							AttachOrig = FileNameEncFull.split("\\@@")[0]; //파일식별자$$파일명.확장자
							FileName = FileNameEncFull.split("\\@@")[1];
							
							// Names starting with "V:" or "M:" keep only the part after "$$" and
							// are placed under the folder in InfoArray[i]. For example,
							// "M:ab$$a.jpg@@a.jpg" gives AttachOrig "a.jpg" and FilePath
							// "/<InfoArray[i]>/a.jpg". Other names are placed under
							// InfoArray[1]/InfoArray[2]/file/InfoArray[3].
							if (FileNameEncFull.startsWith("V:") || FileNameEncFull.startsWith("M:"))
							{
								AttachOrig = AttachOrig.substring(AttachOrig.indexOf("$$") + 2, AttachOrig.length());
								FilePath = String.format("/%1$s/%2$s", InfoArray[i], AttachOrig);
							}
							else
							{
								FilePath = String.format("/%1$s/%2$s", InfoArray[1] + "/" + InfoArray[2] + "/file/" + InfoArray[3], AttachOrig);
							}
							FilePathEnc = AttachOrig;
							// Each file is passed to the page as "attach|extension|name|path;",
							// the same record layout AsyncTaskFileUpload sends after a camera
							// upload.
							FileNameAndExt = FilePathEnc + "|" + Lib.SegmentGet(FilePathEnc, Lib.enmgSegment.ExtensionOnly) + "|" + FileName + "|" + FilePath + ";";
							webvw.loadUrl("javascript: DrawImageTable('" + FileNameAndExt + "');");
						}
					}
					break;
				case 80: //사진촬영 후 웹으로 업로드
					// The inactivity timer is restarted first, so returning from the camera counts
					// as activity even when the user cancelled.
					TimerReset();
					if (resultCode == RESULT_CANCELED) return;
					if (resultCode != RESULT_OK){ Lib.DlgShow(getString(R.string.lbl_fail), getString(R.string.msg_camupload_error), this); finish(); Lib.WriteLog(TAG, "onActivityResult CASE80 -사진촬영 후 종료 ---------- finish"); return; }
						try
						{
							// The capture path was set by FlSelCam. A media-scan broadcast makes
							// the new image visible to other apps before the same file is
							// uploaded.
							Uri contentUri = Uri.parse("file://" + Lib.getPath());
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
							getBaseContext().sendBroadcast(mediaScanIntent);
							
							new AsyncTaskFileUpload().execute(Lib.getPath());
						}
						catch (Exception ex){
							Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), this);
						}
					break;
				case 90: //동영상촬영 후 웹으로 업로드 (녹화)
					// Mirrors the camera case. The recording path was set by FlSelRec through
					// Lib.setPath.
					TimerReset();
					if (resultCode == RESULT_CANCELED) return;
					if (resultCode != RESULT_OK){ Lib.DlgShow(getString(R.string.lbl_fail), getString(R.string.msg_recupload_error), this); finish(); Lib.WriteLog(TAG, "onActivityResult CASE90 - 녹음 후 종료 ---------- finish"); return; }
					else
					{
						try
						{
							Lib.WriteLog(TAG, "onActivityResult CASE90 - 녹음 후 1");
							Uri contentUri = Uri.parse("file://" + Lib.getPath());
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
							getBaseContext().sendBroadcast(mediaScanIntent);
							Lib.WriteLog(TAG, "onActivityResult CASE90 - 녹음 후 2 | " + Lib.getPath());
							new AsyncTaskFileUpload().execute(Lib.getPath());
						}
						catch(Exception ex){
							Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), this);
						}
					}
					break;
				case 200:
					TimerReset();
					break;
				case 999: //문서변환 결과
					Lib.WriteLog(TAG, "onActivityResult CASE999: " + resultCode);
					// Converter result codes -9 to -1 each show a failure dialog with the matching
					// Korean message, 0 is logged as success, and any other code is only logged.
					switch (resultCode)
					{
						case -9:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 알 수 없는 오류");
							Lib.DlgShow("변환실패", "알 수 없는 오류", Lib.enmgAction.Null); break;
						case -8:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 뷰어 선택 취소");
							Lib.DlgShow("변환실패", "뷰어 선택 취소", Lib.enmgAction.Null); break;
						case -7:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 취소");
							Lib.DlgShow("변환실패", "취소", Lib.enmgAction.Null); break;
						case -6:
							Lib.WriteLog(TAG, "onActivityResult CASE999: SDCard가 마운트되어 파일을 열 수 없음.");
							Lib.DlgShow("변환실패", "SDCard가 마운트되어 파일을 열 수 없음.", Lib.enmgAction.Null); break;
						case -5:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 지원하는 뷰어가 존재하지 않음");
							Lib.DlgShow("변환실패", "지원하는 뷰어가 존재하지 않음", Lib.enmgAction.Null); break;
						case -4:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 지원하지 않는 파일 형식");
							Lib.DlgShow("변환실패", "지원하지 않는 파일 형식", Lib.enmgAction.Null); break;
						case -3:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 네트워크 에러");
							Lib.DlgShow("변환실패", "네트워크 에러", Lib.enmgAction.Null); break;
						case -2:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 파일 보안 옵션이 존재하지 않음");
							Lib.DlgShow("변환실패", "파일 보안 옵션이 존재하지 않음", Lib.enmgAction.Null); break;
						case -1:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 파일이 존재하지 않음");
							Lib.DlgShow("변환실패", "파일이 존재하지 않음", Lib.enmgAction.Null); break;
						case 0:
							Lib.WriteLog(TAG, "onActivityResult CASE999: 성공"); break;
					}
					break;
			}
		}
		catch(Exception ex){
			Lib.WriteLog(TAG, "onActivityResult| (" + requestCode + ")| catch: " + ex.toString());
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	////*** 기기검증
	////////////////////////////////////////////////////////////////////////////////// 
	private String DeviceRegChk()
	{
		// Sends REGCHK with the device ID. The method returns "Error" on connection or parse
		// failure, "CAND" when the device awaits approval, "REG" when it must register, and the
		// raw server response otherwise. onCreate checks the result for these markers to decide
		// whether to continue.
		String DevID = Lib.DeviceIDGet(Lib.enmgDeviceID.Any, getBaseContext());
		String Response = "";
		
		String Uri_Vld2 = getString(R.string.Uri_Vld2);
		try {	
			Response = Lib.HtpPst(Uri_Vld2, Integer.parseInt(getString(R.string.Uri_PORT)), "REGCHK", "{DvcId:\"" + DevID + "\"}");
			Lib.WriteLog(TAG, "DeviceRegChk| Response: " + Response);
			
			if(Response.indexOf("F:CONN:") > -1){
				Lib.DlgShow(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail), String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name)), Lib.enmgAction.Finish); 
				return "Error";
			}
			
			JSONObject jObjectVld = new JSONObject(Response);
			
			if(!jObjectVld.getBoolean("Registered"))
			{
				sharedPref_pol = this.getSharedPreferences("Mi-Square-JS", Context.MODE_PRIVATE);

				// The "Cnadidated" key is read with the server's spelling. The policy preferences
				// are cleared on both unregistered paths so no earlier policy remains.
				if(jObjectVld.getBoolean("Cnadidated")){
					sharedPref_pol.edit().clear().commit();
					Lib.DlgShow(getString(R.string.lbl_device_candidated), getString(R.string.msg_device_cand_wait), this);
					finish(); return "CAND";
				}
				else{
					sharedPref_pol.edit().clear().commit();
					startActivityForResult(new Intent(this, CoviMobileAppReg.class), 1); return "REG";
				} 
			}
			else
			{
				// The push token is sent to the server when the server has none ("NA") or holds a
				// different one. A null local token is never sent.
				String phoneToken = 
						FirebaseInstanceId.getInstance().getToken();
				
				if(jObjectVld.getString("PushID").toString().equals("NA")){
					if(phoneToken != null) FCMIDService.IdRegHandler(getBaseContext(), phoneToken);
				} else {
					String opt = jObjectVld.getString("PushID").toString();
					if(phoneToken != null && !opt.equals(phoneToken))
						FCMIDService.IdRegHandler(getBaseContext(), phoneToken);
				}
			}
		} catch (Exception ex) {
			Lib.WriteLog(TAG, "DeviceRegChk| catch 2: " + ex.toString());
			// Stores a timestamped failure note under "txtView" in the policy preferences before
			// showing the dialog that finishes the app.
			sharedPref_pol = this.getSharedPreferences("Mi-Square-JS", Context.MODE_PRIVATE);
			Date logdate = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
			String now = sdf.format(logdate).toString();
			sharedPref_pol.edit().putString("txtView", "연결 오류 발생(DeviceRegChk catch 2) | " + now).commit();
			Lib.DlgShow(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail), String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name)), Lib.enmgAction.Finish); 
			Response = "Error";
		}
		return Response;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	////*** 웹뷰초기화 
	//////////////////////////////////////////////////////////////////////////////////
	private ImageView ivBtmHome, ivBtmBack, ivBtmForward, ivBtmRefresh, ivBtmSetting, ivBtmOrganization;
	
	/**
	 * Binds the bottom-bar buttons, the touch listener, WebView settings, the "HybridApp" bridge,
	 * a chrome client for alerts, confirms and progress, and the WebvwClient that routes URLs.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void WebvwIni()
	{		
		Lib.WriteLog(TAG, "WebvwIni");
		
		webvw = (WebView) findViewById(R.id.webview01);
		progressBar = (ProgressBar) findViewById(R.id.prBar);
		
		ivBtmHome = (ImageView)findViewById(R.id.ivBtmHome);
		ivBtmBack = (ImageView)findViewById(R.id.ivBtmBack);
		ivBtmForward = (ImageView)findViewById(R.id.ivBtmForward);
		ivBtmRefresh = (ImageView)findViewById(R.id.ivBtmRefresh);
		ivBtmSetting = (ImageView)findViewById(R.id.ivBtmSetting);
		ivBtmOrganization = (ImageView)findViewById(R.id.ivBtmOrganization);
		
		ivBtmHome.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
			webvw.loadUrl(getString(R.string.Uri_MobileMain));
		}});
		ivBtmBack.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
			onBackPressed();
		}});
		ivBtmForward.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
			// Lib.forward is filled by onBackPressed, so forward is only possible after going
			// back. An empty stack leaves the page unchanged.
			if(!Lib.forward.empty()) webvw.loadUrl(Lib.forward.pop());
		}});
		ivBtmRefresh.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
			webvw.loadUrl(webvw.getUrl());
		}});
		ivBtmOrganization.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
			webvw.loadUrl(getString(R.string.Uri_MobileOrganizationMain));
		}});
		ivBtmSetting.setOnClickListener(new View.OnClickListener(){public void onClick(View view){
			// Settings opens with request code 2, which onActivityResult handles on return.
			startActivityForResult(new Intent(getBaseContext(), Setting.class), 2);
		}});
		
		webvw.setVerticalScrollBarEnabled(true); 
		webvw.setVerticalScrollbarOverlay(true); 
		webvw.requestFocus(View.FOCUS_DOWN);
		
		webvw.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				// Any touch resets the idle counter. Returning false lets the WebView still
				// receive the event for scrolling and clicks.
				if (event.getPointerCount() > 0) UpdateClose();
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) v.requestFocus();
						break;
				}
				return false;
			}
		});
		
		webvw.getSettings().setJavaScriptEnabled(true);
		webvw.getSettings().setSupportZoom(true); 
		webvw.getSettings().setBuiltInZoomControls(true); 
		webvw.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webvw.getSettings().setPluginState(WebSettings.PluginState.ON);
		webvw.getSettings().setLoadWithOverviewMode(true);
		webvw.getSettings().setUseWideViewPort(true);
		webvw.getSettings().setSavePassword(false);
		webvw.getSettings().setSaveFormData(false);
		// Exposes the WebToApp methods to page scripts as window.HybridApp.
		webvw.addJavascriptInterface(new WebToApp(), "HybridApp");
		
		webvw.setWebChromeClient(new WebChromeClient() {
            // JavaScript alerts become short toasts. The result is confirmed at once, so the page
            // script continues without waiting for the user.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
               Toast.makeText(CoviMobileApp.this, message, Toast.LENGTH_SHORT).show();
               result.confirm();
               return true;
            }
    
            // Each dialog path (OK, Cancel or dismissal) resolves the JsResult once. Leaving it
            // unresolved would keep the page's confirm() call blocked.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
            	new AlertDialog.Builder(CoviMobileApp.this).setTitle(getString(R.string.APP_ALERT_TITLE)).setMessage(message)
            	.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			result.confirm(); }
            	}).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			result.cancel(); }
            	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
            		public void onCancel(DialogInterface dialog) {
            			result.cancel(); }
            	}).create().show();
            	return true;
            }
			
			public void onProgressChanged(WebView view, int progress)
			{
				// Progress below 100 shows the bar and exactly 100 hides it.
				if (progress != 100)progressBar.setVisibility(View.VISIBLE); 
				if (progress == 100)progressBar.setVisibility(View.INVISIBLE);
					
				progressBar.setProgress(progress);
			}
		});
        
		webvw.setWebViewClient(new WebvwClient()); 
	}
	
	private void SetUserAgent(){
		Lib.WriteLog(TAG, "SetUserAgent"); 
		try{
			// Appends the " COVI_HYBRID(ANDROID) " marker to the default user agent, so every
			// request from this WebView carries it.
			String ua = webvw.getSettings().getUserAgentString();
			webvw.getSettings().setUserAgentString(ua + " COVI_HYBRID(ANDROID) ");
		}
		catch (Exception ex){ Lib.WriteLog(TAG, "SetUserAgent| catch: " + ex.toString()); }
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** 백
	////////////////////////////////////////////////////////////////////////////////// 
	private void ActionBack()
	{
		Lib.WriteLog(TAG, "ActionBack| 현재페이지:" + webvw.getUrl());
		// Back navigation uses three shared values: the Lib.stg history stack, Lib.dateg (time of
		// the previous back press) and Lib.iBack (0, 1 or 2). Together they decide between loading
		// the previous page, jumping to the main page, or closing after a second press.
		String strLastSeg = ""; long time_interval = 0L; String stgUriCheck = ""; String strLastUri = ""; Date time = null;
		try
		{
			// Upper-case last path segments for which no history step is attempted. Each entry
			// ends with "|", so indexOf(seg + "|") matches whole names such as "LOGIN.ASPX|". An
			// empty segment (null URL) matches "|" and also skips history.
			stgUriCheck = "ABOUT:BLANK|AUTHENTICATION.ASPX|LOGIN.ASPX|DEFAULT.ASPX|";
			strLastUri = webvw.getUrl();
			time = new Date();
			if (strLastUri != null)
			{
				strLastUri = strLastUri.toUpperCase(java.util.Locale.US);
				strLastSeg = Lib.SegmentGet(strLastUri, Lib.enmgSegment.FileNameAndExt);
			}
			if (Lib.dateg != null) time_interval = time.getTime() - Lib.dateg.getTime();
			
			// Going back prefers the cache. onPageFinished restores LOAD_DEFAULT once the page has
			// loaded.
			webvw.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			
			// The first pop discards the current page, which setUriPrev pushed when it loaded.
			// With the stack [A, B] on page B, this pop returns B, and the second pop below
			// returns A, which is loaded.
			String stgUriPrev = Lib.stg.pop();
			Lib.WriteLog(TAG, "ActionBack| POP 페이지:" + stgUriPrev); 
			if (Lib.stg.isEmpty() == false && stgUriPrev.equals("") == false)
			{
				if (strLastUri != null && strLastUri.toUpperCase(java.util.Locale.US).contains(getString(R.string.Uri_MobileMain).toUpperCase(java.util.Locale.US)) == false && stgUriCheck.indexOf(strLastSeg + "|") == -1)
				{
					stgUriPrev = Lib.stg.pop(); //히스토리중 이전 주소를 불러오기 위함.
					if (Lib.dateg != null) //POP Department
					{
						// The window for consecutive back presses is 2048 ms. Inside it, a press
						// with iBack 1 loads the previous page and moves to state 2, and a press
						// with iBack 2 goes to the main page and resets the state.
						if (time_interval < 2048)
							if (Lib.iBack == 1){
								Lib.iBack = 2; Lib.dateg = time; Toast.makeText(this, getString(R.string.msg_back_main), Toast.LENGTH_SHORT).show(); webvw.loadUrl(stgUriPrev); //POP
								return;
							} else if (Lib.iBack == 2){
								Lib.iBack = 0; Lib.dateg = null; 
								webvw.stopLoading(); webvw.loadUrl(getString(R.string.Uri_MobileMain)); //Main페이지 이동중 뒤로가기 2차
								return;
							}
					}
					// An ordinary back step records the press time and sets iBack to 1, so the
					// next press within 2048 ms is treated as a repeat.
					Lib.dateg = time;
					Lib.iBack = 1;
					webvw.loadUrl(stgUriPrev); //POP
					return;
				} ////POP Department
			}
		}
		catch (Exception ex){ Lib.WriteLog(TAG, "ActionBack|catch:" + ex.toString()); }
		
		//남은 히스토리 하나를 버린다.
		if (Lib.stg.isEmpty() == false) Lib.stg.pop();
		
		//히스토리가 없거나 잘못된 히스토리를 가진 상황 OR 뒤로가기 2차에도 뒤로가면 
		if (Lib.dateg != null && time_interval < 2048 && Lib.iBack == 0)
		{
			// Reached when no history step applied: after an exception, or when the history is
			// used up or belongs to an excluded page. A second such press within 2048 ms while
			// iBack is 0 stops loading, prepares shutdown, cancels the timer and closes the
			// activity.
			webvw.stopLoading(); Lib.FinishPrepare(this, getBaseContext());
			ResetClose();
			finish();
			Lib.WriteLog(TAG, "ActionBack -클릭두번으로 종료 ---------- finish");
		}
		else
		{
			// A first press with no history records its time and shows the "press again to exit"
			// toast.
			Lib.iBack = 0; Lib.dateg = time; Toast.makeText(this, getString(R.string.msg_back_finish), Toast.LENGTH_SHORT).show(); //Back Department
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** 앱 최초 기동 및 주소선언까지 
	//////////////////////////////////////////////////////////////////////////////////
	private void ConnOpen()
	{
		// Validates the device and handles the blocking statuses (Unregistered, Disabled,
		// Candidated). For any other valid reply, it starts the status-dot animation and applies
		// the policy through UriLoad. An "Error" reply does neither and leaves the dialogs shown
		// by DeviceVld in charge.
		Lib.WriteLog(TAG, "ConnOpen");
		String Response = "";
		try {
			Response = DeviceVld();
			JSONObject jobj = new JSONObject(Response);
			Lib.enmgResp Status = Lib.enmgResp.valueOf(jobj.getString("Status"));
			
			switch (Status)
			{
				case Unregistered:
					sharedPref_pol.edit().clear().commit();
					// Unregistered devices lose their stored policy and go to the registration
					// screen, whose result returns as request code 1.
					txtvw_status.setText("Unregistered user. Please register your device first."); startActivityForResult(new Intent(this, CoviMobileAppReg.class), 1); return;
				case Disabled:
					sharedPref_pol.edit().clear().commit();
					Lib.DlgShow(getString(R.string.lbl_device_disabled), getString(R.string.msg_device_disabled_desc), this); Lib.WriteLog(TAG, "ConnOpen| Disabled 종료 ---------- finish"); finish(); return; //device_disable
				case Candidated:
					sharedPref_pol.edit().clear().commit();
					Lib.DlgShow(getString(R.string.lbl_device_candidated), getString(R.string.msg_device_cand_wait), this); Lib.WriteLog(TAG, "ConnOpen| Candidated 종료 ---------- finish"); finish(); return; //device_candidated
			}
		} catch (Exception ex) {
			//DeviceVld에다 일부러 Error받도록 했기 때문에 catch에서 아무것도 하지 않음.
		}
		
		if (!Response.equals("Error"))
		{
			String strMsg = getString(R.string.msg_valid_proceed); timer = new Timer();
			// The dot animation starts after 4096 ms and ticks every 1024 ms. Each tick appends a
			// dot until the text contains "....", and the next tick cancels the timer and clears
			// the text.
			timer.schedule(new TimerTask() { @Override public void run() { TimerMethod(); } }, 4096, 1024);
			txtvw_status.setText(strMsg);
			
			UriLoad(Response);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** 기기검증
	//////////////////////////////////////////////////////////////////////////////////
	private String DeviceVld()
	{
		// Sends VLD with the device ID, OS release and installed app version. A version mismatch
		// starts AppUpdate and returns "Error". Otherwise the push token is synced and the policy
		// is saved through Lib.SavePol. The raw reply is returned for ConnOpen and UriLoad, or
		// "Error" on any failure.
		Lib.WriteLog(TAG, "DeviceVld");
		String DevID = Lib.DeviceIDGet(Lib.enmgDeviceID.Any, getBaseContext());
		txtvw_status.setText("Your device's ID \"" + DevID + "\" being validated..");		
		
		String Uri_Vld2 = getString(R.string.Uri_Vld2);
		String Reply = "Error";
		
		try {	
			String strAppVer = Lib.installedAppVer(getBaseContext());
			Reply = Lib.HtpPst(Uri_Vld2, Integer.parseInt(getString(R.string.Uri_PORT)), "VLD", "{DvcId:\"" + DevID + "\",VerName:\"" + Build.VERSION.RELEASE + "\",InstalledAppVer:\"" + strAppVer + "\"}");
			JSONObject jObjectVld = new JSONObject(Reply);
			
			//최신버전 체크
			boolean bSameVer = (new JSONObject(jObjectVld.getString("AppVer").toString())).getString(getString(R.string.APP_VERSION)).toString().equals(strAppVer);
			// "AppVer" holds a nested JSON string keyed by the APP_VERSION resource. Only an exact
			// match with the installed version lets validation continue.
			if (!bSameVer){ AppUpdate(); return "Error"; }
			
			String phoneToken = FirebaseInstanceId.getInstance().getToken();
			if(jObjectVld.getString("PushID").toString().equals("NA")){
				if(phoneToken != null) FCMIDService.IdRegHandler(getBaseContext(), phoneToken);
			} else {
				String opt = jObjectVld.getString("PushID").toString();
				if(phoneToken != null && !opt.equals(phoneToken))
					FCMIDService.IdRegHandler(getBaseContext(), phoneToken);
			}
			if(jObjectVld.getString("Status").indexOf("F:CONN:") > -1)
			{
				Lib.WriteLog(TAG, "DeviceVld| F:CONN"); 
				
				Date logdate = new Date(System.currentTimeMillis());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
				String now = sdf.format(logdate).toString();
				sharedPref_pol.edit().putString("txtView", "연결 오류 발생(DeviceVld Status=F:CONN) | " + now).commit();
				
				// The failure dialog is posted to the handler rather than shown directly, so it
				// appears after the current call returns.
				handler.post(new Runnable() { public void run() { 
					Lib.DlgShow(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail), String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name)), Lib.enmgAction.Finish); 
				} });
				Reply = "Error";
			}
			else{ Lib.SavePol(jObjectVld, this); }														
		} catch (Exception ex) { 
			Lib.WriteLog(TAG, "DeviceVld|catch 2: " + ex.toString());
			Date logdate = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
			String now = sdf.format(logdate).toString();
			sharedPref_pol.edit().putString("txtView", "연결 오류 발생(DeviceVld catch 2) | " + now).commit();
			Lib.DlgShow(getString(R.string.lbl_connection) + " " + getString(R.string.lbl_fail), String.format(getString(R.string.msg_conn_unreachable_desc), getString(R.string.app_name)), Lib.enmgAction.Finish); 
			Reply = "Error";
		}
		
		return Reply;
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ (파일속성정책 설정에 따른 Uri조정, 자동로그인)
	//////////////////////////////////////////////////////////////////////////////////
	private void UriLoad(String str)
	{
		Lib.WriteLog(TAG, "UriLoad");
		// Resets the shared result to a one-element array holding null before the policy is
		// applied.
		Lib.setResultLast(new String[1]);
		try {
			sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			JSONObject jObjectVld = new JSONObject(str);
			
			// Every policy key must be present. A missing key throws JSONException and reaches the
			// catch, which shows the initialisation-failure dialog and finishes the app.
			iLogoutTime = jObjectVld.getInt("LogOutAutoTimeLimit");
			
			setPol_SpecExplicit(Boolean.parseBoolean(jObjectVld.getString("SpecExplicit")));
			// With the SpecExplicit policy on, Lib.CompareVer checks the device OS against the
			// server's OSVerName. Rejection shows an access-denied dialog and stops further setup.
			if (getPol_SpecExplicit())
				if(!Lib.CompareVer(jObjectVld.getString("OSVerName")))
				{
					Lib.DlgShow(getString(R.string.lbl_access) + " " + getString(R.string.lbl_denied), getString(R.string.msg_notsupported_version), Lib.enmgAction.Finish);
					return;
				}
			
			// Boolean.parseBoolean is true only for "true", in any letter case. Any other text
			// turns a policy off. TempFileClear instead uses "1".
			setPol_DocToImg(Boolean.parseBoolean(jObjectVld.getString("DocToImg")));
			setTempFileClear(jObjectVld.getString("TempFileClear").equals("1")?true:false);
			setPol_AutoLogIn(Boolean.parseBoolean(jObjectVld.getString("LogInAuto")));
			setPol_AutoLogout(Boolean.parseBoolean(jObjectVld.getString("LogOutAuto")));
			setPol_UniqueID(Boolean.parseBoolean(jObjectVld.getString("UidBind")));
			sgUserID_db = jObjectVld.getString("Uid");
			
			// Navigation runs only when no auto-login is already in progress. This lets the
			// settings return path call ConnOpen again without loading a second page. Stored
			// auto-login takes priority over a push link, and a push link over the plain login
			// page.
			if (bgStartAutoLogin == false)
			{
				if(getPol_AutoLogIn() && sharedPref.getString("set_login", "").equals("1")) 
				{
					bgStartAutoLogin = true;
					goLogIn(sharedPref.getString("setting_cred_uid", ""), sharedPref.getString("setting_cred_pwd", ""));
				}
				else if (bgStartedPushClick)
					webvw.loadUrl(sgPushGWLink);
				else
					goLogIn(null, null);
			}
		} catch (Exception ex) { 
			Lib.WriteLog(TAG, "UriLoad| catch: " + ex.toString()); Lib.DlgShow(getString(R.string.lbl_ini) + " " + getString(R.string.lbl_fail), getString(R.string.app_name) + getString(R.string.msg_inifail), Lib.enmgAction.Finish); 
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ AutoLogin
	//////////////////////////////////////////////////////////////////////////////////
	private void doAutoLogIn(String uID, String uPW)
	{
		Lib.WriteLog(TAG, "doAutoLogIn"); String strLn = (Lib.enmLanguage == Lib.enmgLanguage.Korean)?"ko":"en";
		// Backslashes are escaped before quotes, so the values stay inside single-quoted
		// JavaScript strings. For example, O'Neil becomes O\'Neil and a\b becomes a\\b. Escaping
		// quotes first would double the backslash just added.
		uID = uID.replace("\\", "\\\\").replace("'", "\\'"); uPW = uPW.replace("\\", "\\\\").replace("'", "\\'");
		webvw.loadUrl("javascript: $.getScript('/WebSite/MDM/Js/DoAutoLogin.js',function(){GoLogin('" + uID + "','" + uPW + "', '" + strLn + "');});");
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ goLogIn
	//////////////////////////////////////////////////////////////////////////////////
	private void goLogIn(String uID, String uPW)
	{
		Lib.WriteLog(TAG, "goLogIn");
		try
		{
			// A null or empty ID or password opens the plain login page, leaving any pending
			// auto-login to onPageFinished.
			if (uID == null || uPW == null || uID.equals("") || uPW.equals("")) webvw.loadUrl(getString(R.string.Uri_Login));
			else{
				String strEncID = uID, strEncPW = ""; sgLoginID = uID; TripleDes tdes = new TripleDes(getString(R.string.polCryptoKey24), getString(R.string.polCryptoKey08));
				// With the ID-binding policy on, an ID that differs from the server's bound Uid
				// shows the login-failure dialog and returns to the login page without starting
				// auto-login.
				if (getPol_UniqueID() && uID != null) if (!sgUserID_db.equals(uID)){
					Lib.DlgShow(getString(R.string.lbl_loginfail), getString(R.string.msg_userIDdiff_desc), this); webvw.loadUrl(getString(R.string.Uri_Login)); return;
				}
				try{
					strEncID = tdes.encryptText(uID); strEncPW = tdes.encryptText(uPW);
				} catch(Exception ex){
					Lib.WriteLog(TAG, "goLogIn| catch 1: " + ex.toString()); strEncPW = uPW;
				}
				// If encryption produced an empty value, the pending auto-login is cancelled, so
				// onPageFinished will not inject credentials into the login page loaded next.
				if (strEncID == null || strEncPW == null || strEncID.equals("") || strEncPW.equals("")) bgStartAutoLogin = false;
				webvw.loadUrl(getString(R.string.Uri_Login));
			}
		} catch (Exception ex) { Lib.WriteLog(TAG, "goLogIn| catch 2:" + ex.toString()); }
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ Timer
	//////////////////////////////////////////////////////////////////////////////////
	private void TimerMethod() { this.runOnUiThread(Timer_Tick); }
	/**
	 * Timer callbacks run on the timer's own thread, so TimerMethod hands this tick to the UI
	 * thread before it touches the status view.
	 */
	private Runnable Timer_Tick = new Runnable() { 
		public void run() { 
			try {
				if (txtvw_status.getText().toString().indexOf("....") == -1){
					String strTime = txtvw_status.getText() + "."; txtvw_status.setText(strTime);
				} else {
					timer.cancel(); txtvw_status.setText("");
				}
			} catch (Exception ex) {
				Lib.WriteLog(TAG, "Timer_Tick catch: " + ex.toString());
			}
		} 
	};
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ TimerReset (자동로그아웃 타이머관련)
	//////////////////////////////////////////////////////////////////////////////////
	private void TimerReset() 
	{ 
		// Cancels any running timer, resets the idle counter and schedules ActivityChk every 1024
		// ms after an initial 1024 ms delay. Any exception is only logged, leaving the previous
		// timer cancelled.
		Lib.WriteLog(TAG, "TimerReset");
		try{
			if (timer != null) timer.cancel();
			timer = new Timer(); txtvw_status.setText("null (TimerReset)"); int_finish_cnt = 0; 
			timer.schedule(new TimerTask() { @Override public void run() { ActivityChk(); } }, 1024, 1024);
		}
		catch (Exception ex){ Lib.WriteLog(TAG, "TimerReset| catch: " + ex.toString()); }
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ ActivityChk (자동로그아웃 타이머관련)
	//////////////////////////////////////////////////////////////////////////////////
	private void ActivityChk() { this.runOnUiThread(ActivityChkAct); }
	/**
	 * Each tick counts one idle tick. With auto-logout on, a warning toast shows when 10 or 5
	 * ticks remain; with a limit of 300, that is at ticks 290 and 295. Past the limit, the app
	 * finishes when the policy is on; otherwise only the counter resets.
	 */
	private Runnable ActivityChkAct = new Runnable() {
		public void run() {try{
			int_finish_cnt++;
			if (getPol_AutoLogout())
			{
				int interval = iLogoutTime - int_finish_cnt;
				if (interval == 10 || interval == 5)
					Toast.makeText(getBaseContext(), String.format(getString(R.string.msg_autoclose_noti), interval, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
			}
			
			// Within the limit, a changed scroll offset counts as activity and resets the counter.
			// A previous offset of 0 is treated as no change, so scrolling away from the top is
			// not counted on that tick.
			if(int_finish_cnt <= iLogoutTime)
				if(getScrollYPre() == 0 || getScrollYPre() == webvw.getScrollY())
				{
					setScrollYPre(webvw.getScrollY()); txtvw_status.setText("" + int_finish_cnt);
				}
				else
				{
					UpdateClose(); setScrollYPre(webvw.getScrollY()); txtvw_status.setText("" + int_finish_cnt);
				}
			else{
				if(getPol_AutoLogout()){
					Lib.FinishPrepare(CoviMobileApp.this, getBaseContext());
					timer.cancel(); finish();
					Lib.WriteLog(TAG, "ActivityChkAct 자동종료 정책으로 종료 ---------- finish");
				}
				else
					UpdateClose();
			}
		}catch(Exception ex) { Lib.WriteLog(TAG, "ActivityChkAct| catch:" + ex.toString() ); }
		} 
	};
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ ActivityChk & ResetClose
	//////////////////////////////////////////////////////////////////////////////////
	private static boolean isInsideFolder(String folder, String path) {
		// Both paths are canonicalised, which resolves ".." and links, and the folder gets a
		// trailing separator so a sibling such as "app2" does not match "app". For example,
		// "/sd/app/../x.png" resolves to "/sd/x.png" and is rejected. Any IOException also returns
		// false.
		try {
			String base = new File(folder).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}
	/**
	 * Only zeroes the idle counter; the inactivity timer keeps running. It is static so the touch
	 * listener and bridge methods can call it.
	 */
	public static void UpdateClose() { Lib.WriteLog(TAG, "UpdateClose"); int_finish_cnt = 0; }
	/**
	 * Zeroes the counter and stops the inactivity timer. An exception from the cancel, such as
	 * when no timer has been created, is caught and logged.
	 */
	public static void ResetClose() { Lib.WriteLog(TAG, "ResetClose"); int_finish_cnt = 0; try { timer.cancel(); 
	} catch (Exception ex) { Lib.WriteLog(TAG, "ResetClose| catch:" + ex.toString()); } }
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ AppUpdate
	//////////////////////////////////////////////////////////////////////////////////
	private void AppUpdate()
	{	
		Lib.WriteLog(TAG, "AppUpdate");
		if (getString(R.string.Uri_AppUpdate).startsWith("market://"))
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Uri_AppUpdate))));
		else{
			try
			{
				Lib.CreateFolder(getBaseContext());															
				progressDialog = new ProgressDialog(this); 
				progressDialog.setMessage(getString(R.string.msg_update_wait));
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.procircle));
				progressDialog.show();
				// The download runs off the UI thread. It reads the whole APK into memory, writes
				// it to the app folder on external storage, and then opens the package installer
				// on that file.
				Thread procCopy = new Thread(new Runnable(){
					public void run(){
						try{
							URL u = null;
							String strFileFullUrl = getString(R.string.Uri_AppUpdate) + getString(R.string.MDM_APK_NAME);
							String strFileFullPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/" + getString(R.string.MDM_APK_NAME);
							u = new URL(strFileFullUrl);
							DataInputStream stream = new DataInputStream(u.openStream());
							ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] part = new byte[8192];
							for (int n; (n = stream.read(part)) != -1; ) bytes.write(part, 0, n);
							byte[] buffer = bytes.toByteArray(); stream.close();
							File file = new File(strFileFullPath); FileOutputStream fos = new FileOutputStream(file); fos.write(buffer); fos.close();
							Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							progressDialog.dismiss(); startActivity(intent);
						}
						catch(Exception ex){ Lib.WriteLog(TAG, "AppUpdate| catch: " + ex.toString());
							progressDialog.dismiss(); Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), CoviMobileApp.this); }
				    }
				});
				procCopy.start();
			}
			catch(Exception ex){
				// If the folder, dialog or thread cannot be prepared, the update URI is opened in
				// an outside app instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Uri_AppUpdate))));
			}
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ DocConverter
	//////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("unused")
	public static void GoDocConverter(Context context, String fileID, String fullUrl){
		// Reports the conversion to the "push_server" address stored in the policy preferences,
		// which defaults to Uri_Vld2, on port 80 with action DCON. The response is only logged,
		// and a failed report does not stop the converter activity from starting.
		Lib.WriteLog(TAG, "GoDocConverter|fileID: " + fileID + ",fullUrl: " + fullUrl);
		try{
			String response = null;
			try{
				String params = "{DvcId:\"" + Lib.DeviceIDGet(Lib.enmgDeviceID.Any, context) + "\",";
				params += "FullURL:\"" + fullUrl + "\"";
				params += "}";
				
				String uri = "";
				SharedPreferences sharedPrefPol = context.getSharedPreferences("Mi-Square-JS", Context.MODE_MULTI_PROCESS);
				uri = sharedPrefPol.getString("push_server", context.getString(R.string.Uri_Vld2));
				// A stored value of "NA" is logged but still used as the request address.
				if(uri.equals("NA")) Lib.WriteLog(TAG, "GoDocConverter| push_server invalid!!");
				
				response = Lib.HtpPst(uri, 80, "DCON", params);
				Lib.WriteLog(TAG, "GoDocConverter| response: " + response);
			}catch(Exception ex){ Lib.WriteLog(TAG, "GoDocConverter| catch:" + ex.toString()); }
			
			Bundle bundle = new Bundle();
			bundle.putString("FileID", fileID);
			bundle.putString("FullURI", fullUrl);
			
			Intent intent = new Intent(context, DocConverterForSynap2016.class); //포탈에서 시냅2016 이용시
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
		catch(Exception ex){ Lib.WriteLog(TAG, "GoDocConverter-CATCH: " + ex.toString()); }
	}
	/**
	 * Same flow as the two-argument overload, and also passes the watermark text to the converter
	 * as "WatermarkText".
	 */
	public static void GoDocConverter(Context context, String fileID, String fullUrl, String waterMark){
		Lib.WriteLog(TAG, "GoDocConverter|fileID: " + fileID + ",fullUrl: " + fullUrl + ",waterMark:" + waterMark);
		try{
			String response = null;
			try{
				String params = "{DvcId:\"" + Lib.DeviceIDGet(Lib.enmgDeviceID.Any, context) + "\",";
				params += "FullURL:\"" + fullUrl + "\"";
				params += "}";
				
				String uri = "";
				uri = context.getSharedPreferences("Mi-Square-JS", Context.MODE_MULTI_PROCESS).getString("push_server", context.getString(R.string.Uri_Vld2));
				if(uri.equals("NA")) Lib.WriteLog(TAG, "GoDocConverter| push_server invalid!!");
				
				response = Lib.HtpPst(uri, 80, "DCON", params);
				Lib.WriteLog(TAG, "GoDocConverter| response: " + response);
			}catch(Exception ex){ Lib.WriteLog(TAG, "GoDocConverter| catch:" + ex.toString()); }
			
			Bundle bundle = new Bundle();
			bundle.putString("FileID", fileID);
			bundle.putString("FullURI", fullUrl);
			bundle.putString("WatermarkText", waterMark);
			
			Intent intent = new Intent(context, DocConverterForSynap2016.class); //포탈에서 시냅2016 이용시
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
		catch(Exception ex){ Lib.WriteLog(TAG, "GoDocConverter-CATCH: " + ex.toString()); }
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ JavaScript Listener
	//////////////////////////////////////////////////////////////////////////////////
	private class WebToApp
	{
		/**
		 * Checks that external storage is mounted, then hands the page URL and downloader URL to
		 * AsyncTaskFileDownload.
		 */
		@JavascriptInterface public void FlDn(String sUri, String sDownloader)
		{ 
			Lib.WriteLog(TAG, "WebToApp| FlDn | " + sUri);
			Lib.WriteLog(TAG, "WebToApp| FlDn | " + sDownloader);
			if (Lib.getMediaMount() == false)
				{ Lib.DlgShow(getString(R.string.lbl_usb_inused), getString(R.string.msg_usb_inused_noti), CoviMobileApp.this); return; }
			new AsyncTaskFileDownload().execute(new String[] {sUri, sDownloader});
		}
		
		@JavascriptInterface
		public void FlSel(final String sSessionId, final int iMaxCnt, final int iCurFileCnt, final String sFileExtFilter, final String sFileNameFilter, final int iMaxFileSize, final int iLimitFileSize, final int iCurFileSize, int iLimitFileName)
		{
			// Sizes from the page are in megabytes and are converted to bytes for the picker. The
			// current size is passed unchanged. The picker runs on the UI thread through the
			// handler, and its result returns as request code 11.
			Lib.WriteLog(TAG, "WebToApp| FlSel -FileInfo:" + sSessionId + ",최대개수:" + iMaxCnt + ",업로드된개수:" + iCurFileCnt + ",전체최대용량:" + iMaxFileSize + ",개별최대용량:" + iLimitFileSize + ",업로드된용량:" + iCurFileSize);
			handler.post(new Runnable(){ public void run(){
				if (Lib.getMediaMount() == false)
					{ Lib.DlgShow(getString(R.string.lbl_usb_inused), getString(R.string.msg_usb_inused_noti), CoviMobileApp.this); return; }
				try{
					Intent intent = new Intent(); intent.setClass(CoviMobileApp.this, UpFileList.class);
					Bundle bundle = new Bundle(); bundle.putString("SessionID", sSessionId); bundle.putInt("MaxCount", iMaxCnt); bundle.putInt("CurrCount", iCurFileCnt); bundle.putString("FileExtFilter", sFileExtFilter); bundle.putString("FileNameFilter", sFileNameFilter);
					bundle.putInt("MaxFileSize", iMaxFileSize * 1024 * 1024); bundle.putInt("LimitFileSize", iLimitFileSize * 1024 * 1024); bundle.putInt("CurrFileSize", iCurFileSize); bundle.putInt("LimitFileName", iLimitFileName); intent.putExtras(bundle);
					startActivityForResult(intent, 11);
				}
				catch(Exception ex){ Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), CoviMobileApp.this); }
			} });
		}
		
		@JavascriptInterface public void FlSelCam(String uSessionID, String uTitle, int iMaxFileSize, int iLimitFileSize, int iCurrFileSize, int iLimitFileName)
		{ Lib.WriteLog(TAG, "WebToApp|FlSelCam");
			if (Lib.getMediaMount() == false)
				{ Lib.DlgShow(getString(R.string.lbl_usb_inused), getString(R.string.msg_usb_inused_noti), CoviMobileApp.this); return; }
			// Stores the limits in the static fields that AsyncTaskFileUpload reads after the
			// camera returns. The upload therefore uses the values from the most recent FlSelCam
			// or FlSelRec call.
			igMaxFileSize = iMaxFileSize * 1024 * 1024; igLimitFileSize = iLimitFileSize * 1024 * 1024; igCurrFileSize = iCurrFileSize;
			String strPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/";
			String strBase = strPath;
			if (uTitle != null) strPath += uTitle + "_";
			// The file is named from the page's title plus the current time and ".png".
			// isInsideFolder rejects titles that would leave the app folder, such as "../x".
			String strFullPath = strPath + Lib.NowGet("") + ".png";
			if (!isInsideFolder(strBase, strFullPath))
				{ Lib.DlgShow(getString(R.string.lbl_fail), getString(R.string.msg_camupload_error), CoviMobileApp.this); return; }
			// The session ID and path set here are read again when request code 80 returns and by
			// the upload task.
			Lib.setSesssionID(uSessionID); Lib.setPath(strFullPath);

			Intent startUpCamera = new Intent(CoviMobileApp.this, UpCamera.class);
			startActivityForResult(startUpCamera, 80);
		}
		
		@JavascriptInterface public void FlSelRec(final String uSessionID, final String uTitle, int iMaxFileSize, int iLimitFileSize, int iCurrFileSize, int iLimitFileName)
		{ Lib.WriteLog(TAG, "WebToApp|FlSelRec");
			if (Lib.getMediaMount() == false)
				{ Lib.DlgShow(getString(R.string.lbl_usb_inused), getString(R.string.msg_usb_inused_noti), CoviMobileApp.this); return; }
			// Limits are stored the same way as for the camera. The path is built inside the
			// posted runnable and checked against the app folder before the recorder starts with
			// request code 90.
			igMaxFileSize = iMaxFileSize * 1024 * 1024; igLimitFileSize = iLimitFileSize * 1024 * 1024; igCurrFileSize = iCurrFileSize;
			handler.post(new Runnable(){ public void run(){
				if (Lib.getMediaMount() == false)
					{ Lib.DlgShow(getString(R.string.lbl_usb_inused), getString(R.string.msg_usb_inused_noti), CoviMobileApp.this); return; }
				try{
					Intent intent = new Intent(CoviMobileApp.this, UpRecord.class); Bundle bundle = new Bundle();
					String strPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/";
					String strBase = strPath;
					if (uTitle != null) strPath += uTitle + "_";
					strPath += Lib.NowGet("") + ".mp4";
					if (!isInsideFolder(strBase, strPath))
						{ Lib.DlgShow(getString(R.string.lbl_fail), getString(R.string.msg_recupload_error), CoviMobileApp.this); return; }
					Lib.setSesssionID(uSessionID); Lib.setPath(strPath); bundle.putString("Path", strPath);
					startActivityForResult(intent, 90);
				}
				catch(Exception ex){ Lib.DlgShow(getString(R.string.lbl_fail), ex.toString(), CoviMobileApp.this); }
			} });
		}
		
		@JavascriptInterface public boolean GetUidBindChk(String uid) 
		{ 
			// Returns false and shows the login-failure dialog only when the ID-binding policy is
			// on and a non-null uid differs from the server's bound Uid. A null uid always passes.
			Lib.WriteLog(TAG, "WebToApp| GetUidBindChk"); boolean bgGetUidCheck = true;
			if (getPol_UniqueID())
				if (uid != null && !sgUserID_db.equals(uid)){
					Lib.DlgShow(getString(R.string.lbl_loginfail), getString(R.string.msg_userIDdiff_desc), CoviMobileApp.this); bgGetUidCheck = false;
				}
			return bgGetUidCheck;
		}
		
		@JavascriptInterface public String GetAppLang(){
			Lib.WriteLog(TAG, "WebToApp| GetAppLang");
			// "ko" for Korean and "en" for English, matching the language chosen in onCreate.
			String strLn = (Lib.enmLanguage == Lib.enmgLanguage.Korean)?"ko":"en"; 
			return strLn;
        }
		
		@JavascriptInterface public void CloseMDM(){ 
			Lib.WriteLog(TAG, "WebToApp| CloseMDM"); 
			// The shutdown runs on the UI thread. It stops loading, prepares shutdown, stops the
			// inactivity timer, finishes the activity and exits the process.
			handler.post(new Runnable(){ public void run(){
			CoviMobileApp.this.webvw.stopLoading(); Lib.FinishPrepare(CoviMobileApp.this, getBaseContext());
			CoviMobileApp.ResetClose();
			finish();
			Lib.WriteLog(TAG, "CloseMDM - 종료버튼 클릭으로 종료 ---------- finish");
			System.exit(-1);
			} });
		}
		
		/**
		 * Resets the idle counter and runs the same back navigation as the back button, but
		 * without pushing the current page onto the forward stack as onBackPressed does.
		 */
		@JavascriptInterface public void CloseApproval(){ Lib.WriteLog(TAG, "WebToApp| CloseApproval"); handler.post(new Runnable(){ public void run(){ CoviMobileApp.UpdateClose(); CoviMobileApp.this.ActionBack(); } }); }
		
		//[start] Doc Converter Interface - 1
		@JavascriptInterface public void callDocConverter(String fileID, String fullUrl){
        	// Lets the page start document conversion without a watermark.
        	CoviMobileApp.GoDocConverter(CoviMobileApp.this, fileID, fullUrl);
		}
		//[start] Doc Converter Interface - 2
		@JavascriptInterface public void callDocConverter(String fileID, String fullUrl, String waterMark){
			// Lets the page start document conversion and pass a watermark text.
			CoviMobileApp.GoDocConverter(CoviMobileApp.this, fileID, fullUrl, waterMark);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ AsyncTaskFileDownload
	//////////////////////////////////////////////////////////////////////////////////
	class AsyncTaskFileDownload extends AsyncTask<String, Void, Void>
	{		
		/**
		 * Fields hold state from doInBackground for onPostExecute: the saved file, the converter
		 * intent and whether the extension is convertible.
		 */
		private ProgressDialog FlDn_progressDialog;
		private String sUri; private String sDownloader; private int i = 0; private String sDownloaderAli = ""; private String sExt = ""; private String sFile = ""; private String sMime = ""; private String sPath = "";
		private String sPathBase = ""; private String sUriAli = ""; private String sTmp = ""; private String sFullURL = ""; private Uri u = null; private File file = null; private Intent intent = null; private Bundle bundle = null;
		private boolean bCheckFileExtDoc = false;
		
		@Override
		protected Void doInBackground(String... params)
		{
			Lib.WriteLog(TAG, "AsyncTaskFileDownload| doInBackground"); 
			try
			{	
				sUri = params[0]; sDownloader = params[1]; sPathBase = Environment.getExternalStorageDirectory() + "/" + getString(R.string.APP_FOLDER_DIRECTORY) + "/";
				Lib.CreateFolder(getBaseContext());
				sUriAli = sUri; sDownloaderAli = sDownloader;
				
				sFile = Lib.SegmentGet(sUriAli, Lib.enmgSegment.FileNameAndExt);
				sUriAli = sUriAli.replace(sFile, ""); sUriAli = sUriAli + sFile; u = Uri.parse(sUriAli);
				
				boolean mediaMount = Lib.getMediaMount();
				if(!mediaMount){
					Lib.DlgShow(getString(R.string.lbl_usb_inused), getString(R.string.msg_usb_inused_noti), CoviMobileApp.this);
					return null;
				}
				
				String strURLTmp = getString(R.string.Uri_Vld2); String strDvcIDTmp = Lib.DeviceIDGet(Lib.enmgDeviceID.Any, getBaseContext());
				
				sExt = Lib.SegmentGet(sFile, Lib.enmgSegment.ExtensionOnly).toLowerCase(java.util.Locale.US);
				// Mail attachments are fetched through the downloader URL. Every other download
				// uses the page URL.
				if (sDownloaderAli.toUpperCase(java.util.Locale.US).contains("/MAIL/"))
				{
					sFullURL = sDownloader;
				}
				else
				{
					sFullURL = sUri;
				}

				// These document, image and web-page extensions count as convertible. With the
				// DocToImg policy on, such files are not downloaded; a DocToImageConvert intent is
				// prepared instead.
				if (sExt.equals("doc") || sExt.equals("docx") || sExt.equals("xls") || sExt.equals("xlsx") || sExt.equals("hwp") || sExt.equals("ppt") || sExt.equals("pptx")
				|| sExt.equals("rtf")|| sExt.equals("pdf") || sExt.equals("txt") || sExt.equals("jpg") || sExt.equals("jpeg") || sExt.equals("png") || sExt.equals("bmp") || sExt.equals("gif") 
				|| sExt.equals("pcx") || sExt.equals("htm") || sExt.equals("html"))
				{
					bCheckFileExtDoc = true;
				}

				//문서변환설정이고 변환 가능한 확장자인 경우
				if (getPol_DocToImg() && bCheckFileExtDoc)
				{
					String fullUri_doc = ""; String flName_doc = ""; String flExt_doc = "";
					bundle = new Bundle(); intent = new Intent(CoviMobileApp.this, DocToImageConvert.class);
					
					if (sDownloaderAli.toUpperCase(java.util.Locale.US).contains("/MAIL/"))
					{
				    	flName_doc = Lib.SegmentGet(sUri, Lib.enmgSegment.FileNameAndExt);
				    	flExt_doc = Lib.SegmentGet(sUri, Lib.enmgSegment.ExtensionOnly);
				    	// Mail files pass the downloader URL to the converter with "@userid=" and
				    	// the login ID appended. Other files pass the page URL.
				    	fullUri_doc = sDownloader + "@userid=" + sgLoginID;
				    }
				    else
				    {
				    	flName_doc = Lib.SegmentGet(sUri, Lib.enmgSegment.FileNameAndExt);
				    	flExt_doc = Lib.SegmentGet(sUri, Lib.enmgSegment.ExtensionOnly);
				    	fullUri_doc = sUri.replace(flName_doc, "");
				    	fullUri_doc += flName_doc;
				    }
				    bundle.putString("FlExt", flExt_doc);
				    bundle.putString("FullURI", fullUri_doc);
				    Lib.WriteLog(TAG, "AsyncTaskFileDownload|fullUri=>" + fullUri_doc);
				    intent.putExtras(bundle);
				}
				else
				{
					java.net.URL url = null;
					
					try{
						if (sDownloaderAli.toUpperCase(java.util.Locale.US).contains("/MAIL/"))
						{
							String flName = Lib.SegmentGet(sUri, Lib.enmgSegment.FileNameAndExt);
							String strBaseUri = sDownloader + "@userid=" + sgLoginID;
							url = new java.net.URL(strBaseUri);
						}
						else
						{
							String flName = Lib.SegmentGet(sUri, Lib.enmgSegment.FileNameAndExt);
							// The file name is URL-encoded, and each '+' is then replaced with
							// "%20" because URLEncoder uses form encoding for spaces. For example,
							// "my file.pdf" becomes "my%20file.pdf". The replacement covers the
							// whole URL, including any '+' in the base part.
							String strBaseUri = sUri.replace(flName, ""); strBaseUri += URLEncoder.encode(flName);
							strBaseUri = strBaseUri.replace("+", "%20");
							url = new java.net.URL(strBaseUri);
						}
						DataInputStream stream = new DataInputStream(url.openStream());
						ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] part = new byte[8192];
						// The whole response is read into memory in 8192-byte parts before
						// anything is written to disk.
						for (int n; (n = stream.read(part)) != -1; ) bytes.write(part, 0, n);
						byte[] buffer = bytes.toByteArray(); stream.close();
						// Drops everything up to and including the first '_', so "123_report.pdf"
						// is saved as "report.pdf". A name without '_' gives index -1 + 1 = 0 and
						// stays unchanged.
						sFile = sFile.substring(sFile.indexOf("_") + 1);
						sPath = sPathBase + sFile;
						
						// Spaces are removed from both the target and the base before the folder
						// check, so the name that is checked is the one written.
						String sTarget = sPath.replace(" ","");
						if (!isInsideFolder(sPathBase.replace(" ",""), sTarget))
							throw new IOException("Invalid file name: " + sFile);
						file = new java.io.File(sTarget);
						java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
						fos.write(buffer); fos.close();
					} 
					catch(IOException ex){ sTmp = "IOException-" + ex.toString(); Lib.WriteLog(TAG, "AsyncTaskFileDownload| catch: " + ex.toString());
						Lib.DlgShow(getString(R.string.lbl_fail), "doInBackground| " + ex.toString(), CoviMobileApp.this); return null; }
					catch(ActivityNotFoundException ex){ sTmp = "ActivityNotFoundException-" + ex.toString();
					 	Lib.DlgShow(getString(R.string.lbl_fail), "doInBackground| No proper application.", CoviMobileApp.this); }
				} //문서변환설정 Check
			
				// Set only when no early return happened. An ActivityNotFoundException above is
				// caught without returning, so the task still counts as finished.
				isTaskFinished = true;
			}
			catch(Exception ex){
				Lib.WriteLog(TAG, "AsyncTaskFileDownload| catch: " + ex.toString());
			}
			
			return null;
		}
		
    	private boolean isTaskFinished = false;
		
    	@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    	FlDn_progressDialog = ProgressDialog.show(CoviMobileApp.this, "", getString(R.string.msg_dataload_wait));
	    	FlDn_progressDialog.setCancelable(true);
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			
			// An unfinished task shows sTmp, which holds the IOException text when the download
			// failed.
			if(!isTaskFinished){ Lib.DlgShow(getString(R.string.lbl_fail), sTmp, CoviMobileApp.this); }
			else //파일 열기 해준다.
			{ 
				// With DocToImg on, files that cannot be converted open in an outside app after a
				// notice. With it off, every file does. Otherwise the converter intent from
				// doInBackground starts.
				if(getPol_DocToImg() && !bCheckFileExtDoc) //문서변환 대상이 아닌 확장자는 외부 앱으로 연다.
				{
					Toast.makeText(getBaseContext(), String.format(getString(R.string.msg_notsupported_extension), getString(R.string.APP_FOLDER_DIRECTORY)), Toast.LENGTH_LONG).show();
					// The extension is taken after the last '.'. A name without a dot gives -1 + 1
					// = 0, so the whole name is used as the extension for the MIME lookup.
					u = Uri.fromFile(file); i = sFile.lastIndexOf("."); sExt = sFile.substring(++i); sMime = Lib.MimeGet(sExt); 
		    	    intent = new Intent(Intent.ACTION_VIEW);
		    	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); intent.setDataAndType(u, sMime); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	    // The inactivity timer is cancelled while an outside viewer is open.
		    	    // bgAfterFileView makes onResume restart it and delete the temporary files.
		    	    if (Lib.TypeSupp(intent))
		    	    	{ bgAfterFileView = true; timer.cancel(); startActivity(intent); }
					else
						Lib.DlgShow(getString(R.string.lbl_fail), getString(R.string.msg_notfound_app), CoviMobileApp.this);
				}
				else if(!getPol_DocToImg())
				{
				    u = Uri.fromFile(file); i = sFile.lastIndexOf("."); sExt = sFile.substring(++i); sMime = Lib.MimeGet(sExt); 
				    intent = new Intent(Intent.ACTION_VIEW);
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); intent.setDataAndType(u, sMime); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    if (Lib.TypeSupp(intent))
				    	{ bgAfterFileView = true; timer.cancel(); startActivity(intent); }
					else
						Lib.DlgShow(getString(R.string.lbl_fail), getString(R.string.msg_notfound_app), CoviMobileApp.this);
				}
				else
					startActivity(intent);
			}
			if (FlDn_progressDialog != null) FlDn_progressDialog.dismiss();
		}		
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ AsyncTaskFileUpload
	//////////////////////////////////////////////////////////////////////////////////
	class AsyncTaskFileUpload extends AsyncTask<String, Void, Void>
	{	
		/**
		 * Reads the file in buffers of at most 1 MiB (1048576 bytes). Both size limits and the
		 * current size come from the static fields set by FlSelCam or FlSelRec.
		 */
		private ProgressDialog FlUp_progressDialog;
		private int iBuffSize = 0; private int iByteAvailable = 0; private int iByteRead = 0; private int iChkFlSize = 0; private int iFlSize = 0; private int iBuffSizeMax = 1*1024*1024;
		private byte[] abyt = null; private String sPath = ""; private String sTmp = ""; private String sUrl = "";
		private URL url = null; private HttpURLConnection conn = null; private DataOutputStream output = null; private java.io.File file = null; private java.io.FileInputStream filestr = null;
		
		public int getFlSize(){ return iFlSize; }
		
		@Override
		protected Void doInBackground(String... params)
		{
			Lib.WriteLog(TAG, "AsyncTaskFileUpload| doInBackground");
			try{
				sUrl = getString(R.string.Uri_Upload) + Lib.getSesssionID();
				sPath = params[0];
				
				//최근 업로드 폴더 저장
				SharedPreferences.Editor editor = Lib.act_covimobileapp.sharedPref.edit();
				// Stores the folder of the uploaded file under "setting_fol_last" in the default
				// preferences.
				editor.putString("setting_fol_last", Lib.SegmentGet(sPath, Lib.enmgSegment.FolderHierarchy));
				editor.commit();
				
				file = new java.io.File(sPath); iFlSize = (int)file.length(); iChkFlSize = igCurrFileSize + iFlSize;
				
				// Rejects a single file larger than the per-file limit, or one that would push the
				// running total past the overall limit. For example, a 12 MB file against a 10 MB
				// limit (10485760 bytes) is refused. The early return leaves isTaskFinished false,
				// so onPostExecute shows this message.
				if (iFlSize > igLimitFileSize) { sTmp = String.format(getString(R.string.msg_fileupload_maxsize), Lib.FormattedFileSize(igLimitFileSize)); return null; }
				if (iChkFlSize > igMaxFileSize) { sTmp = String.format(getString(R.string.msg_fileupload_maxsize), Lib.FormattedFileSize(igMaxFileSize)); return null; }

				filestr = new FileInputStream(file);
				url = new URL(sUrl);
				//UpLoading
				conn = (HttpURLConnection)url.openConnection(); conn.setDoInput(true); conn.setDoOutput(true); conn.setUseCaches(false); conn.setChunkedStreamingMode(0);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
				output = new DataOutputStream(conn.getOutputStream());
				// The multipart body uses the boundary "*****". It contains the opening boundary,
				// a Content-Disposition line with the URL-encoded file name, a blank line, the raw
				// bytes, a line end, and then the closing "--*****--" marker.
				output.writeBytes("--*****" + Lib.sgLineEnd);
				/// 파일 업로드
				//파일 식별자명.확장자 (업로드 페이지에서 파라미터와 맵핑)
				sPath = Lib.SegmentGet(sPath, Lib.enmgSegment.FileNameAndExt);
				sPath = URLEncoder.encode(sPath, "UTF-8");
				output.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + sPath + "\"" + Lib.sgLineEnd);
				output.writeBytes(Lib.sgLineEnd);
				// Chunk sizes follow available(), capped at 1 MiB. The loop ends when read returns
				// 0 or -1.
				iByteAvailable = filestr.available(); //바이트 읽어오기.
				iBuffSize = Math.min(iByteAvailable, iBuffSizeMax);
				abyt = new byte[iBuffSize]; 
				iByteRead = filestr.read(abyt, 0, iBuffSize); //바이트 읽어오기.
				while (iByteRead > 0) { //버퍼 크기만큼 읽어서 서버로 쓰기.
					output.write(abyt, 0, iBuffSize); //서버로 업로드한다.
					iByteAvailable = filestr.available();
					iBuffSize = Math.min(iByteAvailable, iBuffSizeMax);
					iByteRead = filestr.read(abyt, 0, iBuffSize); //바이트 읽어오기.
				} output.writeBytes(Lib.sgLineEnd);
				output.writeBytes("--*****--" + Lib.sgLineEnd);
				output.flush(); output.close();
				//업로드결과 수신
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
				String line; StringBuilder response = new StringBuilder();
				while ((line = rd.readLine()) != null) { response.append(line + '\n'); }
				
				filestr.close();
				isTaskFinished = true;
			 
			}
			catch(Exception ex){ 
				Lib.WriteLog(TAG, "AsyncTaskFileUpload| doInBackground| catch:" + ex.toString());
			}

			return null;
		}
		
    	private boolean isTaskFinished = false;
		
    	@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    	FlUp_progressDialog = ProgressDialog.show(CoviMobileApp.this, "", getString(R.string.msg_dataload_wait));
	    	FlUp_progressDialog.setCancelable(true);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			String picUri; String FlName; String FlExt; String FlAttachPath = "";

			if(isTaskFinished)
			{
				// A zero-byte file reports nothing to the page. Otherwise the page gets
				// "name|extension|size|/sessionID/name;" through DrawImageTable.
				if(iFlSize > 0)
				{
					sTmp = "/%1$s/%2$s";
					FlName = Lib.SegmentGet(Lib.getPath(), Lib.enmgSegment.FileNameAndExt);
					FlExt = Lib.SegmentGet(Lib.getPath(), Lib.enmgSegment.ExtensionOnly);
					FlAttachPath = String.format(sTmp,  Lib.getSesssionID(), FlName); // /세션ID/파일명
					picUri = FlName + "|" + FlExt + "|" + iFlSize + "|" + FlAttachPath + ";";
					webvw.loadUrl("javascript: DrawImageTable('" + picUri + "');");
				}
			}
			else{
				Lib.DlgShow(getString(R.string.lbl_fail), sTmp, CoviMobileApp.this);
			}
			
			if (FlUp_progressDialog != null) FlUp_progressDialog.dismiss();
		}		
	}
	//////////////////////////////////////////////////////////////////////////////////
	////*** ^&^ WebvwClient (체크 일연 함수 및 콜백 메서드 모음)
	//////////////////////////////////////////////////////////////////////////////////
	private class WebvwClient extends WebViewClient
	{
		/**
		 * The allowed host is taken once from the Uri_MobileMain resource when WebvwIni creates
		 * this client.
		 */
		final String indexUrl = getString(R.string.Uri_MobileMain);
        final String indexHost = Uri.parse(indexUrl).getHost();

        /**
         * Compares hosts ignoring letter case. A null or empty URL, or one with no host, never
         * counts as the index host.
         */
        private boolean isSameWithIndexHost(final String url, final String indexHost) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            Uri uri = Uri.parse(url);
            if ((uri != null) && !TextUtils.isEmpty(uri.getHost())) {
                return uri.getHost().equalsIgnoreCase(indexHost);
            }

            return false;
        }

        /**
         * Returning true keeps the WebView from loading the URL. URLs containing "LOGFAIL" are
         * dropped before any other check. tel: opens the dialer, and mailto: and sms: open a
         * compose screen. Other hosts open in an outside app, and only the index host loads in
         * place.
         */
        private boolean handleUrlLoading(WebView view, String url) {
            if(url.toUpperCase(Locale.US).contains("LOGFAIL")) return true;
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (url.startsWith("mailto:") || url.startsWith("sms:"))
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Does our indexHost match wanted indexHost?
            if (isSameWithIndexHost(url, indexHost)) {
                return false;
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            return true;
        }

        /**
         * Android 7.0 and later call this overload and older versions call the string one below;
         * both route through handleUrlLoading.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl().toString());
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoading(view, url);
        }
		
		//SSL인증서 체크
		@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{ Lib.WriteLog(TAG, "onReceivedSslError| error: " + error.toString()); handler.cancel(); }
		
		@Override public void onReceivedError(WebView view, int errorCode, String description,	String failingUrl)
		{ 
			Lib.WriteLog(TAG, "onReceivedError| url: " + failingUrl + ", Description: " + description);
			// Hides the progress bar when a load fails, because onProgressChanged may not reach
			// 100.
			if (progressBar.isShown()) progressBar.setVisibility(View.INVISIBLE); 
		}
		
		@Override public void onPageFinished(WebView view, String url)
		{
			Lib.WriteLog(TAG, "onPageFinished| " + url);
			// Cookies are synced once per finished page, and the cache mode set by ActionBack is
			// reset to LOAD_DEFAULT.
			CookieSyncManager.getInstance().sync();
			try
			{
				webvw.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				
				String stgUriPrev = webvw.getUrl();
				// Only for pages that are not "NULL", authentication or logout pages: when a push
				// launch reaches the main page, the URL is recorded and the push flag cleared. The
				// method then returns early without touching the inactivity timer.
				if (url.toUpperCase(java.util.Locale.US).indexOf("NULL") == -1)
				    if (url.toUpperCase(java.util.Locale.US).indexOf("/AUTHENTICATION") == -1)
					if (url.toUpperCase(java.util.Locale.US).indexOf("/LOGOUT") == -1)
					{
						webvw.setVisibility(View.VISIBLE);
						if (bgStartedPushClick){
							if (webvw.getUrl().toUpperCase(java.util.Locale.US).contains(getString(R.string.Uri_check_main))){
								setUriPrev(stgUriPrev);
								bgStartedPushClick = false; return;
							}
						}
					} 
				
				// A pending auto-login is consumed here, after the login page has loaded. The
				// method then returns without recording history.
				if (bgStartAutoLogin){
					bgStartAutoLogin = false;
					sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					doAutoLogIn(sharedPref.getString("setting_cred_uid", ""), sharedPref.getString("setting_cred_pwd", ""));
					return; 
				}
				// Reloading the same URL adds no history entry and does not restart the inactivity
				// timer.
				if (stgUriPrev.equals(getUriPrev())) { return; }
				
				setUriPrev(stgUriPrev);
				
				// A partial wake lock is taken on the first recorded page and kept until onDestroy
				// releases it. This lets the inactivity timer keep running while the screen is
				// off.
				if(wakeLock == null)
				{
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); //wakelock
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "autologout");
					wakeLock.acquire();
				}
				
				timer.cancel();
				
				// Each newly recorded page restarts the idle count from zero.
				TimerReset();
			} 
			catch (Exception ex) { 
				Lib.WriteLog(TAG, "onPageFinished| catch: " + ex.toString()); 
			}
			if (progressBar.isShown()) progressBar.setVisibility(View.INVISIBLE);
			
			if (txtvw_status.getText().toString().indexOf("....") > -1) timer.cancel();
 
			view.setVisibility(View.VISIBLE);						
		}
		
		@Override public void onPageStarted(WebView view, String url, Bitmap favi)
		{
			Lib.WriteLog(TAG, "onPageStarted| " + url);
			{
				// Pages under "/Approval/Forms/" open at 50% initial scale. The match is
				// case-sensitive.
				if (url.contains("/Approval/Forms/")) //전자결재창 크기 지정 50%
					view.setInitialScale(50);
				if(bgStartedPushClick == true){
					// While a push launch is pending, the main page starting to load is replaced
					// by the push link, and the flag is cleared so this happens once.
					if(url.toUpperCase(java.util.Locale.US).contains(getString(R.string.Uri_check_main))){
						if(bgStartedPushClick){ webvw.loadUrl(sgPushGWLink); bgStartedPushClick = false; } 
					}
				}
				try{ CoviMobileApp.this.setProgressShownAt(new Date()); } 
				catch (Exception ex) { Lib.WriteLog(TAG, "onPageStarted|catch:" + ex.toString());
					if (progressDialog != null) progressDialog.hide();
					if (progressBar.isShown()) progressBar.setVisibility(View.INVISIBLE);
				}
			}
			super.onPageStarted(view, url, favi);
		}
	}
}
