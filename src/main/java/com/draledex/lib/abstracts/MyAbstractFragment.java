package com.draledex.lib.abstracts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens: keeps the context from attach, shows the screen's title and tells
 * the screen whether the device is connected when it resumes.
 */
public class MyAbstractFragment extends Fragment {

    protected Context mContext;

    /**
     * Shown as the activity's title when not null.
     */
    protected String getTitle() {
        return null;
    }

    /**
     * No analytics service is reached from here.
     */
    public String getPageNameForAnalytics() {
        return null;
    }

    /**
     * Looks up the screen's views; called from onViewCreated.
     */
    public void getAllViews(View v) {
    }

    public void isConnected() {
    }

    public void notConnected() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getAllViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getTitle() != null) {
            getActivity().setTitle(getTitle());
        }
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            isConnected();
        } else {
            notConnected();
        }
    }
}
