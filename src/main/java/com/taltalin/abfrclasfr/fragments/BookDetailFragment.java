/*
 * Shows one audiobook in three tabbed panels (listen, description and chapter list) and drives
 * playback through a bound MusicService. onCreate reads the book id, then onCreateView either
 * restores a saved Book or asks Volley for its JSON, which onResponse parses with Gson before
 * populateViews fills the panels. The service is bound in onStart, and the book and the service
 * can arrive in either order: each callback checks for the other and wires up the service,
 * listener and MediaController. The playing chapter index is kept in indexPlayingChapter, saved
 * per book in preferences and used to resume.
 */
package com.taltalin.abfrclasfr.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.adapters.ChapterListAdapter;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.model.Chapter;
import com.taltalin.abfrclasfr.services.MusicService;
import com.taltalin.abfrclasfr.singleton.StateSingleton;
import com.taltalin.abfrclasfr.singleton.VolleySingleton;
import com.taltalin.abfrclasfr.util.BooksHelper;
import com.taltalin.abfrclasfr.util.Functions;
import com.taltalin.abfrclasfr.util.LogHelper;
import com.taltalin.abfrclasfr.util.PreferencesHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Acts as its own Volley callback, tab listener, chapter-click listener, the MediaController's
 * player, and the service's track listener, so every event lands in this one instance.
 */
public class BookDetailFragment extends Fragment implements Response.Listener<String>, Response.ErrorListener, TabLayout.OnTabSelectedListener, ChapterListAdapter.ClickListener, MediaController.MediaPlayerControl, MusicService.TrackChangeListener {
    /**
     * Argument keys read in onCreate; the other three are read only when ARG_ITEM_ID is present.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_ITEM_TITLE = "item_title";
    public static final String ARG_ITEM_NOW_PLAYING_TRACK = "item_now_playing_track";
    public static final String ARG_ITEM_IS_DEFAULT_FRAGMENT = "item_is_default_fragment";

    /**
     * Saved-state keys, written in onSaveInstanceState and read back in onCreateView rather than
     * onCreate.
     */
    public static final String KEY_BOOK = "key_book";
    public static final String KEY_MUSIC_BOUND = "key_music_bound";
    public static final String KEY_INDEX_PLAYING = "key_index_playing";
    public static final String KEY_FIRST_START = "key_first_start";

    MediaController mediaController;
    ImageLoader mImageLoader;

    TabLayout mTabLayout;
    View rootView;
    /**
     * Self-reference for the anonymous ServiceConnection, where "this" would mean the connection.
     */
    private BookDetailFragment bookDetailFragment;

    ChapterListAdapter mAdapter;

    Book mBook;
    Chapter mCurrentChapter;
    /**
     * Index into mBook.getChapters(); populateViews resets it to 0 when it is past the end of the
     * list.
     */
    int indexPlayingChapter = 0;
    private MusicService audioService;
    private Intent playIntent;
    /**
     * Becomes true on the first service connection and is saved across recreation, so a later
     * connection knows it is a reconnect.
     */
    private boolean musicBound = false;
    /**
     * Stays -1 unless the fragment was opened from the now-playing notification; a value of 0 or
     * more is that chapter index, which blocks autoplay and overrides the last chapter read.
     */
    private int currentTrackOnNotificationClick = -1;
    /**
     * Lets autoplay fire once; cleared after it plays and saved, so a recreated fragment does not
     * play again.
     */
    private boolean mFirstStart = true;
    private boolean mIsDefaultFragment = false;

    private String mTitle;
    private long id;

    public BookDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, or getArguments() returns null here.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mTitle = getArguments().getString(ARG_ITEM_TITLE);
            id = getArguments().getLong(ARG_ITEM_ID);
            currentTrackOnNotificationClick = getArguments().getInt(ARG_ITEM_NOW_PLAYING_TRACK, -1);
            mIsDefaultFragment = getArguments().getBoolean(ARG_ITEM_IS_DEFAULT_FRAGMENT, false);
        }

        // A missing or empty title replaces both the title and the id with resource defaults, even
        // when an id was passed.
        if(mTitle == null || mTitle.equals("")){
            mTitle = getString(R.string.default_fragment_detail_title);
            id = getResources().getInteger(R.integer.default_fragment_detail_id);
        }

        bookDetailFragment = this;
        mImageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onAudioStarted reads this flag, so the controller pops up only while the detail screen
        // is the visible one.
        StateSingleton.getInstance().setVisibleFragment(StateSingleton.FRAGMENT_DETAIL);
    }

    @Override
    public void onPause() {
        super.onPause();

        VolleySingleton.getInstance().getRequestQueue().cancelAll(StringRequest.class);

        if(mediaController != null)
            mediaController.hide();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds only once per instance because playIntent stays set; onDestroy unbinds.
        if(playIntent == null) {
            playIntent = new Intent(getContext(), MusicService.class);
            getContext().bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_MUSIC_BOUND, musicBound);
        // Book must be Parcelable for this to work; a null book is saved as null.
        outState.putParcelable(KEY_BOOK, mBook);
        outState.putInt(KEY_INDEX_PLAYING, indexPlayingChapter);
        outState.putBoolean(KEY_FIRST_START, mFirstStart);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_book_detail, container, false);

        // Must follow the inflate, because setUpTabs looks up views in rootView.
        setUpTabs();

        // On restore no request is made, so a book that was still null when saved leaves the
        // panels empty.
        if(savedInstanceState != null){
            mFirstStart = savedInstanceState.getBoolean(KEY_FIRST_START, false);
            musicBound = savedInstanceState.getBoolean(KEY_MUSIC_BOUND, false);
            mBook = savedInstanceState.getParcelable(KEY_BOOK);
            indexPlayingChapter = savedInstanceState.getInt(KEY_INDEX_PLAYING, -1);

            populateViews();
        } else {
            requestChapterList();
        }

        // A notification track overrides only an index below 1; a restored 0 with notification
        // track 3 becomes 3.
        if(indexPlayingChapter < 1 && currentTrackOnNotificationClick != -1){
            indexPlayingChapter = currentTrackOnNotificationClick;
        }

        return rootView;
    }

    private void setUpTabs() {
        mTabLayout = (TabLayout)rootView.findViewById(R.id.tabs);

        mTabLayout.setTabMode(TabLayout.MODE_FIXED);

        mTabLayout.setTabTextColors(getResources().getColor(R.color.icons), getResources().getColor(R.color.accent));

        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_headphones_a));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_information));
        mTabLayout.addTab(mTabLayout.newTab().setIcon(R.drawable.ic_format_list_bulleted));

        mTabLayout.setOnTabSelectedListener(this);
    }

    /**
     * Builds urlBaseBook?pass=…&id=… and sends a GET whose result reaches onResponse or
     * onErrorResponse on this fragment.
     */
    private void requestChapterList() {

        if(Functions.connectionAvailable(getContext())) {
            Uri baseUri = Uri.parse(getString(R.string.urlBaseBook));
            Uri.Builder uriBuilder = baseUri.buildUpon();

            uriBuilder.appendQueryParameter("pass", getString(R.string.urlPass));
            uriBuilder.appendQueryParameter("id", "" + id);

            String url = uriBuilder.build().toString();

            StringRequest request = new StringRequest(Request.Method.GET, url, this, this);

            VolleySingleton.getInstance().getRequestQueue().add(request);

        } else {
            Toast.makeText(getContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            // In single-pane mode the detail screen has its own activity, so it is closed; in
            // two-pane mode the list stays usable.
            if(!StateSingleton.getInstance().isTwopane())
                getActivity().finish();
        }

    }

    private void populateViews() {

        // Null until a response parses, or after a parse failure.
        if(mBook == null)
            return;

        String title = mBook.getTitle();
        ((TextView)rootView.findViewById(R.id.listen_title)).setText(title);

        // Author text is "first last", with " (year)" added only for a year that is not null,
        // empty or "0"; year "0" gives just "A B".
        String author = mBook.getFirst_name()+" "+mBook.getLast_name();

        String year = mBook.getCopyright_year();

        if(year != null && !year.equals("") && !year.equals("0"))
            author +=  " ("+year+")";

        ((TextView)rootView.findViewById(R.id.listen_author)).setText(author);

        // An index past the chapter list, such as a stale saved chapter, falls back to the first.
        if (indexPlayingChapter >= mBook.getChapters().size()) indexPlayingChapter = 0;
        // The chapter list must not be empty, since even the fallback index 0 is read.
        mCurrentChapter = mBook.getChapters().get(indexPlayingChapter);
        ((TextView)rootView.findViewById(R.id.listen_chap_name)).setText(mCurrentChapter.getChapter());

        NetworkImageView listenBookCover = (NetworkImageView)rootView.findViewById(R.id.listen_book_cover);

        listenBookCover.setImageUrl(mBook.getUrl_thumbnail(), mImageLoader);

        rootView.findViewById(R.id.fragment_listen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the listen panel shows the controller again for 50000 ms.
                if (mediaController != null)
                    mediaController.show(50000);
            }
        });


            /* Populate Description View*/
        ((TextView)rootView.findViewById(R.id.desc_title)).setText(title);
        ((TextView)rootView.findViewById(R.id.desc_author)).setText(author);

        ((TextView)rootView.findViewById(R.id.desc_description)).setText(Html.fromHtml(mBook.getDescription()));

        NetworkImageView descBookCover = (NetworkImageView)rootView.findViewById(R.id.desc_book_cover);
        descBookCover.setImageUrl(mBook.getUrl_thumbnail(), mImageLoader);

        // When opened from the notification, marks the chapter active with the same
        // deactivate/activate pair that playChapter and onTrackChanged use.
        if(currentTrackOnNotificationClick >= 0){
            BooksHelper.deactivateChapters(mBook);
            BooksHelper.activateChapter(mBook, mCurrentChapter.getId());
        }


            /* Populate Episodes View*/
        RecyclerView recyclerChaptersList;
        recyclerChaptersList = (RecyclerView)rootView.findViewById(R.id.recycler_chapter_list);
        recyclerChaptersList.setHasFixedSize(true);

        // The adapter is built over the book's own chapter list, so the activation changes show
        // once notifyDataSetChanged runs.
        mAdapter = new ChapterListAdapter(getContext(), mBook.getChapters());
        mAdapter.setClickListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerChaptersList.setLayoutManager(layoutManager);
        recyclerChaptersList.setAdapter(mAdapter);

        // Autoplay needs the preference on, the first start, not the default fragment and no
        // notification track. If the service is not bound yet, playChapter only updates the UI,
        // and onServiceConnected plays the chapter once mFirstStart is false.
        if(PreferencesHelper.getConfigSetting(getContext(), "pref_autoplay") && mFirstStart && !mIsDefaultFragment && currentTrackOnNotificationClick == -1) {
            playChapter(indexPlayingChapter);
            mFirstStart = false;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.e("error "+error);
        // The application context, as the fragment may be gone when the error arrives.
        Toast.makeText(MyApplication.getAppContext(), R.string.error_loading, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(String response) {

        try {
            Gson gson = new Gson();
            // If parsing throws, mBook keeps its previous value, usually null.
            mBook = gson.fromJson(response, Book.class);

            // The service may already be bound; otherwise onServiceConnected hands over the book
            // later.
            if(audioService != null) {
                audioService.setBook(mBook);
                audioService.setTrackChangeListener(this);

                if(currentTrackOnNotificationClick >= 0){
                    audioService.showNotification();
                }

                setUpMediaController();
            }

            if(currentTrackOnNotificationClick >= 0) {
                indexPlayingChapter = currentTrackOnNotificationClick;
            } else {
                // Resumes at the chapter that playChapter last stored for this book's id.
                indexPlayingChapter = PreferencesHelper.getLastChapterRead(getContext(), mBook.getId_librivox());
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_loading, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_loading, Toast.LENGTH_SHORT).show();
        }

        // Runs after a failure too, where the null-book check makes it return early.
        populateViews();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // Positions follow the order in which setUpTabs added the tabs.
        switch (tab.getPosition()) {
            case 0:
                showListenView();
                break;
            case 1:
                showDescriptionview();
                break;
            case 2:
                showEpisodesView();
                break;
        }
    }

    /**
     * Each show method makes one panel visible and gives only the selected tab its "_a" icon.
     */
    private void showListenView() {
        rootView.findViewById(R.id.fragment_listen).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.fragment_description).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.recycler_chapter_list).setVisibility(View.INVISIBLE);

        // The controller is shown only on the listen tab and hidden on the other two.
        if(mediaController != null)
            mediaController.show(50000);

        mTabLayout.getTabAt(0).setIcon(R.drawable.ic_headphones_a);
        mTabLayout.getTabAt(1).setIcon(R.drawable.ic_information);
        mTabLayout.getTabAt(2).setIcon(R.drawable.ic_format_list_bulleted);
    }

    private void showDescriptionview() {
        rootView.findViewById(R.id.fragment_listen).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.fragment_description).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.recycler_chapter_list).setVisibility(View.INVISIBLE);

        if(mediaController != null)
            mediaController.hide();

        mTabLayout.getTabAt(0).setIcon(R.drawable.ic_headphones);
        mTabLayout.getTabAt(1).setIcon(R.drawable.ic_information_a);
        mTabLayout.getTabAt(2).setIcon(R.drawable.ic_format_list_bulleted);
    }

    private void showEpisodesView() {
        rootView.findViewById(R.id.fragment_listen).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.fragment_description).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.recycler_chapter_list).setVisibility(View.VISIBLE);

        if(mediaController != null)
            mediaController.hide();

        mTabLayout.getTabAt(0).setIcon(R.drawable.ic_headphones);
        mTabLayout.getTabAt(1).setIcon(R.drawable.ic_information);
        mTabLayout.getTabAt(2).setIcon(R.drawable.ic_format_list_bulleted_a);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onItemClicked(int position) {
        playChapter(position);
    }

    private void playChapter(int position) {

        try {
            // A position out of range retries with 0.
            mCurrentChapter = mBook.getChapters().get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();

            playChapter(0);
            return;
        }

        BooksHelper.deactivateChapters(mBook);
        BooksHelper.activateChapter(mBook, mCurrentChapter.getId());
        // mAdapter exists only after populateViews has run past its null-book check.
        mAdapter.notifyDataSetChanged();

        ((TextView)rootView.findViewById(R.id.listen_chap_name)).setText(mCurrentChapter.getChapter());

        // Without a service, only the UI and the saved chapter change.
        if(audioService != null) {
            audioService.setSong(position);
            audioService.play();
        }

        indexPlayingChapter = position;

        // onResponse reads this value on the next open so the book resumes here.
        PreferencesHelper.setLastChapterRead(getContext(), mBook.getId_librivox(), indexPlayingChapter);
    }

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Local binder pattern: the service is in this process, so the cast gives direct
            // access to it.
            MusicService.MyBinder binder = (MusicService.MyBinder) service;
            //get service
            audioService = binder.getService();

            // The book arrived before the service, so it is handed over here instead of in
            // onResponse.
            if(mBook != null) {
                audioService.setBook(mBook);
                audioService.setTrackChangeListener(bookDetailFragment);
                setUpMediaController();
                // The book came first, so autoplay found no service: play its chapter now.
                if (!mFirstStart && !musicBound)
                    playChapter(indexPlayingChapter);
            }

            // True here means a reconnect after recreation, so the notification is restarted.
            if (musicBound) {
                audioService.stopNotification();
                audioService.showNotification();
            }

            musicBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService.
            musicBound = false;
        }
    };

    private void setUpMediaController() {

        // A new controller on each call, anchored to the listen panel, with this fragment as its
        // player.
        mediaController = new MediaController(getContext());

        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(rootView.findViewById(R.id.fragment_listen));
        mediaController.setEnabled(true);
    }

    @Override
    public void start() {
        if (audioService != null)
            audioService.start();
    }

    @Override
    public void pause() {

        if (audioService != null)
            audioService.pause();
    }

    @Override
    public int getDuration() {

        // Reports 0 while the service or its player is missing or throws.
        try {
            return audioService.getMediaPlayer().getDuration();
        } catch (Exception e){
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Falls back to 0 while the service or its player is missing or throws.
        int currentPosition = 0;
        try {
            currentPosition = audioService.getMediaPlayer().getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentPosition;
    }

    @Override
    public void seekTo(int position) {
        audioService.getMediaPlayer().seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        try {
            return audioService.getMediaPlayer().isPlaying();
        } catch (Exception e){
            return false;
        }
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onDestroy() {
        try {
            // unbindService throws if no binding exists; that is swallowed so destruction goes on.
            getContext().unbindService(musicConnection);
        } catch (Exception e){

        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onTrackChanged(int newPosition) {
        // newPosition comes from the service and is used unchecked as a chapter index.
        mCurrentChapter = mBook.getChapters().get(newPosition);

        indexPlayingChapter = newPosition;

        BooksHelper.deactivateChapters(mBook);
        BooksHelper.activateChapter(mBook, mCurrentChapter.getId());
        mAdapter.notifyDataSetChanged();

        ((TextView)rootView.findViewById(R.id.listen_chap_name)).setText(mCurrentChapter.getChapter());
    }

    /**
     * Not part of MediaPlayerControl; stops the service when one is bound.
     */
    public void stop() {
        if (audioService != null)
            audioService.stop();
    }

    @Override
    public void onAudioStarted() {
        // Pops the controller up only in single-pane mode, with this screen visible, on KitKat or
        // later, and while the activity is running.
        if(mediaController != null && !StateSingleton.getInstance().isTwopane() &&
                (StateSingleton.getInstance().getVisibleFragment() == StateSingleton.FRAGMENT_DETAIL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Functions.isActivityRunning(getActivity())))
            mediaController.show(50000);
    }
}
