/*
 * Robolectric tests for the forum's filter controls. Each test fills the course provider with
 * parcours, matières and modules, starts a ForumServer with chosen questions, then opens
 * ForumActivity and waits for its first load. Spinners, buttons and the keyword box are driven
 * through small helpers, each of which runs the main looper until the screen settles. The visible
 * row titles and the filter banner text are checked after each step. The server must exist before
 * the activity is built, and @After stops it.
 */
package com.draledex.lib.ui.forum;

import static com.draledex.lib.ui.forum.ForumServer.pullToRefresh;
import static com.draledex.lib.ui.forum.ForumServer.question;
import static com.draledex.lib.ui.forum.ForumServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draledex.lib.data.provider.Matiere;
import com.draledex.lib.data.provider.Module;
import com.draledex.lib.data.provider.Parcours;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.studilib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumFiltersTest {
    private ForumServer mServer;
    private ForumActivity mActivity;
    private RecyclerView mList;
    private SwipeRefreshLayout mRefresh;

    @After
    public void stopServer() throws Exception {
        mServer.close();
    }

    /**
     * Adds one row to a course table whose columns share the table's prefix: for table "matiere"
     * the values go to matiere_title, matiere_code and matiere_order (always 1), plus the parent's
     * id column when one is given; top-level parcours pass null for it.
     */
    private static String insert(Uri uri, String table, String parentColumn, String parentId, String title, String code) {
        ContentValues values = new ContentValues();
        if (parentColumn != null) {
            values.put(parentColumn, parentId);
        }
        values.put(table + "_title", title);
        values.put(table + "_code", code);
        values.put(table + "_order", 1);
        // The inserted row's URI ends with its new id, which is returned so the caller can use it
        // as the parent of child rows.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment();
    }

    /**
     * The filters are given as codes, matching the _code values inserted into the provider rather
     * than the row ids.
     */
    private static JsonObject question(int n, String title, String parcours, String matiere, String module) {
        // Qualified because this class's own question method hides the statically imported one of
        // the same name.
        JsonObject question = ForumServer.question(n, title);
        question.addProperty("parcours", parcours);
        question.addProperty("matiere", matiere);
        question.addProperty("module", module);
        return question;
    }

    /**
     * Maths (Algèbre: Équations; Géométrie: Triangles) and Langues (Anglais: Grammaire), with a
     * question in each module; the Grammar one is a favourite and the Triangle one is moi's.
     */
    private void startWithTwoParcours() throws Exception {
        // Each insert returns the id that the child rows below need, so parcours come before
        // matières and matières before modules.
        String maths = insert(Parcours.ParcoursM.CONTENT_URI, "parcours", null, null, "Maths", "MATH");
        String langues = insert(Parcours.ParcoursM.CONTENT_URI, "parcours", null, null, "Langues", "LANG");
        String algebre = insert(Matiere.Matieres.CONTENT_URI, "matiere", "parcours_id", maths, "Algèbre", "ALG");
        String geometrie = insert(Matiere.Matieres.CONTENT_URI, "matiere", "parcours_id", maths, "Géométrie", "GEO");
        String anglais = insert(Matiere.Matieres.CONTENT_URI, "matiere", "parcours_id", langues, "Anglais", "ENG");
        insert(Module.Modules.CONTENT_URI, "module", "matiere_id", algebre, "Équations", "EQ");
        insert(Module.Modules.CONTENT_URI, "module", "matiere_id", geometrie, "Triangles", "TRI");
        insert(Module.Modules.CONTENT_URI, "module", "matiere_id", anglais, "Grammaire", "GRA");
        JsonArray questions = new JsonArray();
        questions.add(question(1, "Second degré", "MATH", "ALG", "EQ"));
        JsonObject triangle = question(2, "Triangle rectangle", "MATH", "GEO", "TRI");
        // This pseudo is the one ForumServer passes to the server script as its last argument, and
        // the "Mes Messages" test expects only this question.
        triangle.getAsJsonObject("OwnerUser").addProperty("pseudo", "moi");
        questions.add(triangle);
        JsonObject grammar = question(3, "Grammar", "LANG", "ENG", "GRA");
        grammar.addProperty("IsFavorited", true);
        questions.add(grammar);
        start(questions);
    }

    private void start(JsonArray questions) throws Exception {
        // The activity is built with an empty intent, so it opens the plain list; the wait lets
        // its first load finish before any test reads the rows.
        mServer = new ForumServer(questions);
        mActivity = Robolectric.buildActivity(ForumActivity.class, new Intent()).setup().get();
        mList = mActivity.findViewById(R.id.recycler_view_forum_global);
        mRefresh = mActivity.findViewById(R.id.swipe_refresh_forum);
        waitFor(() -> !mRefresh.isRefreshing());
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads only the row views currently attached, so it lists what is on screen, not the
        // adapter's full contents; these tests keep to three questions or fewer.
        for (int i = 0; i < mList.getChildCount(); i++) {
            titles.add(((TextView) mList.getChildAt(i).findViewById(R.id.tv_cell_adapter_forum_question_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Position 0 holds the placeholder label, e.g. "Par parcours", followed by the titles read
     * from the provider.
     */
    private static List<String> items(Spinner spinner) {
        Adapter adapter = spinner.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private void select(int spinnerId, int position) throws InterruptedException {
        Spinner spinner = mActivity.findViewById(spinnerId);
        spinner.setSelection(position);
        // Running the looper lets the selection reach the spinner's listener, so the cascade to
        // the next spinner happens before the caller reads it.
        waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    private void click(int viewId) throws InterruptedException {
        mActivity.findViewById(viewId).performClick();
        // Waits for any reload the click started; if none starts, the wait ends after one looper
        // turn.
        waitFor(() -> !mRefresh.isRefreshing());
    }

    private String banner() {
        TextView banner = mActivity.findViewById(R.id.tv_current_filter);
        // A hidden banner reads as an empty string, which is how the tests assert that no filter
        // is shown.
        return banner.getVisibility() == View.VISIBLE ? banner.getText().toString() : "";
    }

    @Test
    public void theSpinnersComeFromTheCourseDatabaseAndCascade() throws Exception {
        startWithTwoParcours();
        Spinner parcours = mActivity.findViewById(R.id.forum_filter_by_parcours);
        assertEquals(View.VISIBLE, parcours.getVisibility());
        // Both parcours exist, so the spinner is shown, unlike in oneParcoursHidesItsSpinner;
        // before any choice the matière spinner lists all three matières.
        assertEquals(List.of("Par parcours", "Maths", "Langues"), items(parcours));
        assertEquals(List.of("Par Matière", "Algèbre", "Géométrie", "Anglais"), items(mActivity.findViewById(R.id.forum_filter_by_matiere)));

        // Position 2 is Langues, which narrows the matières to Anglais; then Maths (position 1)
        // leaves Algèbre and Géométrie, so matière position 2 is Géométrie and the module spinner
        // holds only Triangles.
        select(R.id.forum_filter_by_parcours, 2);
        assertEquals(List.of("Par Matière", "Anglais"), items(mActivity.findViewById(R.id.forum_filter_by_matiere)));
        select(R.id.forum_filter_by_parcours, 1);
        select(R.id.forum_filter_by_matiere, 2);
        assertEquals(List.of("Par module", "Triangles"), items(mActivity.findViewById(R.id.forum_filter_by_module)));
    }

    @Test
    public void filterNowAndTheKeyboardSearchSendTheChosenCodesAndKeyword() throws Exception {
        startWithTwoParcours();
        View panel = mActivity.findViewById(R.id.container_filter);
        // bt_filter opens the filter panel, and the wait runs until it is shown.
        mActivity.findViewById(R.id.bt_filter).performClick();
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        select(R.id.forum_filter_by_parcours, 1);
        click(R.id.filter_now);
        // Filtering on Maths keeps questions 1 and 2, newest first, and the banner joins the sort
        // label and the parcours title with " | ".
        assertEquals(List.of("Second degré", "Triangle rectangle"), titles());
        assertEquals("Récents | Maths", banner());
        // After filtering, the panel is hidden again.
        waitFor(() -> panel.getVisibility() == View.INVISIBLE);

        EditText keyword = mActivity.findViewById(R.id.forum_search_item);
        keyword.setText("rectangle");
        // Sending the search action from the keyboard keeps the Maths filter and adds the keyword,
        // as the banner's third part shows.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !mRefresh.isRefreshing());
        assertEquals(List.of("Triangle rectangle"), titles());
        assertEquals("Récents | Maths | rectangle", banner());

        // Cancelling clears the keyword and resets the parcours spinner to its placeholder, yet
        // the assertions expect the rows from the last search to stay.
        click(R.id.cancel_filtering);
        assertEquals("", keyword.getText().toString());
        assertEquals(0, ((Spinner) mActivity.findViewById(R.id.forum_filter_by_parcours)).getSelectedItemPosition());
        assertEquals(List.of("Triangle rectangle"), titles());
    }

    @Test
    public void sortButtonsAndRemovingAllFilters() throws Exception {
        startWithTwoParcours();
        // Only question 3 is marked IsFavorited, so the favourites sort shows Grammar alone.
        click(R.id.btn_filter_fav);
        assertEquals(List.of("Grammar"), titles());
        assertEquals("Mes Favoris", banner());
        // A pull-to-refresh reloads with the favourites sort still applied.
        pullToRefresh(mRefresh);
        waitFor(() -> !mRefresh.isRefreshing());
        assertEquals(List.of("Grammar"), titles());
        // Only the Triangle question is owned by the pseudo the server was started with.
        click(R.id.btn_filter_my_messages);
        assertEquals(List.of("Triangle rectangle"), titles());
        assertEquals("Mes Messages", banner());

        click(R.id.iv_remove_all_filters);
        // Removing all filters brings back every question, newest first, empties the banner and
        // checks the Récents button again.
        assertEquals(List.of("Second degré", "Triangle rectangle", "Grammar"), titles());
        assertEquals("", banner());
        assertTrue(((android.widget.RadioButton) mActivity.findViewById(R.id.btn_filter_recent)).isChecked());
    }

    @Test
    public void aKeywordWithQuotesAndBackslashesIsSearchedAsWritten() throws Exception {
        JsonArray questions = new JsonArray();
        JsonObject quoted = ForumServer.question(1, "Chemin");
        // The title is set afterwards with addProperty because ForumServer.question splices the
        // title into JSON text unescaped, where a quote or backslash would break the parse.
        quoted.addProperty("Title", "Le dossier \"C:\\cours\"");
        questions.add(quoted);
        questions.add(ForumServer.question(2, "Autre"));
        start(questions);

        EditText keyword = mActivity.findViewById(R.id.forum_search_item);
        // In Java source this is the text "C:\cours" with its quotes; only the first question
        // contains it, so a single matching row shows the quotes and backslash were searched as
        // typed.
        keyword.setText("\"C:\\cours\"");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !mRefresh.isRefreshing());
        assertEquals(List.of("Le dossier \"C:\\cours\""), titles());
    }

    @Test
    public void oneParcoursHidesItsSpinner() throws Exception {
        // A single parcours and no questions: the parcours spinner is expected GONE, since there
        // is nothing to choose between.
        insert(Parcours.ParcoursM.CONTENT_URI, "parcours", null, null, "Maths", "MATH");
        start(new JsonArray());
        assertEquals(View.GONE, mActivity.findViewById(R.id.forum_filter_by_parcours).getVisibility());
    }
}
