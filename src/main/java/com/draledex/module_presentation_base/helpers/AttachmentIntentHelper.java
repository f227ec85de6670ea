/*
 * Lets an activity or fragment attach a camera photo, a picked document or an audio recording,
 * asking for runtime permissions first and then starting the matching activity for a result. Each
 * start method checks its own permission helper: when permission is already held it launches at
 * once, otherwise it requests permission and launches from the granted callback. The host must
 * forward its onActivityResult and onRequestPermissionsResult calls here, because both dispatch on
 * the request codes defined below. A successful result is turned into a local file, checked by
 * extension against the requested kind, and passed to a Listener; a rejected file shows an alert
 * instead.
 */
package com.draledex.module_presentation_base.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.draledex.module_features_base.R;
import com.draledex.module_features_base.helpers.FileExtensionHelper;
import com.draledex.module_features_base.helpers.FileHelper;

import java.io.File;
import java.io.IOException;

public class AttachmentIntentHelper {

    /**
     * Activity-result request codes; onActivityResult recognises a result only by these values, so
     * changing one changes which branch handles it.
     */
    private static final int DOCUMENT_INTENT_CODE = 1000;
    private static final int TAKE_PICTURE_INTENT_CODE = 1001;
    private static final int AUDIO_INTENT_CODE = 1002;

    /**
     * Permission request codes, one per permission helper; onRequestPermissionsResult routes a
     * result to a helper only when its code matches, so the three must stay distinct.
     */
    private static final int DOCUMENT_PERMISSION_CODE = 100;
    private static final int CAMERA_PERMISSION_CODE = 101;
    private static final int AUDIO_PERMISSION_CODE = 102;

    /**
     * Each permission set below is given to exactly one helper, and a start method proceeds only
     * when its helper reports the whole set as held.
     */
    private final static String[] mDocumentPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private final static String[] mCameraPermissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private final static String[] mAudioPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private final WrapperContext mWrapperContext;

    private final PermissionHelper mDocumentPermissionHelper;
    private final PermissionHelper mCameraPermissionHelper;
    private final PermissionHelper mAudioPermissionHelper;

    /**
     * Content URI of the photo file being captured; it is replaced on every capture, so the camera
     * result is always read from the latest one.
     */
    private Uri mImageCaptureUri;

    

    /**
     * Both constructors fill the same fields and differ only in which host is wrapped and passed
     * to the permission helpers.
     */
    public AttachmentIntentHelper(final Activity activity) {

        mWrapperContext = new WrapperActivity(activity);

        mDocumentPermissionHelper = new PermissionHelper(activity, mDocumentPermissions, DOCUMENT_PERMISSION_CODE);
        mCameraPermissionHelper = new PermissionHelper(activity, mCameraPermissions, CAMERA_PERMISSION_CODE);
        mAudioPermissionHelper = new PermissionHelper(activity, mAudioPermissions, AUDIO_PERMISSION_CODE);
    }

    public AttachmentIntentHelper(final Fragment fragment) {

        mWrapperContext = new WrapperFragment(fragment);

        mDocumentPermissionHelper = new PermissionHelper(fragment, mDocumentPermissions, DOCUMENT_PERMISSION_CODE);
        mCameraPermissionHelper = new PermissionHelper(fragment, mCameraPermissions, CAMERA_PERMISSION_CODE);
        mAudioPermissionHelper = new PermissionHelper(fragment, mAudioPermissions, AUDIO_PERMISSION_CODE);
    }

    /**
     * An IOException here means the cache directory was missing and could not be created; it is
     * only printed, so the caller gets no callback and no camera opens.
     */
    public void startCameraIntent() {

        if (mCameraPermissionHelper.hasPermission()) {

            try {

                takePhotoAttachments();

            } catch (final IOException e) {

                e.printStackTrace();
            }

        } else {

            requestCameraPermissions();
        }
    }

    public void startDocumentIntent() {

        if (mDocumentPermissionHelper.hasPermission()) {

            try {

                addDocumentAttachments();

            } catch (final IOException e) {

                e.printStackTrace();
            }

        } else {

            requestDocumentPermissions();
        }
    }

    /**
     * The audio screen is started by an explicit intent to the given class, so that class must be
     * an activity declared by the app.
     */
    public void startAudioIntent(final Class<?> audioComponentClass) {

        if (mAudioPermissionHelper.hasPermission()) {

            try {

                addAudioAttachment(audioComponentClass);

            } catch (final IOException e) {

                e.printStackTrace();
            }

        } else {

            requestAudioPermissions(audioComponentClass);
        }
    }

    /**
     * onActivityResult reads this URI for camera results, so any URI set here must point at the
     * file the capture was written to.
     */
    public void setImageCaptureUri(Uri uriImage) {
        mImageCaptureUri = uriImage;
    }
    public Uri getImageCaptureUri() {
        return mImageCaptureUri;
    }

    /**
     * Fails before starting anything when getCacheDirectory returns null; otherwise the result
     * comes back under AUDIO_INTENT_CODE.
     */
    private void addAudioAttachment(final Class<?> audioComponentClass) throws IOException {

        final File file = getCacheDirectory();
        if (file == null) {

            throw new IOException("AttachmentIntentHelper - addAudioAttachment(): Error, cache directory NOT found!");
        }

        final Intent intent = new Intent(getContext(), audioComponentClass);
        mWrapperContext.startActivityForResult(intent, AUDIO_INTENT_CODE);
    }

    private void addDocumentAttachments() throws IOException {

        final File file = getCacheDirectory();
        if (file == null) {

            throw new IOException("AttachmentIntentHelper - addDocumentAttachments(): Error, cache directory NOT found!");
        }

        // Asks any app that can return openable content of any MIME type to supply a file.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {

            // Without an app able to handle the intent, the user gets a short toast instead of a
            // crash.
            mWrapperContext.startActivityForResult(intent, DOCUMENT_INTENT_CODE);
        } catch (final ActivityNotFoundException e) {

            Toast.makeText(getContext(), getContext().getString(R.string.message_attachment_no_file_manager_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The camera writes the full image to the given output URI, so onActivityResult reads
     * mImageCaptureUri rather than the returned intent.
     */
    private void takePhotoAttachments() throws IOException {

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final File cacheDirectory = getCacheDirectory();
        if (null == cacheDirectory) {

            throw new IOException("AttachmentIntentHelper - takePhotoAttachments(): Error, cache directory could not be created.");
        }

        // Named by the current time in milliseconds plus ".jpg", so each capture gets a fresh name
        // unless two start in the same millisecond.
        final File cacheFile = new File(cacheDirectory, System.currentTimeMillis() + ".jpg");
        // Another app may not be handed a file URI, so the camera gets a content URI of the app's
        // FileProvider, with the right to write to it.
        mImageCaptureUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", cacheFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        // The write grant lets the camera app write to the content URI for this request.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mWrapperContext.startActivityForResult(intent, TAKE_PICTURE_INTENT_CODE);
    }

    /**
     * Any result other than RESULT_OK, such as a cancel, is dropped without a dialog or listener
     * call.
     */
    public void onActivityResult(final Context context,
                                 final int requestCode, final int resultCode, final Intent data,
                                 final boolean docImageOnly, final Listener listener) {

        if (Activity.RESULT_OK != resultCode) {

            return;
        }

        // Because && binds tighter than ||, document and audio results need non-null data, while a
        // camera result passes even with null data; for example, requestCode 1001 with data null
        // still enters.
        if ((DOCUMENT_INTENT_CODE == requestCode || AUDIO_INTENT_CODE == requestCode) && null != data
                || TAKE_PICTURE_INTENT_CODE == requestCode) {

            final String path;
            // Camera results are resolved from the stored capture URI, the others from the URI
            // returned in the intent.
            if (TAKE_PICTURE_INTENT_CODE == requestCode) {

                path =  UriHelper.getPathFromUri(context, mImageCaptureUri);

            } else {

                path =  UriHelper.getPathFromUri(context, data.getData());
            }

            final File pendingFile = new File(path);

            // A rejected file shows one of two alerts, image-only or format-not-allowed, chosen by
            // docImageOnly, and the method returns before the listener is called.
            if (!isValidFile(pendingFile, requestCode, docImageOnly)) {

                if (docImageOnly) {

                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.dialog_title_attachment_image_only))
                            .setMessage(context.getString(R.string.dialog_message_attachment_image_only))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog, final int which) {

                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {

                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.dialog_title_attachment_format_not_allowed))
                            .setMessage(context.getString(R.string.dialog_message_attachment_format_not_allowed))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog, final int which) {

                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }

                return;
            }

            // Only a file that passed the extension check reaches the listener.
            listener.onNewDocumentReadyForUpload(pendingFile);
        }
    }

    /**
     * The image-only flag takes priority over the request code, so even an audio result is checked
     * against picture extensions when imageOnly is true.
     */
    private boolean isValidFileExtension(final int requestCode, final String ext, final boolean imageOnly) {

        if (imageOnly) {

            return isValidPictureExtension(ext);
        }

        if (requestCode == AUDIO_INTENT_CODE) {

            return isValidAudioExtension(ext);
        }

        // All other results, including camera ones without imageOnly, use the shared
        // accepted-extension list.
        return FileExtensionHelper.Companion.getACCEPTED_EXTENSION_FILE().contains(ext);
    }

    private boolean isValidAudioExtension(final String ext) {

        // Audio accepts only ".webm".
        return ".webm".equals(ext);
    }

    private boolean isValidPictureExtension(final String ext) {

        // Matching is exact and case-sensitive: ".jpg" passes, ".JPG" does not.
        return ".png".equals(ext)
                || ".gif".equals(ext)
                || ".jpg".equals(ext)
                || ".jpeg".equals(ext);
    }

    private boolean isValidFile(final File pendingFile, final int requestCode, final boolean imageOnly) {

        // The extension is taken from the path without a dot; if that lookup yields an empty
        // string the file helper's extension is used instead, and a dot is prepended either way,
        // so "/a/photo.jpg" gives ".jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(pendingFile.getPath());
        String ext;
        if (extension.isEmpty()) {
            ext = "." + FileHelper.getFileExtension(pendingFile);
        } else {
            ext = "." + extension;
        }

        return isValidFileExtension(requestCode, ext, imageOnly);
    }

    /**
     * Builds a path by joining the external storage root, "/" and the app cache directory.
     */
    private File getCacheDirectory() {
        final String documentCacheDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getContext().getCacheDir();

        final File documentCacheDirectory = new File(documentCacheDirectoryPath);

        // Returns null only when the directory is absent and mkdirs fails; an existing directory
        // is returned without being created again.
        if (!documentCacheDirectory.exists() && !documentCacheDirectory.mkdirs()) {

            return null;
        }

        return documentCacheDirectory;
    }

    private Context getContext() {

        return mWrapperContext.getContext();
    }

    /**
     * On grant the photo flow runs as if permission had already been held; a plain denial does
     * nothing.
     */
    private void requestCameraPermissions() {

        mCameraPermissionHelper.request(new PermissionHelper.PermissionCallback() {

            @Override
            public void onPermissionGranted() {

                try {

                    takePhotoAttachments();

                } catch (final IOException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied() {
            }

            @Override
            public void onPermissionDeniedBySystem() {

                // When the system denies the request, the camera helper's openAppDetailsActivity
                // is called.
                mCameraPermissionHelper.openAppDetailsActivity();
            }

            @Override
            public void onIndividualPermissionGranted(final String[] grantedPermission) {
            }
        });
    }

    private void requestDocumentPermissions() {

        mDocumentPermissionHelper.request(new PermissionHelper.PermissionCallback() {

            @Override
            public void onPermissionGranted() {

                try {

                    addDocumentAttachments();

                } catch (final IOException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied() {
            }

            @Override
            public void onPermissionDeniedBySystem() {

                // Same handling as the camera case, using the document helper.
                mDocumentPermissionHelper.openAppDetailsActivity();
            }

            @Override
            public void onIndividualPermissionGranted(final String[] grantedPermission) {
            }
        });
    }

    private void requestAudioPermissions(final Class<?> audioComponentClass) {

        mAudioPermissionHelper.request(new PermissionHelper.PermissionCallback() {

            @Override
            public void onPermissionGranted() {

                try {

                    // The class passed to startAudioIntent is kept by the callback so the audio
                    // screen can be started after the grant.
                    addAudioAttachment(audioComponentClass);

                } catch (final IOException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied() {
            }

            @Override
            public void onPermissionDeniedBySystem() {

                mAudioPermissionHelper.openAppDetailsActivity();
            }

            @Override
            public void onIndividualPermissionGranted(final String[] grantedPermission) {
            }
        });
    }

    /**
     * Results whose code matches none of the three permission codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (DOCUMENT_PERMISSION_CODE == requestCode) {

            mDocumentPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        } else if (CAMERA_PERMISSION_CODE == requestCode) {

            mCameraPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        } else if (AUDIO_PERMISSION_CODE == requestCode) {

            mAudioPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    

    /**
     * Receives the single validated file for each accepted result.
     */
    public interface Listener {

        void onNewDocumentReadyForUpload(File file);
    }
}
