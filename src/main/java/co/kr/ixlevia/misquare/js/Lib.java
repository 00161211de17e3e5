/*
 * Static helper toolkit for the app. It keeps process-wide state such as user ID, path, session
 * ID, last result and two string stacks, and it sends JSON posts to a policy server encrypted with
 * AES256Cipher. It also wraps device queries: device ID, Wi-Fi details, connectivity, installed
 * packages, running processes and root detection. Network calls from MenuNavi and SendLocation go
 * through HtpPst, which picks HttpPostData or HttpPostDatahttps by the URL text. Server policy is
 * stored by SavePol in private preferences, and chkGetpol judges its age from the saved time.
 * MenuNavi, the action form of DlgShow and TypeSupp read act_covimobileapp, so it must be set
 * before they run.
 */
package co.kr.ixlevia.misquare.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members can be used because the constructor is private, so every field below is
 * shared by the whole process rather than per caller.
 */
public class Lib {

    private Lib() {   }


    /**
     * Prefix of every log tag; WriteLog builds each tag as "[" + TAG + class name + "]".
     */
    public static final String TAG = "Mi-Square-JS|";

    /**
     * Class name this class passes to WriteLog for its own messages.
     */
    private static String TAG_lib = "Lib";

	static public final String LogFileName = "/Mi-Square-JSLog_";
	
	/**
	 * WriteLog prints only while this is true; as an unassigned static boolean it starts out
	 * false.
	 */
	private static boolean NEED_LOG;
	
	/**
	 * Last result array; the getter hands back the same array reference that was stored, so
	 * changes by one caller are seen by all.
	 */
	private static String[] sagResultLast;
	
	public static String[] getResultLast() {
		return sagResultLast;
	}
	public static void setResultLast(String[] sagResultLast) {
		Lib.sagResultLast = sagResultLast;
	}

    /**
     * Process-wide user ID, the empty string until setUserID is called.
     */
    private static String sgUserID = "";
    public static String getUserID() {
        return sgUserID;
    }
    public static void setUserID(String sgUserID) {
        Lib.sgUserID = sgUserID;
    }

    /**
     * Process-wide path string, empty until setPath is called; this class only stores and returns
     * it.
     */
    private static String sgPath = "";
    public static String getPath() {
        return sgPath;
    }
    public static void setPath(String sgPath) {
        Lib.sgPath = sgPath;
    }

    /**
     * Session ID shared across the process; the accessor names keep their spelling with three s
     * characters, so callers must use them as written.
     */
    private static String sgSessionId = "";
    public static String getSesssionID() {
        return sgSessionId;
    }
    public static void setSesssionID(String sgSessionId) {
        Lib.sgSessionId = sgSessionId;
    }

    /**
     * Starts true and is only stored and returned here.
     */
    private static boolean bgMediaMount = true;
    public static boolean getMediaMount() {
        return bgMediaMount;
    }
    public static void setMediaMount(boolean bgMediaMount) {
        Lib.bgMediaMount = bgMediaMount;
    }
	
    /**
     * LocaleSet handles Korean on its own and maps every other value to English.
     */
    enum enmgLanguage { English, Korean }
    public static enmgLanguage enmLanguage;

	enum enmgWipe { PermissionGet, WipeExecute}

	/**
	 * Any makes DeviceIDGet try IMEI first, then SIM serial, then ANDROID_ID, taking the first
	 * non-empty one.
	 */
	enum enmgDeviceID { IMEI, USIM, Android, Any }

	/**
	 * Finish makes the action form of DlgShow finish the activity on confirm; Null gives a plain
	 * dismissable dialog.
	 */
	enum enmgAction { Finish, Null }

    enum enmgResp { Candidated, Disabled, Error, Invalid, Lost, Unregistered, Duplication }

    /**
     * SegmentGet handles FolderHierarchy, FolderNameOnly, FileNameAndExt and ExtensionOnly;
     * FullPath and FileNameOnly fall to its default branch and yield an empty string.
     */
    enum enmgSegment {
    	FullPath, FolderHierarchy, FolderNameOnly, FileNameAndExt, FileNameOnly, ExtensionOnly
    }

	/**
	 * Constant names must equal lower-case file extensions exactly, because MimeGet looks them up
	 * with valueOf; an extension not listed here throws inside MimeGet and comes back as an empty
	 * string.
	 */
	enum enmgMimeType {
		accdb, ai, aif, aifc, aiff, amr, application, au, avi, bin, bmp, cab, ccad, cdf, csh, css, deploy, doc, docm, docx,
		dvi, dwg, dxf, eps, etx, gif, gzip, htm, html, hwp, ief, jpe, jpeg, jpg, js, latex, log, man, manifest, me, mif,
		mdb, mov, movie, mp4, mpe, mpeg, mpg, ms, pbm, pdf, pgm, png, pnm, ppm, ppt, pptm, pptx, ps, pub, qt, ras, rgb, roff, rtf,
		rtx, snd, src, svg, t, tcl, tex, texi, texinfo, tif, tiff, tr, tsv, txt, wav, xaml, xap, xbap, xbm, xpm, xht, xhtml, xls,
		xlsm, xlsx, xml, xps, xsl, xwd, zip,

        mp3, wma
	}

	/**
	 * Carriage return plus line feed used as a line terminator.
	 */
	static public String sgLineEnd = "\r\n";
	
	public static final boolean bJavaMode = true;

	/**
	 * Process-wide stacks of strings; nothing in this class pushes or pops them.
	 */
	static public Stack<String> stg = new Stack<String>();
	public static Stack<String> forward = new Stack<String>();

	/**
	 * Must be set before MenuNavi, DlgShow with an action, or TypeSupp run; they read resources,
	 * build dialogs or query packages through it, and a null here lands in their catch blocks.
	 */
	static public CoviMobileApp act_covimobileapp = null; 

	static public Date dateg = null;

    static public int iBack = 0;

	/**
	 * Name of the private SharedPreferences file that SavePol writes and chkGetpol reads.
	 */
	static public final String preferenceName = "Mi-Square-JS";


    static public void MenuNavi(Activity act, String sGoUrl) {
        //  기능 : 메뉴 네비게이션 후 Visit Log 처리
        //  인자 : Activity, 이동 URL
        //  return : void

        String sFullUrlUpr = sGoUrl.toUpperCase(Locale.US);

        // Upper-casing with Locale.US lets the path tests below match any letter case; for example
        // ".../Mail/list" becomes ".../MAIL/LIST" and is logged as device_mail.
        try {
            String sUriVld = act_covimobileapp.getString(R.string.Uri_Vld2);
            String sDvcId = DeviceIDGet(enmgDeviceID.Any, act.getBaseContext());

            // The body is a JSON-like string built by concatenation with unquoted keys; it is
            // later parsed by stringTojson, whose org.json parser accepts unquoted keys.
            String sPostVLD = "{";
            sPostVLD += "DvcId:\"" + sDvcId + "\",";
            sPostVLD += "FullURL:\"" + sGoUrl;
            sPostVLD += "\"}";

            // The first matching fragment wins, so a URL containing both "/MAIN." and "/MAIL/" is
            // logged as device_main; anything matching none becomes device_etc.
            String sMod = "";
            if(sFullUrlUpr.indexOf("/MAIN.") > -1) {
                sMod = "device_main";
            } else if(sFullUrlUpr.indexOf("/MAIL/") > -1) {
                sMod = "device_mail";
            } else if(sFullUrlUpr.indexOf("/APPROVAL/") > -1) {
                sMod = "device_approval";
            } else if(sFullUrlUpr.indexOf("/BOARD/") > -1) {
                sMod = "device_board";
            } else if(sFullUrlUpr.indexOf("/SCHEDULE/") > -1) {
                sMod = "device_schedule";
            } else if(sFullUrlUpr.indexOf("/ORGANIZATION/") > -1) {
                sMod = "device_organization";
            } else if(sFullUrlUpr.indexOf("/CONFIGURATION/") > -1) {
                sMod = "device_configuration";
            } else {
                sMod = "device_etc";
            }
            // None of the device_* values appear in HttpPostData's mode table, so the mode string
            // itself becomes the URL suffix; the server reply is discarded.
            HtpPst(sUriVld, Integer.parseInt(act_covimobileapp.getString(R.string.Uri_PORT)), sMod, sPostVLD);
        } catch(Exception ex) {   WriteLog(TAG_lib, "MenuNavi| catch:" + ex.toString());  }
    }

	public static String DeviceIDGet(enmgDeviceID deviceId, Context context) {
		//  기능 : 단말ID를 파라미티 종류에 따라 리턴
        //  인자 : devide_id enm, context
        //  return : 단말 ID
		
		String sDeviceId = "";

		try {
			// All three identifiers are read before the switch whatever kind was asked for, so a
			// permission failure on the phone calls ends in the catch even when only ANDROID_ID
			// was wanted, and an empty string is returned.
			TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telManager.getDeviceId();
			String usim = telManager.getSimSerialNumber();
			String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// IMEI, USIM and Android return the platform value as-is, which may be null; only Any
			// checks for null or empty.
			switch (deviceId) {
				case IMEI:
					sDeviceId = imei;
					break;
				case USIM:
					sDeviceId = usim;
					break;
				case Android:
					sDeviceId = aid;
					break;
				case Any:
                    //  imei -> simserialno -> aid(Secure.ANDROID_ID) 순서로 비어있지 않을 경우 리턴
					if (imei != null && !imei.equals("")) {
						sDeviceId = imei;
					} else if (usim != null && !usim.equals("")) {
                        sDeviceId = usim;
                    } else if (aid != null && !aid.equals("")) {
						sDeviceId = aid;
					}
		        	break;
			}
		} catch(Exception ex) { WriteLog(TAG_lib, "DeviceIDGet| catch:" + ex.toString()); }
		
		// Empty string on any failure, and also for Any when every source is null or empty.
		return sDeviceId;
	}

	static public String DigitFil(String sVal, int iDig){
		//  기능 : 시간/날짜 값에 0 채워주기
        //  인자 : 시계열 값, string length
        //  주의 : 값보다 큰 숫자의 length를 채울 경우 오류
        //  return : 0 채워진 시계열 값
		
		sVal = "000000000000000000000000000000" + sVal;
		
		// Left-pads by prepending thirty zeros and keeping the last iDig characters; ("7", 2)
		// gives "07", and a longer value is cut from the left, so ("123", 2) gives "23".
		return sVal.substring((sVal.length() - iDig), sVal.length());
	}

	static public void DlgShow(String title, String msg, Context context) {
        //  기능 : Notification 메시지를 새창에 표시
        //  인자 : Title, 메시지, 컨텍스트
        //  return : Void

        WriteLog(TAG_lib, "DlgShow1| title:" + title + ", msg:" + msg + ", context:" + context);

        // Short pause before launching the window; an interruption is only logged and the launch
        // still happens.
        try {   Thread.sleep(200);
        } catch (Exception ex) {    WriteLog(TAG_lib, "DlgShow1| catch:" + ex.toString());   }

        // The MsgShow activity receives the text through the Title and Msg extras set below.
        Intent intent = new Intent(context, MsgShow.class);			//  새창

        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Msg", msg);
        intent.putExtras(bundle);

        // Titles containing the device-disabled or device-lost label launch with SINGLE_TOP only;
        // any other title also adds NEW_TASK, which a non-Activity context needs in order to start
        // an activity.
        if(title.contains(context.getString(R.string.lbl_device_disabled))) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if(title.contains(context.getString(R.string.lbl_device_lost))) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
	}

	static public void DlgShow(String title, final String sMsg, final enmgAction eAct) {
        //  기능 : 다이얼로그 창 표시
        //  인자 : Title, 메시지, 확인 후 동작
        //  return : Void
		
		WriteLog(TAG_lib, "DlgShow2| title:" + title + ", msg:" + sMsg + ", enmgAction:" + eAct);

		
		try {
			// The dialog is built and shown on the calling thread, so this must be called on the
			// UI thread, and the 200 ms sleep blocks that thread.
			Thread.sleep(200);

	    	// Finish shows a non-cancelable dialog whose confirm button finishes
	    	// act_covimobileapp; every other action shows a cancelable dialog whose confirm button
	    	// just dismisses it.
	    	switch (eAct) {
	    	case Finish:
	    		new AlertDialog.Builder(act_covimobileapp).setTitle(title).setMessage(sMsg)
					.setPositiveButton(act_covimobileapp.getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						act_covimobileapp.finish();
						WriteLog(TAG, "DlgShow-" + sMsg + " ---------- finish");
					}
					})
					.setCancelable(false).show();
				break;
				
	    	default:
	    		new AlertDialog.Builder(act_covimobileapp).setTitle(title).setMessage(sMsg)
					.setPositiveButton(act_covimobileapp.getString(R.string.lbl_confirm), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {} })
					.show();
				break;
	    	}
		} catch(Exception ex) { WriteLog(TAG_lib, "DlgShow2| catch:" + ex.toString()); }
		
	}

	static public void FinishPrepare(Activity act, Context context) {
        //  기능 : 어플리케이션 종료시 캐쉬 등 삭제
        //  인자 : Activity, 컨텍스트
        //  return : void

        WriteLog(TAG_lib, "FinishPrepare");

        try {
            //  webview 캐시 삭제
            if(act != null) {
                // The WebView cache is cleared only when an activity is given and its layout holds
                // webview01.
                WebView wv = (WebView) act.findViewById(R.id.webview01);
                if(wv != null) {
                    wv.clearCache(true);
                }
            }

            // Removes WebView database files by name; deleteDatabase just returns false when a
            // file is absent.
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");

            String sPathInternal = context.getFilesDir().toString(); //  내부 디렉토리
            String sPathExternal = context.getExternalFilesDir(null).toString(); //  외부디렉토리

            // Same cleanup as TempFileDel: when temp-file clearing is enabled, every entry in the
            // app folder is deleted except the push history file and names containing the log file
            // name.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/");
            boolean bClearConf = CoviMobileApp.getTempFileClear();
            if(bClearConf && folder.exists()) {
                final File[] files = folder.listFiles();
                int iFileCnt = 0;
                for(final File file : files) {
                    if(!file.getName().equals(context.getString(R.string.PUSH_HISTORY_TXT))
                            && !file.getName().contains(context.getString(R.string.LOG_TXT))) {
                        WriteLog(TAG, "FinishPrepare| del: " + file.getName());
                        file.delete();
                        iFileCnt++;
                    }
                }

                //  storage에 view에 적용
                if(iFileCnt > 0) {
                    // A media-mounted broadcast for the external storage root asks the media
                    // scanner to rescan, so deleted files drop out of gallery and file views; it
                    // is sent only when something was deleted.
                    context.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }

        } catch (Exception ex) {
            WriteLog(TAG_lib, "FinishPrepare| catch: " + ex.toString());
        }
	}

	/**
	 * Splits the file at sPth into chunk files written beside it and returns their full paths in
	 * order; an upload can then send them one by one.
	 */
	static public String[] FileChunk(String sPth, int iChunkSize) {
        //  기능 : 첨부파일 업로드시 chunk화
        //  인자 : 파일 경로, chunk 사이즈
        //  주의 : 바이트 배열 크기, chunk 사이즈가 다를 경우 takeArray처리 필요
        //  return : chunk 파일별 전체 경로
		
		WriteLog(TAG_lib, "FileChunk| sPth:" + sPth);
		
		File fSrc;
		String sChunkPth = "", sChunkNm = "";
		
		String sRet = "";
		sChunkPth = sPth;

        try {
	    	//  선언
			fSrc = new File(sChunkPth);
			RandomAccessFile rafSrc = new RandomAccessFile(fSrc, "r");
			File fTrg = null;

			// The buffer is allocated at 40 KB but the first read asks for at most 4 KB; a short
			// read shrinks it to exactly the bytes read, so write(buffer) never writes leftover
			// bytes.
			byte buffer[] = new byte[40 * 1024];
			int ret = rafSrc.read(buffer, 0, 4 * 1024);
			if (ret != -1 && ret < buffer.length) {
				buffer = takeArray(buffer, ret);
			}
			
			int iCntChunk = 0;
			RandomAccessFile rafTrg;
			// Each pass of the outer loop opens one new chunk file and keeps going until the
			// source read returns -1; an empty file reads -1 at once and no chunk is made.
			while(ret != -1) {
	    		iCntChunk++;
	    		// The last dot becomes an underscore and ".chunkN" is appended, so "/sd/a.pdf"
	    		// gives "/sd/a_pdf.chunk1", "/sd/a_pdf.chunk2" and so on; a path with no dot
	    		// throws from substring and ends in the catch.
	    		sChunkNm = sPth.substring(0, sPth.lastIndexOf(".")) + sPth.substring(sPth.lastIndexOf(".")).replace(".", "_");
	    		sChunkNm += ".chunk" + iCntChunk;
				sRet += sChunkNm + "|";

	    		fTrg = new File(sChunkNm);
	    		rafTrg = new RandomAccessFile(fTrg, "rw");

				long lCnt = 0;
				// Whole buffers are written until at least iChunkSize bytes are in the chunk, so a
				// chunk can overshoot by up to one buffer; with 4096-byte reads and iChunkSize
				// 10000, lCnt goes 4096, 8192, 12288 and each full chunk holds 12288 bytes.
				while (ret != -1 && lCnt < iChunkSize) {
	                rafTrg.write(buffer);

	                lCnt += buffer.length;

	                // Each read asks for as many bytes as the previous read returned; for a
	                // 10000-byte file the reads give 4096, 4096, 1808 and then -1, and the
	                // 1808-byte read shrinks the buffer again.
	                ret = rafSrc.read(buffer, 0, ret);
					if (ret != -1 && ret < buffer.length) {
						buffer = takeArray(buffer, ret);
					}
				}

				rafTrg.close();
	    	}
			rafSrc.close();
			
	    } catch(Exception ex) {
	    	WriteLog(TAG_lib, "FileChunk| catch: " + ex.toString());
	    }
		
		// An empty file yields an empty array; after a failure midway, the names gathered so far
		// are still returned, with the trailing '|' removed before splitting.
		if (sRet.equals("")) return new String[0];
		return sRet.substring(0, sRet.lastIndexOf("|")).split("\\|");
	}

	/**
	 * Returns a new array holding the first bufLen bytes of srcArray; a length above the source
	 * length throws IllegalArgumentException.
	 */
	static private byte[] takeArray(byte[] srcArray, int bufLen)
    {
        if(bufLen > srcArray.length)
        {
            throw new IllegalArgumentException();
        }
     
        byte[] result = new byte[bufLen];
        for(int z = 0; z < result.length; z++)
        {
            result[z] = srcArray[z];
        }
        return result;
    }

	static public String FormattedFileSize(int bytes) {

		//  기능 : 특정 사이즈를 더 사용성 좋은 단위 환산 (byte to KB, MB, GB)
        //  주의 : 특정 단위 자리수 표시 string format 받아야 좋음
        //  return : 사용성 측면에서 더 좋은 단위로 환산표시

        BigDecimal bigByte = new BigDecimal(bytes);
		
		String sRet = "";
		
		try {
			// Separate if tests pick the unit by range, and a negative size matches none, so it
			// returns the empty string.
			if (bytes == 0) {
				sRet = "Empty";
			}
			if (bytes > 0 && bytes < 1024) {
				sRet = String.format(Locale.US, "%d bytes", bytes);
			}
			if (bytes >= 1024 && bytes < Math.pow(1024, 2)) {
				// Division keeps one decimal and ROUND_UP rounds away from zero, so 1536 gives
				// "1.5 KB" and 1025 (1.0009...) gives "1.1 KB".
				sRet = bigByte.divide(new BigDecimal(1024), 1, BigDecimal.ROUND_UP) + " KB";
			}
			if (bytes >= Math.pow(1024, 2) && bytes < Math.pow(1024, 3)) {
				sRet = bigByte.divide(new BigDecimal(Math.pow(1024, 2)), 1, BigDecimal.ROUND_UP) + " MB";
			}
			if (bytes >= Math.pow(1024, 3)) {
				// An int tops out just under 2 GB, so this branch covers sizes from 1024^3 up to
				// that limit.
				sRet = bigByte.divide(new BigDecimal(Math.pow(1024, 3)), 1, BigDecimal.ROUND_UP) + " GB";
			}
		} catch(Exception ex) { WriteLog(TAG_lib, "FormattedFileSize| catch:" + ex.toString()); }
			
		return sRet;
	}

	static public void goMarket(Context context, String sPkgNm){
		//  기능 : 플레이 스토어에서 해당 어플 상세 페이지 열기
        //  인자 : 컨텍스트, 패키지명
        //  return : void
		
		WriteLog(TAG_lib, "goMarket| package:" + sPkgNm);
		
		try {
            // The market scheme opens the store's detail page for sPkgNm; with no app to handle
            // it, startActivity throws ActivityNotFoundException, which is only logged.
            Uri uri = Uri
                    .parse("market://details?id="+ sPkgNm);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			// NEW_TASK lets a Service or Application context start the activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(intent);
			
		} catch(Exception ex) { WriteLog(TAG_lib, "goMarket| catch:" + ex.toString());	}
	}
	
	static public String HtpPst(String sUrl, int iPrt, String jsonModeStr, String sPostRQ) {
        //  기능 : 서버 포스트
        //  인자 : url, port, mod, data
        //  return : 포스트 응답 데이터

		WriteLog(TAG_lib, "HtpPst");
        String sRegChk = "";

		try {
			// permitNetwork after detectNetwork turns off network detection, so the blocking post
			// below may run on the calling thread, even the main thread, without
			// NetworkOnMainThreadException; disk reads and writes are still reported, and only in
			// the log.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().permitNetwork().build());  
		} catch(Exception ex) { }

        if(sUrl.contains("https://")){
            sRegChk = HttpPostDatahttps(sUrl, jsonModeStr, sPostRQ);
        }else{
            sRegChk = HttpPostData(sUrl, jsonModeStr, sPostRQ);
        }

		return sRegChk;
	}

	public static String HttpPostData(String sUrl, String jsonModeStr, String sPostRQ) {

        //  기능 : 서버 URL에 POST 메서드로 암호화된 데이터를 보내고 응답 문자열 받아옴
		//  인자 : url, mod, data
		//  return : 응답 데이터

		String sRegChk = ""; 
		String sUrlMod ="";

		// Known mode codes map to server path suffixes and any other string is appended as given;
		// the suffix is concatenated directly, so sUrl must already end with its path separator.
		if(jsonModeStr.equals("REGCHK")) {
			sUrlMod = "regcheck";
		}   else if(jsonModeStr.equals("VLD")) {
			sUrlMod = "policy";
		}   else if(jsonModeStr.equals("DCON")) {
			sUrlMod = "device_fileView";
		}   else if(jsonModeStr.equals("TRDT")) {
			sUrlMod = "device_fileDownload";
		}   else if(jsonModeStr.equals("PLF")) {
			sUrlMod = "plfcheck";
		}   else if(jsonModeStr.equals("PUSH")) {
			sUrlMod = "pushid";
		}   else if(jsonModeStr.equals("APPINST")) {
			sUrlMod = "notiinstall";
		}   else if(jsonModeStr.equals("GPS")) {
			sUrlMod = "device_location";
		}   else if(jsonModeStr.equals("LOSS")) {
			sUrlMod = "loss";
		}   else if(jsonModeStr.equals("WIP")) {
			sUrlMod = "wipe";
		}   else if(jsonModeStr.equals("REG")) {
            sUrlMod = "device_register";
        }else {
			sUrlMod = jsonModeStr;
		}

        sUrl += sUrlMod;

		WriteLog(TAG_lib, "==================================================");
		WriteLog(TAG_lib, "HttpPostData| mod : " + jsonModeStr);
		WriteLog(TAG_lib, "HttpPostData| data: " + sPostRQ);

		try {
			URL url;
			HttpURLConnection conn = null;
			
			url = new URL(sUrl);
			conn= (HttpURLConnection) url.openConnection();       
	          
			conn.setDefaultUseCaches(false); 
	    	conn.setDoInput(true); 
	    	conn.setDoOutput(true);  
	    	conn.setRequestMethod("POST"); 
	    	// Read timeout is 30 seconds; no connect timeout is set, so the platform default
	    	// applies to connecting.
	    	conn.setReadTimeout(30000);
	    	conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
         
			StringBuffer buffer = new StringBuffer();
			// The form body is data=<AES text of the re-serialized JSON>&key=<key>, and neither
			// value is URL-encoded here; if sPostRQ is not valid JSON, stringTojson returns null
			// and the call on it ends in the catch with an "F:CONN:" result.
			String key = AES256Cipher.AES_GenerateKey();
			
			buffer.append("data").append("=");
			buffer.append(AES256Cipher.AES_Encode(stringTojson(sPostRQ).toString(), key));
			buffer.append("&");
			buffer.append("key").append("=");
			buffer.append(key);

            // Writing and closing the request body must finish before getInputStream, which sends
            // the request and waits for the reply.
            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();
            writer.close();

            WriteLog(TAG_lib, "HttpPostData| send Data: " + buffer.toString());

	         // json decryp
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;

			// Reply lines are joined with newlines; the reply must be a JSON object with Data and
			// key fields, and AES_Decode turns them into the inner JSON text.
			while ((line = reader.readLine()) != null) {
				builder.append( line + "\n");
			}
			reader.close();
			conn.disconnect();

			String text = builder.toString();

			JSONObject json = new JSONObject(text);
			String data = json.getString("Data"); 
			String key1 = json.getString("key"); 

	         	         
			sRegChk = AES256Cipher.AES_Decode(data, key1);
			WriteLog(TAG_lib, "HttpPostData| return Data: " + sRegChk);
	         //json decryp

			JSONObject jObj = new JSONObject(sRegChk); 
			 
			// For every mode except REG the decoded JSON is reduced to its Response string when
			// Result is "OK", or to "F:CONN:ERROR" otherwise; REG callers receive the whole
			// decrypted JSON text.
			if(!jsonModeStr.equals("REG")) {
				sRegChk = (jObj.getString("Result").toString().equals("OK"))? jObj.getString("Response") : "F:CONN:ERROR";
			}   
		} catch(Exception ex) {
			WriteLog(TAG_lib, "HttpPostData| catch: " + ex.toString());
			// Every failure, whether network, JSON or decryption, becomes "F:CONN:" plus the
			// exception text; callers such as SendLocation spot failure by that prefix.
			sRegChk = "F:CONN:" + ex.toString();
		}

		WriteLog(TAG_lib, "HttpPostData| return(" + jsonModeStr + "): " + sRegChk);

		return sRegChk;
	}

    /**
     * Same mode mapping, encryption and reply handling as HttpPostData, but over
     * HttpsURLConnection and with the final URL also logged; a change to the protocol must be made
     * in both methods.
     */
    public static String HttpPostDatahttps(String sUrl, String jsonModeStr, String sPostRQ) {

        //  기능 : 서버 URL에 https POST 메서드로 암호화된 데이터를 보내고 응답 문자열 받아옴
        //  인자 : url, mod, data
        //  return : 응답 데이터

        String sRegChk = "";
        String sUrlMod ="";

        if(jsonModeStr.equals("REGCHK")) {
            sUrlMod = "regcheck";
        }   else if(jsonModeStr.equals("VLD")) {
            sUrlMod = "policy";
        }   else if(jsonModeStr.equals("DCON")) {
            sUrlMod = "device_fileView";
        }   else if(jsonModeStr.equals("TRDT")) {
            sUrlMod = "device_fileDownload";
        }   else if(jsonModeStr.equals("PLF")) {
            sUrlMod = "plfcheck";
        }   else if(jsonModeStr.equals("PUSH")) {
            sUrlMod = "pushid";
        }   else if(jsonModeStr.equals("APPINST")) {
            sUrlMod = "notiinstall";
        }   else if(jsonModeStr.equals("GPS")) {
            sUrlMod = "device_location";
        }   else if(jsonModeStr.equals("LOSS")) {
            sUrlMod = "loss";
        }   else if(jsonModeStr.equals("WIP")) {
            sUrlMod = "wipe";
        }   else if(jsonModeStr.equals("REG")) {
            sUrlMod = "device_register";
        }else {
            sUrlMod = jsonModeStr;
        }

        sUrl += sUrlMod;


        WriteLog(TAG_lib, "==================================================");
        WriteLog(TAG_lib, "HttpPostDatahttps| url: " +  sUrl);
        WriteLog(TAG_lib, "HttpPostDatahttps| mod : " + jsonModeStr);
        WriteLog(TAG_lib, "HttpPostDatahttps| data: " + sPostRQ);

        try {
            URL url;
            HttpsURLConnection conn = null;

            url = new URL(sUrl);
            conn= (HttpsURLConnection) url.openConnection();

            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(30000);
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            StringBuffer buffer = new StringBuffer();
            String key = AES256Cipher.AES_GenerateKey();

            buffer.append("data").append("=");
            buffer.append(AES256Cipher.AES_Encode(stringTojson(sPostRQ).toString(), key));
            buffer.append("&");
            buffer.append("key").append("=");
            buffer.append(key);

            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();
            writer.close();

            WriteLog(TAG_lib, "HttpPostDatahttps| send Data: " + buffer.toString());

       		// json decryp
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                builder.append( line + "\n");
            }
            reader.close();
            conn.disconnect();

            String text = builder.toString();

            JSONObject json = new JSONObject(text);
            String data = json.getString("Data");
            String key1 = json.getString("key");

            sRegChk = AES256Cipher.AES_Decode(data, key1);
            WriteLog(TAG_lib, "HttpPostDatahttps| return Data: " + sRegChk);
        // json decryp

            JSONObject jObj = new JSONObject(sRegChk);

            // REG again returns the full decrypted JSON, while other modes get Response or
            // "F:CONN:ERROR".
            if(!jsonModeStr.equals("REG")) {
                sRegChk = (jObj.getString("Result").toString().equals("OK"))? jObj.getString("Response") : "F:CONN:ERROR";
            }
        } catch(Exception ex) {
            WriteLog(TAG_lib, "HttpPostDatahttps| catch: " + ex.toString());
            sRegChk = "F:CONN:" + ex.toString();
        }

        WriteLog(TAG_lib, "HttpPostDatahttps| return(" + jsonModeStr + "): " + sRegChk);

        return sRegChk;
    }

	/**
	 * Returns this app's versionName from its own package info, or "Error" if the package manager
	 * cannot find the package.
	 */
	static public String installedAppVer(Context context) {

		String ret = "";
		try {
			ret = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			WriteLog(TAG_lib, "installedAppVer| catch : " + e.toString());
			ret = "Error";
		}
		return ret;

	}

	static public boolean isInstalledApplication(Context context, String packagename){
		//  기능 : 해당 패키지가 설치되어 있는지 체크
        //  인자 : 컨텍스트, 패키지명
        //  return : 설치되면 true, 삭제되거나 없으면 false 리턴

		WriteLog(TAG_lib, "isInstalledApplication| package:" + packagename);

    	// Presence depends only on whether getApplicationInfo throws NameNotFoundException, so
    	// packages hidden from this app by package visibility rules also count as not installed.
    	PackageManager pm = context.getPackageManager();
	    try {
			pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
	    	return true;
	    } catch (PackageManager.NameNotFoundException e) {
            WriteLog(TAG_lib, "isInstalledApplication| catch:" + e.toString());
	    	return false;
	    }
	}
	
	static public void LocaleSet(Context context, enmgLanguage lng){
        //  기능 : 특정 언어로 환경 변경(영어한국만)
        //  return : void
		
		WriteLog(TAG_lib, "LocaleSet| lng:" + lng.toString());
		
		// The Configuration object is changed in place and then pushed back through
		// updateConfiguration, so later resource lookups on this context use the new language.
		Configuration configuration = context.getResources().getConfiguration();
		
		try {
			switch(lng){
    		case Korean:
    			// Both the JVM default locale and the resources locale are changed, so date and
    			// number formatting that use Locale.getDefault follow too.
    			Locale.setDefault(Locale.KOREAN);
    			configuration.locale = Locale.KOREAN;
    			break;
    		default:
    			Locale.setDefault(Locale.ENGLISH);
    			configuration.locale = Locale.ENGLISH;
    			break;
			}
			
			context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
			
		} catch(Exception ex) { WriteLog(TAG_lib, "LocaleSet| catch:" + ex.toString()); }
	}
	
	static public String MimeGet(String sPth) {
        //  기능 : 확장자에 따른 mime 포맷 리턴
        //  인자 : 확장자
        //  return : mime 포맷

        WriteLog(TAG_lib, "MimeGet");
		String sRet = "", sFleExt = "";
		
		// Despite the parameter name, it expects a bare extension such as "PDF" or "pdf"; a value
		// like "a.pdf" or ".pdf" matches no constant, valueOf throws, and the empty string is
		// returned.
		sFleExt = sPth.toLowerCase(Locale.US);
		try {
			switch(enmgMimeType.valueOf(sFleExt)){
	    	case accdb:
	    		sRet = "application/msaccess";
	    		break;
	    	case ai:
	    		sRet = "application/postscript";
	    		break;
			case aif:
	    		sRet = "audio/x-aiff";
	    		break;
			case aifc:
	    		sRet = "audio/x-aiff";
	    		break;
			case aiff:
	    		sRet = "audio/x-aiff";
				break;
	    	case amr:
	    		sRet = "audio/amr";
	    		break;
	    	case application:
	    		sRet = "application/x-ms-application";
	    		break;
			case au:
	    		sRet = "audio/basic";
	    		break;
			case avi:
	    		sRet = "video/x-msvideo";
	    		break;
	    	case bin:
	    		sRet = "application/octet-stream";
	    		break;
			case bmp:
	    		sRet = "image/bmp";
	    		break;
			case cab:
	    		sRet = "application/vnd.ms-cab-compressed";
	    		break;
	    	case ccad:
	    		sRet = "application/clariscad";
	    		break;
			case cdf:
	    		sRet = "application/x-cdf";
	    		break;
			case csh:
	    		sRet = "application/x-csh";
				break;
            case css:
                sRet = "text/css";
                break;
	    	case deploy:
	    		sRet = "application/octet-stream";
	    		break;
	    	case doc:
	    		sRet = "application/msword";
	    		break;
	    	case docm:
	    		sRet = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				break;
	    	case docx:
	    		sRet = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				break;
	    	case dvi:
	    		sRet = "application/x-dvi";
	    		break;
			case dwg:
	    		sRet = "application/acad";
	    		break;
			case dxf:
	    		sRet = "application/dxf";
	    		break;
			case eps:
	    		sRet = "application/postscript";
				break;
			case etx:
	    		sRet = "text/x-setext";
				break;
			case gif:
	    		sRet = "image/gif";
				break;
			case gzip:
	    		sRet = "multipart/x-gzip";
				break;
			case htm:
	    		sRet = "text/html";
				break;
			case html:
	    		sRet = "text/html";
				break;
			case hwp:
	    		sRet = "application/haansofthwp";
				break;
			case ief:
	    		sRet = "image/ief";
				break;
			case jpe:
	    		sRet = "image/jpeg";
				break;
			case jpeg:
				sRet = "image/jpeg";
				break;
			case jpg:
				sRet = "image/jpg";
				break;
			case js:	// javascript
				sRet = "application/x-javascript";
				break;
	    	case latex:
	    		sRet = "application/x-latex";
	    		break;
            case log:
                sRet = "text/html";
                break;
            case man:
                sRet = "application/x-troff-man";
                break;
            case manifest:
                sRet = "application/manifest";
                break;
            case mdb:
                sRet = "application/msaccess";
                break;
            case me:
                sRet = "application/x-troff-me";
                break;
            case mif:
                sRet = "application/x-mif";
                break;
			case mov:
	    		sRet = "video/quicktime";
	    		break;
			case movie:
	    		sRet = "video/x-sgi-movie";
				break;
			case mp4:
				sRet = "video/mp4";
				break;
			case mp3:
				sRet = "audio/mp3";
				break;
            case wma:
                sRet = "audio/x-ms-wma";
                break;
            case mpe:
                sRet = "video/mpeg";
                break;
			case mpeg:
	    		sRet = "video/mpeg";
				break;
			case mpg:
	    		sRet = "video/mpeg";
				break;
			case ms:
	    		sRet = "application/x-troff-ms";
				break;
			case pbm:
	    		sRet = "image/x-portable-bitmap";
				break;
	    	case pdf:
	    		sRet = "application/pdf";
	    		break;
			case pgm:
	    		sRet = "image/x-portable-graymap";
				break;
			case png:
	    		sRet = "image/png";
				break;
			case pnm:
	    		sRet = "image/x-portable-anymap";
				break;
			case ppm:
	    		sRet = "image/x-portable-pixmap";
				break;
	    	case ppt:
	    		sRet = "application/vnd.ms-powerpoint";
	    		break;
	    	case pptm:
	    		sRet = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				break;
	    	case pptx:
	    		sRet = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				break;
	    	case ps:
	    		sRet = "application/postscript";
	    		break;
			case pub:
	    		sRet = "application/x-mspublisher";
				break;
	    	case qt:
	    		sRet = "video/quicktime";
	    		break;
	    	case ras:
	    		sRet = "image/x-cmu-raster";
	    		break;
			case rgb:
	    		sRet = "image/x-rgb";
				break;
			case roff:
	    		sRet = "application/x-troff";
				break;
	    	case rtf:
	    		sRet = "application/rtf";
	    		break;
			case rtx:
	    		sRet = "text/richtext";
				break;
	    	case snd:
	    		sRet = "audio/basic";
	    		break;
			case src:
	    		sRet = "application/x-wais-source";
				break;
			case svg:
				sRet = "image/svg+xml";
				break;
			case t:
	    		sRet = "application/x-troff";
				break;
			case tcl:
	    		sRet = "application/x-tcl";
				break;
			case tex:
	    		sRet = "application/x-tex";
	    		break;
			case texi:
	    		sRet = "application/x-texinfo";
				break;
			case texinfo:
	    		sRet = "application/x-texinfo";
				break;
			case tif:
	    		sRet = "image/tiff";
				break;
			case tiff:
	    		sRet = "image/tiff";
				break;
			case tr:
	    		sRet = "application/x-troff";
				break;
			case tsv:
	    		sRet = "text/tab-separated-values";
				break;
	    	case txt:
	    		sRet = "text/plain";
	    		break;
			case wav:
	    		sRet = "audio/x-wav";
				break;
            case xaml:
                sRet = "application/xaml+xml";
                break;
            case xap:
                sRet = "application/x-silverlight-app";
                break;
            case xbap:
                sRet = "application/x-ms-xbap";
                break;
			case xbm:
	    		sRet = "image/x-xbitmap";
				break;
			case xpm:
	    		sRet = "image/x-xpixmap";
				break;
            case xht:
                sRet = "application/xhtml+xml";
                break;
            case xhtml:
                sRet = "application/xhtml+xml";
                break;
	    	case xls:
				sRet = "application/vnd.ms-excel";
	    		break;
            case xlsm:
                sRet = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case xlsx:
                sRet = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
	    	case xml:
	    		sRet = "text/xml";
	    		break;
			case xps:
	    		sRet = "application/vnd.ms-xpsdocument";
				break;
			case xsl:
	    		sRet = "text/xsl";
				break;
			case xwd:
	    		sRet = "image/x-xwindowdump";
				break;
			case zip:
	    		sRet = "multipart/x-zip";
				break;
            default:
	    		sRet = "";
	    		break;
			}
        } catch(Exception ex) { WriteLog(TAG_lib, "MimeGet| catch:" + ex.toString()); }

		return sRet;
	}

	static public void MsgShow(String sMsg, int iNo, Context context) {
        //  기능 : Notification 메시지 발생
        //  인자 : 메시지 문자열, ID(8자리), 컨텍스트
        //  return : Void

        WriteLog(TAG_lib, "MsgShow| msg:" + sMsg);
		
		try{
			// Wrapper that turns any failure in building the notification into a log line.
			MsgShowGen(sMsg, iNo, context);
		}catch(Exception ex) { WriteLog(TAG_lib, "MsgShow| catch:" + ex.toString()); }		
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	static public void MsgShowGen(String msg, int iNo, Context context) {

		WriteLog(TAG_lib, "MsgShowGen");

		// A random request code from 0 to 299 keeps separate notifications from usually sharing
		// one PendingIntent; two equal codes with the same intent would share it, and
		// FLAG_UPDATE_CURRENT would overwrite the earlier extras.
		Random rnd = new Random();
		int iPendInt = rnd.nextInt(300);

		String sLink = "";
		try {
			Intent notificationIntent = new Intent(context, MsgShow.class);

			Bundle bundle = new Bundle();

			// NowGet("") yields yyyyMMddHHmmss, and substring(8) keeps HHmmss; at 14:30:05 that is
			// 143005, plus iNo, so notifications made in different seconds usually get different
			// IDs.
			int iNtfNo = Integer.parseInt(NowGet("").substring(8)) + iNo;

			bundle.putString("Title", context.getString(R.string.APP_ALERT_TITLE));
			// A message starting with LINK is split on '|': field 1 is shown, and the whole raw
			// text goes into LinkMsg and the history; a LINK message with no '|' throws on
			// sgSep[1] and no notification is posted.
			if (msg.length() > 4 && msg.substring(0, 4).equals("LINK")) {
                //  msg : "LINK|메시지|링크"
                String[] sgSep = msg.split("\\|");
				bundle.putString("Msg", sgSep[1]);
                bundle.putString("LinkMsg", msg);

                if(sgSep[1].startsWith("Todo:")) {
                    iNtfNo = 555;    //  예약된 알람 ID
                }

                sLink = msg;
                msg = sgSep[1];
            } else {
                bundle.putString("Msg", msg);
            }

			bundle.putInt("NotiId", iNtfNo);

			notificationIntent.putExtras(bundle);

			// MULTIPLE_TASK, NEW_TASK and NO_HISTORY make each tap open a fresh MsgShow window
			// that is not kept in the back stack.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			PendingIntent contentIntent = PendingIntent.getActivity(context, iPendInt, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
			// The channel ID is derived from the alert title string; on Android O and later the
			// channel must exist before notify or nothing is shown, and creating it again just
			// updates it.
			String NOTIFICATION_CHANNEL_ID = "Channel_" + context.getString(R.string.APP_ALERT_TITLE);
			String appName = context.getString(R.string.app_name);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.icon)
					.setContentTitle(context.getString(R.string.APP_ALERT_TITLE))
					.setContentText(msg)
					.setAutoCancel(true)
					.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					.setContentIntent(contentIntent);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);				
			}

			notificationManager.notify(iNtfNo, notificationBuilder.build());

			// The history entry is "<shown text or raw LINK string>|yyyy-MM-dd HH:mm"; it is
			// written only after notify succeeded.
			Date dateToday = new Date(System.currentTimeMillis());
			String sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(dateToday).toString();
			//  History 기록
			if(!sLink.equals("")) {
                SaveHistory(sLink + "|" + sFormat, context);
            } else {
                SaveHistory(msg + "|" + sFormat, context);
            }

		} catch(Exception ex) { WriteLog(TAG_lib, "MsgShowGen| catch: " + ex.toString()); }
	}

	static public String NowGet(String sSep) {
		//  기능 : 현재 시간 리턴(TimeStamp 등)
        //  인자 : 구분자
        //  return : 시계열 정보
		
		String sRet = "";
		String sTailSep = ":", sHeadSep = "";
		
		try {
            // Separator rules: null acts as "-", and "-" gives "yyyy-MM-dd HH:mm:ss"; "" gives
            // "yyyyMMddHHmmss", and any other string joins both date and time parts, so "/" gives
            // "yyyy/MM/dd HH/mm/ss".
            if(sSep == null) {
                sSep = "-";
            }

            if(sSep.equals("-")) {
                sTailSep = ":";
            } else {
                sTailSep = sSep;
            }

            if(sSep.equals("")) {
                sHeadSep = "";
            } else {
                sHeadSep = " ";
            }

			Calendar cal = Calendar.getInstance();
			// Month gets +1 because Calendar months count from zero; the year is used unpadded and
			// the other parts are padded to two digits by DigitFil.
			String sYr = "" + cal.get(Calendar.YEAR),
					sMo = "" + (cal.get(Calendar.MONTH) + 1),
					sDa = "" +	cal.get(Calendar.DATE),
					sHr = "" +	cal.get(Calendar.HOUR_OF_DAY),
					sMi = "" +	cal.get(Calendar.MINUTE),
					sSc = "" +	cal.get(Calendar.SECOND);
			sRet = sYr + sSep + 
			DigitFil(sMo, 2) + sSep + 
			DigitFil(sDa, 2) + sHeadSep +
			DigitFil(sHr, 2) + sTailSep +
			DigitFil(sMi, 2) + sTailSep +
			DigitFil(sSc, 2);
		} catch(Exception ex) {        WriteLog(TAG_lib, "NowGet| catch:" + ex.toString());      }		

		return sRet;
	}

    public static String SegmentGet(String sPath, enmgSegment eTokenPoint) {
        //  기능 : 파일 구분(패스, 확장자 등)
        //  인자 : url, segment type
        //  주의 : 인덱스 등, 오류 시 입력값 그대로 리턴
        //  return : 구분된 문자열

        //  선언
        String sRet = sPath;
        String sLastSegment = "";

        try {
            Uri uri = Uri.parse(sPath);
            int iSegmentCnt = uri.getPathSegments().size();
            // With no segments get(-1) throws, and the catch leaves the input unchanged as the
            // result; a single segment makes FolderNameOnly fail the same way.
            sLastSegment = uri.getPathSegments().get(iSegmentCnt - 1);


            switch (eTokenPoint) {
                // replace removes every occurrence of the last segment's text in the path, not
                // only the trailing one.
                case FolderHierarchy:               sRet = uri.getPath().replace(sLastSegment, "");                 break;
                case FolderNameOnly:                sRet = uri.getPathSegments().get(iSegmentCnt - 2);              break;
                case FileNameAndExt:                sRet = sLastSegment;                                        break;
                // A name without a dot gives index -1 + 1 = 0, so the whole name comes back as the
                // extension.
                case ExtensionOnly:                 sRet = sLastSegment.substring(sLastSegment.lastIndexOf(".") + 1);                          break;
                default:            sRet = "";		break;
            }
        } catch (Exception ex) { WriteLog(TAG_lib, "SegmentGet| catch:" + ex.toString());     }

        return sRet;
    }

	static public String SendLocation(String sFlg, String sGps, String sTim, Context context) {

		String sRet = "";
		String sUriVld = context.getString(R.string.Uri_Vld2);
		try{

			// GET posts coordinates in GPS mode, LOST posts them in LOSS mode, and WipeExecute
			// starts the wipe activity; any other flag returns the empty string.
			if(sFlg.equals("GET")){

				String sGoodLoc = sGps;
				String sGoodTm = sTim;
				// When sGps is exactly this text, the location and time saved under the
				// lastLocation_ keys in default preferences are sent instead.
				if(sGps.equals("0.0_0.0_0.0")) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
					sGoodLoc = sp.getString("lastLocation_location", "0.0_0.0_0.0");
					if(sp.getString("lastLocation_time", "") != "")
						sGoodTm = sp.getString("lastLocation_time", "");
				} 

				String sPostGPS = "";
				sPostGPS += "{";
				sPostGPS += "DvcId:\"" + DeviceIDGet(enmgDeviceID.Any, context) + "\",";
				sPostGPS += "Cood:\"" + sGoodLoc + "\",";
				sPostGPS += "Time:\"" + sGoodTm + "\"";
				sPostGPS += "}";

				sRet = HtpPst(sUriVld, Integer.parseInt(context.getString(R.string.Uri_PORT)), "GPS", sPostGPS);
				// A reply without the "F:CONN:" marker counts as success and is replaced by "SUC";
				// a failure returns the raw "F:CONN:..." text to the caller.
				if(sRet.indexOf("F:CONN:") == -1) {
					sRet = "SUC"; 
				}				

				WriteLog(TAG_lib, "SendLocation|(GET): " + sPostGPS);
				WriteLog(TAG_lib, "SendLocation|(GET): " + sRet);

			} else if(sFlg.equals("LOST")) {

				String sPostGPS = "";
				sPostGPS += "{";   
				sPostGPS += "DvcId:\"" + DeviceIDGet(enmgDeviceID.Any, context) + "\",";
				sPostGPS += "Cood:\"" + sGps + "\",";
				sPostGPS += "Time:\"" + sTim + "\"";
				sPostGPS += "}";

				sRet = HtpPst(sUriVld, Integer.parseInt(context.getString(R.string.Uri_PORT)), "LOSS", sPostGPS);
				if(sRet.indexOf("F:CONN:") == -1) {
					sRet = "SUC"; 
				}
				
				WriteLog(TAG_lib, "SendLocation|(LOST): " + sPostGPS);
				WriteLog(TAG_lib, "SendLocation|(LOST): " + sRet);

			} else if(sFlg.equals("WipeExecute")) {
				
				// The wipe activity gets Mod and Gps extras and is named by a resource string
				// within this package.
				Bundle bundle = new Bundle();
		        bundle.putString("Mod", "WipeExecute");
		        bundle.putString("Gps", sGps);
		        
		        Intent intent = new Intent(Intent.ACTION_CALL);

		        //  클래스를 지정한다.
		        intent.setClassName(context.getPackageName(), context.getString(R.string.MDM_WIPE_NAME));

		        //  creating new task는 Activity가 아닌 경우 꼭 붙어줘야 한다.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.putExtras(bundle);
		        context.startActivity(intent);

		        WriteLog(TAG_lib, "SendLocation|(WipeExecute): " + sGps);
		        // "SUC" is set only once startActivity has returned without throwing.
		        sRet = "SUC";
			}
			
		} catch(Exception ex) {	         WriteLog(TAG_lib, "SendLocation| catch(" +sFlg+"): " + ex.toString());	    	 }
		
		return sRet;
	}

	static public StringBuilder SrmToStr(InputStream in) {
    	StringBuilder temp = new StringBuilder();
      
        // Lines are joined with no separator, so line breaks are lost; the reader uses the
        // platform default charset and the stream is left open for the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
      
        try {
            while ((line = reader.readLine()) != null) {
                temp.append(line);
            }
        } catch (IOException ex)  { WriteLog(TAG_lib, "SrmToStr| catch:" + ex.toString());		    	 }
      
        return temp;
    }

	static public JSONObject stringTojson(String data) {
		// Returns null for text that is not a JSON object; callers that call toString() on the
		// result end up in their own catch blocks.
		JSONObject jObj = null ;
		try {
		   jObj = new JSONObject(data);
		} catch (JSONException e) {
	           WriteLog(TAG_lib, "stringTojson| catch: " + e.toString());
		}
		return jObj ;
	}

	static public void TempFileDel(Context context) {
        //  기능 : 단말의 연동폴더 내에 있는 파일들을 삭제
        //  주의 : 설정에서 파일 지울거에 체크 설정이 돼있는지 확인
        //  return : void

        WriteLog(TAG_lib, "TempFileDel");

        try {
            boolean bClearConf = CoviMobileApp.getTempFileClear(); //  본인 라이브러리 참조하여 체크 상태 확인

            // The same deletion rule is used in FinishPrepare; the push history file is kept only
            // on an exact name match, while any name containing the log name is kept.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/");
            if(bClearConf && folder.exists()) {

                final File[] files = folder.listFiles();
                int iFileCnt = 0;
                for(final File file : files) {
                    //  예외 처리, 삭제할 리스트
                    if(!file.getName().equals(context.getString(R.string.PUSH_HISTORY_TXT))
                            && !file.getName().contains(context.getString(R.string.LOG_TXT))) {
                        WriteLog(TAG, "TempFileDel| del: " + file.getName());
                        file.delete();
                        iFileCnt++;
                    }
                }

                //  storage에 view에 적용
                if(iFileCnt > 0) {
                    // The media-mounted broadcast is sent only when at least one file was deleted,
                    // so the rescan is skipped when nothing changed.
                    context.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }
        } catch (Exception ex) {
            WriteLog(TAG_lib, "TempFileDel| catch:" + ex.toString());
        }
    }

	static public boolean TypeSupp(Intent in) {
    	//  기능 : 사용자 단말에, 첨부파일을 열을 수 있는 어플이 있는지 체크(Mime포맷으로 체크)
        //  return : boolean

        boolean bRet = false;

        try {
            //  PackageManager는, 패키지들을 관리하는 객체로, 어플리케이션을 설치, 삭제하는 역활등의 작업을 한다.
            List<ResolveInfo> arrTry = act_covimobileapp.getPackageManager().queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);

            bRet = ((arrTry != null && arrTry.size() > 0) ? true : false);
        } catch(Exception ex) { WriteLog(TAG_lib, "TypeSupp| catch:" + ex.toString()); }
        
        return bRet;
    }

	static public String[] ConnDetectWifi(Context context) {
		//  기능 : 사용자가 연결한 와이파이 정보를 리턴(와이파이일 때)
        //  return : string array[name, BSSID, MAC]

        String sBssId = "";		//  와이파이 연결시 현재 정보를 담는 객체, 공유기별로 값 변경
        String sSsId = "";		//  와이파이 연결시 현재 정보를 담는 객체, 공유기별로 값 동일
        String sMacId = "";		//  와이파이 연결시 현재 정보를 담는 객체
        // Result order is SSID, BSSID, MAC; a slot stays null when its getter and the text
        // fallback both find nothing, and all three stay null if the Wi-Fi service call throws.
        String sRet[] = new String[3];

	    try {
	        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
	        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
	       
	        String sInfList = connectionInfo.toString();
	        
	        // getSSID returns the name wrapped in double quotes when it decodes as UTF-8, so
	        // callers comparing against a plain name must allow for the quotes.
	        sSsId = connectionInfo.getSSID();
	        sBssId = connectionInfo.getBSSID();
	        sMacId = connectionInfo.getMacAddress();

	        // The fallback parses WifiInfo.toString(), taking the text after the label and up to
	        // the next comma.
	        if(sBssId == null || sBssId.equals(""))	{
		        String[] dataBss = sInfList.split("BSSID: ");
		        if(dataBss.length > 1) {	        	
			        String comSep = ",";
		        	String[] dataBssMt = dataBss[1].split(comSep);
		        	sBssId = dataBssMt[0];
	        	}	        		        
	        }
	        if(sSsId == null || sSsId.equals(""))	{
		        String[] dataSsId = sInfList.split("SSID: ");
		        if(dataSsId.length > 1) {
			        String comSep = ",";
		        	String[] dataBssMt = dataSsId[1].split(comSep);
		        	sSsId = dataBssMt[0];
	        	}	        		        
	        }
	        if(sMacId == null || sMacId.equals(""))	{
		        String[] dataMacId = sInfList.split("MAC: ");
		        if(dataMacId.length > 1) {	        	
			        String comSep = ",";
		        	String[] dataBssMt = dataMacId[1].split(comSep);
		        	sMacId = dataBssMt[0];
	        	}	        		        
	        }

	        sRet[0] = sSsId;
	        sRet[1] = sBssId;
	        sRet[2] = sMacId;
	        
	    } catch (Exception ex){		        WriteLog(TAG_lib, "ConnDetectWifi|catch:" + ex.toString());	    	}	

	    return sRet;
    }

	static public int ConnDetect(Context context) {

        int iRet = -1;

        try {
            //여기서는 모바일, 와이파이 모두 허용, 그 외 모듈 나올 경우 이슈 발생 가능성 있음
            ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Returns the ConnectivityManager type constant, such as TYPE_MOBILE 0 or TYPE_WIFI 1,
            // of the first network in getAllNetworkInfo order that is connected or connecting; -1
            // means none or an error.
            NetworkInfo[] info = cMgr.getAllNetworkInfo();
            for (NetworkInfo i : info) {
                if (i.isConnectedOrConnecting()) {
                    iRet = i.getType();
                    break;
                }
            }
        } catch(Exception ex){ WriteLog(TAG_lib, "ConnDetect| catch:" + ex.toString());}

        return iRet;
    }

	static public void WriteLog(String sCls, String sMsg) {       
      if (NEED_LOG) {
      	// The message is wrapped as ":[...]" and logged at info level under the bracketed tag.
      	Log.i("[" + TAG + sCls + "]", ":[" + sMsg + "]");
      }
	}

	static public String encodeURIComponent(String sVal) {
	    String sRet;

	    try {
	        // URLEncoder does form encoding, so the replacements turn '+' into %20 and restore ! '
	        // ( ) ~ to match JavaScript's encodeURIComponent; "a b(c)" gives "a+b%28c%29" and then
	        // "a%20b(c)".
	        sRet = URLEncoder.encode(sVal, "UTF-8")
	                     .replaceAll("\\+", "%20")
	                     .replaceAll("\\%21", "!")
	                     .replaceAll("\\%27", "'")
	                     .replaceAll("\\%28", "(")
	                     .replaceAll("\\%29", ")")
	                     .replaceAll("\\%7E", "~");
	    }

	    catch (UnsupportedEncodingException e) {
	        sRet = sVal;
	    }

	    return sRet;
	}

	public static void SaveHistory(String sHisotry, Context context) {
        //  기능 : 메시지 알람 히스토리 저장
        //  인자 : 문자열
        //  주의 : 알람 문자열은 구분자 처리돼 있음

        try {
            // History is appended to the push history file in the app folder on external storage;
            // the folder must already exist (see CreateFolder), or opening the stream throws and
            // the entry is only logged.
            String fleNm = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/" + context.getString(R.string.PUSH_HISTORY_TXT);

            File file = new File(fleNm);
            FileOutputStream fos = new FileOutputStream(file, true);
            try {
                FileWriter fw = new FileWriter(fos.getFD());
                // Each entry ends with a comma, so the file holds a comma-separated run of
                // "text|time" items.
                fw.write(sHisotry + ",");
                fw.close();
            } catch (Exception ex) {
                WriteLog(TAG_lib, "SaveHistory| catch1:" + ex.toString());
            } finally {
                // sync forces the data to the device before close, and runs even when the write
                // failed.
                fos.getFD().sync();
                fos.close();
            }
        } catch (Exception ex) {
            WriteLog(TAG_lib, "SaveHistory| catch2:" + ex.toString());
        }
    }

    public static boolean Rooted() {
		//  기능 : Android 폰의 루팅 여부를 체크
		//  주의 : 스크립트 등 더 추가할 수 있음
		//  return : boolean

       	boolean bRoot = false;
       	
    	try {
			// Starting "su" succeeds only if a su binary can be run; when exec throws, the result
			// stays false. The started process is destroyed at once.
			Runtime.getRuntime().exec("su").destroy();
			bRoot = true;
		} catch (Exception e) { }
    	
    	WriteLog(TAG_lib, "Rooted| return:" + bRoot);

        return bRoot;
    }

	static public void CreateFolder(Context context) {
        //  기능 : 앱 전용 디렉토리 만들기

		try {
            String sDir = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.APP_FOLDER_DIRECTORY) + "/";
			File file = new File(sDir);
			
			// mkdirs also creates any missing parent folders; an existing directory is left as it
			// is.
			if (!file.isDirectory()) {
				file.mkdirs();
			}

		} catch (Exception ex) {
			WriteLog(TAG_lib, "CreateFolder| catch:" + ex.toString());
		}
	}

    static public void SavePol(JSONObject jObj, Context context) {
        //  기능 : 서버 응답 Json 파싱하여 앱 내에서 사용 가능하도록 세팅
        //  인자 : 응답 데이터 Json
        //  return : void

        WriteLog(TAG_lib, "SavePol| jsn:" + jObj);

        // Writes go to the private preference file named preferenceName through one editor, and
        // only the commit at the end makes them stick.
        SharedPreferences sharedPref = context.getSharedPreferences(Lib.preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        try {
            // Boolean fields arrive as strings and Boolean.parseBoolean gives true only for "true"
            // in any case; a missing key or a non-numeric int field throws before commit, so
            // nothing from that response is saved.
            sharedPrefEditor.putString("Status", jObj.getString("Status"));
            sharedPrefEditor.putBoolean("AntiVir", Boolean.parseBoolean(jObj.getString("AntiVir")));
            sharedPrefEditor.putString("AntivirList", jObj.getString("AntivirList"));
            sharedPrefEditor.putBoolean("Rooting", Boolean.parseBoolean(jObj.getString("Rooting")));
            sharedPrefEditor.putBoolean("Screen", Boolean.parseBoolean(jObj.getString("Screen")));
            sharedPrefEditor.putBoolean("SpecExplicit", Boolean.parseBoolean(jObj.getString("SpecExplicit")));
            sharedPrefEditor.putBoolean("SSLVPN", Boolean.parseBoolean(jObj.getString("SslVpn")));
            sharedPrefEditor.putBoolean("Intranet", Boolean.parseBoolean(jObj.getString("WifiIntranet")));
            sharedPrefEditor.putString("IntranetAps", jObj.getString("WifiIntranetAps"));
            sharedPrefEditor.putBoolean("IntranetSelective", Boolean.parseBoolean(jObj.getString("WifiIntranetSelective")));
            sharedPrefEditor.putBoolean("Internet", Boolean.parseBoolean(jObj.getString("WifiInternet")));
            sharedPrefEditor.putBoolean("AppBlock", Boolean.parseBoolean(jObj.getString("AppBlock")));
            sharedPrefEditor.putString("BlockAppList", jObj.getString("BlockAppList"));
            sharedPrefEditor.putBoolean("NecessaryAppInstall", Boolean.parseBoolean(jObj.getString("NecessaryAppInstall")));
            sharedPrefEditor.putString("NecessaryAppList", jObj.getString("NecessaryAppList"));
            sharedPrefEditor.putBoolean("UnauthorizedAppDel", Boolean.parseBoolean(jObj.getString("UnauthorizedAppDel")));
            sharedPrefEditor.putString("UnauthorizedAppList", jObj.getString("UnauthorizedAppList"));
            sharedPrefEditor.putBoolean("DisCam", Boolean.parseBoolean(jObj.getString("DisCam")));
            sharedPrefEditor.putBoolean("DisRec", Boolean.parseBoolean(jObj.getString("DisRec")));
            sharedPrefEditor.putBoolean("DisBlu", Boolean.parseBoolean(jObj.getString("DisBlu")));
            sharedPrefEditor.putBoolean("DisWifi", Boolean.parseBoolean(jObj.getString("DisWifi")));
            sharedPrefEditor.putBoolean("Dis3g", Boolean.parseBoolean(jObj.getString("Dis3g")));
            sharedPrefEditor.putBoolean("DisUsb", Boolean.parseBoolean(jObj.getString("DisUsb")));
            sharedPrefEditor.putBoolean("DisTethe", Boolean.parseBoolean(jObj.getString("DisTethe")));
            sharedPrefEditor.putInt("sDisCam", Integer.parseInt(jObj.getString("sDisCam")));
            sharedPrefEditor.putInt("eDisCam", Integer.parseInt(jObj.getString("eDisCam")));
            sharedPrefEditor.putInt("sDisRec", Integer.parseInt(jObj.getString("sDisRec")));
            sharedPrefEditor.putInt("eDisRec", Integer.parseInt(jObj.getString("eDisRec")));
            sharedPrefEditor.putInt("sDisBlu", Integer.parseInt(jObj.getString("sDisBlu")));
            sharedPrefEditor.putInt("eDisBlu", Integer.parseInt(jObj.getString("eDisBlu")));
            sharedPrefEditor.putInt("sDisWifi", Integer.parseInt(jObj.getString("sDisWifi")));
            sharedPrefEditor.putInt("eDisWifi", Integer.parseInt(jObj.getString("eDisWifi")));
            sharedPrefEditor.putInt("sDis3g", Integer.parseInt(jObj.getString("sDis3g")));
            sharedPrefEditor.putInt("eDis3g", Integer.parseInt(jObj.getString("eDis3g")));
            sharedPrefEditor.putInt("sDisUsb", Integer.parseInt(jObj.getString("sDisUsb")));
            sharedPrefEditor.putInt("eDisUsb", Integer.parseInt(jObj.getString("eDisUsb")));
            sharedPrefEditor.putInt("sDisTethe", Integer.parseInt(jObj.getString("sDisTethe")));
            sharedPrefEditor.putInt("eDisTethe", Integer.parseInt(jObj.getString("eDisTethe")));
            // loc* fields count as true only when the text is exactly "1".
            sharedPrefEditor.putBoolean("locDisCam", (jObj.getString("locDisCam").equals("1")));
            sharedPrefEditor.putBoolean("locDisRec", (jObj.getString("locDisRec").equals("1")));
            sharedPrefEditor.putBoolean("locDisBlu", (jObj.getString("locDisBlu").equals("1")));
            sharedPrefEditor.putBoolean("locDisWifi", (jObj.getString("locDisWifi").equals("1")));
            sharedPrefEditor.putBoolean("locDis3g", (jObj.getString("locDis3g").equals("1")));
            sharedPrefEditor.putBoolean("locDisUsb", (jObj.getString("locDisUsb").equals("1")));
            sharedPrefEditor.putBoolean("locDisTethe", (jObj.getString("locDisTethe").equals("1")));
            // PolTime is stored as readPol, the hour limit that chkGetpol compares the policy age
            // against.
            sharedPrefEditor.putInt("readPol", Integer.parseInt(jObj.getString("PolTime")));
            sharedPrefEditor.putString("Location", jObj.getString("Location"));
            sharedPrefEditor.putBoolean("firstRun", false);
            sharedPrefEditor.putBoolean("svcNotiUp", false);

            // AppVer holds a nested JSON string; the entry keyed by the APP_VERSION resource is
            // the one stored.
            JSONObject jObjAppVer = new JSONObject(jObj.getString("AppVer").toString());
            String sAppVer = jObjAppVer.getString(context.getString(R.string.APP_VERSION)).toString();
            sharedPrefEditor.putString("AppVer", sAppVer);

            Date dateToday = new Date(System.currentTimeMillis());
            // The save time goes under Now in yyyy-MM-dd HH:mm:ss; chkGetpol parses it with the
            // same pattern, so both must change together.
            String sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateToday);

            sharedPrefEditor.putString("Now", sFormat);

            sharedPrefEditor.commit();

        } catch (Exception ex) {
            Lib.WriteLog(TAG_lib, "SavePol| catch:" + ex.toString());
        }
    }

    public static boolean CompareVer(String sVers) {
        //  기능 : 운영체제 단말 버전들이 나열되어 있고 특정 버전만 필요로 할 경우, 음영지역 등 예외처리 해야 함
        //  return : boolean

        String versSep = "\\|";
        // True only when the OS release string exactly equals one entry of the '|'-separated list,
        // so "10" does not match "10.0".
        String sA[] = sVers.split(versSep);
        String sCur = Build.VERSION.RELEASE; // #.#.#, #.#

        for(int i = 0; i < sA.length; i++) {
            if(sA[i].equals(sCur)) {
                return true;
            }
        }

        return false;
    }

    static public boolean CompareVer_antivirus(String sVerBase, String sVerCurr) {
        //  기능 : 서버에서 버전 비교시 음영지역 등 예외처리
        //  인자 : 기준 버전, 현재 버전
        //  return : boolean

        WriteLog(TAG_lib, "CompareVer_antivirus| verBase:" + sVerBase + ", verCurr:" + sVerCurr);

        boolean bRet = false;

        try {
            //  #.#.#.#, #.#.#, #.# 등 여러가지 형태 사용하므로, 백신 고유 버전 체크가 필요함 (4.0과 4.0.2 비교시 음영지역 등)
            if(sVerBase.indexOf(".") == -1 ) {   //  "." 단위 안 걸렸을 경우
                int iChkUni = Integer.parseInt(sVerBase);
                int iCurrUni = Integer.parseInt(sVerCurr);

                bRet = (iChkUni <= iCurrUni);
            } else {    //  "." 단위 걸렸을 경우
                String sChkMul[] = sVerBase.split("\\.");
                String sCurrMul[] = sVerCurr.split("\\.");


                // Dotted versions must have the same number of parts, and the first differing part
                // decides; 4.0.2 against 4.0.10 is true since 2 < 10, equal versions are true, and
                // 4.0 against 4.0.2 is false.
                if (sChkMul.length == sCurrMul.length) {
                    boolean bAll = true;

                    for (int i = 0; i < sChkMul.length; i++) {
                        int iChkUni = Integer.parseInt(sChkMul[i]);
                        int iCurrUni = Integer.parseInt(sCurrMul[i]);
                        if (iChkUni != iCurrUni) {
                            bAll = (iChkUni < iCurrUni);
                            break;
                        }
                    }

                    bRet = bAll;
                }
            }
        } catch (Exception ex) {
            WriteLog(TAG_lib, "CompareVer_antivirus| catch:" + ex.toString());
        }

        WriteLog(TAG_lib, "CompareVer_antivirus| return:" + bRet);

        return bRet;
    }

    public static boolean chkGetpol(Context context) {
        //  기능 : 해당 앱 폴리시 만료되었는지 확인
        //  인자 : 컨텍스트
        //  return : 폴리시를 다시 받아야 하면 true

        boolean bRet = true;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);	//날짜 포맷 지정
        SharedPreferences sharedPref = context.getSharedPreferences(Lib.preferenceName, Context.MODE_PRIVATE);

        try{
            // True means the policy should be fetched again: when nothing is saved under Now, or
            // when the whole hours since the save reach 24 or exceed readPol.
            if(!sharedPref.getString("Now", "--").equals("--")){
                Date dateToday = new Date(System.currentTimeMillis());
                Date dateNow = f.parse(sharedPref.getString("Now", "--")); //  마지막으로 폴리시 저장한 시각

                Calendar calToday = Calendar.getInstance();
                calToday.setTime(dateToday);
                Calendar calNow = Calendar.getInstance();
                calNow.setTime(dateNow);

                long diffMiliSecond = calToday.getTimeInMillis() - calNow.getTimeInMillis();
                // Integer division gives whole hours; with readPol 6, 5 hours gives false and 7
                // gives true, and with readPol 0 a refresh is due after one full hour; a clock set
                // back gives a negative value and so false.
                long diffHour = diffMiliSecond / (60 * 60 * 1000);  //  경과 시간(시간 단위)

                if(diffHour < 24 &&
                        diffHour <= sharedPref.getInt("readPol", 0)){

                    bRet = false;
                }
            }
        } catch(ParseException ex){    WriteLog(TAG_lib, "chkGetpol| catch(ParseException): " + ex.toString());   }

        return bRet;
    }

    public static boolean AntivirChk(PackageManager packageManager, String sAntivirList, Context context) {

        boolean bRet = false;

        WriteLog(TAG_lib, "AntivirChk| PackageManager:" + packageManager + ",String:" + sAntivirList + ",Context:" + context);


        List<PackageInfo> pakageinfos = packageManager.getInstalledPackages(0);

        try{
            String antiSep = "@";
            // Entries are separated by '@' and their fields by '|': field 0 is a package-name
            // fragment, field 1 the minimum version, and field 3 is "1" when the process must also
            // be running.
            String[] antivirListSpl = sAntivirList.split(antiSep);

            for(int i = 0; i < pakageinfos.size(); i++) {
                PackageInfo pack = pakageinfos.get(i);

                // Packages with no versionName are skipped; a package matches an entry when its
                // name contains the fragment.
                if(pack.versionName != null) {
                    for(int j = 0; j < antivirListSpl.length; j++) {
                        // An empty fragment matches every package; an empty list gives one empty
                        // entry, which throws at field 1 and leaves the result false.
                        if(pack.packageName.indexOf(antivirListSpl[j].split("\\|")[0]) > -1) {

                            String sChk = antivirListSpl[j].split("\\|")[1];

                            boolean bVer = CompareVer_antivirus(sChk, pack.versionName);

                            if(bVer == true) {
                                boolean bTmp = ("1".equals(antivirListSpl[j].split("\\|")[3]));
                                WriteLog(TAG_lib, "AntivirChk| bTmp (" + antivirListSpl[j].split("\\|")[3] + "): " + bTmp);
                                // Success needs a passing version plus, when field 3 is "1", a
                                // running process found by ProcessChk; an entry with fewer than
                                // four fields throws once its version passes and ends the whole
                                // check as false.
                                if(bTmp == false || (bTmp == true && Lib.ProcessChk(context, antivirListSpl[j].split("\\|")[0]) == true)) {
                                    bRet = true;
                                }
                            }
                        }
                        // Both loops stop at the first success, so later entries and packages are
                        // not checked.
                        if(bRet == true) {
                            break;
                        }
                    }
                }
                if(bRet == true) {
                    break;
                }
            }

        } catch(Exception ex) { WriteLog(TAG_lib, "AntivirChk| catch:" + ex.toString()); }

        WriteLog(TAG_lib, "AntivirChk| return:" + bRet);

        return bRet;

    }

    public static boolean ProcessChk(Context context, String sAntivirusPackage) {

        WriteLog(TAG_lib, "ProcessChk| AntivirusPackage: " + sAntivirusPackage);

        boolean bRet = false;

        try {

            ActivityManager actManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Process names are matched by substring; on recent Android versions this list usually
            // holds only the caller's own processes, and a null list ends in the catch with false.
            List<ActivityManager.RunningAppProcessInfo> procInfos = actManager.getRunningAppProcesses();

            for(int i=0; i<procInfos.size(); i++) {

                if (procInfos.get(i).processName.contains(sAntivirusPackage)) {
                    bRet = true;
                    break;
                }
            }
        } catch (Exception ex) {
            WriteLog(TAG_lib, "ProcessChk| catch: " + ex.toString());
        }


        WriteLog(TAG_lib, "ProcessChk| return: " + bRet);

        return bRet;
    }

    public static void DelPackage(Context context, String sPkgNm){
        // Starts the system uninstall screen for sPkgNm; the user must confirm there, and nothing
        // is removed directly.
        Uri uri = Uri.fromParts("package", sPkgNm, null);

        Intent dl = new Intent(Intent.ACTION_DELETE, uri);
        dl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(dl);
    }

    private static void DeletePackageFolder(String sPth) {
        //  기능 : 임시 디렉토리 삭제
        //  인자 : 파일 경로
        //  return : void

        if(!sPth.toLowerCase(Locale.US).contains("shared_prefs")) {
            WriteLog(TAG_lib, "deletePackageFolder| " + sPth);

            File f = new File(sPth);

            if (f.exists()) {
                final String[] apps = f.list();

                if (apps != null && apps.length > 0) {

                    for (final String app : apps) {
                        String sSubPth = sPth + '/' + app;
                        File tempFile = new File(sSubPth);

                        if (!tempFile.isDirectory()) {
                            if (!tempFile.toString().contains("android.gcm")
                                    && !tempFile.toString().toLowerCase(Locale.US).contains("cookies") // 쿠키는 지우지 않음
                                    && !tempFile.toString().contains("data/co.kr.ixlevia.misquare/lib/") )  { // 라이브러리 파일은 지우지 않음
                                boolean bTmp= tempFile.delete();
                                WriteLog(TAG_lib, "deletePackageFolder| 01/ del(" + bTmp + "): " + tempFile.toString());
                            }
                        } else {
                            // Subfolders are handled by recursion before the folder itself is
                            // deleted.
                            DeletePackageFolder(sSubPth);
                        }

                    }
                }
                File tempFile = new File(sPth);

                // File.delete fails on a folder that still has entries, so a folder holding kept
                // files survives and the false result is only logged.
                boolean bTmp= tempFile.delete();
                WriteLog(TAG_lib, "deletePackageFolder| 02/ del(" + bTmp + "): " + tempFile.toString());

            }
        }
    }

}
