/*
 * Robolectric tests that drive the app's main activity and its web view the way a user and a
 * loaded page would: bottom-bar clicks, back presses, link taps, JavaScript alerts and confirms,
 * the user agent and calls through the page's JavaScript interface. Robolectric's web view records
 * loads but shows no page, so visit reports each page as finished by hand. url then reads the last
 * URL the app asked to load. Each test starts from the activity and web view that the base class's
 * registered() and startApp() set up before it. call reaches methods by reflection, and fromPage
 * runs them on a separate thread the way a page would call them.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest extends AppTestBase {
    static final String SITE = "http://127.0.0.1:18090/WebSite/";
    static final String MAIN = SITE + "Mobile/Main.aspx";
    CoviMobileApp app;
    WebView web;

    @Before
    public void startRegistered() {
        registered();
        app = startApp().get();
        web = app.webvw;
    }

    /** The page at url has loaded, as the web view reports it. */
    void visit(String url) {
        // The shadow only records this URL; the app's onPageFinished handling runs only because
        // the next line calls it explicitly.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    String url() {
        // Only loadUrl calls change this value, so navigation assertions check what the app asked
        // the view to load.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls a method of the app as its own code or the page does (private ones included). */
    static Object call(Object target, String name, Object... args) {
        // Matches on name and argument count only, and only among methods declared on the runtime
        // class itself, not inherited ones; of two overloads with the same count, whichever comes
        // first in getDeclaredMethods wins.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    // InvocationTargetException lands here too, so an exception thrown by the app
                    // fails the test with that exception as the cause.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Calls a page method as the page does, on the web view's bridge thread, then lets the main thread run. */
    static Object fromPage(Object hybrid, String name, Object... args) throws Exception {
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        // An exception from call reaches the test from task.get as an ExecutionException; a call
        // still running after 10 seconds gives a TimeoutException.
        FutureTask<Object> task = new FutureTask<Object>(() -> call(hybrid, name, args));
        new Handler(bridge.getLooper()).post(task);
        Object result = task.get(10, TimeUnit.SECONDS);
        bridge.quit();
        // Runs after the result is in, so work the app posted to the main thread from the bridge
        // call is done before the caller asserts.
        idle();
        return result;
    }

    @Test
    public void bottomBarNavigates() {
        visit(MAIN);
        // History as the app sees it is now Main, then the Mail list.
        visit(SITE + "Mail/List.aspx");
        app.findViewById(R.id.ivBtmOrganization).performClick();
        assertEquals(SITE + "Mobile/Organization/Main.aspx", url());
        app.findViewById(R.id.ivBtmHome).performClick();
        assertEquals(MAIN, url());
        // The Organization and Home clicks were never reported as finished, yet back below still
        // returns to the Mail list, which was the page reported before this one.
        visit(SITE + "Board/List.aspx");
        app.findViewById(R.id.ivBtmRefresh).performClick();
        assertEquals(SITE + "Board/List.aspx", url());
        app.findViewById(R.id.ivBtmBack).performClick();
        assertEquals(SITE + "Mail/List.aspx", url());
        app.findViewById(R.id.ivBtmForward).performClick();
        assertEquals(SITE + "Board/List.aspx", url());
        app.findViewById(R.id.ivBtmSetting).performClick();
        // Setting is started for a result, so it appears among activities started for a result and
        // not through getNextStartedActivity.
        assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void backGoesThroughHistoryAndTwoQuickBacksOnTheMainPageExit() {
        visit(MAIN);
        visit(SITE + "Approval/List.aspx");
        app.onBackPressed();
        assertEquals(MAIN, url());
        // Back only loads MAIN, so the test reports the page as finished itself, as the view would
        // after that load.
        shadowOf(web).getWebViewClient().onPageFinished(web, MAIN);
        // On the main page the first back only shows a toast, and a second back with no time
        // advanced in between finishes the activity.
        app.onBackPressed();
        assertEquals("Press back once more to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void linksOpenTheirAppsOrStayInTheWebView() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each call returns true so the view keeps its page; getNextStartedActivity consumes the
        // intent, so each assertion reads the intent started by the call just before it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:kim@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:01012345678"));
        assertEquals("sms:01012345678", shadowOf(app).getNextStartedActivity().getDataString());

        // A link under SITE returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, SITE + "Board/List.aspx"));
        String before = url();
        // Any other http host goes to an ACTION_VIEW intent, and the web view's last URL stays as
        // it was.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.com/news"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/news", browser.getDataString());
        assertEquals(before, url());
    }

    @Test
    public void pageAlertsAndConfirmsReachTheUser() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final boolean[] confirmed = {false};
        JsResult alert = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = result.getResult();
            }
        });
        // An alert becomes a toast and is confirmed at once, which the receiver records in
        // confirmed[0].
        assertTrue(chrome.onJsAlert(web, MAIN, "Saved", alert));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(null);
        assertTrue(chrome.onJsConfirm(web, MAIN, "Delete?", confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(dialog).getMessage().toString());
        // Tapping the negative button cancels the page's confirm; idle() lets the click handlers
        // run before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        JsResult closed = new JsResult(null);
        chrome.onJsConfirm(web, MAIN, "Leave?", closed);
        // Dismissing the dialog without any button also cancels the confirm.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(shadowOf(closed).wasCancelled());
    }

    @Test
    public void userAgentCarriesTheHybridSuffix() {
        // The suffix includes a leading space and a trailing space.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" COVI_HYBRID(ANDROID) "));
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        // The object the app registered with addJavascriptInterface under the name the page uses.
        Object hybrid = shadowOf(web).getJavascriptInterface("HybridApp");
        assertEquals("en", call(hybrid, "GetAppLang"));
        assertEquals(true, call(hybrid, "GetUidBindChk", "kim"));

        // With this policy on, the result depends on the id: "tester" passes, while "kim" fails
        // and the app starts an activity whose Title extra is "Login failed".
        app.setPol_UniqueID(true);
        assertEquals(true, call(hybrid, "GetUidBindChk", "tester"));
        assertEquals(false, call(hybrid, "GetUidBindChk", "kim"));
        assertEquals("Login failed", shadowOf(app).getNextStartedActivity().getStringExtra("Title"));

        visit(MAIN);
        visit(SITE + "Approval/Doc.aspx");
        // Called on a background thread as a page call would be; afterwards the view has gone back
        // to the main page.
        fromPage(hybrid, "CloseApproval");
        assertEquals(MAIN, url());
    }
}
