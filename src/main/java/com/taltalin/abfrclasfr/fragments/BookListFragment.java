/*
 * Shows the book list in a RecyclerView whose adapter and book data live in BooksSingleton, so
 * this fragment only wires views to that shared adapter and changes its filters. Three floating
 * buttons switch between all books, favorites and a text search, each of which sets the adapter's
 * favorites flag and search query, recalculates its filters and refreshes it. Scrolling moves a
 * fast-scroll handle and hides or shows the button menu. Taps on a row's favorite icon toggle the
 * favorite in memory and in preferences, and other taps are passed to the host activity through
 * the Callbacks interface.
 */
package com.taltalin.abfrclasfr.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.activities.SplashActivity;
import com.taltalin.abfrclasfr.adapters.BookListAdapterHeaders;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.singleton.BooksSingleton;
import com.taltalin.abfrclasfr.singleton.StateSingleton;
import com.taltalin.abfrclasfr.util.BooksHelper;
import com.taltalin.abfrclasfr.util.Functions;
import com.taltalin.abfrclasfr.util.LogHelper;
import com.taltalin.abfrclasfr.util.PreferencesHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class BookListFragment extends Fragment implements BookListAdapterHeaders.ClickListener, View.OnClickListener {

    private static final String ARG_BOOK_LIST = "arg_book_list";
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * No-op Callbacks used whenever no activity is attached, so that a row tap arriving then calls
     * nothing instead of hitting a null reference.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(long itemId, String title) {}
    };
    View mBar;
    View mHandle;
    View rootView;
    FloatingActionButton fabAll;
    FloatingActionButton fabFav;
    FloatingActionButton fabSearch;
    FloatingActionsMenu fam;
    TextView tvNoFav;
    private Callbacks mCallbacks = sCallbacks;
    /**
     * Starts as INVALID_POSITION; onSaveInstanceState writes it only when it holds some other
     * value.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * True while the button menu is shown or is animating into view. The scroll listener checks it
     * so that a run of scroll events in one direction starts the hide or show animation only once,
     * not on every event.
     */
    boolean famVisiable = true;

    public BookListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as famVisiable and
        // mCallbacks survive, while onCreateView still inflates new views and looks them up again.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records in the shared state that the list fragment is the one now on screen.
        StateSingleton.getInstance().setVisibleFragment(StateSingleton.FRAGMENT_LIST);

        // Favorites can change while this fragment is paused, so each book's flag is reloaded from
        // preferences on resume, keyed by its LibriVox id.
        for (Book book : BooksSingleton.getInstance().getBooksList()) {
                book.setFavorite(PreferencesHelper.isFavorite(getContext(), book.getId_librivox()));
                BooksSingleton.getInstance().getAdapter().notifyDataSetChanged();
        }

        // The sorting preference defaults to "0" and comes back as an int; the adapter is
        // re-sorted only when it differs from the adapter's current sorting, so a resume with no
        // settings change leaves the order as it is.
        int sorting = PreferencesHelper.getConfigSetting(getContext(), "prefs_sorting", "0");
        if (sorting != BooksSingleton.getInstance().getAdapter().getSorting()) {
            LogHelper.i("CAMBIO!!! ");
            BooksSingleton.getInstance().getAdapter().setSorting(sorting);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the expanded button menu so it is not left open when the fragment comes back.
        if (fam.isExpanded()) fam.collapse();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_list, container, false);

        // setUpFabs and setUpFastScroll assign fam, mBar and mHandle, which the scroll listener
        // installed by setUpRecyclerView reads on every scroll event.
        setUpFabs();
        setUpFastScroll();
        setUpRecyclerView();
        setUpSearchBar();

        return rootView;
    }

    private void setUpFastScroll() {
        mBar = rootView.findViewById(R.id.scroll_bar);
        mHandle = rootView.findViewById(R.id.scroll_handle);
    }

    private void setUpFabs() {
        fam = (FloatingActionsMenu) rootView.findViewById(R.id.fab_new);
        fabAll = (FloatingActionButton) rootView.findViewById(R.id.fab_all);
        fabFav = (FloatingActionButton) rootView.findViewById(R.id.fab_favorites);
        fabSearch = (FloatingActionButton) rootView.findViewById(R.id.fab_search);
        tvNoFav = (TextView) rootView.findViewById(R.id.tv_no_favs);

        fabAll.setOnClickListener(this);
        fabFav.setOnClickListener(this);
        fabSearch.setOnClickListener(this);
    }

    private void setUpSearchBar() {
        final EditText et = (EditText) rootView.findViewById(R.id.input_search);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is read on every keystroke and applied to the shared adapter at once.
                String query = s.toString();

                BookListAdapterHeaders adapter = BooksSingleton.getInstance().getAdapter();
                if (adapter != null) {
                    // Only queries of two or more characters filter the list: typing "a" clears
                    // the query and shows everything, while "ab" is passed on as the search query.
                    // Either way favorites mode is turned off, so a search always runs over all
                    // books.
                    if (query.length() > 1) {
                        adapter.setFavorites(false);
                        adapter.setSearchQuery(query);
                    } else {
                        adapter.setFavorites(false);
                        adapter.setSearchQuery("");
                    }
                    // Filters must be recalculated before notifying, or the list would redraw from
                    // the old filtered data.
                    adapter.recalculateFilters();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement Callbacks, since row taps are passed to it; attaching to any
        // other activity fails here with an IllegalStateException.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Goes back to the no-op callbacks so the detached activity is not called.
        mCallbacks = sCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    private void setUpRecyclerView() {
        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_book_list);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // which happens often here as filters are applied.
        recyclerView.setHasFixedSize(true);
        try {
            // If the singleton has no adapter yet, this call throws NullPointerException; the
            // catch then opens SplashActivity and finishes the host activity.
            BooksSingleton.getInstance().getAdapter().setClickListener(this);
        } catch (NullPointerException e) {
            // No adapter yet: restart from the splash screen
            startActivity(new Intent(getActivity(), SplashActivity.class));
            getActivity().finish();
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        // The fast scroller follows this RecyclerView; its handle is also moved explicitly by the
        // scroll listener below.
        fastScroller.setRecyclerView(recyclerView);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll closes an open button menu.
                if (fam.isExpanded()) fam.collapse();

                // The handle can travel from the bar's top to the bar's bottom minus the handle
                // height. For example, a bar at y=100 with height 500 and a 50-pixel handle gives
                // bounds 100 to 550, so the handle never runs past the bar's end.
                final VerticalScrollBoundsProvider boundsProvider = new VerticalScrollBoundsProvider(
                        mBar.getY(),
                        mBar.getY() + mBar.getHeight() - mHandle.getHeight());

                // Converts the list's current scroll position into a progress value within those
                // bounds, which moveHandleToPosition then uses to place the handle.
                final float scrollProgress = new VerticalLinearLayoutManagerScrollProgressCalculator(boundsProvider).calculateScrollProgress(recyclerView);

                fastScroller.moveHandleToPosition(scrollProgress);

                // A positive dy means content moving up as the user scrolls down; the menu is
                // hidden only if it is currently shown.
                if (dy > 0 && famVisiable) {
                    // Scrolling down
                    Animation animHide = AnimationUtils.loadAnimation(getContext(), R.anim.fam_hide);
                    animHide.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Visibility is set to GONE only when the hide animation ends, so the
                            // animation plays before the menu disappears.
                            fam.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    fam.startAnimation(animHide);
                    famVisiable = false;
                    fam.collapse();

                } else if (dy < 0 && !famVisiable) {
                    // Scroling up
                    Animation animShow = AnimationUtils.loadAnimation(getContext(), R.anim.fam_show);
                    animShow.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Marks the menu VISIBLE again when the show animation finishes.
                            fam.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    fam.startAnimation(animShow);
                    famVisiable = true;
                }
            }
        });

        fastScroller.setSectionIndicator((SectionTitleIndicator) rootView.findViewById(R.id.fast_scroller_section_title_indicator));
        // The adapter is the shared one from BooksSingleton, so filters and favorites set anywhere
        // apply to this list.
        recyclerView.setAdapter(BooksSingleton.getInstance().getAdapter());
    }

    @Override
    public void onItemClicked(int id, int viewId) {
        // id is the book id given by the adapter and is looked up in the shared book list.
        Book book = BooksHelper.findBookById(BooksSingleton.getInstance().getBooksList(), id);
        // A tap on the favorite icon toggles the book's flag both in memory and in preferences, so
        // the next onResume reloads the same value; it then refreshes the list and shows a short
        // toast.
        if (viewId == R.id.item_fav) {
            if (book.isFavorite()) {
                book.setFavorite(false);
                PreferencesHelper.setFavorite(getContext(), book.getId_librivox(), false);
                BooksSingleton.getInstance().getAdapter().notifyDataSetChanged();
                Toast.makeText(getContext(), R.string.fav_off, Toast.LENGTH_SHORT).show();
            } else {
                book.setFavorite(true);
                PreferencesHelper.setFavorite(getContext(), book.getId_librivox(), true);
                BooksSingleton.getInstance().getAdapter().notifyDataSetChanged();
                Toast.makeText(getContext(), R.string.fav_on, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other tap on a row hands the book's LibriVox id and title to the host activity.
            mCallbacks.onItemSelected(book.getId_librivox(), book.getTitle());
        }
    }

    private enum State {ALL, FAVORITES, SEARCH}

    @Override
    public void onClick(View v) {
        // Maps each floating button to the list mode it selects; clicks from other views are
        // ignored.
        switch (v.getId()) {
            case R.id.fab_all:
                setState(State.ALL);
                break;
            case R.id.fab_favorites:
                setState(State.FAVORITES);
                break;
            case R.id.fab_search:
                setState(State.SEARCH);
                break;
            default:
                break;
        }
    }

    private void setState(State state) {
        LogHelper.d("setState " + state);
        // Each case sets the adapter's favorites flag and search query, then recalculates filters
        // before notifying.
        switch (state) {
            case ALL:
                rootView.findViewById(R.id.input_layout_search).setVisibility(View.GONE);
                BooksSingleton.getInstance().getAdapter().setFavorites(false);
                BooksSingleton.getInstance().getAdapter().setSearchQuery("");
                BooksSingleton.getInstance().getAdapter().recalculateFilters();
                tvNoFav.setVisibility(View.GONE);
                BooksSingleton.getInstance().getAdapter().notifyDataSetChanged();
                Functions.hideKeyboard(getContext(), rootView);
                fam.collapse();
                break;
            case FAVORITES:
                rootView.findViewById(R.id.input_layout_search).setVisibility(View.GONE);
                BooksSingleton.getInstance().getAdapter().setFavorites(true);
                BooksSingleton.getInstance().getAdapter().setSearchQuery("");
                BooksSingleton.getInstance().getAdapter().recalculateFilters();
                // Reads the item count after recalculateFilters, so it counts favorites only; when
                // there are none, the "no favorites" text is shown in place of the empty list.
                if (BooksSingleton.getInstance().getAdapter().getItemCount() > 0)
                    tvNoFav.setVisibility(View.GONE);
                else tvNoFav.setVisibility(View.VISIBLE);
                BooksSingleton.getInstance().getAdapter().notifyDataSetChanged();
                Functions.hideKeyboard(getContext(), rootView);
                fam.collapse();
                break;
            case SEARCH:
                // Search mode shows the input field and clears it; clearing the text also fires
                // onTextChanged, which applies the same empty query. Unlike the other modes, the
                // keyboard is left open for typing.
                rootView.findViewById(R.id.input_layout_search).setVisibility(View.VISIBLE);
                // Limpiar el campo de búsqueda
                ((EditText) rootView.findViewById(R.id.input_search)).setText("");
                // Resetear las listas (favoritos = false)
                BooksSingleton.getInstance().getAdapter().setFavorites(false);
                // Resetear searchQuery
                BooksSingleton.getInstance().getAdapter().setSearchQuery("");
                BooksSingleton.getInstance().getAdapter().recalculateFilters();
                tvNoFav.setVisibility(View.GONE);
                // Mostrar todo.
                BooksSingleton.getInstance().getAdapter().notifyDataSetChanged();
                fam.collapse();
                break;
        }
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(long id, String title);
    }
}
