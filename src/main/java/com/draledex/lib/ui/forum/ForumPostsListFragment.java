package com.draledex.lib.ui.forum;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draledex.lib.abstracts.MyAbstractFragment;
import com.draledex.lib.comm.ObservableTask.AbstractObservableTask;
import com.draledex.lib.comm.ObservableTask.ObservableTaskForum;
import com.draledex.lib.data.forum.QuestionDetailed;
import com.draledex.lib.data.provider.Matiere;
import com.draledex.lib.data.provider.Parcours;
import com.draledex.lib.ui.courseopener.ReaderWebContentInterface;
import com.draledex.lib.utils.UtilDate;
import com.studilib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that each ObservableTaskForum it builds can report back through update,
 * with the request code passed as the argument.
 */
public class ForumPostsListFragment extends MyAbstractFragment implements Observer {
    private static final String IS_DRAWER = "isDrawer";
    public static final String IS_FORUM_FORMATEUR = "isForumFormateur";
    private static final String CURRENT_PAGE_URL = "current_page";
    private static final String EXTRA_RESOURCE_ID = "ressource_id";
    /**
     * How many rows before the end binding must reach to request the next page; onBindViewHolder
     * compares against it together with the 20-item minimum.
     */
    public static final int INVISIBLE_POST_REMAINED_TO_TO_LAUNCH_RETREIVE_TASK = 4;
    /**
     * Bundle keys for the filter state written in onSaveInstanceState and read back in
     * onViewCreated; each field must use the same key on both sides or it comes back null.
     */
    private static final String SAVE_STATE_SORT = "forum_state_sort";
    private static final String SAVE_STATE_TAG = "forum_state_tag";
    private static final String SAVE_STATE_CAT = "forum_state_cat";
    private static final String SAVE_STATE_CERT = "forum_state_cert";
    private static final String SAVE_STATE_ACCEPTED = "forum_state_accepted";
    private static final String SAVE_STATE_FROM_FILTER = "forum_state_from_filter";
    private static final String SAVE_STATE_PARCOURS = "forum_state_from_parcours";
    private static final String SAVE_STATE_MATIERE = "forum_state_from_matiere";
    private static final String SAVE_STATE_MODULE = "forum_state_from_module";
    private static final String SAVE_STATE_KEYWORD = "forum_state_from_keyword";
    private static final String EXTRA_RESOURCE_VERSION_ID = "ressource_version_id";
    private static final String SAVE_STATE_FORUM = "forum_state";
    private static final int REQUEST_CODE = 42;
    /**
     * Index of the display title when a "title;id" filter string is split on SEPARATOR.
     */
    private static final int NAME = 0;
    private static final int COLOR = 2;
    /**
     * Joins a spinner title and its database id into one filter string, for example "Algebra;12",
     * which writeFilterContent splits again to show only the title.
     */
    private static final String SEPARATOR = ";";
    private static final String FRAGMENT_TITLE = "Forum";
    /**
     * Set from the arguments in onCreate; it picks the fragment and row layouts, hides the title
     * and skips the filter match check when parsing pages.
     */
    public boolean mIsDrawer = false;
    /**
     * Set to true each time this fragment puts a detail or new-post fragment in its place on the
     * back stack.
     */
    public Boolean mIsDetailBack = false;
    /**
     * Path segments of the reader's current page URL, filled in onViewCreated in drawer mode only.
     */
    String[] page;
    /**
     * Host activity as ReaderWebContentInterface; stays null when the cast in onAttach fails.
     */
    private ReaderWebContentInterface mListener;
    /**
     * Set from each parsed page: false after a page with an empty Content array, which stops
     * onBindViewHolder from asking for more, and true again only after a later non-empty page. It
     * is not saved across recreation.
     */
    private boolean mIsThereMorePostToRetreive = true;
    // Set until the next page asked for is shown or fails, so binding the paging row again asks for
    // it only once.
    private boolean mIsRetreivingMorePost = false;
    /**
     * True once a filter control was used, so refresh and next-page loads resend the current sort,
     * keyword and spinner codes instead of the defaults; only the remove-filters button puts it
     * back to false.
     */
    private boolean mFromFilterAction = false;
    /**
     * Sort value sent to the server; this code writes "new", "favorites" and "activity", and the
     * banner also knows "popular". An empty value is sent as "new".
     */
    private String mSortByFilter = "";
    private String mCategoryFilter = "";
    private String mAcceptedFilter = "";
    private String mListTagFilter = "";
    private String mCertifiedFilter = "";
    /**
     * Display strings in "title;id" form, used for the banner and the saved state; the requests
     * take their codes from the spinner positions and the title maps instead.
     */
    private String mParcoursFilter = "";
    private String mMatiereFilter = "";
    private String mModuleFilter = "";
    private String mSearchKeyWordFilter = "";
    private final String mPageSize = "";
    private String mRessourceVersionId = "";
    /**
     * In drawer mode, the last path segment of the reader's URL, sent as PageUrl so the list
     * matches that page; empty in the other modes until something sets it.
     */
    private String mCurrentPageurl = "";
    private FloatingActionButton mFilter;
    private View mContainerFilter;
    private EditText mEditTextSearchWord;
    private ArrayAdapter<String> mSpinnerAdapterParcours;
    private ArrayAdapter<String> mSpinnerAdapterMatiere;
    private ArrayAdapter<String> mSpinnerAdapterModule;
    private boolean mSwipeActionPerformed = false;
    private RecyclerView mRecyclerView;
    private Spinner mSpinnerParcours;
    private Spinner mSpinnerMatiere;
    private Spinner mSpinnerModule;
    private RadioButton mBtnFilterRecents;
    private RadioButton mBtnFilterFavoris;
    private RadioButton mBtnFilterMines;
    /**
     * Spinner titles and database ids kept parallel by index, with the placeholder at index 0; the
     * spinner adapters wrap these same list objects.
     */
    private final ArrayList<String> mParcoursList = new ArrayList<>();
    private final ArrayList<String> mParcoursIdList = new ArrayList<>();
    private final ArrayList<String> mModuleList = new ArrayList<>();
    private final ArrayList<String> mModuleIdList = new ArrayList<>();
    private final ArrayList<String> mMatiereList = new ArrayList<>();
    private final ArrayList<String> mMatiereIdList = new ArrayList<>();

    /**
     * Title-to-code maps that turn the selected spinner title into the code sent in requests; a
     * repeated title keeps the last code put.
     */
    private final HashMap<String, String> mMapParcoursCodeName = new HashMap<>();
    private final HashMap<String, String> mMapMatiereCodeName = new HashMap<>();
    private final HashMap<String, String> mMapModuleCodeName = new HashMap<>();
    private SwipeRefreshLayout mSwipeRefresh;
    private AdapterPost mAdapter;
    private RadioButton mFormateurUnhandled;
    private RadioButton mFormateurForumAll;
    private boolean mIsForumFormateur = false;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult to either refresh one
     * row or reload the list.
     */
    private int CODE_RESULT_DETAIL_CHANGEMENTS = 10;
    private int CODE_RESULT_NEW_THREAD = 9;
    private TextView mEmptyViewVisibility;
    private TextView mFilterVisisibility;
    private ImageView mRemoveAllFilters;
    /**
     * Last parsing task, kept so that a newer response can cancel one that is still running.
     */
    private AsyncTask mParsingTask;
    private Cursor mAllPArcours;
    /**
     * Question to open once it shows up in a loaded page, taken from the forum_question_id
     * argument and emptied once opened.
     */
    private String mQuestionId = "";
    private int mNotSentCount = 0;

    /**
     * Packs the mode flags, resource version id and question id into the arguments, under the keys
     * onCreate reads, so the values come back when the system recreates the fragment.
     */
    public static ForumPostsListFragment newInstance(boolean isDrawer, String ressourseVersionId, boolean isForumFormateur, String id) {
        ForumPostsListFragment fragment = new ForumPostsListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_DRAWER, isDrawer);
        args.putBoolean(IS_FORUM_FORMATEUR, isForumFormateur);
        args.putString(EXTRA_RESOURCE_VERSION_ID, ressourseVersionId);
        args.putString("forum_question_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    public ForumPostsListFragment() {
    }

    @Override
    protected String getTitle() {
        // Drawer mode has no title of its own, so null is returned there.
        return mIsDrawer? null : FRAGMENT_TITLE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, which happens only when the fragment is not built through
        // newInstance, every field keeps its default and the regular forum is shown.
        if (getArguments() != null) {
            mIsDrawer = getArguments().getBoolean(IS_DRAWER);
            mIsForumFormateur = getArguments().getBoolean(IS_FORUM_FORMATEUR);
            mRessourceVersionId = getArguments().getString(EXTRA_RESOURCE_VERSION_ID);
            mQuestionId = getArguments().getString("forum_question_id");
        }
        // Needed so that onCreateOptionsMenu runs and can add the forum menu outside drawer mode.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ReaderWebContentInterface makes the cast throw; the error
        // is only printed and mListener stays null, which onViewCreated and onPostExecute check
        // for.
        try {
            mListener = (ReaderWebContentInterface) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard from the window of the focused view, and does nothing when no view
     * in the activity has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            if (activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public String getPageNameForAnalytics() {
        return getResources().getString(R.string.GA_SCREEN_FORUM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drawer mode and the full screen inflate different layouts; the later lookups by id
        // assume the inflated layout holds the views they use.
        return inflater.inflate(mIsDrawer ? R.layout.forum_fragment_drawer : R.layout.forum_post_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Example: a URL ending in "/course/ch1/page3" keeps "page3". String.split drops trailing
        // empty strings, so a URL ending in "/" keeps the segment before that slash. With no
        // listener, mCurrentPageurl stays empty.
        if (mIsDrawer && mListener != null) {
            page = mListener.getCurrentPageUrl().split("/");
            mCurrentPageurl = page[page.length - 1];
        }
        mRecyclerView = view.findViewById(R.id.recycler_view_forum_global);
        RecyclerView.LayoutManager mLayoutManagerSubject = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManagerSubject);
        // Tells RecyclerView that content changes do not resize the list view itself, which lets
        // it skip a layout pass.
        mRecyclerView.setHasFixedSize(true);
        // Starts empty; a saved list replaces it below, or the first request fills it.
        mAdapter = new AdapterPost(mContext, new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
        mFormateurUnhandled = view.findViewById(R.id.btn_filter_not_handled);
        mFormateurForumAll = view.findViewById(R.id.btn_filter_all);
        mFilterVisisibility = view.findViewById(R.id.tv_current_filter);
        mRemoveAllFilters = view.findViewById(R.id.iv_remove_all_filters);
        if (savedInstanceState != null) {
            // Restoring the list avoids a network call: the initial request at the end of this
            // method only runs when there is no saved state.
            mAdapter.mListOfQuestion = (ArrayList<QuestionDetailed>) savedInstanceState.getSerializable(SAVE_STATE_FORUM);
            mSortByFilter = savedInstanceState.getString(SAVE_STATE_SORT);
            mListTagFilter = savedInstanceState.getString(SAVE_STATE_TAG);
            mCategoryFilter = savedInstanceState.getString(SAVE_STATE_CAT);
            mCertifiedFilter = savedInstanceState.getString(SAVE_STATE_CERT);
            mAcceptedFilter = savedInstanceState.getString(SAVE_STATE_ACCEPTED);
            mFromFilterAction = savedInstanceState.getBoolean(SAVE_STATE_FROM_FILTER);
            mParcoursFilter = savedInstanceState.getString(SAVE_STATE_PARCOURS);
            mModuleFilter = savedInstanceState.getString(SAVE_STATE_MODULE);
            mMatiereFilter = savedInstanceState.getString(SAVE_STATE_MATIERE);
            mSearchKeyWordFilter = savedInstanceState.getString(SAVE_STATE_KEYWORD);

            // Puts the restored filters back in the banner; it needs mFilterVisisibility and
            // mRemoveAllFilters, which are looked up just above.
            writeFilterContent();
        }
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh_forum);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always starts from an empty list, and each request below has no date,
                // so it asks for the first page again.
                if (mAdapter != null && mAdapter.mListOfQuestion != null) {
                    mAdapter.mListOfQuestion.clear();
                    mAdapter.notifyDataSetChanged();
                }
                mSwipeActionPerformed = true;
                // Three paths: filters in use are resent, the regular forum sends the defaults,
                // and the formateur forum sends its query string under request 133.
                if (mFromFilterAction) {
                    // A spinner at position 0 is the placeholder and sends an empty code; any
                    // other position looks its title up in the matching title-to-code map.
                    String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
                    String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
                    String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
                    retreiveForumQuestions("", mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);
                } else if (!mIsForumFormateur) {
                    retreiveForumQuestions("", "", "", "", "", "", "", mRessourceVersionId, mCurrentPageurl, "", "", "", "");
                } else {
                    sendRequest(133, getFormateurStringFilter());
                }
            }
        });

        mEmptyViewVisibility = view.findViewById(R.id.card_visibility_cellule_adapter_empty_list);

        // Outside the drawer, the regular forum gets the new-post button and the filter panel,
        // while the formateur forum gets two radio buttons instead.
        if (!mIsDrawer) {
            FloatingActionButton newPostFab = view.findViewById(R.id.bt_new_post);
            if (!mIsForumFormateur) {
                newPostFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The new-post screen's result comes back in onActivityResult under
                        // CODE_RESULT_NEW_THREAD, which reloads the list with the current filters.
                        Intent intent = new Intent(mContext, ForumNewPostActivity.class);
                        intent.putExtra(EXTRA_RESOURCE_VERSION_ID, mRessourceVersionId);
                        startActivityForResult(intent, CODE_RESULT_NEW_THREAD);
                    }
                });
                // Only the regular forum wires the filter panel, so the spinner, radio and panel
                // fields stay null in drawer and formateur modes.
                handleFilterElements(view);
            } else {
                // Both radio buttons clear the list and reload from scratch;
                // getFormateurStringFilter reads which of them is now checked.
                mFormateurForumAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mAdapter.mListOfQuestion.clear();
                        mAdapter.notifyDataSetChanged();
                        sendRequest(133, getFormateurStringFilter());
                    }
                });
                mFormateurUnhandled.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mAdapter.mListOfQuestion.clear();
                        mAdapter.notifyDataSetChanged();
                        sendRequest(133, getFormateurStringFilter());
                    }
                });
                // The formateur forum hides the regular sort buttons, the filter button and the
                // new-post button.
                view.findViewById(R.id.segmented_group).setVisibility(View.GONE);
                view.findViewById(R.id.segmented_group_formateur).setVisibility(View.VISIBLE);
                view.findViewById(R.id.bt_filter).setVisibility(View.GONE);
                newPostFab.setVisibility(View.GONE);
            }
        } else {
            FloatingActionButton newPostFab = view.findViewById(R.id.newpostbutton);
            newPostFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The new-post fragment replaces this one in the activity container and can be
                    // left with Back. This also stores the whole URL, not only its last segment,
                    // in mCurrentPageurl for later requests.
                    mIsDetailBack = true;
                    mCurrentPageurl = mListener.getCurrentPageUrl();
                    getFragmentManager().beginTransaction().replace(R.id.container_activity, ForumNewPostFragment.newInstance(mRessourceVersionId, mCurrentPageurl, true), "ForumNewPostFragment").addToBackStack(null).commit();
                }
            });
        }
        // A restored list shows its rows at once; otherwise the empty view stays until a page
        // arrives.
        if (mAdapter.getItemCount() == 0) {
            mEmptyViewVisibility.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyViewVisibility.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        // Only a fresh start loads the first page; a recreated fragment relies on the list it
        // saved.
        if (savedInstanceState == null) {
            retreiveForumQuestions("", "", "", "", "", "", "", mRessourceVersionId, mCurrentPageurl, "", "", "", "");
        }
    }

    @Override
    public void getAllViews(final View v) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole loaded list is written as a Serializable, so every question in it must be
        // serializable. The paging flags are not saved and start again at their defaults.
        outState.putSerializable(SAVE_STATE_FORUM, mAdapter == null ? new ArrayList<QuestionDetailed>() : mAdapter.mListOfQuestion);
        outState.putString(SAVE_STATE_SORT, mSortByFilter);
        outState.putString(SAVE_STATE_TAG, mListTagFilter);
        outState.putString(SAVE_STATE_CAT, mCategoryFilter);
        outState.putString(SAVE_STATE_CERT, mCertifiedFilter);
        outState.putString(SAVE_STATE_ACCEPTED, mAcceptedFilter);
        outState.putBoolean(SAVE_STATE_FROM_FILTER, mFromFilterAction);
        outState.putString(SAVE_STATE_PARCOURS, mParcoursFilter);
        outState.putString(SAVE_STATE_MATIERE, mMatiereFilter);
        outState.putString(SAVE_STATE_MODULE, mModuleFilter);
        outState.putString(SAVE_STATE_KEYWORD, mSearchKeyWordFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drawer mode adds no menu items.
        if (!mIsDrawer) {
            inflater.inflate(R.menu.menu_forum, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled, by finishing the host activity; every other item returns
        // false so it is not consumed here.
        super.onOptionsItemSelected(item);
        boolean actionTreated = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                actionTreated = true;
                break;
            default:
        }
        return actionTreated;
    }

    private void handleFilterElements(View view) {
        mContainerFilter = view.findViewById(R.id.container_filter);
        mSpinnerParcours = view.findViewById(R.id.forum_filter_by_parcours);
        mSpinnerMatiere = view.findViewById(R.id.forum_filter_by_matiere);
        mSpinnerModule = view.findViewById(R.id.forum_filter_by_module);
        mBtnFilterRecents = view.findViewById(R.id.btn_filter_recent);
        mBtnFilterFavoris = view.findViewById(R.id.btn_filter_fav);
        mBtnFilterMines = view.findViewById(R.id.btn_filter_my_messages);
        mEditTextSearchWord = view.findViewById(R.id.forum_search_item);

        Button boutonAnnulerFiltre = view.findViewById(R.id.cancel_filtering);
        // Cancel only clears the panel's keyword and spinners and closes it: it sends no request,
        // and the sort and the banner stay as they were.
        boutonAnnulerFiltre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFilterToNone();
                hideFilterAnimation();
            }
        });

        Button boutonRechercher = view.findViewById(R.id.filter_now);
        boutonRechercher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                searchNow();
            }
        });

        // Order matters: setSpinnerAdapter must run before the init methods, which call
        // notifyDataSetChanged on the adapters, and initSpinnerParcours before initSpinnerMatiere,
        // which walks mAllPArcours. Index 0 of mParcoursIdList is the "-1" placeholder, so the
        // matière spinner starts with the matières of every parcours, and the module list is
        // filled by the matière spinner's listener.
        handleSearchKeywordBehavior();
        handleSegmentedButtonFilterBehavior();
        handleSpinnerItemSelection();
        setSpinnerAdapter();
        initSpinnerParcours();
        initSpinnerMatiere(mParcoursIdList.get(0));
        handleFloatingViewFilters(view);
        removeFiltersBtnAction();
    }

    private void resetFilterToNone() {
        mEditTextSearchWord.setText("");
        mSpinnerParcours.setSelection(0);
        mSpinnerModule.setSelection(0);
        mSpinnerMatiere.setSelection(0);
    }

    private void handleFloatingViewFilters(View view) {
        // Toggles the panel by visibility; only the end of the hide slide makes it INVISIBLE, so
        // while a slide runs the panel still counts as shown and a tap hides it.
        mFilter = view.findViewById(R.id.bt_filter);
        mFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (View.INVISIBLE != mContainerFilter.getVisibility()) {
                    hideFilterAnimation();
                } else {
                    showFilterAnimation();
                }
            }
        });
    }

    private void searchNow() {
        // Marks filters as in use, so refresh and paging keep them, then loads the first page with
        // the current sort and the panel's keyword and spinner codes before closing the panel.
        mFromFilterAction = true;
        mSearchKeyWordFilter = mEditTextSearchWord.getText().toString();
        String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
        String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
        String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
        retreiveForumQuestions("", mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);
        hideFilterAnimation();
    }

    private void hideFilterAnimation() {
        // Slides the panel up by its own height over 500 ms and makes it INVISIBLE only when the
        // slide ends. animate() returns the view's single ViewPropertyAnimator, so each
        // setListener call here and in showFilterAnimation replaces the other's listener;
        // otherwise the end of a show would also run the INVISIBLE step.
        mContainerFilter.animate()
                .translationY(-mContainerFilter.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        mContainerFilter.setVisibility(View.INVISIBLE);
                    }
                })
                .setDuration(500);
        hideSoftKeyboard(getActivity());
    }

    private void showFilterAnimation() {
        // Jumps above first so the panel always slides down its full height, even when it was
        // still partly in place.
        mContainerFilter.setTranslationY(-mContainerFilter.getHeight());
        mContainerFilter.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                        super.onAnimationStart(animation);
                        mContainerFilter.setVisibility(View.VISIBLE);
                    }
                })
                .setDuration(500);
    }

    private void handleSegmentedButtonFilterBehavior() {
        // The sort buttons keep the other filters and only change the sort value sent. Favorites
        // and mine count as filters, so the next pages and a refresh keep that sort.
        mBtnFilterRecents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
                String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
                String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
                // Recents leaves mFromFilterAction as it was, so if no other filter was used a
                // refresh sends the default request, which also sorts by "new".
                mSortByFilter = "new";
                retreiveForumQuestions("", mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);
            }
        });
        mBtnFilterFavoris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mSortByFilter = "favorites";
                mFromFilterAction = true;
                String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
                String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
                String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
                retreiveForumQuestions("", mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);
            }
        });
        mBtnFilterMines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mSortByFilter = "activity";
                mFromFilterAction = true;
                String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
                String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
                String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
                retreiveForumQuestions("", mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);
            }
        });
    }

    private void handleSearchKeywordBehavior() {
        mEditTextSearchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean actionTreated = false;
                // Only the keyboard's search action is consumed; other editor actions return false
                // and keep their default handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    mSearchKeyWordFilter = mEditTextSearchWord.getText().toString();
                    mFromFilterAction = true;
                    String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
                    String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
                    String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
                    retreiveForumQuestions("", mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);

                    hideSoftKeyboard(getActivity());
                    hideFilterAnimation();
                    mFromFilterAction = true;
                    actionTreated = true;
                }
                return actionTreated;
            }
        });
    }


    private void handleSpinnerItemSelection() {
        mSpinnerParcours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parentView,
                                       final View selectedItemView,
                                       final int position,
                                       final long id) {
                // Picking a parcours rebuilds the matière list for it, or for every parcours when
                // the placeholder "-1" is picked, and resets the lower spinners. Example: title
                // "Algebra" with id "12" stores "Algebra;12" and clears the matière and module
                // strings.
                initSpinnerMatiere(mParcoursIdList.get(position));
                mSpinnerMatiere.setSelection(0);
                mSpinnerModule.setSelection(0);
                mParcoursFilter = position == 0 ? "" : mParcoursList.get(position) + SEPARATOR + mParcoursIdList.get(position);
                mMatiereFilter = "";
                mModuleFilter = "";
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parentView) {
                mParcoursFilter = "";
                mMatiereFilter = "";
                mModuleFilter = "";
            }
        });

        mSpinnerMatiere.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parentView,
                                       final View selectedItemView,
                                       final int position,
                                       final long id) {
                // With a null parcours, initSpinnerModule lists this matière's modules, or every
                // module when the placeholder "-1" is picked.
                initSpinnerModule(mMatiereIdList.get(position), null);
                mSpinnerModule.setSelection(0);
                mMatiereFilter = position == 0 ? "" : mMatiereList.get(position) + SEPARATOR + mMatiereIdList.get(position);
                mModuleFilter = "";
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parentView) {
                mMatiereFilter = "";
                mModuleFilter = "";
            }
        });

        mSpinnerModule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parentView,
                                       final View selectedItemView,
                                       final int position,
                                       final long id) {
                mModuleFilter = position == 0 ? "" : mModuleList.get(position) + SEPARATOR + mModuleIdList.get(position);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parentView) {
                mModuleFilter = "";
            }
        });
    }

    private void removeFiltersBtnAction() {
        mRemoveAllFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Puts every filter back to its default, checks Recents and reloads the first page
                // unfiltered; the reload's writeFilterContent then sees only "Récents | " and
                // keeps the banner hidden.
                mSortByFilter = "new";
                mListTagFilter = "";
                mCategoryFilter = "";
                mCertifiedFilter = "";
                mAcceptedFilter = "";
                mFromFilterAction = false;
                mRemoveAllFilters.setVisibility(View.GONE);
                mFilterVisisibility.setText("");
                mFilterVisisibility.setVisibility(View.GONE);
                mParcoursFilter = "";
                mMatiereFilter = "";
                mModuleFilter = "";
                mSearchKeyWordFilter = "";
                mBtnFilterRecents.setChecked(true);
                mSpinnerParcours.setSelection(0);
                mSpinnerMatiere.setSelection(0);
                mSpinnerModule.setSelection(0);
                retreiveForumQuestions("", "", "", "", "", "", "", mRessourceVersionId, mCurrentPageurl, "", "", "", "");
            }
        });
    }

    public void setSpinnerAdapter() {
        // Each adapter wraps the same list object that the init methods clear and refill, so
        // notifyDataSetChanged after editing a list is enough. setNotifyOnChange covers only the
        // adapters' own add and remove calls, and this code edits the lists directly instead.
        mSpinnerAdapterParcours = new ArrayAdapter<>(mContext, R.layout.spinner_item, mParcoursList);
        mSpinnerAdapterMatiere = new ArrayAdapter<>(mContext, R.layout.spinner_item, mMatiereList);
        mSpinnerAdapterModule = new ArrayAdapter<>(mContext, R.layout.spinner_item, mModuleList);

        mSpinnerAdapterParcours.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerAdapterParcours.setNotifyOnChange(true);
        mSpinnerParcours.setAdapter(mSpinnerAdapterParcours);
        mSpinnerAdapterMatiere.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerAdapterMatiere.setNotifyOnChange(true);
        mSpinnerMatiere.setAdapter(mSpinnerAdapterMatiere);
        mSpinnerAdapterModule.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSpinnerAdapterModule.setNotifyOnChange(true);
        mSpinnerModule.setAdapter(mSpinnerAdapterModule);

    }

    /**
     * Position 0 of every spinner is a placeholder with id "-1". The title list and id list stay
     * parallel by index. The title-to-code map keeps the last code when two titles are equal. The
     * cursor stays open in mAllPArcours because initSpinnerMatiere walks it again for the
     * all-parcours case, until the next view's query replaces it.
     */
    private void initSpinnerParcours() {
        mParcoursList.clear();
        mParcoursIdList.clear();
        mMapParcoursCodeName.clear();
        mParcoursIdList.add("-1");
        mParcoursList.add("Par parcours");
        // The previous cursor is closed before a new query so only one is held.
        if (mAllPArcours != null) {
            mAllPArcours.close();
        }
        mAllPArcours = getActivity().getContentResolver().query(Parcours.ParcoursM.CONTENT_URI,
                null, null, null, null, null);
        if (mAllPArcours != null) {
            // With at most one parcours row there is nothing to choose, so the spinner is hidden,
            // though its lists are still filled.
            if (1 >= mAllPArcours.getCount()) {
                mSpinnerParcours.setVisibility(View.GONE);
            }
            if (mAllPArcours.moveToFirst()) {
                do {
                    // Each row's _id is loaded as a Parcours to get its title, its code and its
                    // database id.
                    Parcours parcours = Parcours.ParcoursM.getParcoursFromDBId(mContext, mAllPArcours.getString(mAllPArcours.getColumnIndex("_id")));
                    mMapParcoursCodeName.put(parcours.mTitle, parcours.mCode);
                    mParcoursList.add(parcours.mTitle);
                    mParcoursIdList.add(parcours.mDbId);
                } while (mAllPArcours.moveToNext());
            }

        }
        mSpinnerAdapterParcours.notifyDataSetChanged();
    }

    private void initSpinnerMatiere(String parcourdId) {
        mMatiereList.clear();
        mMatiereIdList.clear();
        mMapMatiereCodeName.clear();
        mMatiereIdList.add("-1");
        mMatiereList.add("Par Matière");
        // Null or the placeholder lists the matières of every parcours in cursor order, and a
        // title found under several parcours keeps the last code in the map. Only the
        // single-parcours path rebuilds the module list here.
        if (parcourdId == null || "-1".equals(parcourdId)) {
            if (mAllPArcours.moveToFirst()) {
                do {
                    fillMatiereLists(mAllPArcours.getString(mAllPArcours.getColumnIndex("_id")));
                } while (mAllPArcours.moveToNext());
            }
        } else {
            fillMatiereLists(parcourdId);
            // Passing "-1" as the matière makes initSpinnerModule gather the modules of every
            // entry in the matière id list just filled.
            initSpinnerModule("-1", parcourdId);
        }

        mSpinnerAdapterMatiere.notifyDataSetChanged();
    }

    private void fillMatiereLists(final String id) {
        // Adds one entry per matière whose parent is id, in the order the query returns them, and
        // closes the cursor afterwards.
        Cursor matieres = Matiere.Matieres.getCursorFromParentOrderByOrder(mContext, id);
        if (matieres.moveToFirst()) {
            do {
                mMapMatiereCodeName.put(matieres.getString(matieres.getColumnIndex("matiere_title")), matieres.getString(matieres.getColumnIndex("matiere_code")));
                mMatiereList.add(matieres.getString(matieres.getColumnIndex("matiere_title")));
                mMatiereIdList.add(matieres.getString(matieres.getColumnIndex("_id")));
            } while (matieres.moveToNext());
        }
        matieres.close();
    }

    private void initSpinnerModule(String matiereDbId, String parcoursId) {
        mModuleList.clear();
        mModuleIdList.clear();
        mMapModuleCodeName.clear();
        mModuleIdList.add("-1");
        mModuleList.add("Par module");
        // Three cases: a real matière id lists its modules; otherwise a real parcours id lists the
        // modules of every entry in mMatiereIdList; otherwise every module is listed.
        if (matiereDbId != null && !"-1".equals(matiereDbId)) {
            fillModuleList(matiereDbId);
        } else if (parcoursId != null && !"-1".equals(parcoursId)) {
            for (String id : mMatiereIdList) {
                fillModuleList(id);
            }
        } else {
            Cursor modules = com.draledex.lib.data.provider.Module.Modules.getAllModulesCursor(mContext);
            if (modules.moveToFirst()) {
                do {
                    mMapModuleCodeName.put(modules.getString(modules.getColumnIndex("module_title")), modules.getString(modules.getColumnIndex("module_code")));
                    mModuleList.add(modules.getString(modules.getColumnIndex("module_title")));
                    mModuleIdList.add(modules.getString(modules.getColumnIndex("_id")));
                } while (modules.moveToNext());
            }
            modules.close();
        }

        mSpinnerAdapterModule.notifyDataSetChanged();
    }

    private void fillModuleList(final String id) {
        // Adds one entry per module under the given parent id, keeping titles, ids and the code
        // map aligned, and closes the cursor.
        Cursor modules = com.draledex.lib.data.provider.Module.Modules.getCursorFromParentOrderByOrder(mContext, id);
        if (modules.moveToFirst()) {
            do {
                mMapModuleCodeName.put(modules.getString(modules.getColumnIndex("module_title")), modules.getString(modules.getColumnIndex("module_code")));
                mModuleList.add(modules.getString(modules.getColumnIndex("module_title")));
                mModuleIdList.add(modules.getString(modules.getColumnIndex("_id")));
            } while (modules.moveToNext());
        }
        modules.close();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        // Results arriving after the fragment left its activity are ignored. arg holds the request
        // code as an Integer and is unboxed here.
        if (getActivity() != null && isAdded()) {
            int requestCode = (int) arg;
            switch (requestCode) {
                // List loads: 104 comes from retreiveForumQuestions and 133 from the formateur
                // forum. A body starting with the ERROR key only stops the spinner and lets the
                // next page be requested again; the list stays as it was.
                case 133:
                case 104:
                    String res = ((ObservableTaskForum) o).getmResult();
                    if (res.startsWith("{\"ERROR\":")) {
                        mIsRetreivingMorePost = false;
                        mSwipeRefresh.setRefreshing(false);
                    } else {
                        // getmDataToPost gives the body this request was sent with, so the parser
                        // can tell whether it still matches the filters on screen.
                        performParsing(res, ((AbstractObservableTask) o).getmDataToPost());
                    }
                    break;
                // Handled toggles: the row and the model already changed before the call, so a
                // success needs nothing more.
                case 135:
                case 136:
                    String questionResult = ((ObservableTaskForum) o).getmResult();
                    if (!questionResult.startsWith("{\"ERROR\":")) {
                        break;
                    }
                    // the server call failed: restore the previous handled state
                    String postId = ((ObservableTaskForum) o).getmId();
                    for (QuestionDetailed post : mAdapter.mListOfQuestion) {
                        if (post.Id.toString().equals(postId)) {
                            // Example: 136 is sent when a post is unticked, so its failure sets
                            // the post back to handled, and a failed 135 sets it back to
                            // unhandled.
                            post.mIsHandled = 136 == requestCode;
                            break;
                        }
                    }
                    Toast.makeText(mContext, R.string.hunandle_post_forum_formateur_failure, Toast.LENGTH_LONG).show();
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private void performParsing(final String res, final String filterUsedForRequest) {


        // A cancelled AsyncTask does not run onPostExecute, so only the newest response reaches
        // the list.
        if (mParsingTask != null && AsyncTask.Status.RUNNING == mParsingTask.getStatus()) {
            mParsingTask.cancel(true);
        }

        mParsingTask = new AsyncTask() {
            // The page is parsed here off the UI thread, and onPostExecute puts it in the
            // adapter's list, on the UI thread that binds the rows.
            private final ArrayList<QuestionDetailed> mPage = new ArrayList<>();
            // True when the request had no date, so onPostExecute replaces the list instead of
            // appending to it.
            private boolean mIsFirstPage;

            @Override
            protected Object doInBackground(final Object[] params) {
                // The formateur body is a query string, not JSON, so this branch never parses
                // filterUsedForRequest.
                if (mIsForumFormateur) {
                    Gson gson = new GsonBuilder().create();
                    JsonObject jsonObject = new JsonParser().parse(res).getAsJsonObject();
                    // An empty Content array marks the end of paging.
                    mIsThereMorePostToRetreive = jsonObject.get("Content").getAsJsonArray().size() != 0;
                    for (JsonElement post : jsonObject.get("Content").getAsJsonArray()) {
                        QuestionDetailed question = gson.fromJson(post, QuestionDetailed.class);
                        mPage.add(question);
                    }
                } else if (mIsDrawer || (!mIsDrawer && isSimilarToCurrentFilters(filterUsedForRequest))) {
                    JsonObject jsonObj = new JsonParser().parse(filterUsedForRequest).getAsJsonObject();
                    // A date that is JSON null or an empty string marks a first page; a next-page
                    // request carries the UpdateDate of the last loaded post.
                    if (jsonObj.get("date").isJsonNull() || "".equals(jsonObj.get("date").getAsString())) {
                        mIsFirstPage = true;
                    }
                    Gson gson = new GsonBuilder().create();
                    JsonObject jsonObject = new JsonParser().parse(res).getAsJsonObject();
                    mIsThereMorePostToRetreive = jsonObject.get("Content").getAsJsonArray().size() != 0;
                    for (JsonElement post : jsonObject.get("Content").getAsJsonArray()) {
                        QuestionDetailed question = gson.fromJson(post, QuestionDetailed.class);
                        mPage.add(question);
                    }
                }
                return null;

            }

            @Override
            protected void onPostExecute(final Object o) {
                // Cleared before any other check, so paging is unblocked even when the result is
                // thrown away.
                mIsRetreivingMorePost = false;
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    // The filters are checked again here on the UI thread, because they may have
                    // changed while parsing ran.
                    if (mIsForumFormateur
                            || mIsDrawer
                            || isSimilarToCurrentFilters(filterUsedForRequest)) {
                        // In the formateur forum mIsFirstPage stays false and pages always append;
                        // its callers clear the list before the first request.
                        if (mIsFirstPage) {
                            mAdapter.mListOfQuestion.clear();
                        }
                        mAdapter.mListOfQuestion.addAll(mPage);
                        // Counts the list just updated, before the Runnable below refreshes the
                        // rows.
                        displayUnhandledCounterTab();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefresh.setRefreshing(false);
                                if (mListener != null) {
                                    // Reports the number of loaded questions, not a server total,
                                    // to the host.
                                    mListener.setNumberQuestions(mAdapter.mListOfQuestion.size());
                                }
                                mAdapter.notifyDataSetChanged();
                                if (mAdapter.getItemCount() == 0) {
                                    mEmptyViewVisibility.setText(getString(R.string.aucun_sujet_n_a_ete_trouve));
                                    mEmptyViewVisibility.setVisibility(View.VISIBLE);
                                    mRecyclerView.setVisibility(View.GONE);
                                } else {
                                    mEmptyViewVisibility.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                }
                                // The first page that holds mQuestionId opens that question's
                                // detail once and then clears mQuestionId. If the filter panel is
                                // open it is only closed, and the id waits for the next load.
                                if (mQuestionId != null && !mQuestionId.isEmpty()) {
                                    for (final QuestionDetailed question : mAdapter.mListOfQuestion) {
                                        if (String.valueOf(question.Id).equals(mQuestionId)) {
                                            if (mContainerFilter != null && View.VISIBLE == mContainerFilter.getVisibility()) {
                                                hideFilterAnimation();
                                            } else {
                                                mIsDetailBack = true;
                                                getFragmentManager().beginTransaction().replace(R.id.container_activity, ForumPostDetailFragment.newinstance(question.Id, true, mIsForumFormateur)).addToBackStack(null).commit();
                                                mQuestionId = "";
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }.execute();
    }

    /**
     * Counts only the posts loaded so far, not a server total. Its callers run on the UI thread,
     * where runOnUiThread sets the text at once.
     */
    private void displayUnhandledCounterTab() {
        if (mIsForumFormateur) {
            int unHandledCounter = 0;
            for (QuestionDetailed post : mAdapter.mListOfQuestion) {
                if (!post.mIsHandled) {
                    unHandledCounter++;
                }
            }
            final int finalUnHandledCounter = unHandledCounter;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFormateurUnhandled.setText(mContext.getString(R.string.not_handled) + " (" + finalUnHandledCounter + ")");
                }
            });
        }
    }

    private boolean isSimilarToCurrentFilters(final String request) {
        boolean isSimilarToCurrent = false;
        // Only sort, parcours, matière, module and searchTerms are compared, so a next-page
        // request, whose date differs, still matches. JsonElement.equals compares values, so both
        // builders must format these fields the same way.
        JsonObject actualFilters = new JsonParser().parse(getCurrentFilterForRequestVerification()).getAsJsonObject();
        JsonObject filtersUsedInRequest = new JsonParser().parse(request).getAsJsonObject();
        if (actualFilters.get("sort").equals(filtersUsedInRequest.get("sort"))
                && actualFilters.get("parcours").equals(filtersUsedInRequest.get("parcours"))
                && actualFilters.get("matiere").equals(filtersUsedInRequest.get("matiere"))
                && actualFilters.get("module").equals(filtersUsedInRequest.get("module"))
                && actualFilters.get("searchTerms").equals(filtersUsedInRequest.get("searchTerms"))) {
            isSimilarToCurrent = true;
        }
        return isSimilarToCurrent;
    }

    /**
     * Rebuilds the request body from the current fields and spinner positions with the same
     * defaults as retreiveForumQuestions, for comparison only. As a side effect an empty
     * mSortByFilter is left as "new".
     */
    String getCurrentFilterForRequestVerification() {
        String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
        String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
        String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
        // Same rule as retreiveForumQuestions: a module without a parcours takes the code of the
        // first real parcours, at index 1 behind the placeholder.
        if ((newParcoursFilter == null || newParcoursFilter.isEmpty()) && !newModuleFIlter.isEmpty()) {
            newParcoursFilter = mMapParcoursCodeName.get(mParcoursList.get(1));
        }
        if (mSortByFilter == null || mSortByFilter.isEmpty()) {
            mSortByFilter = "new";
        }
        // Gson.toJson quotes and escapes the keyword, so a"b becomes "a\"b"; the other values are
        // written between quotes as they are.
        return "{"
                + "\"date\" : \"\""
                + ",\"sort\" : \"" + mSortByFilter + "\""
                + ",\"category\" : \"" + mCategoryFilter + "\""
                + ",\"accepted\" : \"" + mAcceptedFilter + "\""
                + ",\"certified\" : \"" + mCertifiedFilter + "\""
                + ",\"listTag\": \"" + mListTagFilter + "\""
                + ",\"pageSize\": 20"
                + ",\"PageUrl\": \"" + mCurrentPageurl + "\""
                + ",\"ressourceObjectId\": \"" + mRessourceVersionId + "\""
                + ",\"parcours\": \"" + newParcoursFilter + "\""
                + ",\"matiere\": \"" + newMatiereFilter + "\""
                + ",\"module\": \"" + newModuleFIlter + "\""
                + ",\"searchTerms\": " + new Gson().toJson(mSearchKeyWordFilter)
                + "}";
    }

    /**
     * Asks for the page after the last loaded post, using its UpdateDate as the date. It is called
     * only from onBindViewHolder with at least 20 posts loaded, so the list is not empty here.
     */
    private void retreiveMorePost() {
        if (mFromFilterAction) {
            String newParcoursFilter = mSpinnerParcours.getSelectedItemPosition() > 0 ? mMapParcoursCodeName.get(mParcoursList.get(mSpinnerParcours.getSelectedItemPosition())) : "";
            String newModuleFIlter = mSpinnerModule.getSelectedItemPosition() > 0 ? mMapModuleCodeName.get(mModuleList.get(mSpinnerModule.getSelectedItemPosition())) : "";
            String newMatiereFilter = mSpinnerMatiere.getSelectedItemPosition() > 0 ? mMapMatiereCodeName.get(mMatiereList.get(mSpinnerMatiere.getSelectedItemPosition())) : "";
            retreiveForumQuestions(mAdapter.getCurrentOldestPost(), mSortByFilter, mCategoryFilter, mAcceptedFilter, mCertifiedFilter, mListTagFilter, "", mRessourceVersionId, mCurrentPageurl, newParcoursFilter, newModuleFIlter, newMatiereFilter, mSearchKeyWordFilter);
        } else {
            retreiveForumQuestions(mAdapter.getCurrentOldestPost(), "", "", "", "", "", "", mRessourceVersionId, mCurrentPageurl, "", "", "", "");
        }
    }

    private void retreiveForumQuestions(final String date,
                                        String sort,
                                        String category,
                                        String accepted,
                                        String certified,
                                        String listTag,
                                        String pagesize,
                                        String ressourceObjectId,
                                        String pageUrl,
                                        String parcours,
                                        final String module,
                                        final String matiere,
                                        final String keyWords) {
        // The banner follows every load, before the request body is built.
        writeFilterContent();
        // No date means a first page: the list is emptied now, and the parsed page fills it.
        if (date == null || date.isEmpty()) {
            mAdapter.mListOfQuestion.clear();
            mAdapter.notifyDataSetChanged();
        }
        mSwipeRefresh.setRefreshing(true);
        int request = 104;
        // Defaults: an empty category becomes "0", sort "new" and page size "20", and the text
        // "null" for accepted or certified counts as empty.
        category = category == null ? "" : category;
        category = category.isEmpty() ? "0" : category;
        sort = sort == null ? "" : sort;
        sort = sort.isEmpty() ? "new" : sort;
        pagesize = pagesize == null ? "" : pagesize;
        pagesize = pagesize.isEmpty() ? "20" : pagesize;
        ressourceObjectId = ressourceObjectId == null ? "" : ressourceObjectId;
        listTag = listTag == null ? "" : listTag;
        // A null pageUrl also resets mCurrentPageurl to empty for later requests.
        pageUrl = null == pageUrl ? mCurrentPageurl = "" : pageUrl;
        accepted = null == accepted ? "" : accepted;
        accepted = "null".equals(accepted) ? "" : accepted;
        certified = null == certified ? "" : certified;
        certified = "null".equals(certified) ? "" : certified;
        // A module picked without a parcours sends the code of the first real parcours, at index
        // 1, so the server gets a parcours with it.
        if (module != null && !module.isEmpty() && (parcours == null || parcours.isEmpty())) {
            parcours = mMapParcoursCodeName.get(mParcoursList.get(1));
        }
        // pageSize is the only value written without quotes, so it must stay a number; with the
        // defaults it reads "pageSize": 20.
        String params = "{"
                + "\"date\" : \"" + date + "\""
                + ",\"sort\" : \"" + sort + "\""
                + ",\"category\" : \"" + category + "\""
                + ",\"accepted\" : \"" + accepted + "\""
                + ",\"certified\" : \"" + certified + "\""
                + ",\"listTag\": \"" + listTag + "\""
                + ",\"pageSize\": " + pagesize
                + ",\"PageUrl\": \"" + pageUrl + "\""
                + ",\"ressourceObjectId\": \"" + ressourceObjectId + "\""
                + ",\"parcours\": \"" + parcours + "\""
                + ",\"matiere\": \"" + matiere + "\""
                + ",\"module\": \"" + module + "\""
                + ",\"searchTerms\": " + new Gson().toJson(keyWords)
                + "}";
        // The formateur forum drops the JSON and sends, for example, "sort=unhandled&start="
        // followed by the date, under request 133.
        if (mIsForumFormateur) {
            request = 133;
            params = getFormateurStringFilter() + "&start=" + date;

        }
        sendRequest(request, params);
    }

    public String getFormateurStringFilter() {
        // All checked sends sort=new; otherwise sort=unhandled.
        return mFormateurForumAll.isChecked() ? "sort=new" : "sort=unhandled";
    }

    /**
     * Shows the refresh spinner and builds a task for the request code and body, then registers
     * this fragment so update receives the result with that code.
     */
    private void sendRequest(int request, String params) {

        mSwipeRefresh.setRefreshing(true);
        ObservableTaskForum observableTask = new ObservableTaskForum(mContext, request, params, null, null);
        observableTask.addObserver(this);
    }

    private void writeFilterContent() {
        // Builds "sort | parcours | matière | module | keyword | " from the fields, taking the
        // title part of each "title;id" string. Example: sort "favorites" with parcours
        // "Algebra;12" gives "Mes Favoris | Algebra | ", shown as "Mes Favoris | Algebra".
        StringBuilder sb = new StringBuilder();
        String sort = "Récents";
        switch (mSortByFilter) {
            case "popular":
                sort = "Populaire";
                break;
            case "new":
                sort = "Récents";
                break;
            case "favorites":
                sort = "Mes Favoris";
                break;
            case "activity":
                sort = "Mes Messages";
                break;
            default:
        }
        sb.append(sort).append(" | ");
        if (mParcoursFilter != null && !mParcoursFilter.isEmpty()) {
            sb.append(mParcoursFilter.split(SEPARATOR)[NAME]).append(" | ");
        }
        if (mMatiereFilter != null && !mMatiereFilter.isEmpty()) {
            sb.append(mMatiereFilter.split(SEPARATOR)[NAME]).append(" | ");
        }
        if (mModuleFilter != null && !mModuleFilter.isEmpty()) {
            sb.append(mModuleFilter.split(SEPARATOR)[NAME]).append(" | ");
        }
        if (mSearchKeyWordFilter != null && !mSearchKeyWordFilter.isEmpty()) {
            sb.append(mSearchKeyWordFilter).append(" | ");
        }
        if (mFilterVisisibility != null) {
            // Exactly "Récents | " means the default sort and no other filter, so the banner and
            // its clear button are hidden.
            if (!sb.toString().equals("Récents | ")) {
                String temp = sb.toString();
                // Drops the whole trailing separator, " | " or " > ".
                if (temp.endsWith("> ") || temp.endsWith("| ")) {
                    temp = temp.substring(0, temp.length() - 3);
                }
                mFilterVisisibility.setText(temp);
                mFilterVisisibility.setVisibility(View.VISIBLE);
                mRemoveAllFilters.setVisibility(View.VISIBLE);
            } else {
                mFilterVisisibility.setVisibility(View.GONE);
                mRemoveAllFilters.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mListOfQuestion is package-visible and edited directly by the fragment, which then calls
     * notifyDataSetChanged itself.
     */
    protected class AdapterPost extends RecyclerView.Adapter<AdapterPost.PostHolder> {
        ArrayList<QuestionDetailed> mListOfQuestion = new ArrayList<>();
        private final LayoutInflater mLayoutInflater;
        /**
         * Taken from the host activity when the adapter is built in onViewCreated, and used for
         * colors and date formatting.
         */
        private final Context mContext = getActivity();


        public AdapterPost(final Context context,
                           final ArrayList<QuestionDetailed> listOfQuestion) {
            this.mListOfQuestion = listOfQuestion;
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        /**
         * Precondition: the list is not empty. The last loaded item's UpdateDate is the paging
         * cursor.
         */
        public String getCurrentOldestPost() {
            return mListOfQuestion.get(mListOfQuestion.size() - 1).UpdateDate;
        }

        @Override
        public PostHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // Drawer mode uses its own row layout; onBindViewHolder touches tags, body and view
            // count only outside drawer mode.
            if (!mIsDrawer) {
                View rootCardViewCours = mLayoutInflater.inflate(R.layout.cellule_adapter_forum_post, parent, false);
                return new PostHolder(rootCardViewCours);
            }
            View rootCardViewCours = mLayoutInflater.inflate(R.layout.cellule_adapter_reader_forum_post, parent, false);
            return new PostHolder(rootCardViewCours);
        }

        @Override
        public void onBindViewHolder(final PostHolder holder, final int position) {
            // The empty check guards get(position) while the list is being cleared.
            if (!mListOfQuestion.isEmpty()) {
                final QuestionDetailed question = mListOfQuestion.get(position);
                holder.mId = question.Id;
                if (!mIsDrawer) {
                    if (mListOfQuestion.get(position).Tags != null && !mListOfQuestion.get(position).Tags.isEmpty()) {
                        String mListTags = mListOfQuestion.get(position).Tags;
                        // Example: tags "Java;Android" give "Java > Android > ", cut by two
                        // characters and lowercased to "java > android ".
                        final String[] mSeparatedTag = mListTags.split(";");
                        String clickableThread = "";
                        for (String tag : mSeparatedTag) {
                            clickableThread = clickableThread + tag + " > ";
                        }
                        clickableThread = clickableThread.substring(0, clickableThread.length() - 2);
                        holder.mTags.setText(clickableThread.toLowerCase());
                    }
                    // Line breaks become ". ", so "Hi\r\nthere" shows as "Hi. there"; a \r\n pair
                    // counts as one break.
                    holder.mContentPost.setText(question.Body.replaceAll("\\r?\\n|\\r", ". "));
                    holder.mCounterView.setText(String.valueOf(question.ViewCount));
                }
                holder.mCounterVotes.setText(String.valueOf(question.Score));
                holder.mTitleThread.setText(question.Title);
                // The server's ISO date becomes a timestamp string, which is parsed as a long and
                // formatted for display.
                holder.mDateCreation.setText(UtilDate.getFormattedDate(Long.valueOf(UtilDate.getTimeStampStringFromIsoServer(question.CreationDate, mContext)), mContext));
                holder.mCounterAnswer.setText(String.valueOf(question.AnswersCount));
                holder.mCategory.setText(question.category.code);
                setCategoryColor(holder, question);
                holder.mNameAuthor.setText(question.OwnerUser.pseudo);
                // Internal authors get another color and a "{fa-star}" marker after the name; the
                // color is set on every bind because rows are recycled.
                if (question.OwnerUser.isInterne) {
                    holder.mNameAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.secondaryColor));
                    holder.mNameAuthor.setText(question.OwnerUser.pseudo + "  {fa-star} ");
                } else {
                    holder.mNameAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.blue));
                    holder.mNameAuthor.setText(question.OwnerUser.pseudo);
                }
                if (!mIsDrawer) {
                    // A tap while the filter panel is open only closes it. Otherwise the detail
                    // opens for a result, and onActivityResult copies the new counts back into
                    // this row.
                    holder.mClicableThread.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (mContainerFilter != null && View.VISIBLE == mContainerFilter.getVisibility()) {
                                hideFilterAnimation();
                            } else {
                                Intent intent = new Intent(getActivity(), ForumPostDetailActivity.class);
                                intent.putExtra("id_question", holder.mId);
                                intent.putExtra(IS_FORUM_FORMATEUR, mIsForumFormateur);
                                startActivityForResult(intent, CODE_RESULT_DETAIL_CHANGEMENTS);
                            }
                        }
                    });
                } else {
                    // In drawer mode the detail fragment replaces this one on the back stack.
                    holder.mClicableThread.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (mContainerFilter != null && View.VISIBLE == mContainerFilter.getVisibility()) {
                                hideFilterAnimation();
                            } else {
                                mIsDetailBack = true;
                                getFragmentManager().beginTransaction().replace(R.id.container_activity, ForumPostDetailFragment.newinstance(holder.mId, true, mIsForumFormateur)).addToBackStack(null).commit();
                            }
                        }
                    });
                }
                if (mIsForumFormateur) {
                    setHandledAction(holder, question.mIsHandled, question.Id.toString(), question);
                }
                // A null flag counts as false, so the icon is hidden.
                holder.mCertified.setVisibility(question.IsCertified != null && question.IsCertified ? View.VISIBLE : View.GONE);
                holder.mFavIcon.setVisibility(question.IsFavorited != null && question.IsFavorited ? View.VISIBLE : View.GONE);
                holder.mValidated.setVisibility(question.AcceptedAnswerId == null ? View.GONE : View.VISIBLE);

                //lance la recherche d'elements suivants
                if (getItemCount() - position - INVISIBLE_POST_REMAINED_TO_TO_LAUNCH_RETREIVE_TASK == 0
                        && 20 <= getItemCount()
                        && mIsThereMorePostToRetreive
                        && !mIsRetreivingMorePost) {
                    // Fires exactly when the row 4 from the end is bound, and only with at least
                    // one full page (20) loaded, more available and none on its way. Example:
                    // with 20 items, binding position 16 requests the next page; with 19 items
                    // nothing is requested.
                    mIsRetreivingMorePost = true;
                    retreiveMorePost();
                }
            }
        }

        private void setHandledAction(final PostHolder holder,
                                      boolean isHandled,
                                      final String questionId,
                                      final QuestionDetailed question) {
            holder.mHandled.setVisibility(View.VISIBLE);
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton toggleButton,
                                             final boolean isChecked) {
                    // isShown skips changes made while the row is off screen. The model and
                    // background change before the server answers, and update reverts them if the
                    // call fails.
                    if (holder.mHandled.isShown()) {
                        if (isChecked) {
                            new ObservableTaskForum(mContext, 135, "", questionId, null).addObserver(ForumPostsListFragment.this);
                            holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                            question.mIsHandled = true;
                        } else {
                            question.mIsHandled = false;
                            new ObservableTaskForum(mContext, 136, "", questionId, null).addObserver(ForumPostsListFragment.this);
                            holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.unhandled_post_forum_formateur));
                        }
                    }
                    // Recounts on every change, whether or not a request was sent.
                    displayUnhandledCounterTab();
                }
            };

            // The listener is removed before setChecked so showing the stored state sends no
            // request, and attached again afterwards.
            if (!isHandled) {
                holder.mHandled.setOnCheckedChangeListener(null);
                holder.mHandled.setChecked(false);
                holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.unhandled_post_forum_formateur));
                holder.mHandled.setOnCheckedChangeListener(listener);
            } else {
                holder.mHandled.setOnCheckedChangeListener(null);
                holder.mHandled.setChecked(true);
                holder.mContainer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));

                holder.mHandled.setOnCheckedChangeListener(listener);
            }
        }

        private void setCategoryColor(PostHolder holder, final QuestionDetailed question) {
            // Only these category ids get a background color; other ids leave the background
            // unchanged.
            switch (question.category.id) {
                case 4:
                    holder.mCategory.setBackgroundColor(Color.parseColor("#ffe57300"));
                    break;
                case 6:
                    holder.mCategory.setBackgroundColor(Color.parseColor("#ff9b9a88"));
                    break;
                case 8:
                    holder.mCategory.setBackgroundColor(Color.parseColor("#ff7a2218"));
                    break;
                case 19:
                    holder.mCategory.setBackgroundColor(Color.parseColor("#ff1F6787"));
                    break;
                case 20:
                    holder.mCategory.setBackgroundColor(Color.parseColor("#ff329599"));
                    break;
                case 21:
                    holder.mCategory.setBackgroundColor(Color.parseColor("#ffb0cdff"));
                    break;
            }
        }

        @Override
        public long getItemId(final int position) {
            // Unboxes the question's Integer Id.
            return mListOfQuestion.get(position).Id;
        }


        @Override
        public int getItemCount() {
            return mListOfQuestion.size();
        }


        public class PostHolder extends RecyclerView.ViewHolder {

            final TextView mTags, mTitleThread, mCounterView, mContentPost, mDateCreation, mNameAuthor, mCounterVotes, mCounterAnswer, mCategory;
            final ImageView mFavIcon, mValidated, mCertified;
            final View mClicableThread;
            final View mContainer;
            final Switch mHandled;
            /**
             * Id of the bound question, set on each bind and read by the click listeners.
             */
            int mId;

            public PostHolder(final View rootCardViewCours) {
                super(rootCardViewCours);
                mClicableThread = rootCardViewCours;
                mTags = rootCardViewCours.findViewById(R.id.tv_activity_forum_tag);
                mTitleThread = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_title);
                mCounterView = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_view_counter);
                mContentPost = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_content);
                mDateCreation = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_date);
                mNameAuthor = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_author);
                mCounterVotes = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_score);
                mCounterAnswer = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_question_counter_answer);
                mCategory = rootCardViewCours.findViewById(R.id.tv_cell_adapter_forum_category);
                mFavIcon = rootCardViewCours.findViewById(R.id.iv_forum_fav);
                mValidated = rootCardViewCours.findViewById(R.id.iv_forum_validated);
                mCertified = rootCardViewCours.findViewById(R.id.iv_forum_cetified);
                mContainer = rootCardViewCours.findViewById(R.id.container);
                mHandled = rootCardViewCours.findViewById(R.id.toggle_handled);
            }
        }

        /**
         * Linear search by id. questionId must parse as an integer; null is returned when no
         * loaded post has that id.
         */
        public Integer getPosition(final String questionId) {
            for (int i = 0; i < mListOfQuestion.size(); i++) {
                if (Objects.equals(mListOfQuestion.get(i).Id, Integer.valueOf(questionId))) {
                    return i;
                }
            }
            return null;
        }
    }

    @Override
    public void isConnected() {

    }

    @Override
    public void notConnected() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail result copies score, views, answer count and handled state into every row with
        // the same id.
        if (requestCode == CODE_RESULT_DETAIL_CHANGEMENTS && data != null) {

            QuestionDetailed questionDetailed = (QuestionDetailed) data.getExtras().getSerializable("questionDetailed");
            if (mAdapter != null) {
                for (int i = 0; i < mAdapter.mListOfQuestion.size(); i++) {
                    if (mAdapter.mListOfQuestion.get(i).Id.equals(questionDetailed.Id)) {
                        mAdapter.mListOfQuestion.get(i).Score = questionDetailed.Score;
                        mAdapter.mListOfQuestion.get(i).ViewCount = questionDetailed.ViewCount;
                        mAdapter.mListOfQuestion.get(i).AnswersCount = questionDetailed.AnswersCount;
                        mAdapter.mListOfQuestion.get(i).mIsHandled = questionDetailed.mIsHandled;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

        } else if (requestCode == CODE_RESULT_NEW_THREAD) {
            // A new-post result reloads from the first page with the current filters, whatever the
            // result code.
            searchNow();
        }
    }

    ForumPostsListFragment getInstance() {
        return this;
    }
}
