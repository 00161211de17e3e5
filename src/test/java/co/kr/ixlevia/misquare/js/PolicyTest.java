/*
 * Tests how the app applies the server's device policy at startup: registration status, push token
 * sync, a disabled device, app updates, the OS version gate, auto login and partial policy saves.
 * policy() changes a key on the shared test server and keeps the value it had before the first
 * change, and restorePolicy puts those values back after each test so later tests see the default
 * policy. Each test sets up the server or preferences first and only then starts the app.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest extends AppTestBase {
    /**
     * Key to the value the server had before this test first changed it.
     */
    private final Map<String, String> changed = new HashMap<String, String>();

    private void policy(String key, String value) {
        // Only the first change of a key records a value, so changing the same key twice still
        // restores the first value.
        if (!changed.containsKey(key)) changed.put(key, server.policy(key));
        server.setPolicy(key, value);
    }

    @After
    public void restorePolicy() {
        for (Map.Entry<String, String> e : changed.entrySet()) server.setPolicy(e.getKey(), e.getValue());
    }

    private static String loadedUrl(CoviMobileApp app) {
        return shadowOf(app.webvw).getLastLoadedUrl();
    }

    @Test
    public void approvedDeviceSavesPolicySyncsPushTokenAndLoadsLoginPage() {
        // The server holds an outdated token, so startup must post the current one.
        registered().pushId = "old-token";
        CoviMobileApp app = startApp().get();

        assertEquals("http://127.0.0.1:18090/WebSite/Login.aspx", loadedUrl(app));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.devices.get(DEVICE).pushId);
        SharedPreferences pol = app.getSharedPreferences(Lib.preferenceName, 0);
        assertEquals("Registered", pol.getString("Status", ""));
        assertEquals("1.0.0", pol.getString("AppVer", ""));
        assertTrue(pol.getBoolean("Screen", false));
        assertEquals(DEVICE, pol.getString("DeviceID", ""));
        // Right after startup the policy counts as fresh.
        assertFalse(Lib.chkGetpol(app));
        // 31 days plus 30 minutes back (2,678,400,000 + 1,800,000 ms) makes the saved timestamp
        // old enough that the policy must be fetched again.
        long monthAgo = System.currentTimeMillis() - 31L * 24 * 3600 * 1000 - 30 * 60 * 1000;
        pol.edit().putString("Now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(monthAgo))).commit();
        assertTrue(Lib.chkGetpol(app));
    }

    @Test
    public void pushTokenIsNotPostedWhenTheServerHasIt() {
        registered().pushId = FirebaseInstanceId.getInstance().getToken();
        startApp();
        // Passing the request as the message makes a failure show which request was posted.
        for (String rq : server.requests) assertFalse(rq, rq.startsWith("pushid"));
    }

    @Test
    public void disabledDeviceIsToldAndCloses() {
        server.disable(DEVICE);
        CoviMobileApp app = startApp().get();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("Device disabled", shown.getStringExtra("Title"));
        assertEquals("This device has been disabled by the administrator.", shown.getStringExtra("Msg"));
        assertTrue(app.isFinishing());
        // Disabling wipes every saved policy entry.
        assertTrue(app.getSharedPreferences(Lib.preferenceName, 0).getAll().isEmpty());
    }

    @Test
    public void otherVersionDownloadsTheUpdateAndStartsTheInstaller() throws Exception {
        registered();
        policy("AppVersion", "2.0.0");
        // The test server serves the update from this file in its downloads folder.
        Files.write(new File(downloads, "Mi-Square-JS.apk").toPath(), "new version".getBytes());
        CoviMobileApp app = startApp().get();

        // The download runs in the background, so the test waits for the installer intent.
        Intent installer = await(AppTestBase::started);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("new version", new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
        // During an update no page is loaded at all.
        assertNull(loadedUrl(app));
    }

    @Test
    public void updateThatCannotBeDownloadedClosesTheWaitAndSaysSo() throws Exception {
        registered();
        policy("AppVersion", "2.0.0");
        // Without the file the download fails.
        new File(downloads, "Mi-Square-JS.apk").delete();
        startApp();
        assertEquals("failed", await(AppTestBase::started).getStringExtra("Title"));
        idle();
        // The wait dialog has to be closed when the download fails, not left open behind the
        // error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void osGateDeniesReleasesOutsideTheList() {
        registered();
        policy("SpecExplicit", "true");
        // SpecExplicit turns the gate on and OSVerName lists allowed releases separated by "|";
        // the test expects the running release to be neither 9 nor 10.
        policy("OSVerName", "9|10");
        CoviMobileApp app = startApp().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Access denied", shadowOf(dialog).getTitle().toString());
        assertEquals("This OS version is not supported.", shadowOf(dialog).getMessage().toString());
        assertNull(loadedUrl(app));

        // Adding the running release to the list lets the same device reach the login page.
        policy("OSVerName", "9|" + android.os.Build.VERSION.RELEASE);
        assertEquals("http://127.0.0.1:18090/WebSite/Login.aspx", loadedUrl(startApp().get()));
    }

    @Test
    public void autoLoginRunsTheLoginScriptOnlyWhenPolicyAndSettingAllowIt() {
        registered();
        // Saved settings that turn on auto login with stored credentials.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("set_login", "1").putString("setting_cred_uid", "tester")
                .putString("setting_cred_pwd", "test1234").commit();
        CoviMobileApp app = startApp().get();
        String login = loadedUrl(app);
        // Auto login runs only once the login page has finished loading, by replacing it with this
        // script call.
        shadowOf(app.webvw).getWebViewClient().onPageFinished(app.webvw, login);
        assertEquals("javascript: $.getScript('/WebSite/MDM/Js/DoAutoLogin.js',function(){GoLogin('tester','test1234', 'en');});",
                loadedUrl(app));

        // With LogInAuto off, the finished login page is left as it is, even though the saved
        // setting still asks for auto login.
        policy("LogInAuto", "false");
        CoviMobileApp manual = startApp().get();
        shadowOf(manual.webvw).getWebViewClient().onPageFinished(manual.webvw, loadedUrl(manual));
        assertEquals("http://127.0.0.1:18090/WebSite/Login.aspx", loadedUrl(manual));
    }

    @Test
    public void boundUserIdRefusesAnotherSavedLogin() {
        registered();
        // With UidBind on, saved credentials for a user the device is not bound to are refused: a
        // "Login failed" screen appears and the plain login page stays.
        policy("UidBind", "true");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("set_login", "1").putString("setting_cred_uid", "kim")
                .putString("setting_cred_pwd", "kim1234").commit();
        CoviMobileApp app = startApp().get();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("Login failed", shown.getStringExtra("Title"));
        assertEquals("http://127.0.0.1:18090/WebSite/Login.aspx", loadedUrl(app));
    }

    @Test
    public void savePolWithAMissingKeyKeepsTheOldPolicy() throws Exception {
        SharedPreferences pol = RuntimeEnvironment.getApplication().getSharedPreferences(Lib.preferenceName, 0);
        pol.edit().putString("Status", "Registered").commit();
        // A policy object missing required keys is rejected as a whole: the old Status stays,
        // AntiVir is not written, and the policy is marked as needing a new fetch.
        JSONObject partial = new JSONObject().put("Status", "Changed").put("AntiVir", "true");
        Lib.SavePol(partial, RuntimeEnvironment.getApplication());
        assertEquals("Registered", pol.getString("Status", ""));
        assertFalse(pol.contains("AntiVir"));
        assertTrue(Lib.chkGetpol(RuntimeEnvironment.getApplication()));
    }
}
