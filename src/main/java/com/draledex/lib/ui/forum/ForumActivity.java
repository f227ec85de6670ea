/*
 * Hosts the forum question list and implements ReaderWebContentInterface for it. It reads the
 * current page URL from its Intent and shows the question count in the action bar. MyTimer is
 * reset on resume and on each user interaction, and stopped in onPause.
 */
package com.draledex.lib.ui.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.draledex.lib.ui.courseopener.ReaderWebContentInterface;
import com.draledex.lib.utils.MyTimer;
import com.studilib.R;

/**
 * The launcher: shows ForumPostsListFragment as its Intent extras ask, and keeps MyTimer going
 * while it is in front.
 */
public class ForumActivity extends AppCompatActivity implements ReaderWebContentInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MyTimer.initDisconnectCallback(this, false, null, null, null);
        // On recreation the fragment manager restores the list itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction().add(R.id.container_activity, ForumPostsListFragment.newInstance(
                    intent.getBooleanExtra("isDrawer", false), intent.getStringExtra("ressource_version_id"),
                    intent.getBooleanExtra(ForumPostsListFragment.IS_FORUM_FORMATEUR, false),
                    intent.getStringExtra("forum_question_id"))).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyTimer.getDuration();
        MyTimer.resetDisconnectTimer();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called for each touch, key or trackball event while this Activity is in front.
        MyTimer.resetDisconnectTimer();
    }

    @Override
    protected void onPause() {
        MyTimer.stopDisconnectTimer();
        MyTimer.stopTracking(this);
        super.onPause();
    }

    @Override
    public String getCurrentPageUrl() {
        // Without a "current_page" extra, the list gets "" rather than null.
        String pageUrl = getIntent().getStringExtra("current_page");
        return pageUrl == null ? "" : pageUrl;
    }

    @Override
    public void setNumberQuestions(int numberQuestions) {
        // For example, 12 questions fills the number_questions format with 12.
        getSupportActionBar().setSubtitle(getString(R.string.number_questions, numberQuestions));
    }
}
