/*
 * Starts the app once for a look at the screen and makes no assertions. It grants the phone-state
 * permission, sets the Android ID from a system property and runs the main looper before reading
 * what appeared. When the app asks for registration, the registration screen is built from that
 * request. If a user property is given, its form is filled and sent, and its result goes back to
 * the app. print writes the visible texts, web view URL, showing dialog, started activities and
 * last toast to standard output. It then draws the window, with any dialog centred on top, into a
 * PNG.
 */
package co.kr.ixlevia.misquare.js;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts CoviMobileApp under Robolectric, its host, as a device with the id in -Ddevice, prints
 * what the screen shows and saves it as target/screen.png. With -Duser (and -Dpassword) the
 * registration form, when it comes up, is filled in and sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Permission and ANDROID_ID are set before the activity is built, so its first start sees
        // them; the ID falls back to demo-device-01.
        shadowOf(context).grantPermissions(permission.READ_PHONE_STATE);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("device", "demo-device-01"));
        CoviMobileApp app = Robolectric.buildActivity(CoviMobileApp.class).setup().get();
        settle();
        Activity screen = app;
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        // Only a start of CoviMobileAppReg switches the screen; any other start, or none, leaves
        // the app as the screen to print.
        if (next != null && next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(CoviMobileAppReg.class.getName())) {
            screen = Robolectric.buildActivity(CoviMobileAppReg.class, next.intent).setup().get();
            settle();
            // The form is filled only when a user is given and the register button exists. The
            // screen is printed before sending, and the final print overwrites that PNG.
            if (System.getProperty("user") != null && screen.findViewById(R.id.imgbtnreg) != null) {
                print(screen);
                screen.findViewById(R.id.imgbtnreg).performClick();
                Dialog form = ShadowDialog.getLatestDialog();
                ((EditText) form.findViewById(R.id.et_userid)).setText(System.getProperty("user"));
                ((EditText) form.findViewById(R.id.et_pwd)).setText(System.getProperty("password", ""));
                System.out.println("Form sent as " + System.getProperty("user"));
                form.findViewById(R.id.imgbtnreg_ok).performClick();
                settle();
                // A finishing registration screen means the form was accepted locally. Its result
                // code and intent go back to the app under the original request, and the app
                // becomes the screen printed.
                if (screen.isFinishing()) {
                    shadowOf(app).receiveResult(next.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                    settle();
                    screen = app;
                }
            }
        }
        print(screen);
    }

    /**
     * Runs queued main-looper work ten times with 100 ms pauses, about one second in all, so
     * callbacks posted during a pause run on the next pass.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(Activity screen) throws Exception {
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closing)" : ""));
        TextView status = (TextView) screen.findViewById(R.id.text01);
        if (status != null) System.out.println("Status: " + status.getText());
        TextView reg = (TextView) screen.findViewById(R.id.tvreg);
        if (reg != null) System.out.println("Text: " + reg.getText());
        WebView web = screen.findViewById(R.id.webview01);
        if (web != null) System.out.println("Web view URL: " + shadowOf(web).getLastLoadedUrl());
        // Only the latest alert dialog is reported and drawn, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // Drains every start recorded on this screen: MsgShow starts are printed as the title and
        // message they carry. The registration screen is skipped because start() handles it, and
        // anything else is printed as an intent.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MsgShow.class.getName()))
                System.out.println("Dialog: " + started.getStringExtra("Title") + " / " + started.getStringExtra("Msg"));
            else if (started.getComponent() == null || !started.getComponent().getClassName().equals(CoviMobileAppReg.class.getName()))
                System.out.println("Started: " + started);
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Native graphics mode makes draw produce real pixels, and the decor view has the size of
        // the w360dp-h640dp configuration, so the bitmap matches the window.
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            // A dialog has its own window, so it is drawn separately, shifted by half the size
            // difference to sit centred. For example, a 300 by 200 box on a 360 by 640 root is
            // drawn at 30, 220.
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        // The path is relative to the working directory, so a target folder must exist there;
        // quality 100 has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/screen.png");
    }
}
