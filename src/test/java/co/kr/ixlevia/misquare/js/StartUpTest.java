package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void noServerShowsConnectionFailureAndCloses() {
        connectionFailureCloses();
    }

    @Test
    public void aStartupReplyThatIsNoCheckResultShowsConnectionFailure() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        other.createContext("/", ex -> {
            try {
                // Encrypts the payload with a fresh key and sends the key beside it, so the reply
                // can be read and only its content is unsuitable.
                String key = AES256Cipher.AES_GenerateKey();
                byte[] body = new JSONObject().put("key", key)
                        .put("Data", AES256Cipher.AES_Encode("{\"Result\":\"OK\",\"Response\":\"maintenance\"}", key)).toString().getBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            } catch (Exception e) {
                // HttpHandler.handle may throw only IOException, so JSON and cipher errors are
                // wrapped in one.
                throw new IOException(e);
            }
        });
        other.start();
        try {
            connectionFailureCloses();
        } finally {
            // Stops with no delay so the port is released for later tests.
            other.stop(0);
        }
    }

    private static void connectionFailureCloses() {
        ActivityController<CoviMobileApp> app = Robolectric.buildActivity(CoviMobileApp.class).setup();

        // The failure alert is already showing when setup returns.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Mi-Square-JS cannot reach the server. Check the network and try again.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the button handler's finish take effect before it is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.get().isFinishing());
    }
}
