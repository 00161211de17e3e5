/*
 * Drives the auto-logout timer one second at a time through the page bridge call ActivityChk and
 * reads the count shown in text01. Each test sets the LogOutAuto and LogOutAutoTimeLimit policies
 * on the server before the app starts, and restorePolicy puts back false and 600 afterwards.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest extends AppTestBase {
    ActivityController<CoviMobileApp> controller;
    CoviMobileApp app;

    @After
    public void restorePolicy() {
        server.setPolicy("LogOutAuto", "false");
        server.setPolicy("LogOutAutoTimeLimit", "600");
    }

    private void start(String logOutAuto, String limit) {
        registered();
        server.setPolicy("LogOutAuto", logOutAuto);
        server.setPolicy("LogOutAutoTimeLimit", limit);
        controller = startApp();
        app = controller.get();
        String main = "http://127.0.0.1:18090/WebSite/Mobile/Main.aspx";
        app.webvw.loadUrl(main);
        // The page-finished callback is invoked by hand because the shadow WebView loads no page.
        shadowOf(app.webvw).getWebViewClient().onPageFinished(app.webvw, main);
    }

    /** One idle second of the auto-logout timer. */
    private String tick() {
        WebShellTest.call(app, "ActivityChk");
        idle();
        return ((TextView) app.findViewById(R.id.text01)).getText().toString();
    }

    @Test
    public void idleSecondsGiveNoticesAndCloseTheAppAtTheLimit() {
        // With a limit of 12, the toasts come at 12 − 2 = 10 and 12 − 7 = 5 seconds left; the app
        // is still open after tick 12 and finishes on tick 13.
        start("true", "12");
        for (int i = 1; i <= 2; i++) assertEquals("" + i, tick());
        assertEquals("10 seconds left before Mi-Square-JS closes automatically.", ShadowToast.getTextOfLatestToast());
        for (int i = 3; i <= 7; i++) tick();
        assertEquals("5 seconds left before Mi-Square-JS closes automatically.", ShadowToast.getTextOfLatestToast());
        for (int i = 8; i <= 12; i++) tick();
        assertFalse(app.isFinishing());
        tick();
        assertTrue(app.isFinishing());
    }

    @Test
    public void withoutLogOutAutoTheCountStartsOverAtTheLimit() {
        // With auto-logout off and a limit of 3, the fourth tick reads 3 again instead of 4, no
        // toast appears, and the fifth starts over at 1.
        start("false", "3");
        for (int i = 1; i <= 3; i++) tick();
        assertEquals("3", tick());
        assertFalse(app.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("1", tick());
    }

    @Test
    public void returningFromTheCameraLeavesOnlyTheNewTimerRunning() throws Exception {
        start("true", "600");
        // The static timer field is read before the activity result so the earlier Timer can be
        // probed afterwards.
        Field field = CoviMobileApp.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer before = (Timer) field.get(null);
        app.onActivityResult(80, 0, null);
        try {
            // A cancelled java.util.Timer rejects schedule with IllegalStateException, so reaching
            // fail means the earlier timer was not cancelled.
            before.schedule(new TimerTask() { @Override public void run() { } }, 60000);
            fail("the earlier timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void touchAndScrollResetTheCount() {
        start("true", "600");
        tick();
        assertEquals("2", tick());
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN sets the count back, so the next tick reads 1; the scroll to 40 lets it run
        // on to 2, while the scroll from 40 to 80 makes the next tick read 0.
        shadowOf(app.webvw).getOnTouchListener().onTouch(app.webvw, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("1", tick());
        app.webvw.scrollTo(0, 40);
        assertEquals("2", tick());
        app.webvw.scrollTo(0, 80);
        assertEquals("0", tick());
    }

    @Test
    public void incomingCallPausesTheTimerAndIdleResumesIt() {
        start("true", "600");
        tick();
        assertEquals("2", tick());
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast goes out before the call state is set; the tick during ringing reads 1
        // after 2, and once the call ends a pause and resume leaves the text at "null
        // (TimerReset)".
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0212345678");
        assertEquals("1", tick());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        controller.pause().resume();
        assertEquals("null (TimerReset)", ((TextView) app.findViewById(R.id.text01)).getText().toString());
    }
}
