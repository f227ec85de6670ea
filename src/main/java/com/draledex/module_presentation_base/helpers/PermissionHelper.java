/*
 * Wraps one runtime-permission request for either an Activity or a Fragment. request() stores the
 * callback and asks the system through whichever host was given. The host's own
 * onRequestPermissionsResult must then call this object's, which sorts the answers into one of
 * four callback methods. hasPermission() checks the current state without asking.
 * openAppDetailsActivity() is the way out once the system no longer asks.
 */
package com.draledex.module_presentation_base.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a set of runtime permissions for an Activity or a Fragment, which must pass its
 * onRequestPermissionsResult here.
 */
public class PermissionHelper {

    private final Activity mActivity;
    private final Fragment mFragment;
    private final String[] mPermissions;
    private final int mRequestCode;
    private PermissionCallback mCallback;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this(activity, null, permissions, requestCode);
    }

    public PermissionHelper(Fragment fragment, String[] permissions, int requestCode) {
        this(null, fragment, permissions, requestCode);
    }

    /**
     * Exactly one of mActivity and mFragment is set, depending on which public constructor was
     * used.
     */
    private PermissionHelper(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        mActivity = activity;
        mFragment = fragment;
        mPermissions = permissions;
        mRequestCode = requestCode;
    }

    private Activity getActivity() {
        // A fragment's Activity is looked up on each call rather than kept.
        return mActivity != null ? mActivity : mFragment.getActivity();
    }

    /**
     * True when every permission is granted.
     */
    public boolean hasPermission() {
        // An empty permission array counts as granted.
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void request(PermissionCallback callback) {
        // The callback stays set after a result, so later results with this request code reach it
        // too.
        mCallback = callback;
        if (mActivity != null) {
            ActivityCompat.requestPermissions(mActivity, mPermissions, mRequestCode);
        } else {
            // Fragment.requestPermissions routes the answer to the fragment's
            // onRequestPermissionsResult, not the Activity's.
            mFragment.requestPermissions(mPermissions, mRequestCode);
        }
    }

    /**
     * All granted calls onPermissionGranted; some granted, onIndividualPermissionGranted with
     * those. With none granted, a permission that the system will not ask for again (it has no
     * rationale to show) calls onPermissionDeniedBySystem, else onPermissionDenied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results that arrive before request() was called, are
        // ignored.
        if (requestCode != mRequestCode || mCallback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        boolean deniedBySystem = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                deniedBySystem = true;
            }
        }
        // An interrupted request yields empty arrays. The length check keeps that from counting as
        // all granted, so it ends in onPermissionDenied.
        if (permissions.length > 0 && granted.size() == permissions.length) {
            mCallback.onPermissionGranted();
        } else if (!granted.isEmpty()) {
            // For example, asking for two permissions and granting one calls this with that one,
            // even if the other can no longer be asked for.
            mCallback.onIndividualPermissionGranted(granted.toArray(new String[0]));
        } else if (deniedBySystem) {
            mCallback.onPermissionDeniedBySystem();
        } else {
            mCallback.onPermissionDenied();
        }
    }

    /**
     * The system's details screen of this app, where its permissions can be given.
     */
    public void openAppDetailsActivity() {
        Context context = getActivity();
        // The data URI is "package:" followed by this app's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    public interface PermissionCallback {

        void onPermissionGranted();

        void onPermissionDenied();

        void onPermissionDeniedBySystem();

        void onIndividualPermissionGranted(String[] grantedPermission);
    }
}
