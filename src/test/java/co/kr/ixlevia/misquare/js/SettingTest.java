/*
 * Exercises the Setting screen, which CoviMobileApp opens for result with request code 2, on a
 * device already registered through AppTestBase. Each test opens the screen from the bottom bar
 * and drives preferences by calling their listeners directly. It then feeds the screen's result
 * code back into the app's onActivityResult, as the framework would. Shared preferences show what
 * auto-login stored, and the app's web view and JavaScript interface show what the app did with a
 * change. The version entry's update download is checked against the server's download folder,
 * including a missing file and a reply without a length.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestBase {
    /**
     * Recreated before every test by startRegistered; prefs is the default store where the Setting
     * screen keeps its choices.
     */
    CoviMobileApp app;
    SharedPreferences prefs;

    @Before
    public void startRegistered() {
        registered();
        app = startApp().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Opens the settings screen from the bottom bar. */
    private Setting openSettings() {
        app.findViewById(R.id.ivBtmSetting).performClick();
        // The bottom-bar click only records the start. The screen is built here from that intent
        // so any extras it carries take effect.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        return Robolectric.buildActivity(Setting.class, started.intent).setup().get();
    }

    private static Preference find(Setting setting, String key) {
        return setting.getPreferenceScreen().findPreference(key);
    }

    /**
     * Mimics a user choice: the value is stored only if the change listener accepts it, as a real
     * ListPreference does. The cast fails for any preference that is not a list.
     */
    private static void choose(Preference pref, String value) {
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) ((ListPreference) pref).setValue(value);
    }

    /**
     * Fills the ID and password dialog that the latest preference change opened and confirms it.
     * idle lets the confirm handler and any toast it shows run.
     */
    private static void enter(String id, String pwd) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_userid)).setText(id);
        ((EditText) dialog.findViewById(R.id.et_pwd)).setText(pwd);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Passes the screen's result code, with no data intent, to the app under request code 2, in
     * place of the framework's callback.
     */
    private void backToApp(Setting setting) {
        app.onActivityResult(2, shadowOf(setting).getResultCode(), null);
    }

    @Test
    public void autoLoginAsksForIdAndPasswordAgainUntilBothAreGiven() {
        Setting setting = openSettings();
        Preference login = find(setting, "set_login");
        assertTrue(login.isEnabled());
        // Turning auto-login on with 1 opens the credential dialog; an empty ID shows a toast and
        // closes the settings screen.
        choose(login, "1");
        enter("", "secret");
        assertEquals("Enter your ID.", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        backToApp(setting);

        // The app answers that result by starting Setting again, built here from the new intent,
        // and this time both fields are given.
        Setting again = Robolectric.buildActivity(Setting.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        enter("tester", "test1234");
        // Both credentials and the on value 1 are stored only after the complete second entry.
        assertEquals("tester", prefs.getString("setting_cred_uid", ""));
        assertEquals("test1234", prefs.getString("setting_cred_pwd", ""));
        assertEquals("1", prefs.getString("set_login", ""));
        again.onBackPressed();
        // Back in the app, the stored credentials reach the web page as a script that runs the
        // login with them and the app language en.
        backToApp(again);
        assertEquals("javascript: $.getScript('/WebSite/MDM/Js/DoAutoLogin.js',function(){GoLogin('tester','test1234', 'en');});",
                shadowOf(app.webvw).getLastLoadedUrl());

        Setting off = openSettings();
        // Turning it off with 0 clears the stored user ID. The default x would appear if the key
        // were missing, so an empty result means it was written empty.
        choose(find(off, "set_login"), "0");
        off.onBackPressed();
        assertEquals("", prefs.getString("setting_cred_uid", "x"));
    }

    @Test
    public void autoLoginIsLockedWhenThePolicyForbidsIt() {
        // With the policy off, the entry is still listed but can be neither changed nor tapped.
        app.setPol_AutoLogIn(false);
        Preference login = find(openSettings(), "set_login");
        assertFalse(login.isEnabled());
        assertFalse(login.isSelectable());
    }

    @Test
    public void languageChangeSwitchesTheScreensToKorean() {
        Setting setting = openSettings();
        // Value 0 selects Korean: the screen closes and the app's strings already read in Korean
        // before the app gets the result.
        choose(find(setting, "set_lng"), "0");
        assertTrue(setting.isFinishing());
        assertEquals("확인", app.getString(R.string.lbl_confirm));
        // On the result the app starts Setting again, and the page's GetAppLang call now answers
        // ko.
        backToApp(setting);
        assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals("ko", WebShellTest.call(shadowOf(app.webvw).getJavascriptInterface("HybridApp"), "GetAppLang"));

        // A Setting built without an intent is enough to switch back with 1, which restores the
        // English label.
        Setting english = Robolectric.buildActivity(Setting.class).setup().get();
        choose(find(english, "set_lng"), "1");
        assertEquals("OK", app.getString(R.string.lbl_confirm));
    }

    /**
     * Scans only the top level of the screen for the title Version; the result stays null if none
     * matches, and the last match wins if several do.
     */
    private Preference version() {
        Setting setting = openSettings();
        Preference version = null;
        for (int i = 0; i < setting.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = setting.getPreferenceScreen().getPreference(i);
            if ("Version".equals(p.getTitle().toString())) version = p;
        }
        while (started() != null) ; // the Setting screen itself
        return version;
    }

    @Test
    public void versionIsShownAndTappingItDownloadsTheUpdate() throws Exception {
        // Puts the package the update download fetches into the server's download folder.
        Files.write(new File(downloads, "Mi-Square-JS.apk").toPath(), "update".getBytes());
        Preference version = version();
        assertEquals("1.0.0", version.getSummary().toString());
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        // The download completes asynchronously, so await waits for the installer start for the
        // saved package.
        Intent installer = await(AppTestBase::started);
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void updateWithoutItsFileSaysSoAndOneWithoutLengthStillInstalls() throws Exception {
        // With the file gone, the download ends in a failed MsgShow, and after idle the latest
        // dialog is no longer showing.
        new File(downloads, "Mi-Square-JS.apk").delete();
        Preference version = version();
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        assertEquals("failed", await(AppTestBase::started).getStringExtra("Title"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Length 0 in sendResponseHeaders makes com.sun.net.httpserver send a chunked body with no
        // Content-Length, so the app must read to the end of the stream.
        HttpServer chunked = serveInstead(ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("update".getBytes());
            ex.close();
        });
        try {
            version.getOnPreferenceClickListener().onPreferenceClick(version);
            Intent installer = await(AppTestBase::started);
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer's data URI points at the saved file, whose bytes must equal the
            // chunked body.
            assertEquals("update", new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
        } finally {
            // Undoes serveInstead even when an assertion fails, so later tests reach the usual
            // server.
            restore(chunked);
        }
    }

    @Test
    public void messageHistoryEntryOpensTheHistory() {
        Setting setting = openSettings();
        ListView list = setting.getListView();
        // populateItems lays out the rows so performItemClick can reach them; the click goes
        // through the list as a tap would, not through a preference listener.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if ("Message history".equals(p.getTitle().toString())) shadowOf(list).performItemClick(i);
        }
        assertEquals(MsgHistory.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }
}
