/*
 * The scenario system property picks the path: platformDenied sets the Platforms policy to iOS
 * without registering the device, and any other value registers it and calls CloseMDM from the
 * HybridApp interface. A report.pdf put in the app folder beforehand shows at exit whether the app
 * cleared it.
 */
package co.kr.ixlevia.misquare.js;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The app's paths that end the process, run by ExitPathsTest in a JVM of their own. */
@RunWith(RobolectricTestRunner.class)
public class ExitScenarios extends AppTestBase {

    @Test
    public void run() throws Exception {
        boolean denied = System.getProperty("scenario").equals("platformDenied");
        if (denied) server.setPolicy("Platforms", "iOS");
        else registered();
        final CoviMobileApp app = startApp().get();
        final File temp = new File(appFolder(), "report.pdf");
        temp.getParentFile().mkdirs();
        temp.createNewFile();
        // The hook runs while the process ends, so it records the app's state at that moment;
        // ExitPathsTest reads its line.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                System.out.println("at exit: finishing=" + app.isFinishing() + " tempLeft=" + temp.exists());
            }
        });
        if (denied) {
            // The app opened the registration form for a result; the form's alert is confirmed and
            // its result intent is handed back to the app.
            Intent reg = shadowOf(app).getNextStartedActivityForResult().intent;
            Activity form = Robolectric.buildActivity(CoviMobileAppReg.class, reg).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            shadowOf(app).receiveResult(reg, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        } else {
            WebShellTest.fromPage(shadowOf(app.webvw).getJavascriptInterface("HybridApp"), "CloseMDM");
        }
        // Reached only if the path returned instead of ending the process.
        System.out.println("still running");
    }
}
