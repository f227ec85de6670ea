/*
 * Opens one question on its own, outside the drawer, so the detail fragment sets the loaded
 * question as this Activity's result.
 */
package com.draledex.lib.ui.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.studilib.R;

/**
 * Shows ForumPostDetailFragment for the extras id_question and isForumFormateur.
 */
public class ForumPostDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        // Skipped on recreation, where the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // A missing id_question extra asks for question 0.
            getSupportFragmentManager().beginTransaction().add(R.id.container_activity, ForumPostDetailFragment.newinstance(
                    getIntent().getIntExtra("id_question", 0), false,
                    getIntent().getBooleanExtra(ForumPostsListFragment.IS_FORUM_FORMATEUR, false))).commit();
        }
    }
}
