package com.draledex.lib.comm.ObservableTask;

import android.content.Context;

/**
 * A forum request, sent at once. Codes: 104 the list (params: the JSON filter), 105 one question
 * (id), 106 a new question (params: its JSON), 133 the trainer list (params: the query string),
 * 135 and 136 mark question id handled and unhandled.
 */
public class ObservableTaskForum extends AbstractObservableTask {

    /**
     * tag is not sent; callers pass null.
     */
    public ObservableTaskForum(final Context context, final int requestCode, final String params, final String id, final Object tag) {
        super(context, requestCode, params, id);
        execute();
    }

    @Override
    protected String getPath() {
        return "forum/" + mRequestCode + (mId == null ? "" : "?id=" + mId);
    }
}
