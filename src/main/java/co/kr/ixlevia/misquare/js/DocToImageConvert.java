/*
 * Opens an attachment by loading a conversion server page in a WebView, with the source URL passed
 * as a single url parameter. onCreate cleans and encodes FullURI from the intent, configures an
 * uncached WebView and its JavaScript dialogs, loads the page and starts MyAsyncTask. That task
 * holds a progress dialog until WebViewClientDocConverter sets the static isLoadFinish flag or a
 * poll limit passes. onActivityResult maps result codes for request 999 to failure messages and
 * then closes the screen.
 */
package co.kr.ixlevia.misquare.js;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Locale;

import co.kr.ixlevia.misquare.js.Lib.enmgAction;

/**
 * 문서를 변환서버에서 이미지로 변환하여 보여줌.
 */
public class DocToImageConvert extends Activity {
    private String TAG = "DocToImageConvert";
    private WebView webview;
    private String sourceURI, extensionType;
    private String targetURL = "";
    /**
     * Static: written on the main thread by the WebView client, read by MyAsyncTask's background
     * loop, and reset in onPreExecute for each load.
     */
    static boolean isLoadFinish;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Bundle extras = getIntent().getExtras();
            sourceURI = extras.getString("FullURI");
            // &amp; and %20 are turned back into & and a space first, so the encode call below
            // does not escape them a second time (%20 would otherwise become %2520).
            sourceURI = sourceURI.replace("&amp;", "&");
            sourceURI = sourceURI.replace("%20", " ");
            sourceURI = sourceURI.replaceAll("\\+", "\\＋"); //+를 전각 ＋로 치환
            // Worked example: a&amp;b%20c.pdf becomes a&b c.pdf, and the encode then yields
            // a%26b+c.pdf, because & becomes %26 and a space becomes +.
            sourceURI = URLEncoder.encode(sourceURI);
            extensionType = extras.getString("FlExt");
            extensionType = extensionType.toLowerCase(Locale.US);
        } catch (Exception e) {
            // super.onCreate must run before returning, or Android throws for the missing super
            // call; a null extras bundle or a missing key lands here.
            super.onCreate(savedInstanceState);
            Lib.DlgShow(getString(R.string.lbl_attached) + " " + getString(R.string.lbl_read), getString(R.string.msg_attached_notready), enmgAction.Null); //첨부파일 열기: 첨부파일들을 모두 저장한 후 실행해 주십시요
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_to_image_convert);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);//캡쳐방지

        webview = (WebView) findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Overview mode with a wide viewport first fits the converted page to the screen width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        // The cache is cleared and disabled, so each open fetches the page from the server again.
        webview.clearCache(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);    //웹뷰 캐쉬를 사용하지 않음.

        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                // Page alerts become short toasts and are confirmed at once; returning true stops
                // the WebView's own alert dialog.
                Toast.makeText(DocToImageConvert.this, message, Toast.LENGTH_SHORT).show();
                result.confirm();
                return true;
            }

            // Returning true means this code owns the result. Each button, and closing the dialog
            // with back or an outside touch, must resolve it with confirm or cancel.
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                new AlertDialog.Builder(DocToImageConvert.this).setTitle(getString(R.string.APP_ALERT_TITLE)).setMessage(message).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }

            // Nothing is shown here; the waiting dialog comes from MyAsyncTask.
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        webview.setWebViewClient(new WebViewClientDocConverter(this));

        // Example: an encoded source of a%26b+c.pdf gives the server address plus
        // ?url=a%26b+c.pdf; the value is already encoded, so it is appended as is.
        targetURL = getString(R.string.Uri_DocConverterServer) + "?url=" + sourceURI;

        webview.loadUrl(targetURL);

        Lib.WriteLog(TAG, "onCreate| loadURL:" + targetURL);
        // Started after loadUrl. onPreExecute runs inside execute on this thread, so it resets
        // isLoadFinish before any page callback, which can only arrive after onCreate returns.
        MyAsyncTask asyncTask = new MyAsyncTask();
        asyncTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Lib.WriteLog(TAG, "onActivityResult| code:" + requestCode + ", result:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 999 is handled. Code 0 is logged as success, each of -1 to -9 logs and
        // shows its failure dialog, any other code is ignored, and in every case the screen then
        // finishes.
        if (requestCode == 999) {
            try {
                Lib.WriteLog(TAG, "onActivityResult CASE999: " + resultCode);
                switch (resultCode) {
                    case 0:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: 성공");
                        break;
                    case -1:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "파일이 존재하지 않음");
                        Lib.DlgShow("변환실패", "파일이 존재하지 않음", enmgAction.Null);
                        break;
                    case -2:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "파일 보안 옵션이 존재하지 않음");
                        Lib.DlgShow("변환실패", "파일 보안 옵션이 존재하지 않음", enmgAction.Null);
                        break;
                    case -3:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "네트워크 에러");
                        Lib.DlgShow("변환실패", "네트워크 에러", enmgAction.Null);
                        break;
                    case -4:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "지원하지 않는 파일 형식");
                        Lib.DlgShow("변환실패", "지원하지 않는 파일 형식", enmgAction.Null);
                        break;
                    case -5:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "지원하는 뷰어가 존재하지 않음");
                        Lib.DlgShow("변환실패", "지원하는 뷰어가 존재하지 않음", enmgAction.Null);
                        break;
                    case -6:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "SDCard가 마운트되어 파일을 열 수 없음.");
                        Lib.DlgShow("변환실패", "SDCard가 마운트되어 파일을 열 수 없음.", enmgAction.Null);
                        break;
                    case -7:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "취소");
                        Lib.DlgShow("변환실패", "취소", enmgAction.Null);
                        break;
                    case -8:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "뷰어 선택 취소");
                        Lib.DlgShow("변환실패", "뷰어 선택 취소", enmgAction.Null);
                        break;
                    case -9:
                        Lib.WriteLog(TAG, "onActivityResult CASE999: " + "알 수 없는 오류");
                        Lib.DlgShow("변환실패", "알 수 없는 오류", enmgAction.Null);
                        break;
                }
                finish();
            } catch (Exception ex) {
                // A failure while showing the dialog or finishing is only logged, and the screen
                // then stays open.
                Lib.WriteLog(TAG, "onActivityResult| (" + requestCode + ")| catch: " + ex.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without waiting for MyAsyncTask, whose loop keeps running until the flag or the
        // limit ends it.
        finish();
    }

    /**
     * Shows a waiting dialog while a background thread polls isLoadFinish every 5 seconds.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        int count = 0;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (true) {
                    // The sleep comes before the check, so the dialog stays at least 5 seconds
                    // even if the page is already done. Worked example for the limit: count is
                    // checked before it is incremented, so the loop breaks after the 102nd sleep,
                    // about 510 seconds.
                    Thread.sleep(5000);

                    if (isLoadFinish || count > 100) {
                        break;
                    }

                    count++;
                }
            } catch (Exception e) {
                // An interrupted sleep ends the loop here, and onPostExecute then closes the
                // dialog.
                Lib.WriteLog(TAG, "MyAsyncTask| catch: " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(DocToImageConvert.this, "",
                    getString(R.string.lbl_inprogress) + "...\n" + getString(R.string.msg_wait)); //진행중...
            // Cancelling with back only hides the dialog; the loop keeps polling, and
            // onPostExecute dismisses the dialog again.
            progressDialog.setCancelable(true);

            isLoadFinish = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }
    }

    class WebViewClientDocConverter extends WebViewClient {
        /**
         * The context is not kept.
         */
        public WebViewClientDocConverter(Context ctx) {
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Lib.WriteLog(TAG, "onPageStarted| URL => " + url);

            // Upper-casing with Locale.US makes the match case-insensitive in every locale. A URL
            // holding CONVERTOUTPUT or ALERT/ERROR.HTM ends the wait as soon as that page starts.
            if (url.toUpperCase(Locale.US).contains("CONVERTOUTPUT") || url.toUpperCase(Locale.US).contains("ALERT/ERROR.HTM"))
                isLoadFinish = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Lib.WriteLog(TAG, "onPageFinished| URL => " + url);

            // Any finished page sets the flag, so the first page to finish, even an intermediate
            // one, ends the wait at the next poll.
            isLoadFinish = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Lib.WriteLog(TAG, "onReceivedError");
            // The load is cancelled and isLoadFinish is not set, so the waiting dialog stays until
            // the poll limit or a back press.
            handler.cancel();
        }
    }

}
