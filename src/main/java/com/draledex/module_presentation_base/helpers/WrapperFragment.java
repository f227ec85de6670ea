/*
 * Adapts a support Fragment to WrapperContext by passing both calls to the fragment, so started
 * screens report back to it; its context exists only while the fragment is attached.
 */
package com.draledex.module_presentation_base.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class WrapperFragment implements WrapperContext {

    private final Fragment mFragment;

    public WrapperFragment(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public Context getContext() {
        return mFragment.getContext();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mFragment.startActivityForResult(intent, requestCode);
    }
}
