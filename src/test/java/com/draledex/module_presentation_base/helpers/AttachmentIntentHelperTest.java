/*
 * Tests AttachmentIntentHelper, which starts camera, document-picker and audio-recorder activities
 * for an AppCompatActivity host and turns their results into a local File passed to a callback.
 * Each start checks permissions first, and onRequestPermissionsResult then runs the held action,
 * does nothing, or opens the app settings. onActivityResult is routed by request code (1000
 * documents, 1001 camera, 1002 audio) and rejects extensions the mode does not accept by showing a
 * dialog. The tests observe started intents, toasts and dialogs through Robolectric shadows and
 * capture the delivered File in mReceived.
 */
package com.draledex.module_presentation_base.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.draledex.module_features_base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttachmentIntentHelperTest {
    /**
     * The order here matches the result arrays passed to onRequestPermissionsResult below.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private AppCompatActivity mHost;
    private AttachmentIntentHelper mHelper;
    /**
     * Holds the last File delivered to the callback. It is set back to null before each result
     * that should be refused.
     */
    private File mReceived;

    /**
     * The caller's recorder screen.
     */
    public static class RecorderActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots across tests, and each test has its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection needs access before the map can be read.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        mHost = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A new helper for each test keeps a pending action from carrying over between tests.
        mHelper = new AttachmentIntentHelper(mHost);
    }

    /**
     * Granted permissions let the start methods launch directly, without a permission request.
     */
    private void grant(String... permissions) {
        shadowOf(mHost.getApplication()).grantPermissions(permissions);
    }

    private void result(int requestCode, Intent data, boolean imageOnly) {
        // Every result is RESULT_OK, and the callback only records the File it was given.
        mHelper.onActivityResult(mHost, requestCode, Activity.RESULT_OK, data, imageOnly, file -> mReceived = file);
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard message view of the latest dialog, or returns null if no dialog was
        // shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aPhotoGoesToTheCacheFolderAndOnlyPicturesPass() throws Exception {
        grant(CAMERA);
        mHelper.startCameraIntent();
        Intent capture = shadowOf(mHost).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT is the URI the camera writes the photo to.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith(".jpg"));
        assertTrue(output.getPath().contains(mHost.getCacheDir().getPath()));
        // another app gets a content URI that it may write to, as the camera does
        assertEquals("content", output.getScheme());
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Writes through the content resolver as the camera would, so the file exists when the
        // result arrives.
        try (OutputStream photo = mHost.getContentResolver().openOutputStream(output)) {
            photo.write("JPEG".getBytes("UTF-8"));
        }

        // A camera result carries no data Intent, so the helper uses its stored capture URI.
        result(1001, null, true);
        // The delivered file keeps the last path segment of the capture URI as its name.
        assertEquals(output.getLastPathSegment(), mReceived.getName());
        assertEquals("JPEG", new String(Files.readAllBytes(mReceived.toPath()), "UTF-8"));

        mReceived = null;
        // Swapping in a .pdf URI while imageOnly is true makes the helper refuse it and show the
        // image-only message.
        mHelper.setImageCaptureUri(Uri.fromFile(new File(mHost.getCacheDir(), "scan.pdf")));
        result(1001, null, true);
        assertNull(mReceived);
        assertEquals(mHost.getString(R.string.dialog_message_attachment_image_only), dialogMessage());
    }

    @Test
    public void aPickedDocumentBecomesACachedFileWhenItsExtensionIsAccepted() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mHelper.startDocumentIntent();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(mHost).getNextStartedActivity().getAction());

        Uri picked = Uri.parse("content://com.example.documents/document/rapport.pdf");
        // The shadow resolver serves these bytes, and the helper copies them into the cache under
        // the URI's last path segment.
        shadowOf(mHost.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("PDF".getBytes("UTF-8")));
        result(1000, new Intent().setData(picked), false);
        assertEquals(new File(mHost.getCacheDir(), "rapport.pdf"), mReceived);
        assertEquals("PDF", new String(Files.readAllBytes(mReceived.toPath()), "UTF-8"));

        mReceived = null;
        Uri program = Uri.parse("content://com.example.documents/document/outil.exe");
        shadowOf(mHost.getContentResolver()).registerInputStream(program, new ByteArrayInputStream(new byte[1]));
        // The .exe extension is refused, so no file is delivered and the format dialog appears
        // instead.
        result(1000, new Intent().setData(program), false);
        assertNull(mReceived);
        assertEquals(mHost.getString(R.string.dialog_message_attachment_format_not_allowed), dialogMessage());
    }

    @Test
    public void withoutAFileManagerAToastShows() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that no activity resolves fails, and the
        // helper shows a toast instead.
        shadowOf(mHost.getApplication()).checkActivities(true);
        mHelper.startDocumentIntent();
        assertEquals(mHost.getString(R.string.message_attachment_no_file_manager_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRecorderIsTheCallersAndOnlyWebmPasses() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The recorder intent is explicit and targets the class the caller passed.
        mHelper.startAudioIntent(RecorderActivity.class);
        assertEquals(RecorderActivity.class.getName(), shadowOf(mHost).getNextStartedActivity().getComponent().getClassName());

        // The .mp3 file is refused, while the .webm file is delivered as the same File the URI
        // points to.
        result(1002, new Intent().setData(Uri.fromFile(new File(mHost.getCacheDir(), "memo.mp3"))), false);
        assertNull(mReceived);
        File memo = new File(mHost.getCacheDir(), "memo.webm");
        result(1002, new Intent().setData(Uri.fromFile(memo)), false);
        assertEquals(memo, mReceived);
    }

    /**
     * Asks for the camera permissions; the system's request screen, if started, is left aside.
     */
    private void requestCamera() {
        mHelper.startCameraIntent();
        // Takes the started activity off the queue so later assertions see only what follows.
        shadowOf(mHost).getNextStartedActivity();
    }

    @Test
    public void aGrantRunsThePendingActionAndASystemDenialOpensTheSettings() {
        // Holds one result per entry in CAMERA.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        requestCamera();
        // The camera permissions are requested with request code 101.
        assertEquals(101, shadowOf(mHost).getLastRequestedPermission().requestCode);
        // A grant runs the camera start that was held back, which launches the capture intent.
        mHelper.onRequestPermissionsResult(101, CAMERA, granted);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(mHost).getNextStartedActivity().getAction());

        // While a rationale can still be shown, a denial starts nothing.
        for (String permission : CAMERA) {
            shadowOf(mHost.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        requestCamera();
        mHelper.onRequestPermissionsResult(101, CAMERA, denied);
        assertNull(shadowOf(mHost).getNextStartedActivity());

        // With no rationale for CAMERA, the denial is treated as final and the app details
        // settings open for this package.
        shadowOf(mHost.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        requestCamera();
        mHelper.onRequestPermissionsResult(101, CAMERA, denied);
        Intent settings = shadowOf(mHost).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mHost.getPackageName(), settings.getDataString());
    }
}
