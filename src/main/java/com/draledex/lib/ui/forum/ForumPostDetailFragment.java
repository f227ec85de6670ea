/*
 * Shows one forum question. Once the views are found, request 105 is sent with the question id.
 * update() turns the JSON answer into a QuestionDetailed and fills the six text views. Outside the
 * drawer, it also returns the question as the result.
 */
package com.draledex.lib.ui.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draledex.lib.abstracts.MyAbstractFragment;
import com.draledex.lib.comm.ObservableTask.ObservableTaskForum;
import com.draledex.lib.data.forum.QuestionDetailed;
import com.draledex.lib.utils.UtilDate;
import com.google.gson.Gson;
import com.studilib.R;

import java.util.Observable;
import java.util.Observer;

/**
 * One question, loaded from the server (which counts the view). Outside the drawer the loaded
 * question is the Activity's result under "questionDetailed".
 */
public class ForumPostDetailFragment extends MyAbstractFragment implements Observer {
    private static final String ID_QUESTION = "id_question";
    private static final String IS_DRAWER = "isDrawer";
    private static final int REQUEST_DETAIL = 105;
    private TextView mTitle, mBody, mAuthor, mDate, mScore, mAnswers;

    public static ForumPostDetailFragment newinstance(int questionId, boolean isDrawer, boolean isForumFormateur) {
        ForumPostDetailFragment fragment = new ForumPostDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ID_QUESTION, questionId);
        args.putBoolean(IS_DRAWER, isDrawer);
        args.putBoolean(ForumPostsListFragment.IS_FORUM_FORMATEUR, isForumFormateur);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_post_detail_fragment, container, false);
    }

    @Override
    public void getAllViews(View v) {
        mTitle = v.findViewById(R.id.tv_detail_title);
        mBody = v.findViewById(R.id.tv_detail_body);
        mAuthor = v.findViewById(R.id.tv_detail_author);
        mDate = v.findViewById(R.id.tv_detail_date);
        mScore = v.findViewById(R.id.tv_detail_score);
        mAnswers = v.findViewById(R.id.tv_detail_answers);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs getAllViews first, so the text views are set before the answer can reach
        // update().
        super.onViewCreated(view, savedInstanceState);
        // For example, id 42 asks for "forum/105?id=42" with an empty body. The observer is added
        // on the main thread before the posted notification can run.
        new ObservableTaskForum(mContext, REQUEST_DETAIL, "", String.valueOf(getArguments().getInt(ID_QUESTION)), null).addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The answer may arrive after the fragment was removed, and is then ignored.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        String res = ((ObservableTaskForum) o).getmResult();
        // On failure the views keep their layout text and only a toast is shown.
        if (res.startsWith("{\"ERROR\":")) {
            Toast.makeText(mContext, R.string.forum_detail_failure, Toast.LENGTH_LONG).show();
            return;
        }
        QuestionDetailed question = new Gson().fromJson(res, QuestionDetailed.class);
        mTitle.setText(question.Title);
        mBody.setText(question.Body);
        mAuthor.setText(question.OwnerUser.pseudo);
        // The ISO date becomes milliseconds and then display text. "2026-03-01T10:00:00.000Z"
        // gives "1772359200000" and, in a UTC+1 zone, "01/03/2026 11:00". A missing or malformed
        // date gives "0", the epoch.
        mDate.setText(UtilDate.getFormattedDate(Long.valueOf(UtilDate.getTimeStampStringFromIsoServer(question.CreationDate, mContext)), mContext));
        mScore.setText(getString(R.string.forum_detail_score, question.Score));
        mAnswers.setText(getString(R.string.forum_detail_answers, question.AnswersCount));
        if (!getArguments().getBoolean(IS_DRAWER)) {
            // QuestionDetailed and its nested classes are Serializable, so the whole question can
            // travel in the Intent extra.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("questionDetailed", question));
        }
    }
}
