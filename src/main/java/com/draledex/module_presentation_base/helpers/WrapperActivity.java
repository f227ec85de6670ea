/*
 * Adapts an Activity to WrapperContext: the activity itself is the context, and result-returning
 * starts go straight to it, so the results come back to that activity.
 */
package com.draledex.module_presentation_base.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WrapperActivity implements WrapperContext {

    private final Activity mActivity;

    public WrapperActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public Context getContext() {
        return mActivity;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mActivity.startActivityForResult(intent, requestCode);
    }
}
