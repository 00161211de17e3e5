/*
 * Robolectric tests that drive the page's HybridApp bridge to open the camera, voice recorder,
 * file list and document viewers, then return their results to the main activity and check what is
 * saved, uploaded and drawn on the page. startRegistered runs before each test: it starts a
 * registered app and takes the bridge object. Screens the app asks for are built by hand from the
 * intent it requested, and the result goes back through receiveResult. The upload happens in the
 * background, so tests poll pageCall() until the expected javascript: URL appears. The
 * DeviceCamera shadow applies to every test, NoMicrophone to one test only, and MediaStoreProvider
 * only to the tests that call mediaStore().
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JsResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * NATIVE graphics lets the JPEG from the camera shadow and the PNG the app saves be encoded and
 * decoded to their real pixel sizes, which the photo test checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaTest.DeviceCamera.class)
public class MediaTest extends AppTestBase {
    /**
     * Set in startRegistered; the activity whose web view carries the bridge and receives results.
     */
    CoviMobileApp app;
    /**
     * The object registered on the web view as "HybridApp", called by name through
     * WebShellTest.call.
     */
    Object hybrid;

    /** The device's camera: it focuses at once and delivers a real 80x40 JPEG. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Passed back to every callback so the app sees its own Camera instance.
         */
        @RealObject Camera camera;

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Reports success at once, so the app's focus-then-capture chain runs inside the
            // button's performClick.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Shutter fires before the JPEG callback, and the raw callback is never called; a null
            // shutter callback would throw here.
            shutter.onShutter();
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            // 80 wide by 40 high, so a rotated save comes out 40 wide by 80 high.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
            jpeg.onPictureTaken(photo.toByteArray(), camera);
        }
    }

    /** A device whose microphone cannot be opened. */
    @Implements(MediaRecorder.class)
    public static class NoMicrophone extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void prepare() {
            // Every recording attempt fails at prepare(), before recording starts.
            throw new IllegalStateException("no microphone");
        }
    }

    /** The media store: it knows clip.mp4 as a video (with a thumbnail) and song.mp3 as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; mediaStore() must set it before
         * any thumbnail is opened.
         */
        static File thumbnail;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Values go into the caller's projection by position, so the app's video query must
            // ask for one column and its audio query for two (mime type, then duration in ms). Any
            // other URI or name gives an empty cursor, and args must hold at least one entry.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("video") && args[0].equals("clip.mp4")) cursor.addRow(new Object[] {7L});
            // 205000 ms is 205 s, which the file list shows as 03:25.
            if (uri.getPath().contains("audio") && args[0].equals("song.mp3")) cursor.addRow(new Object[] {"audio/mpeg", "205000"});
            return cursor;
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mime, Bundle opts, CancellationSignal signal) {
            try {
                // Serves the same thumbnail file whatever URI or mime type is asked for, and
                // covers the whole file from offset 0.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumbnail.length());
            } catch (Exception e) {
                // The override cannot throw checked exceptions, so a missing file surfaces as an
                // unchecked error.
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void startRegistered() {
        // Registration has to be in place before startApp, or the app does not reach the page with
        // the bridge.
        registered();
        app = startApp().get();
        hybrid = shadowOf(app.webvw).getJavascriptInterface("HybridApp");
    }

    private String pageCall() {
        // Each page call is a javascript: URL loaded into the web view, so the last loaded URL is
        // the last call.
        return shadowOf(app.webvw).getLastLoadedUrl();
    }

    // ---- FlSelCam -> UpCamera -> case 80

    @Test
    public void photoIsRotatedSavedAsPngUploadedAndDrawn() throws Exception {
        // The bridge starts the camera screen for folder S2 with file prefix "photo". The slot the
        // over-size test fills with 1 MB is 0 here, and the photo is uploaded.
        WebShellTest.call(hybrid, "FlSelCam", "S2", "photo", 5, 5, 0, 50);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(80, request.requestCode);
        // Robolectric records the start request but never launches the screen, so it is built from
        // the requested intent.
        UpCamera camera = Robolectric.buildActivity(UpCamera.class, request.intent).setup().get();
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.preview_view)).getHolder();
        // The fake holder never creates a surface, so the callbacks are run by hand; the 480x800
        // portrait size is what the camera screen sees.
        for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) camera.findViewById(R.id.preview_view)).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 480, 800);
        }
        // Shutter goes to autoFocus, then takePicture, then the JPEG callback, all synchronously,
        // so the screen has already finished when the next line checks it.
        camera.findViewById(R.id.btnShut).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // Lib.getPath() holds the path of the file the screen just wrote, named from the "photo"
        // prefix plus fourteen digits.
        File photo = new File(Lib.getPath());
        assertTrue(photo.getName().matches("photo_\\d{14}\\.png"));
        assertEquals(appFolder(), photo.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        // Width and height are swapped from the 80x40 capture, which shows the picture was turned
        // a quarter turn before it was saved as PNG.
        assertEquals(40, saved.getWidth());
        assertEquals(80, saved.getHeight());

        // Delivers RESULT_OK for request code 80 to the main activity, which starts the upload.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Expected page call: name|extension|size|/folder/name followed by a closing semicolon.
        String drawn = "javascript: DrawImageTable('" + photo.getName() + "|png|" + photo.length() + "|/S2/" + photo.getName() + ";');";
        await(() -> drawn.equals(pageCall()));
        // The server copy must match the saved file byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(uploads, "S2/" + photo.getName()).toPath()));
    }

    @Test
    public void photoOverTheTotalSizeIsNotUploaded() throws Exception {
        // The test skips the camera screen: it writes 100 bytes at the path the app chose and
        // returns RESULT_OK directly.
        WebShellTest.call(hybrid, "FlSelCam", "S2", "big", 1, 5, 1024 * 1024, 50);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        Files.write(new File(Lib.getPath()).toPath(), new byte[100]);
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Instead of uploading, the app opens the message screen with this text in its "Msg"
        // extra.
        assertEquals("Files can be up to 1.0 MB.", message().getStringExtra("Msg"));
        assertFalse(new File(uploads, "S2").exists());
    }

    // ---- FlSelRec -> UpRecord -> case 90

    private UpRecord recorder(ShadowActivity.IntentForResult[] request) {
        // Leaves the recorder in its recording state, after checking that the request code is 90.
        // request[0] is filled as an out-parameter so callers can send the result back to the main
        // activity later. idle() lets the posted start request happen before it is read.
        WebShellTest.call(hybrid, "FlSelRec", "S3", "voice", 5, 5, 0, 50);
        idle();
        request[0] = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(90, request[0].requestCode);
        UpRecord rec = Robolectric.buildActivity(UpRecord.class, request[0].intent).setup().get();
        rec.findViewById(R.id.ibtRec).performClick();
        // The stop button appears only after recording has really started.
        assertEquals(View.VISIBLE, rec.findViewById(R.id.ibtRecStop).getVisibility());
        return rec;
    }

    @Test
    public void recordingIsPlayedSavedAndUploaded() throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        UpRecord rec = recorder(request);
        File voice = new File(Lib.getPath());
        // The shadow recorder writes nothing, so the test writes 2048 bytes itself; that size must
        // show in the page call and on the server.
        Files.write(voice.toPath(), new byte[2048]);
        rec.findViewById(R.id.ibtRecStop).performClick();
        assertEquals(View.VISIBLE, rec.findViewById(R.id.ibtPlay).getVisibility());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.btnSave).getVisibility());
        // Registers a 3000 ms clip for this path so the shadow MediaPlayer can prepare it; without
        // it playback fails, as the next playback test shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        rec.findViewById(R.id.ibtPlay).performClick();
        // Save is hidden while playback runs and comes back once playback stops.
        assertEquals(View.INVISIBLE, rec.findViewById(R.id.btnSave).getVisibility());
        rec.findViewById(R.id.ibtPlayStop).performClick();
        rec.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());

        shadowOf(app).receiveResult(request[0].intent, Activity.RESULT_OK, null);
        String drawn = "javascript: DrawImageTable('" + voice.getName() + "|mp4|2048|/S3/" + voice.getName() + ";');";
        await(() -> drawn.equals(pageCall()));
        assertEquals(2048, new File(uploads, "S3/" + voice.getName()).length());
    }

    /**
     * NoMicrophone is added on top of the class shadows. Its failing prepare() must bring up the
     * "failed" screen and swap the stop button back to the record button.
     */
    @Test
    @Config(shadows = NoMicrophone.class)
    public void recorderThatCannotStartGivesTheRecordButtonBack() {
        WebShellTest.call(hybrid, "FlSelRec", "S3", "voice", 5, 5, 0, 50);
        idle();
        UpRecord rec = Robolectric.buildActivity(UpRecord.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        rec.findViewById(R.id.ibtRec).performClick();
        assertEquals("failed", started().getStringExtra("Title"));
        assertEquals(View.VISIBLE, rec.findViewById(R.id.ibtRec).getVisibility());
        assertEquals(View.INVISIBLE, rec.findViewById(R.id.ibtRecStop).getVisibility());
    }

    @Test
    public void playbackThatCannotStartGivesThePlayButtonBack() throws Exception {
        // No media info is registered for the recorded file, so starting playback fails; play
        // stays visible and saving is still offered.
        UpRecord rec = recorder(new ShadowActivity.IntentForResult[1]);
        rec.findViewById(R.id.ibtRecStop).performClick();
        rec.findViewById(R.id.ibtPlay).performClick();
        assertEquals(View.VISIBLE, rec.findViewById(R.id.ibtPlay).getVisibility());
        assertEquals(View.INVISIBLE, rec.findViewById(R.id.ibtPlayStop).getVisibility());
        assertEquals(View.VISIBLE, rec.findViewById(R.id.btnSave).getVisibility());
    }

    @Test
    public void cancelDeletesTheRecordingAndUploadsNothing() throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        UpRecord rec = recorder(request);
        File voice = new File(Lib.getPath());
        Files.write(voice.toPath(), new byte[2048]);
        // Cancel must delete the recording it made and return RESULT_CANCELED.
        rec.findViewById(R.id.btnCancle).performClick();
        assertFalse(voice.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
        shadowOf(app).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
        // Uploads run off the main thread, so the test waits and drains the looper before checking
        // that no upload reached the server.
        Thread.sleep(300);
        idle();
        assertFalse(server.requests.toString().contains("upload"));
    }

    // ---- media info of picked files

    private void mediaStore() throws Exception {
        // A 32x32 PNG served by the provider as the video's thumbnail.
        File thumb = new File(app.getCacheDir(), "thumb.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreProvider.thumbnail = thumb;
        // Registered under authority "media", the authority of the platform media store, so the
        // app's media queries reach this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    }

    /** The page picks files from dir; returns the file list screen. */
    private UpFileList pickIn(File dir) {
        // The file list opens in the folder saved under this key.
        app.sharedPref.edit().putString("setting_fol_last", dir.getPath()).commit();
        // The bridge's FlSel call for folder S4 starts the file list screen; idle() lets its start
        // request be recorded.
        WebShellTest.call(hybrid, "FlSel", "S4", 5, 0, "", "x", 20, 10, 0, 50);
        idle();
        return Robolectric.buildActivity(UpFileList.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void pickedMediaCarryThumbnailOrDuration() throws Exception {
        mediaStore();
        File dir = new File(Environment.getExternalStorageDirectory(), "Media");
        TransferTest.file(dir, "clip.mp4", 3000);
        TransferTest.file(dir, "song.mp3", 2000);
        UpFileList list = pickIn(dir);
        // Ticks rows 1 and 2 through the adapter's views; row 0 is left unchecked.
        for (int i = 1; i < 3; i++) list.getListAdapter().getView(i, null, list.getListView()).findViewById(R.id.checkboxFile).performClick();
        list.findViewById(R.id.ibUpload).performClick();
        await(list::isFinishing);

        // The result holds one entry per file, each ending in "|": a video gets a "V:" prefix, and
        // audio gets "M:" with its mime type and duration, so 205000 ms becomes 03:25.
        assertEquals("V:$$clip.mp4@@3000|M:audio/mpeg 03:25$$song.mp3@@2000|", Lib.getResultLast()[1]);
        // The thumbnail is uploaded as clip.jpg but not left in the folder the user picked from.
        assertTrue(new File(uploads, "S4/clip.jpg").exists());
        assertFalse(new File(dir, "clip.jpg").exists());
        // Durations round to the nearest second: 42350 ms gives 00:42 and 59996 ms gives 01:00.
        assertEquals("00:42", WebShellTest.call(list, "GetDuration", "42350"));
        assertEquals("01:00", WebShellTest.call(list, "GetDuration", "59996"));
    }

    @Test
    public void aUsersImageBesideAPickedVideoIsKept() throws Exception {
        mediaStore();
        File dir = new File(Environment.getExternalStorageDirectory(), "Clips");
        TransferTest.file(dir, "clip.mp4", 3000);
        // A file of the user's own with the name a thumbnail would take.
        File mine = TransferTest.file(dir, "clip.jpg", 500);
        byte[] before = Files.readAllBytes(mine.toPath());
        UpFileList list = pickIn(dir);
        TransferTest.check(list, "clip.mp4");
        list.findViewById(R.id.ibUpload).performClick();
        await(list::isFinishing);
        // The user's file must be byte for byte unchanged after the upload.
        assertArrayEquals(before, Files.readAllBytes(mine.toPath()));
        // With that name already taken, the entry carries no "V:" prefix.
        assertEquals("clip.mp4@@3000|", Lib.getResultLast()[1]);
    }

    // ---- document viewers

    @Test
    public void docConverterPostsDconAndLoadsTheConverterWithAndWithoutWatermark() {
        // A document URL on the local test server.
        String file = "http://127.0.0.1:18090/download/1234_report.pdf";
        WebShellTest.call(hybrid, "callDocConverter", "F42", file);
        // The bridge first posts a request beginning "device_fileView " to the server.
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("device_fileView "));
        DocConverterForSynap2016 viewer = Robolectric.buildActivity(DocConverterForSynap2016.class, started()).setup().get();
        String target = "http://127.0.0.1:18090/SynapDocViewServer/job?fid=F42";
        // The document URL goes into the query fully percent-encoded, after the file id and before
        // the conversion options.
        String path = "&convertType=1&sync=true&fileType=URL&filePath=http%3A%2F%2F127.0.0.1%3A18090%2Fdownload%2F1234_report.pdf";
        assertEquals(target + path, shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());

        WebShellTest.call(hybrid, "callDocConverter", "F43", file, "KIM");
        viewer = Robolectric.buildActivity(DocConverterForSynap2016.class, started()).setup().get();
        // A third argument adds watermarkText right after the file id.
        assertEquals(target.replace("F42", "F43") + "&watermarkText=KIM" + path,
                shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void docToImageLoadsTheEncodedSourceWhileItsWaitDialogShows() throws Exception {
        // The source carries %20, a plus sign and an HTML-escaped ampersand.
        Intent intent = new Intent(app, DocToImageConvert.class)
                .putExtra("FullURI", "http://127.0.0.1:18090/download/a%20b+c.pdf?x=1&amp;y=2").putExtra("FlExt", "PDF");
        DocToImageConvert viewer = Robolectric.buildActivity(DocToImageConvert.class, intent).setup().get();
        // The viewer decodes the source, turns "&amp;" into "&", then encodes the result as one
        // url parameter, so the space becomes "+" and "&" becomes "%26".
        assertEquals("http://127.0.0.1:18090/SynapDocViewServer/job?url=http%3A%2F%2F127.0.0.1%3A18090%2Fdownload%2Fa+b%EF%BC%8Bc.pdf%3Fx%3D1%26y%3D2",
                shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
        android.app.Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // When the conversion page finishes loading, the viewer closes its wait dialog.
        shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView)).getWebViewClient().onPageFinished(null, "http://127.0.0.1:18090/convertOutput");
        await(() -> !wait.isShowing());
        // A JsResult with no receiver, so its state can be checked after the dialog is cancelled.
        JsResult closed = new JsResult(null);
        // A JavaScript confirm opens an alert dialog, and cancelling that dialog must cancel the
        // result.
        shadowOf((android.webkit.WebView) viewer.findViewById(R.id.webView)).getWebChromeClient().onJsConfirm(null, "", "Leave?", closed);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(shadowOf(closed).wasCancelled());

        // With no FullURI extra, the viewer shows the failure alert instead of loading anything.
        Robolectric.buildActivity(DocToImageConvert.class).setup();
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attachment open", shadowOf(failed).getTitle().toString());
        assertEquals("The attachment cannot be opened. Save all attachments first, then try again.", shadowOf(failed).getMessage().toString());
    }
}
