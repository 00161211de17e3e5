/*
 * Checks Lib helpers and a few app paths against the server, which logs each request as a name, a
 * space and a JSON body. Network cases read the last logged request; the rest feed Lib fixed
 * inputs and compare exact outputs.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LibTest extends AppTestBase {
    final Application context = RuntimeEnvironment.getApplication();

    private static File write(File dir, String name, byte[] data) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static String lastRequest() {
        // Throws when no request has reached the server yet.
        return server.requests.get(server.requests.size() - 1);
    }

    /** A value of the last request that reached the server. */
    private static String field(String key) {
        try {
            // Everything after the first space is the JSON body.
            return new JSONObject(lastRequest().substring(lastRequest().indexOf(' ') + 1)).getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void exitClearsTheWebCacheAndTheAppFolderButKeepsHistoryAndLogs() throws Exception {
        registered();
        // Policies survive freshDevice, so the finally block sets TempFileClear back to 1.
        server.setPolicy("TempFileClear", "1");
        try {
            ActivityController<CoviMobileApp> app = startApp();
            write(appFolder(), "report.pdf", new byte[1]);
            write(appFolder(), "PushHistory.txt", new byte[1]);
            write(appFolder(), "Mi-Square-JSLog_20261217.txt", new byte[1]);
            // With TempFileClear at 1, destroying the activity clears the WebView cache and
            // removes report.pdf but leaves the push history and the dated log file.
            app.pause().stop().destroy();
            assertTrue(shadowOf(app.get().webvw).wasClearCacheCalled());
            String[] left = appFolder().list();
            Arrays.sort(left);
            assertArrayEquals(new String[] {"Mi-Square-JSLog_20261217.txt", "PushHistory.txt"}, left);

            // At 0 the same exit keeps the file.
            server.setPolicy("TempFileClear", "0");
            ActivityController<CoviMobileApp> keeping = startApp();
            write(appFolder(), "report.pdf", new byte[1]);
            keeping.pause().stop().destroy();
            assertTrue(new File(appFolder(), "report.pdf").exists());
        } finally {
            server.setPolicy("TempFileClear", "1");
        }
    }

    @Test
    public void tokenRefreshPostsTheTokenToTheServer() {
        registered();
        // Starting the token service sends the current Firebase token, which the server stores as
        // the device's pushId.
        Robolectric.buildService(FCMIDService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.devices.get(DEVICE).pushId);
    }

    @Test
    public void menuNaviLogsTheVisitUnderTheMenusMode() {
        CoviMobileApp app = startApp().get();
        // The request name follows the page: a Mail page logs device_mail with the address in
        // FullURL, while a Survey page falls under device_etc.
        Lib.MenuNavi(app, "http://127.0.0.1:18090/WebSite/Mail/List.aspx");
        assertTrue(lastRequest().startsWith("device_mail "));
        assertEquals("http://127.0.0.1:18090/WebSite/Mail/List.aspx", field("FullURL"));
        Lib.MenuNavi(app, "http://127.0.0.1:18090/WebSite/Survey/List.aspx");
        assertTrue(lastRequest().startsWith("device_etc "));
    }

    @Test
    public void sendLocationPostsPositionsAndStartsTheWipe() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("lastLocation_location", "37.5_127.0_10.0").putString("lastLocation_time", "2026-12-17 10:00").commit();
        // GET reports the stored last location and time, not the coordinates and time passed in.
        assertEquals("SUC", Lib.SendLocation("GET", "0.0_0.0_0.0", "now", context));
        assertTrue(lastRequest().startsWith("device_location "));
        assertEquals("37.5_127.0_10.0", field("Cood"));
        assertEquals("2026-12-17 10:00", field("Time"));
        // LOST sends the given coordinates in a loss request.
        assertEquals("SUC", Lib.SendLocation("LOST", "35.1_129.0_5.0", "t1", context));
        assertTrue(lastRequest().startsWith("loss "));
        assertEquals("35.1_129.0_5.0", field("Cood"));

        // WipeExecute starts MdmWipe with the mode in its Mod extra.
        assertEquals("SUC", Lib.SendLocation("WipeExecute", "1_2_3", "t2", context));
        Intent wipe = shadowOf(context).getNextStartedActivity();
        assertEquals("WipeExecute", wipe.getStringExtra("Mod"));
        assertEquals("co.kr.ixlevia.misquare.js.MdmWipe", wipe.getComponent().getClassName());

        // With the server down the result starts with F:CONN:; the finally block restarts it for
        // the tests that follow.
        server.stop();
        try {
            assertEquals("F:CONN:", Lib.SendLocation("LOST", "1_2_3", "t3", context).substring(0, 7));
        } finally {
            startServerQuietly();
        }
    }

    /**
     * Wraps the checked exception so the restart fits in a finally block.
     */
    private static void startServerQuietly() {
        try {
            server.start(18090);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void antivirusCheckNeedsTheVersionAndARunningProcessWhenAsked() {
        PackageInfo vaccine = new PackageInfo();
        vaccine.packageName = "com.ahnlab.v3mobile";
        vaccine.versionName = "3.2.1";
        shadowOf(context.getPackageManager()).installPackage(vaccine);

        // Entries are joined by @ and hold package, minimum version, label and a flag, split by |;
        // installed 3.2.1 meets 3.0.0 but not 3.3.0.
        assertTrue(Lib.AntivirChk(context.getPackageManager(), "com.ahnlab.v3mobile|3.0.0|V3|0", context));
        assertFalse(Lib.AntivirChk(context.getPackageManager(), "com.ahnlab.v3mobile|3.3.0|V3|0", context));
        // The first entry's package is not installed, which does not fail the list; the second has
        // flag 1 and fails until a process named after its package runs.
        assertFalse(Lib.AntivirChk(context.getPackageManager(), "com.other.av|1.0|AV|0@com.ahnlab.v3mobile|3.0.0|V3|1", context));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.ahnlab.v3mobile:service";
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        assertTrue(Lib.AntivirChk(context.getPackageManager(), "com.other.av|1.0|AV|0@com.ahnlab.v3mobile|3.0.0|V3|1", context));

        // Parts compare as numbers, so 3 is below 10; 3.2.1 against 4.0.0 is true, while 4.0
        // against 4.0.2 and 2.1 against 2.0 are false.
        assertTrue(Lib.CompareVer_antivirus("3", "10"));
        assertTrue(Lib.CompareVer_antivirus("3.2.1", "4.0.0"));
        assertFalse(Lib.CompareVer_antivirus("4.0", "4.0.2"));
        assertFalse(Lib.CompareVer_antivirus("2.1", "2.0"));
    }

    @Test
    public void connectionDetectionReportsTheNetworkAndTheWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // With mobile and Wi-Fi both disconnected the result is -1; a connected Wi-Fi gives
        // TYPE_WIFI.
        assertEquals(-1, Lib.ConnDetect(context));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, Lib.ConnDetect(context));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setMacAddress("66:77:88:99:aa:bb");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The SSID comes back in quotes, followed by BSSID and MAC address.
        assertArrayEquals(new String[] {"\"office\"", "00:11:22:33:44:55", "66:77:88:99:aa:bb"}, Lib.ConnDetectWifi(context));
    }

    @Test
    public void mimeSizeAndSegmentHelpers() {
        // The extension matches regardless of case; an unknown one gives an empty string.
        assertEquals("application/pdf", Lib.MimeGet("PDF"));
        assertEquals("application/haansofthwp", Lib.MimeGet("hwp"));
        assertEquals("", Lib.MimeGet("exe"));

        // Sizes use 1024 steps: 1536 / 1024 = 1.5 KB and 4 × 1024 × 1024 gives 4.0 MB; zero reads
        // Empty.
        assertEquals("Empty", Lib.FormattedFileSize(0));
        assertEquals("500 bytes", Lib.FormattedFileSize(500));
        assertEquals("1.5 KB", Lib.FormattedFileSize(1536));
        assertEquals("4.0 MB", Lib.FormattedFileSize(4 * 1024 * 1024));

        String url = "http://127.0.0.1:18090/download/files/1234_report.pdf";
        // The folder part keeps its slashes, the extension drops the dot, and FullPath yields an
        // empty string for this address.
        assertEquals("1234_report.pdf", Lib.SegmentGet(url, Lib.enmgSegment.FileNameAndExt));
        assertEquals("pdf", Lib.SegmentGet(url, Lib.enmgSegment.ExtensionOnly));
        assertEquals("/download/files/", Lib.SegmentGet(url, Lib.enmgSegment.FolderHierarchy));
        assertEquals("", Lib.SegmentGet(url, Lib.enmgSegment.FullPath));
    }

    @Test
    public void fileChunkSplitsAtTheChunkSizeAndTheChunksJoinToTheFile() throws Exception {
        // Seed 7 keeps the data the same on each run.
        byte[] data = new byte[10000000];
        new Random(7).nextBytes(data);
        File file = write(context.getCacheDir(), "movie.mp4", data);
        // 10,000,000 bytes in 4,096,000-byte chunks make two full chunks and a last one of
        // 10,000,000 − 8,192,000 = 1,808,000 bytes, named movie_mp4.chunk1 to chunk3 beside the
        // file.
        String[] chunks = Lib.FileChunk(file.getPath(), 4000 * 1024);
        assertEquals(3, chunks.length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < chunks.length; i++) {
            assertEquals(new File(context.getCacheDir(), "movie_mp4.chunk" + (i + 1)).getPath(), chunks[i]);
            byte[] part = Files.readAllBytes(new File(chunks[i]).toPath());
            if (i < 2) assertEquals(4000 * 1024, part.length);
            joined.write(part);
        }
        assertArrayEquals(data, joined.toByteArray());
        // An empty file yields no chunks.
        assertEquals(0, Lib.FileChunk(write(context.getCacheDir(), "empty.mp4", new byte[0]).getPath(), 4000 * 1024).length);
    }

    @Test
    public void tripleDesReadsBackWhatItWrote() throws Exception {
        // Built from two string resources; only the round trip is checked.
        TripleDes des = new TripleDes(context.getString(R.string.polCryptoKey24), context.getString(R.string.polCryptoKey08));
        assertEquals("test1234", des.decryptText(des.encryptText("test1234")));
    }
}
