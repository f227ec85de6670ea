/*
 * Robolectric tests of the forum screens around the list: the detail screen, writing a new
 * question, the drawer form that swaps fragments inside ForumActivity, and opening a question
 * given at start. Robolectric does not launch activities started for a result. Each test therefore
 * builds the started activity from the recorded intent and hands its result back with
 * receiveResult. waitForList ends either when the list's refresh indicator stops or when no list
 * is on screen.
 */
package com.draledex.lib.ui.forum;

import static com.draledex.lib.ui.forum.ForumServer.question;
import static com.draledex.lib.ui.forum.ForumServer.questions;
import static com.draledex.lib.ui.forum.ForumServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.studilib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    private ForumServer mServer;
    private ForumActivity mActivity;

    @After
    public void stopServer() throws Exception {
        mServer.close();
    }

    private void start(JsonArray questions, Intent intent) throws Exception {
        mServer = new ForumServer(questions);
        mActivity = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        waitForList();
    }

    private void waitForList() throws InterruptedException {
        waitFor(() -> mActivity.findViewById(R.id.swipe_refresh_forum) == null
                || !((SwipeRefreshLayout) mActivity.findViewById(R.id.swipe_refresh_forum)).isRefreshing());
    }

    private RecyclerView list() {
        return mActivity.findViewById(R.id.recycler_view_forum_global);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        // The fragment currently in the activity's container, used to tell which screen the drawer
        // form shows.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container_activity);
    }

    /**
     * Works for both the new-post activity and the activity holding the new-post fragment, since
     * both are searched for the same view ids.
     */
    private static void send(Activity activity, String title) {
        ((EditText) activity.findViewById(R.id.et_new_post_title)).setText(title);
        activity.findViewById(R.id.bt_send_new_post).performClick();
    }

    @Test
    public void theDetailCountsTheViewAndTheRowTakesIt() throws Exception {
        start(questions(2), new Intent());
        // Row 1 is question 2 (Sujet 2), and the detail is started for a result carrying its id.
        list().getChildAt(1).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(2, opened.intent.getIntExtra("id_question", 0));

        Activity detail = Robolectric.buildActivity(ForumPostDetailActivity.class, opened.intent).setup().get();
        waitFor(() -> text(detail, R.id.tv_detail_title).length() > 0);
        assertEquals("Sujet 2", text(detail, R.id.tv_detail_title));
        // The body keeps the newline that ForumServer puts in it.
        assertEquals("Corps\nde Sujet 2", text(detail, R.id.tv_detail_body));
        assertEquals("alice", text(detail, R.id.tv_detail_author));
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        // Feeds the detail's result back to the list, which is expected to update that row's view
        // counter from 0 to 1.
        shadowOf(mActivity).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> true);
        assertEquals("1", ((TextView) list().getChildAt(1).findViewById(R.id.tv_cell_adapter_forum_question_view_counter)).getText().toString());
    }

    @Test
    public void aNewQuestionShowsInTheReloadedListAndAnEmptyTitleIsRefused() throws Exception {
        start(questions(1), new Intent().putExtra("ressource_version_id", ""));
        mActivity.findViewById(R.id.bt_new_post).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(mActivity).getNextStartedActivityForResult();
        Activity newPost = Robolectric.buildActivity(ForumNewPostActivity.class, opened.intent).setup().get();

        // An empty title is refused with a toast, and the screen stays open.
        send(newPost, "");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(newPost.getString(R.string.forum_new_post_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(newPost.isFinishing());
        send(newPost, "Ma question");
        waitFor(newPost::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(newPost).getResultCode());

        // Delivering RESULT_OK makes the list reload, now with the new question on top.
        shadowOf(mActivity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitForList();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Ma question", ((TextView) list().getChildAt(0).findViewById(R.id.tv_cell_adapter_forum_question_title)).getText().toString());
    }

    @Test
    public void theDrawerShowsThePagesQuestionsAndOpensScreensInPlace() throws Exception {
        JsonArray questions = questions(3);
        questions.get(0).getAsJsonObject().addProperty("PageUrl", "cours/chapitre/page3");
        questions.get(2).getAsJsonObject().addProperty("PageUrl", "autre/page3");
        // isDrawer makes the list open screens as fragments in the same activity, and with this
        // current_page the list is expected to hold two of the three questions.
        start(questions, new Intent().putExtra("isDrawer", true).putExtra("current_page", "cours/chapitre/page3"));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("2 sujets", mActivity.getSupportActionBar().getSubtitle());

        // Row 1 opens its detail fragment in place of the list.
        list().getChildAt(1).performClick();
        waitFor(() -> shown() instanceof ForumPostDetailFragment);
        waitFor(() -> text(mActivity, R.id.tv_detail_title).length() > 0);
        assertEquals("Sujet 3", text(mActivity, R.id.tv_detail_title));
        mActivity.onBackPressed();
        // A recreated list view gets back its saved "not refreshing" state, so reloads are awaited
        // through what they show.
        waitFor(() -> list().getAdapter().getItemCount() == 2);

        // Sending from the new-post fragment goes back to the list, whose subtitle reaches three
        // questions once it reloads.
        mActivity.findViewById(R.id.newpostbutton).performClick();
        waitFor(() -> shown() instanceof ForumNewPostFragment);
        send(mActivity, "Sur cette page");
        waitFor(() -> shown() instanceof ForumPostsListFragment);
        waitFor(() -> "3 sujets".equals(String.valueOf(mActivity.getSupportActionBar().getSubtitle())));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aQuestionIdGivenAtStartOpensItsDetail() throws Exception {
        JsonArray questions = questions(2);
        questions.add(question(3, "Lien direct"));
        // The id arrives as a string extra, and the matching detail opens without a tap.
        start(questions, new Intent().putExtra("forum_question_id", "3"));
        waitFor(() -> shown() instanceof ForumPostDetailFragment);
        waitFor(() -> text(mActivity, R.id.tv_detail_title).length() > 0);
        assertEquals("Lien direct", text(mActivity, R.id.tv_detail_title));
    }
}
