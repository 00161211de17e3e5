package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void noServerShowsConnectionFailureAndCloses() {
        ActivityController<CoviMobileApp> app = Robolectric.buildActivity(CoviMobileApp.class).setup();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Mi-Square-JS cannot reach the server. Check the network and try again.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.get().isFinishing());
    }
}
