/*
 * Shows a document through a conversion server in a WebView. The file ID, file URL and optional
 * watermark text from the intent are built into one GET URL and loaded, and a static progress
 * dialog covers the wait. The page-finished and error callbacks of the WebView client hide that
 * dialog, and onDestroy and onBackPressed hide it too, so it is closed when the screen goes away.
 * The dialog lives in a static field shared by all instances, so each ProgressCircleON call needs
 * a later ProgressCircleOFF.
 */
package co.kr.ixlevia.misquare.js;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DocConverterForSynap2016 extends Activity {
	//문서 변환서버 전용
	private String TAG = "DocConverterForSynap2016";
	private String fileID;
	private String fileUrl;
	private String watermarkText = null;
	private String targetURL;
	/**
	 * Shared by every instance; a new ON call replaces the reference without dismissing an earlier
	 * dialog, so OFF reaches only the newest one.
	 */
	static ProgressDialog progressCircle = null;
	static boolean isLoadFinish;
	public SharedPreferences sharedPref = null;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_docconverterforsynap2016);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//캡쳐방지

		Bundle b = null;
		try {
			b = getIntent().getExtras();
			fileID = b.getString("FileID");
			fileUrl = b.getString("FullURI");
			watermarkText = b.getString("WatermarkText");
		} catch (Exception e) {
			// Missing extras make b null and land here. The alert's OK button finishes the
			// activity, but onCreate continues below, sets up the WebView and builds the URL from
			// whatever fields were read.
			Lib.WriteLog(TAG, "onCreate-CATCH: " + e.toString());
			AlertDialog.Builder alert = new AlertDialog.Builder( this );
			alert.setTitle("");
			alert.setMessage(getString(R.string.msg_attached_notready));// 첨부파일 열기를 실행할 수 없습니다 . 첨부파일들을 모두 저장한 후 실행해 주십시요 .
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		webView = (WebView) findViewById(R.id.webview);
		// Scale 1 together with the wide viewport starts the page fully zoomed out; pinch zoom
		// stays on while the on-screen zoom buttons are hidden.
		webView.setInitialScale(1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);

		// 터치 시 WebView에 포커스가 없으면 포커스를 줌
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				// Returning false leaves the touch unconsumed, so the WebView still scrolls and
				// zooms; focus is taken on press and release only when it is missing.
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Lib.WriteLog(TAG, "onPageStarted: " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ProgressCircleOFF();
				super.onPageFinished(view, url);
				Lib.WriteLog(TAG, "onPageFinished: " + url);

			}
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				ProgressCircleOFF();
				super.onReceivedError(view, request, error);
				Lib.WriteLog(TAG, "onReceivedError: " + error);
			}
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				ProgressCircleOFF();
				super.onReceivedHttpError(view, request, errorResponse);
				Lib.WriteLog(TAG, "onReceivedHttpError: " + errorResponse);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				ProgressCircleOFF();
				// The base WebViewClient cancels the request on an SSL error, so the load stops;
				// this override only hides the spinner and logs.
				super.onReceivedSslError(view, handler, error);
				Lib.WriteLog(TAG, "onReceivedSslError: " + error);
			}
		});
		String converterUrl = getString(R.string.Uri_DocConverterServer);

		try {
			// Worked example: with fileID 42 and no watermark, the URL is the server address plus
			// ?fid=42&convertType=1&sync=true&fileType=URL&filePath= followed by the encoded file
			// URL. A watermark adds &watermarkText= with its encoded text right after fid. fileID
			// itself is appended without encoding.
			if (watermarkText==null) {
				targetURL =converterUrl
						+ "?fid="+fileID
						+ "&convertType=1&sync=true&fileType=URL&filePath="+Lib.encodeURIComponent(fileUrl);
			} else {
				Lib.WriteLog(TAG, "모바일 전용 워터마크 적용 - " + watermarkText);
				targetURL =converterUrl
						+ "?fid="+fileID
						+ "&watermarkText="+Lib.encodeURIComponent(watermarkText)
						+ "&convertType=1&sync=true&fileType=URL&filePath="+Lib.encodeURIComponent(fileUrl);
			}
			Lib.WriteLog(TAG, "onCreate| 문서변환 서버 호출> " +targetURL);
			webView.loadUrl(targetURL);
			// The spinner is shown after loadUrl is called, and the page callbacks that hide it
			// run later on the main thread, after onCreate returns.
			ProgressCircleON(this);
		} catch (Exception ex) {

			Lib.WriteLog(TAG, "onCreate| catch2: " + ex.toString());
		}
	}
	@Override
	protected void onDestroy() {
		// Dismisses the spinner first because the dialog is tied to this activity's window.
		ProgressCircleOFF();
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		Lib.WriteLog(TAG, "onBackPressed");
		ProgressCircleOFF();
		// Finishes directly without calling super, after the spinner is closed.
		finish();
	}

	/**
	 * The dialog cannot be cancelled, so only ProgressCircleOFF removes it. Any exception while
	 * creating or showing it is swallowed, and the screen then runs without a spinner.
	 */
	public static void ProgressCircleON(Context parent) {
		try {
			progressCircle = new ProgressDialog(parent);
			progressCircle.setCancelable(false);
			progressCircle.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressCircle.show();
		}
		catch(Exception e){}
	}

	public static void ProgressCircleOFF() {
		try {
			// Does nothing when no dialog exists or it is already hidden, so the callbacks can
			// call it again and again.
			if (progressCircle != null && progressCircle.isShowing()) progressCircle.dismiss();
		}
		catch(Exception e){}
	}
}
