/*
 * Tests file transfer between the web page and the device through the HybridApp JavaScript
 * interface of a registered CoviMobileApp. FlDn downloads from the test server into the app
 * folder, then starts a viewer, the document converter or a MsgShow message. FlSel opens the
 * UpFileList picker for result with request code 11. The files chosen there are uploaded into a
 * folder named after the session string under the server's upload root. Further tests cover the
 * picker's filters, count and size limits, a failing chunk, and a name that would leave the app
 * folder. Test files hold seeded random bytes, so copies can be compared byte for byte.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppTestBase {
    /**
     * Passed to FlSel; the uploads land in a folder of exactly this name, and its parts reappear
     * in the server path that DrawImageTable receives.
     */
    static final String SESSION = "S1|ORG|Mail|20261217";
    CoviMobileApp app;
    /**
     * The page's HybridApp object, whose methods the tests call by name through WebShellTest.call.
     */
    Object hybrid;

    @Before
    public void startRegistered() {
        registered();
        app = startApp().get();
        hybrid = shadowOf(app.webvw).getJavascriptInterface("HybridApp");
    }

    /**
     * Seeding Random with the size makes the bytes repeatable for a given size. The folder is
     * created first, and an existing file of that name is overwritten.
     */
    static File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return Files.write(new File(dir, name).toPath(), data).toFile();
    }

    /**
     * Registers a made-up activity that handles ACTION_VIEW for the given MIME type, so a view
     * intent for that type resolves; without it the app reports that no app can open the file.
     */
    private void installViewer(String mime) throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mime);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    // ---- FlDn

    @Test
    public void downloadIsSavedInTheAppFolderAndOpenedByAViewer() throws Exception {
        // The server file carries a 1234_ prefix, but the copy is saved as report.pdf, and the
        // viewer is given that saved path.
        File served = file(downloads, "1234_report.pdf", 3000);
        installViewer("application/pdf");
        WebShellTest.call(hybrid, "FlDn", "http://127.0.0.1:18090/download/1234_report.pdf", "");
        Intent view = await(AppTestBase::started);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File saved = new File(appFolder(), "report.pdf");
        assertEquals(saved.getPath(), view.getData().getPath());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void mailDownloadWithoutViewerSaysNoApp() throws Exception {
        // With a second, mail URL given and no viewer installed, the file still lands as
        // minutes.hwp with all 500 bytes, but a failed MsgShow follows.
        file(downloads, "77_minutes.hwp", 500);
        WebShellTest.call(hybrid, "FlDn", "http://127.0.0.1:18090/WebSite/Mail/77_minutes.hwp",
                "http://127.0.0.1:18090/download/MAIL/77_minutes.hwp");
        Intent dialog = await(AppTestBase::started);
        assertEquals("failed", dialog.getStringExtra("Title"));
        assertEquals("No app on this device can open this file.", dialog.getStringExtra("Msg"));
        assertEquals(500, new File(appFolder(), "minutes.hwp").length());
    }

    @Test
    public void docToImgPolicySendsDocumentsToTheConverter() throws Exception {
        // With the document-to-image policy on, DocToImageConvert is started with the extension
        // and the full URL instead of a viewer.
        app.setPol_DocToImg(true);
        WebShellTest.call(hybrid, "FlDn", "http://127.0.0.1:18090/download/1234_report.pdf", "");
        Intent convert = await(AppTestBase::started);
        assertEquals(DocToImageConvert.class.getName(), convert.getComponent().getClassName());
        assertEquals("pdf", convert.getStringExtra("FlExt"));
        assertEquals("http://127.0.0.1:18090/download/1234_report.pdf", convert.getStringExtra("FullURI"));
    }

    @Test
    public void unmountedStorageRefusesTheDownload() {
        // The unmounted check answers at once, so started() is read without await.
        Lib.setMediaMount(false);
        WebShellTest.call(hybrid, "FlDn", "http://127.0.0.1:18090/download/1234_report.pdf", "");
        Intent dialog = started();
        assertEquals("Storage in use", dialog.getStringExtra("Title"));
        assertEquals("The storage is in use over USB. Disconnect it and try again.", dialog.getStringExtra("Msg"));
    }

    @Test
    public void aNameThatClimbsOutOfTheAppFolderIsRefused() throws Exception {
        file(downloads, "evil.txt", 10);
        installViewer("text/plain");
        // %2F is an encoded slash, so the name climbs two folders above the app folder. The app
        // refuses it with a failed message, starts a second MsgShow, and nothing appears up there.
        WebShellTest.call(hybrid, "FlDn", "http://127.0.0.1:18090/download/1_..%2F..%2Fevil.txt", "");
        Intent dialog = await(AppTestBase::started);
        assertEquals("failed", dialog.getStringExtra("Title"));
        assertTrue(dialog.getStringExtra("Msg").contains("Invalid file name"));
        assertEquals(MsgShow.class.getName(), await(AppTestBase::started).getComponent().getClassName());
        assertFalse(new File(appFolder().getParentFile().getParentFile(), "evil.txt").exists());
    }

    // ---- FlSel -> UpFileList

    /** The page asks to pick files; returns the file list screen and its request. */
    private UpFileList pick(int maxCount, int currCount, String extFilter, String nameFilter, int maxMb, int limitMb,
                            int currSize, int limitName, ShadowActivity.IntentForResult[] request) {
        // Arguments follow FlSel's order: session, most files, files already attached, blocked
        // extensions, blocked words, total MB, per-file MB, bytes already attached and longest
        // name.
        WebShellTest.call(hybrid, "FlSel", SESSION, maxCount, currCount, extFilter, nameFilter, maxMb, limitMb, currSize, limitName);
        // Runs what the call posted to the main looper, so the start for result is recorded before
        // it is read.
        idle();
        request[0] = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(11, request[0].requestCode);
        return Robolectric.buildActivity(UpFileList.class, request[0].intent).setup().get();
    }

    /**
     * Names in the adapter's display order, so sorting and filtering can be checked as one list.
     */
    static List<String> names(UpFileList list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((UpFileListHolder) adapter.getItem(i)).getName());
        return names;
    }

    /**
     * Clicking a folder row enters it, found by its position in names.
     */
    private static void open(UpFileList list, String name) {
        ListView view = list.getListView();
        shadowOf(view).populateItems();
        shadowOf(view).performItemClick(names(list).indexOf(name));
    }

    /**
     * Builds the row view from the adapter and clicks its checkbox; each click toggles, so a
     * second call on the same name unchecks it.
     */
    static void check(UpFileList list, String name) {
        View row = list.getListAdapter().getView(names(list).indexOf(name), null, list.getListView());
        row.findViewById(R.id.checkboxFile).performClick();
    }

    @Test
    public void pickedFilesAreUploadedWholeAndDrawnIntoThePage() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        // 37,000,000 bytes is about 35.3 MB, under the 36 MB per-file limit given to FlSel, so it
        // stays listed and is big enough to be sent in several chunks.
        File big = file(docs, "big.bin", 37000000);
        File report = file(docs, "report.pdf", 1234);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        UpFileList list = pick(5, 0, "EXE", "secret", 40, 36, 0, 50, request);
        open(list, "Docs");
        // Inside a subfolder, .. heads the listing.
        assertEquals("..", names(list).get(0));
        View upload = list.findViewById(R.id.ibUpload);
        // Upload stays hidden until at least one file is checked.
        assertEquals(View.INVISIBLE, upload.getVisibility());
        View row = list.getListAdapter().getView(names(list).indexOf("report.pdf"), null, list.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivThumnail).getVisibility());
        // Reuses the PDF's row as convertView, checking that the adapter hides the thumbnail again
        // for a file that has none.
        row = list.getListAdapter().getView(names(list).indexOf("big.bin"), row, list.getListView());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivThumnail).getVisibility());
        check(list, "big.bin");
        check(list, "report.pdf");
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        // The upload runs in the background, and the picker finishes only when it is done.
        await(list::isFinishing);

        File session = new File(uploads, SESSION);
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(new File(session, "big.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(new File(session, "report.pdf").toPath()));
        // Only the two chosen files reached the session folder, and the chunked big.bin is whole
        // again.
        assertEquals(2, session.list().length);
        // The first result field holds the session once for each uploaded file; the second holds
        // name@@size pairs, each ended by a pipe.
        assertEquals(SESSION + "|" + SESSION + "|", Lib.getResultLast()[0]);
        assertEquals("big.bin@@37000000|report.pdf@@1234|", Lib.getResultLast()[1]);

        // Even a cancelled result makes the app draw the uploaded files into the page. Only the
        // PDF appears, as name, extension, size and server path.
        shadowOf(app).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript: DrawImageTable('report.pdf|pdf|1234|/ORG/Mail/file/20261217/report.pdf;');",
                shadowOf(app.webvw).getLastLoadedUrl());

        // The next picker opens in the folder used last, which the app keeps under
        // setting_fol_last.
        UpFileList again = pick(5, 0, "", "x", 20, 10, 0, 50, request);
        assertEquals("Folder: Docs", ((android.widget.TextView) again.findViewById(R.id.tvFileTitle)).getText().toString());

        // With the last folder set to the storage root, the listing has no .. entry.
        app.sharedPref.edit().putString("setting_fol_last", "/").commit();
        assertFalse(names(pick(5, 0, "", "x", 20, 10, 0, 50, request)).contains(".."));
    }

    @Test
    public void aChunkThatFailsStopsTheRestOfItsFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Big");
        file(dir, "movie.bin", 9000000);
        new File(uploads, SESSION + "/movie_bin.chunk2").mkdirs(); // the server cannot store the second chunk
        UpFileList list = pick(5, 0, "", "x", 20, 10, 0, 50, new ShadowActivity.IntentForResult[1]);
        open(list, "Big");
        check(list, "movie.bin");
        list.findViewById(R.id.ibUpload).performClick();
        await(list::isFinishing);
        assertEquals("failed", message().getStringExtra("Title"));
        // The first chunk was sent and the third never was; the empty second result field shows
        // that movie.bin counted as not uploaded.
        assertTrue(server.requests.contains("upload movie_bin.chunk1"));
        assertFalse(server.requests.contains("upload movie_bin.chunk3"));
        assertEquals("", Lib.getResultLast()[1]);
        // Clears what this test left in the session folder, including the empty chunk2 directory,
        // so later uploads start empty.
        for (File f : new File(uploads, SESSION).listFiles()) f.delete();
    }

    @Test
    public void filtersHideFilesByExtensionSizeNameLengthAndWords() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mixed");
        file(dir, "setup.exe", 10);
        file(dir, "huge.txt", 2 * 1024 * 1024);
        file(dir, "a-name-far-too-long.txt", 10);
        file(dir, "secret_plan.txt", 10);
        file(dir, "Notes.txt", 10);
        file(dir, "agenda.txt", 10);
        new File(dir, "sub").mkdirs();
        // 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE, so the size filter also sees a
        // length that does not fit in an int.
        try (java.io.RandomAccessFile disk = new java.io.RandomAccessFile(new File(dir, "disk.iso"), "rw")) {
            disk.setLength(3L << 30);
        }
        // Blocked are extensions EXE and BAT in any case, names containing secret or confidential,
        // files over 1 MB and names longer than 12. So setup.exe, huge.txt, disk.iso, the
        // 23-character name and secret_plan.txt all drop out.
        UpFileList list = pick(5, 0, "EXE.BAT", "secret.confidential", 20, 1, 0, 12, new ShadowActivity.IntentForResult[1]);
        open(list, "Mixed");
        // Folders come right after .., then files in case-insensitive order: agenda.txt before
        // Notes.txt.
        assertEquals("[.., sub, agenda.txt, Notes.txt]", names(list).toString());
        // With no blocked words and a 50-character limit, the long name and secret_plan.txt
        // return, while setup.exe, huge.txt and disk.iso stay hidden.
        UpFileList noWords = pick(5, 0, "EXE.BAT", "", 20, 1, 0, 50, new ShadowActivity.IntentForResult[1]);
        open(noWords, "Mixed");
        assertEquals("[.., sub, a-name-far-too-long.txt, agenda.txt, Notes.txt, secret_plan.txt]", names(noWords).toString());
    }

    @Test
    public void countAndTotalSizeLimitsStopTheUpload() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Limits");
        file(dir, "one.txt", 600 * 1024);
        file(dir, "two.txt", 600 * 1024);
        // At most 2 files with 1 already attached, a 1 MB total with 600 KB already attached, so
        // checking both files breaks the count first.
        UpFileList list = pick(2, 1, "", "x", 1, 1, 600 * 1024, 50, new ShadowActivity.IntentForResult[1]);
        open(list, "Limits");
        check(list, "one.txt");
        check(list, "two.txt");
        list.findViewById(R.id.ibUpload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You can attach up to 2 files.", shadowOf(dialog).getMessage().toString());

        // Clicking again unchecks two.txt: 1 plus 1 file is within 2, but 600 KB plus 600 KB is
        // 1,228,800 bytes, over 1 MB (1,048,576). So the size message shows and the picker stays
        // open.
        check(list, "two.txt");
        list.findViewById(R.id.ibUpload).performClick();
        assertEquals("Files can be up to 1.0 MB.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(list.isFinishing());
    }
}
