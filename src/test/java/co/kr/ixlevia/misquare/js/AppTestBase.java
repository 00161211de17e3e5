/*
 * One server per test class listens on port 18090, with upload and download folders in a fresh
 * temporary folder and data read from stubs/server/data. Before each test its device and request
 * records are emptied, the app gets the phone-state permission, the secure Android ID is set to
 * DEVICE and the static state of Lib and CoviMobileApp is reset. The helpers start the app, let
 * its main looper run, poll for background results and pick started activities.
 */
package co.kr.ixlevia.misquare.js;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import mdmstub.MdmServer;

/** Runs the server stand-in on the app's port and gives every test a fresh device and app state. */
public abstract class AppTestBase {
    static final String DEVICE = "test-device-01";
    static MdmServer server;
    static File uploads, downloads;

    @BeforeClass
    public static void startServer() throws Exception {
        File root = Files.createTempDirectory("mdm").toFile();
        uploads = new File(root, "up");
        downloads = new File(root, "down");
        uploads.mkdirs();
        downloads.mkdirs();
        server = new MdmServer(new File("stubs/server/data"), uploads, downloads).start(18090);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshDevice() {
        // The server lives across the whole class, so its device and request records must be
        // emptied here; policies are not reset.
        server.devices.clear();
        server.requests.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // These statics outlive a single test, so each is put back to its starting value.
        Lib.stg.clear();
        Lib.forward.clear();
        Lib.dateg = null;
        Lib.iBack = 0;
        Lib.setMediaMount(true);
        CoviMobileApp.setTempFileClear(false);
        CoviMobileApp.setCloseTimerReset(false);
        CoviMobileApp.ResetClose();
    }

    /** Another server answers on the stand-in's port, with this handler, until restore. */
    static HttpServer serveInstead(HttpHandler handler) throws Exception {
        // Stopped first to free port 18090; pair each call with restore, typically in a finally
        // block.
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        other.createContext("/", handler);
        other.start();
        return other;
    }

    static void restore(HttpServer other) throws Exception {
        other.stop(0);
        // The same server object restarts, so devices and requests recorded before survive.
        server.start(18090);
    }

    /** Registers and approves this device at the stand-in. */
    static MdmServer.Device registered() {
        MdmServer.Device d = server.approve(DEVICE);
        d.userId = "tester";
        return d;
    }

    static ActivityController<CoviMobileApp> startApp() {
        ActivityController<CoviMobileApp> c = Robolectric.buildActivity(CoviMobileApp.class).setup();
        idle();
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work run until what returns a value or true (at most 10 s). */
    static <T> T await(Callable<T> what) throws Exception {
        // 400 rounds with a 25 ms sleep give the 10 s; a Callable returning false keeps polling,
        // while any other non-null value ends it.
        for (int i = 0; i < 400; i++) {
            idle();
            T value = what.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the app started, from any of its screens. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next message dialog (MsgShow) the app started. */
    static Intent message() throws Exception {
        return await(() -> {
            // Each pop consumes an intent, so activities started before the message are discarded.
            for (Intent i; (i = started()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MsgShow.class.getName())) return i;
            return null;
        });
    }

    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Mi-Square-JS");
    }
}
