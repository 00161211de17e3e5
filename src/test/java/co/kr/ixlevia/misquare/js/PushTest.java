/*
 * Tests push handling, the message screen, the message history and the storage receiver. push()
 * runs FCMService with a message intent, checks that exactly one notification was added and
 * returns the newest. tap() opens MsgShow with the intent stored in that notification. Push text
 * is also appended to PushHistory.txt in the app folder; MsgHistory reads that file and the
 * history tests write it directly, with entries ending in "," and fields split by "|". storage()
 * hands storage broadcasts straight to the registered receivers, and the last test checks that
 * file jobs are refused while storage is unmounted.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /**
     * A link on the test server's site, which opens inside the app.
     */
    static final String LINK = "http://127.0.0.1:18090/WebSite/Approval/Doc.aspx?id=9";
    /**
     * Its query names the company site, yet the tests expect this link to open in the browser.
     */
    static final String SSO = "https://sso.example.com/login?next=http://127.0.0.1:18090/WebSite/Main.aspx";
    final Context context = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A push message arrives through the Firebase stand-in. */
    private Notification push(String body, String link) {
        Intent message = new Intent().putExtra("from", "server").putExtra("body", body);
        if (link != null) message.putExtra("link", link);
        // Counted before the service runs so the check below catches both a missing and an extra
        // notification.
        int before = shadowOf(notifications).size();
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
        assertEquals(before + 1, shadowOf(notifications).size());
        StatusBarNotification[] all = notifications.getActiveNotifications();
        // The newest active notification is taken as the one just posted.
        return all[all.length - 1].getNotification();
    }

    private static File history() {
        return new File(appFolder(), "PushHistory.txt");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Taps the notification: MsgShow opens with the notification's intent. */
    private static MsgShow tap(Notification n) {
        // MsgShow is built from the intent held in the notification's PendingIntent, as a tap
        // would deliver it.
        return Robolectric.buildActivity(MsgShow.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void plainMessageIsNotifiedKeptAndShownInADialog() throws Exception {
        // The history file can only be written when the app folder exists.
        appFolder().mkdirs();
        Notification n = push("Meeting at 3", null);
        assertEquals("Channel_Mi-Square-JS", shadowOf(notifications).getNotificationChannels().get(0).getId());
        assertEquals("Channel_Mi-Square-JS", n.getChannelId());
        assertEquals("Meeting at 3", n.extras.getString(Notification.EXTRA_TEXT));
        // Each entry is the body, "|", a minute-precision timestamp and a closing comma.
        assertTrue(read(history()).matches("Meeting at 3\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,"));

        MsgShow show = tap(n);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mi-Square-JS", shadowOf(dialog).getTitle().toString());
        assertEquals("Meeting at 3", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(show.isFinishing());
    }

    @Test
    public void linkMessagesOpenTheCompanySiteInTheAppAndOthersInTheBrowser() throws Exception {
        appFolder().mkdirs();
        Notification n = push("Approve this", LINK);
        assertEquals("Approve this", n.extras.getString(Notification.EXTRA_TEXT));
        Intent saved = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Approve this", saved.getStringExtra("Msg"));
        // A link message carries "LINK|body|link" next to the plain body.
        assertEquals("LINK|Approve this|" + LINK, saved.getStringExtra("LinkMsg"));
        assertTrue(read(history()).startsWith("LINK|Approve this|" + LINK + "|"));

        MsgShow show = tap(n);
        // The company-site link restarts the main activity with the link in "groupLink", and the
        // message screen closes.
        Intent app = started();
        assertEquals(CoviMobileApp.class.getName(), app.getComponent().getClassName());
        assertEquals(LINK, app.getStringExtra("groupLink"));
        assertTrue(show.isFinishing());

        // Links to other hosts go to the browser through ACTION_VIEW.
        tap(push("News", "https://www.example.com/news"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/news", browser.getDataString());
        tap(push("Sign in", SSO));
        assertEquals(SSO, started().getDataString());

        registered();
        // A registered app started with that intent loads the link first.
        CoviMobileApp opened = Robolectric.buildActivity(CoviMobileApp.class, app).setup().get();
        assertEquals(LINK, shadowOf(opened.webvw).getLastLoadedUrl());
        opened.webvw.loadUrl("http://127.0.0.1:18090/WebSite/Login.aspx");
        // When the main page starts after login, the app loads the pending link again.
        shadowOf(opened.webvw).getWebViewClient().onPageStarted(opened.webvw, "http://127.0.0.1:18090/WebSite/Mobile/Main.aspx", null);
        assertEquals(LINK, shadowOf(opened.webvw).getLastLoadedUrl());
    }

    @Test
    public void todoMessagesUseTheReservedNotificationId() {
        push("Todo: report", "http://127.0.0.1:18090/WebSite/Todo.aspx");
        assertTrue(shadowOf(notifications).getNotification(555) != null);
    }

    // ---- MsgHistory

    private MsgHistory openHistory(String lines) throws Exception {
        appFolder().mkdirs();
        // The file is written before the screen is built, because the screen reads it at setup.
        Files.write(history().toPath(), lines.getBytes("UTF-8"));
        return Robolectric.buildActivity(MsgHistory.class).setup().get();
    }

    private static View row(MsgHistory h, int i) {
        ListView list = h.findViewById(R.id.main_listview);
        // Lays out the list's rows so getChildAt can return them.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void historyListsPlainAndLinkLinesAndDeletesTheSelectedOnes() throws Exception {
        // Three entries; the middle one is a link entry.
        MsgHistory h = openHistory("Meeting|2026-12-17 09:00,LINK|Approve|" + LINK + "|2026-12-17 09:30,Lunch|2026-12-17 11:00,");
        assertEquals("Approve", ((TextView) row(h, 1).findViewById(R.id.textView1)).getText().toString());
        assertEquals("2026-12-17 09:30", ((TextView) row(h, 1).findViewById(R.id.textView2)).getText().toString());
        // Only link rows show a link button.
        assertEquals(View.VISIBLE, row(h, 1).findViewById(R.id.button1).getVisibility());
        assertEquals("Meeting", ((TextView) row(h, 0).findViewById(R.id.textView1)).getText().toString());
        assertEquals(View.GONE, row(h, 0).findViewById(R.id.button1).getVisibility());
        ListView rows = h.findViewById(R.id.main_listview);
        // The link row's view is passed back in as the recycled view for a plain row, so the
        // adapter has to hide the button again.
        View recycled = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
        assertEquals(View.GONE, recycled.findViewById(R.id.button1).getVisibility());

        ListView list = h.findViewById(R.id.main_listview);
        // Row 2 is clicked twice and so ends unchecked, leaving rows 0 and 1 to delete, which
        // leaves only the Lunch entry.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        shadowOf(list).performItemClick(2);
        shadowOf(list).performItemClick(1);
        assertTrue(((CheckBox) row(h, 1).findViewById(R.id.main_check_box)).isChecked());
        assertFalse(((CheckBox) row(h, 2).findViewById(R.id.main_check_box)).isChecked());
        h.findViewById(R.id.del_select).performClick();
        assertEquals("Delete the selected messages?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals("Lunch|2026-12-17 11:00,", read(history()));

        h.findViewById(R.id.del_all).performClick();
        confirm();
        // Deleting everything leaves an empty file, after which there is nothing to select and a
        // toast says so.
        assertEquals("", read(history()));
        h.findViewById(R.id.del_select).performClick();
        assertEquals("There is nothing to delete.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllMarksEveryRowAndLinkButtonsOpenTheirLinks() throws Exception {
        registered();
        // A running app is needed so the company link can be loaded into its web view.
        CoviMobileApp app = startApp().get();
        MsgHistory h = openHistory("LINK|Approve|" + LINK + "|2026-12-17 09:30,LINK|News|https://www.example.com/n|2026-12-17 10:00,"
                + "LINK|Sign in|" + SSO + "|2026-12-17 10:30,");
        h.findViewById(R.id.main_all_check_box).performClick();
        assertTrue(((CheckBox) row(h, 0).findViewById(R.id.main_check_box)).isChecked());
        assertTrue(((CheckBox) row(h, 1).findViewById(R.id.main_check_box)).isChecked());

        // Rows 1 and 2 open the browser and keep the history open; only the company link in row 0
        // closes it and loads the link into the app.
        row(h, 1).findViewById(R.id.button1).performClick();
        assertEquals(Uri.parse("https://www.example.com/n"), started().getData());
        row(h, 2).findViewById(R.id.button1).performClick();
        assertEquals(Uri.parse(SSO), started().getData());
        assertFalse(h.isFinishing());
        row(h, 0).findViewById(R.id.button1).performClick();
        assertTrue(h.isFinishing());
        assertEquals(LINK, shadowOf(app.webvw).getLastLoadedUrl());
    }

    @Test
    public void emptyHistoryShowsTheEmptyText() throws Exception {
        // An empty file shows the empty-list text.
        MsgHistory h = openHistory("");
        assertEquals(View.VISIBLE, h.findViewById(R.id.emptytxt_main).getVisibility());
        h.findViewById(R.id.del_all).performClick();
        assertEquals("There is nothing to delete.", ShadowToast.getTextOfLatestToast());
    }

    // ---- storage receiver

    /**
     * The device's storage broadcast (with its file: data) reaches the receivers that the manifest
     * registers for it; Robolectric's own sendBroadcast drops the manifest's data scheme.
     */
    private void storage(String action) {
        Intent intent = new Intent(action, Uri.parse("file:///sdcard"));
        // Sends the broadcast to each registered receiver whose filter has the action, with the
        // file: data kept on the intent.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction(action)) w.getBroadcastReceiver().onReceive(context, intent);
    }

    @Test
    public void unmountedStorageBlocksFileJobsUntilMountedAgain() {
        registered();
        CoviMobileApp app = startApp().get();
        Object hybrid = shadowOf(app.webvw).getJavascriptInterface("HybridApp");
        storage(Intent.ACTION_MEDIA_UNMOUNTED);
        WebShellTest.call(hybrid, "FlDn", "http://127.0.0.1:18090/download/a.pdf", "");
        WebShellTest.call(hybrid, "FlSel", "S", 1, 0, "", "x", 1, 1, 0, 50);
        WebShellTest.call(hybrid, "FlSelCam", "S", "t", 1, 1, 0, 50);
        WebShellTest.call(hybrid, "FlSelRec", "S", "t", 1, 1, 0, 50);
        idle();
        // Each of the four file jobs is refused while storage is unmounted, each with its own
        // "Storage in use" screen.
        for (int i = 0; i < 4; i++) assertEquals("Storage in use", started().getStringExtra("Title"));

        // After a mount broadcast the same camera call starts UpCamera again.
        storage(Intent.ACTION_MEDIA_MOUNTED);
        WebShellTest.call(hybrid, "FlSelCam", "S", "t", 1, 1, 0, 50);
        assertEquals(UpCamera.class.getName(), shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
