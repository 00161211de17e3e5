/*
 * Drives CoviMobileApp's device-registration flow under Robolectric against the test server
 * inherited from AppTestBase. A start on a device the server does not know launches
 * CoviMobileAppReg for result with request code 1. The tests open its form, fill the ID and
 * password dialog, and hand its result back to the starting activity. They then check the closing
 * alert and the device record the server keeps. Other tests feed ready-made results straight into
 * onActivityResult, check the Korean banner's colour spans, and swap the server's platform policy
 * to get a denial.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestBase {

    /** Starts the app on an unknown device: it asks for the registration screen. */
    private ShadowActivity.IntentForResult unregisteredStart(CoviMobileApp app) {
        // Reads the start CoviMobileApp recorded for result; request code 1 is the code under
        // which the registration answer later comes back to it.
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CoviMobileAppReg.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        return next;
    }

    /**
     * Builds the registration screen from the very intent the app produced, so any extras it
     * carried reach the form. It then clicks the register button, which opens the entry dialog
     * that fill works on.
     */
    private CoviMobileAppReg openForm(Intent intent) {
        CoviMobileAppReg reg = Robolectric.buildActivity(CoviMobileAppReg.class, intent).setup().get();
        reg.findViewById(R.id.imgbtnreg).performClick();
        return reg;
    }

    /**
     * Works on whichever dialog was shown last, so it must follow openForm, or an earlier fill
     * whose dialog is still open.
     */
    private void fill(String id, String pwd) {
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_userid)).setText(id);
        ((EditText) form.findViewById(R.id.et_pwd)).setText(pwd);
        form.findViewById(R.id.imgbtnreg_ok).performClick();
    }

    /**
     * The first idle lets the app finish its server round trip and show the alert. The second lets
     * the positive button's handler run before finishing is checked.
     */
    private void assertFinishDialog(CoviMobileApp app, String title, String message) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void filledFormRequestsRegistrationAndNextStartWaitsForApproval() {
        CoviMobileApp app = startApp().get();
        ShadowActivity.IntentForResult next = unregisteredStart(app);
        CoviMobileAppReg reg = openForm(next.intent);
        fill("tester", "test1234");
        // A complete form closes the registration screen at once; the server is asked only once
        // that result reaches the app.
        assertTrue(reg.isFinishing());
        // Hands the registration screen's own result intent back to the app under the original
        // request, as the framework would after the screen closes.
        shadowOf(app).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        assertFinishDialog(app, "Request complete",
                "The registration request is complete. Wait for the administrator's approval.");
        // The server now holds the device as a candidate under the entered user, and the next
        // start reads that state.
        assertEquals("Candidated", server.devices.get(DEVICE).state);
        assertEquals("tester", server.devices.get(DEVICE).userId);

        // A second start of the same device no longer asks to register; it starts a MsgShow screen
        // about the pending approval and closes.
        CoviMobileApp again = startApp().get();
        Intent shown = shadowOf(again).getNextStartedActivity();
        assertEquals(MsgShow.class.getName(), shown.getComponent().getClassName());
        assertEquals("Waiting for approval", shown.getStringExtra("Title"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void emptyIdOrPasswordKeepsTheFormOpen() {
        CoviMobileApp app = startApp().get();
        CoviMobileAppReg reg = openForm(unregisteredStart(app).intent);
        // Each empty field is rejected with a toast before anything is sent, and the same dialog
        // stays on screen for the next try.
        fill("", "secret");
        assertEquals("Enter your ID.", ShadowToast.getTextOfLatestToast());
        fill("tester", "");
        assertEquals("Enter your password.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void serverRepliesShowTheirDialogs() {
        // Each row is user, password and expected message. The two good rows run in this order, so
        // the second request for the same device is refused as already made.
        String[][] cases = {
                {"tester", "wrong", "The ID or password is not valid."},
                {"tester", "test1234", "The registration request is complete. Wait for the administrator's approval."},
                {"tester", "test1234", "This device has already been requested."}};
        for (String[] c : cases) {
            // A fresh app for each case, since each one finishes after its dialog is confirmed.
            ActivityController<CoviMobileApp> started = Robolectric.buildActivity(CoviMobileApp.class).setup();
            CoviMobileApp app = started.get();
            // Builds the result intent the registration screen would return, skipping the form so
            // only the server's answer is under test.
            Intent data = new Intent().putExtra("DeviceID", DEVICE).putExtra("USER_ID", c[0])
                    .putExtra("USER_PWD", c[1]).putExtra("Note", "");
            app.onActivityResult(1, Activity.RESULT_OK, data);
            // Only the success message starts with "The registration", so only it expects Request
            // complete; both refusals expect Request failed.
            assertFinishDialog(app, c[2].startsWith("The registration") ? "Request complete" : "Request failed", c[2]);
        }
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanRegistrationTextIsShownInTwoColours() {
        // Korean qualifiers load the Korean banner text, whose second foreground span is checked
        // for its colour and the word it covers.
        TextView text = Robolectric.buildActivity(CoviMobileAppReg.class).setup().get().findViewById(R.id.tvreg);
        assertEquals("원활한 사용을 위해 기기등록이 필요합니다.", text.getText().toString());
        ForegroundColorSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
        // The second span found over the whole text carries 0xFFFF6E2E and, once trimmed, covers
        // exactly 기기등록이.
        assertEquals(0xFFFF6E2E, spans[1].getForegroundColor());
        assertEquals("기기등록이", text.getText().subSequence(((Spanned) text.getText()).getSpanStart(spans[1]),
                ((Spanned) text.getText()).getSpanEnd(spans[1])).toString().trim());
    }

    @Test
    public void deniedPlatformAnswersDenied() {
        // Keeps the server's platform policy so the finally block can put it back for tests that
        // run after this one.
        String allowed = server.policy("Platforms");
        // With only iOS allowed, this Android client is refused while the registration screen is
        // still being set up, before any form opens.
        server.setPolicy("Platforms", "iOS");
        try {
            ActivityController<CoviMobileAppReg> reg = Robolectric.buildActivity(CoviMobileAppReg.class).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Access denied", shadowOf(dialog).getTitle().toString());
            assertEquals("This platform is not registered.", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The denial still comes back as RESULT_OK; the caller tells it apart by the Plf extra
            // being Denied.
            assertEquals(Activity.RESULT_OK, shadowOf(reg.get()).getResultCode());
            assertEquals("Denied", shadowOf(reg.get()).getResultIntent().getStringExtra("Plf"));
        } finally {
            server.setPolicy("Platforms", allowed);
        }
    }
}
