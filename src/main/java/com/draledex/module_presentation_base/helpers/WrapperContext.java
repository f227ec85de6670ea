package com.draledex.module_presentation_base.helpers;

import android.content.Context;
import android.content.Intent;

/**
 * The Activity or Fragment that starts the pickers and receives their results.
 */
public interface WrapperContext {

    Context getContext();

    void startActivityForResult(Intent intent, int requestCode);
}
