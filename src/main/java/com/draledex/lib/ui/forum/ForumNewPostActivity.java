/*
 * Opens the new-question form on its own for one resource, with an empty page URL and outside the
 * drawer. A successful post therefore ends this Activity with RESULT_OK.
 */
package com.draledex.lib.ui.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.studilib.R;

/**
 * Shows ForumNewPostFragment for the extra ressource_version_id.
 */
public class ForumNewPostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        // A restored state already holds the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_activity,
                    ForumNewPostFragment.newInstance(getIntent().getStringExtra("ressource_version_id"), "", false)).commit();
        }
    }
}
