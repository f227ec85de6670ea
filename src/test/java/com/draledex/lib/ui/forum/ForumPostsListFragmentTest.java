/*
 * Robolectric tests of the forum question list in ForumActivity, in both the learner form and the
 * trainer form (isForumFormateur): rows and icons, the empty text, paging, pull-to-refresh, the
 * handled switch, recreation and the home button. Each test starts a ForumServer with the
 * questions it needs, builds the activity and waits until the refresh indicator stops, which marks
 * the end of the first load. Tests on request order hold the list's AsyncTask work in a queue and
 * run it themselves. Some tests stop the server mid-test to make later calls fail.
 */
package com.draledex.lib.ui.forum;

import static com.draledex.lib.ui.forum.ForumServer.pullToRefresh;
import static com.draledex.lib.ui.forum.ForumServer.question;
import static com.draledex.lib.ui.forum.ForumServer.questions;
import static com.draledex.lib.ui.forum.ForumServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.draledex.lib.comm.ObservableTask.ObservableTaskForum;
import com.google.gson.JsonObject;
import com.studilib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumPostsListFragmentTest {
    private ForumServer mServer;
    private ForumActivity mActivity;
    private RecyclerView mList;
    private SwipeRefreshLayout mRefresh;

    /**
     * Several tests close the server early; closing it again is harmless, since destroy and
     * waitFor on a finished process return at once.
     */
    @After
    public void stopServer() throws Exception {
        mServer.close();
    }

    /**
     * Returns the controller so a test can recreate the activity; the trainer flag goes in as the
     * isForumFormateur extra.
     */
    private ActivityController<ForumActivity> start(JsonArray questions, boolean isForumFormateur) throws Exception {
        mServer = new ForumServer(questions);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class).putExtra("isForumFormateur", isForumFormateur);
        ActivityController<ForumActivity> controller = Robolectric.buildActivity(ForumActivity.class, intent).setup();
        found(controller.get());
        waitFor(() -> !mRefresh.isRefreshing());
        return controller;
    }

    /**
     * Points the fields at a given activity's views; it is called again after recreation, when the
     * old views belong to the destroyed instance.
     */
    private void found(ForumActivity activity) {
        mActivity = activity;
        mList = activity.findViewById(R.id.recycler_view_forum_global);
        mRefresh = activity.findViewById(R.id.swipe_refresh_forum);
    }

    private void scrollTo(int position) throws InterruptedException {
        mList.scrollToPosition(position);
        // The rows are bound, and any next page asked for, before the spinner is checked.
        waitFor(() -> true);
        waitFor(() -> !mRefresh.isRefreshing());
    }

    /**
     * Holds the list's parsing tasks until the test runs them.
     */
    private static List<Runnable> holdParses() {
        List<Runnable> parses = new ArrayList<>();
        // Replaces the executor behind paused-looper AsyncTasks, so each task's background part is
        // added to the list instead of running; the replacement stays in place for the rest of the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(parses::add);
        return parses;
    }

    private static void parseOffTheUiThread(Runnable parse) throws InterruptedException {
        // Runs a held task on its own thread and joins it, so the work happens off the main thread
        // as it would with the real executor; its result is posted to the main looper and shows
        // only after the looper runs.
        Thread parser = new Thread(parse);
        parser.start();
        parser.join();
    }

    private String rowText(int position, int id) {
        // The row at that position must be bound, since findViewHolderForAdapterPosition returns
        // null for a row that is off screen.
        return ((TextView) mList.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheServersQuestionsNewestFirst() throws Exception {
        // Questions 1 to 3 plus question 0, whose date is the newest, so the certified question
        // takes row 0 and Sujet 1 takes row 1.
        JsonArray questions = questions(3);
        JsonObject certified = question(0, "Certifié");
        certified.addProperty("IsCertified", true);
        certified.addProperty("IsFavorited", true);
        certified.addProperty("AcceptedAnswerId", 7);
        questions.add(certified);
        start(questions, false);

        assertEquals(4, mList.getAdapter().getItemCount());
        assertEquals("Sujet 1", rowText(1, R.id.tv_cell_adapter_forum_question_title));
        assertEquals("alice", rowText(1, R.id.tv_cell_adapter_forum_question_author));
        assertEquals("Corps. de Sujet 1", rowText(1, R.id.tv_cell_adapter_forum_question_content));
        assertEquals("java > android ", rowText(1, R.id.tv_activity_forum_tag));
        assertEquals("Cours", rowText(1, R.id.tv_cell_adapter_forum_category));
        // The score is the question number, 1 for Sujet 1; the tags "Java;Android" are expected
        // lower-cased and joined with " > ".
        assertEquals("1", rowText(1, R.id.tv_cell_adapter_forum_question_score));
        assertEquals("01/03/2026 09:59", rowText(1, R.id.tv_cell_adapter_forum_question_date));
        View certifiedRow = mList.findViewHolderForAdapterPosition(0).itemView;
        // Each of the three icons is shown for the certified, favourited, accepted row and hidden
        // for a plain one.
        for (int icon : new int[]{R.id.iv_forum_cetified, R.id.iv_forum_fav, R.id.iv_forum_validated}) {
            assertEquals(View.VISIBLE, certifiedRow.findViewById(icon).getVisibility());
            assertEquals(View.GONE, mList.findViewHolderForAdapterPosition(1).itemView.findViewById(icon).getVisibility());
        }
        assertEquals(0xffe57300, ((ColorDrawable) certifiedRow.findViewById(R.id.tv_cell_adapter_forum_category).getBackground()).getColor());
    }

    @Test
    public void anEmptyAnswerShowsTheEmptyText() throws Exception {
        start(new JsonArray(), false);

        TextView empty = mActivity.findViewById(R.id.card_visibility_cellule_adapter_empty_list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mActivity.getString(R.string.aucun_sujet_n_a_ete_trouve), empty.getText().toString());
        // The action bar subtitle gives the number of loaded questions.
        assertEquals("0 sujets", mActivity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void bindingTheRowFourFromTheEndAppendsTheOlderPage() throws Exception {
        // The first page holds 20 of the 25 questions.
        start(questions(25), false);
        assertEquals(20, mList.getAdapter().getItemCount());

        // Binding row 15 loads nothing. Row 16, four from the end of 20, asks for the next page,
        // which appends ids 21 to 25 at positions 20 to 24, as getItemId shows.
        scrollTo(15);
        assertEquals(20, mList.getAdapter().getItemCount());
        scrollTo(16);
        assertEquals(25, mList.getAdapter().getItemCount());
        assertEquals(21, mList.getAdapter().getItemId(20));
        assertEquals(25, mList.getAdapter().getItemId(24));
    }

    @Test
    public void theNextPageIsAskedForOnceAndJoinsTheListOnTheUiThread() throws Exception {
        start(questions(25), false);
        List<Runnable> parses = holdParses();
        // Scrolling to row 16 triggers the page request, and its parse is held instead of run.
        mList.scrollToPosition(16);
        waitFor(() -> !parses.isEmpty());
        // the paging row leaves the screen and comes back while the page is not shown yet
        for (int position : new int[]{0, 8, 16}) {
            mList.scrollToPosition(position);
            waitFor(() -> true);
        }
        // Gives any second request time to arrive before counting, because only one parse may be
        // queued.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(1, parses.size());

        parseOffTheUiThread(parses.get(0));
        // The parse has run, but its result is still waiting on the main looper, so the list has
        // not grown yet.
        assertEquals(20, mList.getAdapter().getItemCount());
        waitFor(() -> !mRefresh.isRefreshing());
        assertEquals(25, mList.getAdapter().getItemCount());
    }

    @Test
    public void anErrorAnswerStopsTheSpinnerAndKeepsTheList() throws Exception {
        start(questions(20), false);
        // With the server gone, the page request started by row 16 fails.
        mServer.close();

        scrollTo(16);
        // scrollTo returning shows that the spinner stopped, and the 20 rows already loaded stay.
        assertEquals(20, mList.getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        start(questions(2), false);
        // Adds a question to the server through the app's own task, outside the list; waiting for
        // its result makes sure the server has it before the pull.
        ObservableTaskForum post = new ObservableTaskForum(mActivity, 106, "{\"Title\": \"Nouveau\"}", null, null);
        waitFor(() -> post.getmResult() != null);

        pullToRefresh(mRefresh);
        waitFor(() -> !mRefresh.isRefreshing());

        // The reload brings in the third question, which is expected at row 0.
        assertEquals(3, mList.getAdapter().getItemCount());
        assertEquals("Nouveau", rowText(0, R.id.tv_cell_adapter_forum_question_title));
    }

    @Test
    public void trainerTabsCountAndHandledSwitch() throws Exception {
        JsonArray questions = questions(3);
        // Question 1 is already handled, so the unhandled tab's label counts 2 of the 3 questions.
        questions.get(0).getAsJsonObject().addProperty("mIsHandled", true);
        start(questions, true);
        RadioButton unhandled = mActivity.findViewById(R.id.btn_filter_not_handled);
        assertEquals(3, mList.getAdapter().getItemCount());
        assertEquals("Non traités (2)", unhandled.getText().toString());

        // The unhandled tab shows questions 2 and 3; switching row 0 (question 2) to handled
        // lowers the label's count at once, before the server answers.
        unhandled.performClick();
        waitFor(() -> !mRefresh.isRefreshing());
        assertEquals(2, mList.getAdapter().getItemCount());
        Switch handled = mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toggle_handled);
        handled.performClick();
        assertEquals("Non traités (1)", unhandled.getText().toString());
        // reloads the tab until the server's answer to 135 shows there
        waitFor(() -> {
            if (!mRefresh.isRefreshing() && mList.getAdapter().getItemCount() != 1) {
                unhandled.performClick();
            }
            return !mRefresh.isRefreshing() && mList.getAdapter().getItemCount() == 1;
        });
        // Question 3 is the one left unhandled.
        assertEquals(3, mList.getAdapter().getItemId(0));
    }

    @Test
    public void aTrainersPullToRefreshTakesTheRowsAwayAtOnce() throws Exception {
        start(questions(20), true);
        // Holding the parse keeps the reload pending while the list is scrolled.
        List<Runnable> parses = holdParses();
        pullToRefresh(mRefresh);
        mList.scrollBy(0, 2000);
        waitFor(() -> !parses.isEmpty());
        // While the reload is pending, the trainer list is expected to show no rows at all.
        assertEquals(0, mList.getChildCount());

        parseOffTheUiThread(parses.get(0));
        waitFor(() -> !mRefresh.isRefreshing());
        assertEquals(20, mList.getAdapter().getItemCount());
    }

    @Test
    public void aFailedHandledCallPutsTheFlagBack() throws Exception {
        start(questions(1), true);
        // The handled call made by the switch will fail.
        mServer.close();

        Switch handled = mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toggle_handled);
        handled.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mActivity.getString(R.string.hunandle_post_forum_formateur_failure), ShadowToast.getTextOfLatestToast());
        // The switch is read again from the bound row, which is expected back to unchecked after
        // the failure toast.
        assertFalse(((Switch) mList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toggle_handled)).isChecked());
    }

    @Test
    public void recreationRestoresTheListWithoutARequest() throws Exception {
        ActivityController<ForumActivity> controller = start(questions(3), false);
        // The server is closed first, so any reload would fail; three rows and no spinner after
        // recreation show that the list came from saved state.
        mServer.close();

        found(controller.recreate().get());
        assertFalse(mRefresh.isRefreshing());
        assertEquals(3, mList.getAdapter().getItemCount());
    }

    @Test
    public void theHomeButtonClosesTheScreen() throws Exception {
        start(questions(1), false);

        assertNotNull(mActivity.getSupportActionBar());
        // Robolectric sends the Up button's menu item, which is expected to finish the activity.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(mActivity.isFinishing());
    }
}
