/*
 * Holds the form for a new forum question. A tap on send packs the two fields and the arguments
 * into JSON and starts request 106. The answer comes back through update(), which either keeps the
 * form with a toast or leaves it, by popping the back stack in the drawer or by finishing the
 * Activity.
 */
package com.draledex.lib.ui.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.draledex.lib.abstracts.MyAbstractFragment;
import com.draledex.lib.comm.ObservableTask.ObservableTaskForum;
import com.google.gson.JsonObject;
import com.studilib.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Posts a new question with the resource id and page URL. Once the server has it, the drawer goes
 * back to the list and the Activity closes with RESULT_OK; a refused question keeps the form.
 */
public class ForumNewPostFragment extends MyAbstractFragment implements Observer {
    private static final String EXTRA_RESOURCE_VERSION_ID = "ressource_version_id";
    private static final String PAGE_URL = "page_url";
    private static final String IS_DRAWER = "isDrawer";
    /**
     * No id is passed with this code, so the path is "forum/106".
     */
    private static final int REQUEST_NEW_POST = 106;
    private EditText mTitle, mBody;

    public static ForumNewPostFragment newInstance(String ressourceVersionId, String pageUrl, boolean isDrawer) {
        ForumNewPostFragment fragment = new ForumNewPostFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_RESOURCE_VERSION_ID, ressourceVersionId);
        args.putString(PAGE_URL, pageUrl);
        args.putBoolean(IS_DRAWER, isDrawer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_new_post_fragment, container, false);
    }

    @Override
    public void getAllViews(View v) {
        mTitle = v.findViewById(R.id.et_new_post_title);
        mBody = v.findViewById(R.id.et_new_post_body);
        v.findViewById(R.id.bt_send_new_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example {"Title":"Q","Body":"B","ressourceObjectId":"12","PageUrl":""}.
                // Empty fields are sent as "".
                JsonObject question = new JsonObject();
                question.addProperty("Title", mTitle.getText().toString());
                question.addProperty("Body", mBody.getText().toString());
                question.addProperty("ressourceObjectId", getArguments().getString(EXTRA_RESOURCE_VERSION_ID));
                question.addProperty("PageUrl", getArguments().getString(PAGE_URL));
                // The constructor has already started the request, but the notification is posted
                // to the main looper. This observer is added on the main thread right after, so it
                // is registered before that notification runs.
                new ObservableTaskForum(mContext, REQUEST_NEW_POST, question.toString(), null, null).addObserver(ForumNewPostFragment.this);
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // The answer can arrive after the fragment has left its Activity, and is then dropped.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // Matches the text the task builds for any failure.
        if (((ObservableTaskForum) o).getmResult().startsWith("{\"ERROR\":")) {
            Toast.makeText(mContext, R.string.forum_new_post_failure, Toast.LENGTH_LONG).show();
        } else if (getArguments().getBoolean(IS_DRAWER)) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
