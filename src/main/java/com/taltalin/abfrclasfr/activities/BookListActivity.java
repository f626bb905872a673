/*
 * Hosts the book list and, depending on StateSingleton's two-pane flag, either shows book details
 * in a side container in landscape or opens BookDetailActivity in portrait. A selection from
 * BookListFragment, a book id from the launch intent, or a later intent delivered to onNewIntent
 * all go through goToBookDetail, which carries the current now-playing track to the detail screen.
 * In onStart it binds to MusicService and keeps the binder's service, so onDestroy can stop
 * playback or the media notification and unbind. It also handles ads, the rate-me prompt, an exit
 * confirmation and opening a URL passed in the launch intent.
 */
package com.taltalin.abfrclasfr.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.fragments.BookDetailFragment;
import com.taltalin.abfrclasfr.fragments.BookListFragment;
import com.taltalin.abfrclasfr.receivers.MediaNotificationManager;
import com.taltalin.abfrclasfr.services.MusicService;
import com.taltalin.abfrclasfr.singleton.BooksSingleton;
import com.taltalin.abfrclasfr.singleton.StateSingleton;
import com.taltalin.abfrclasfr.util.BooksHelper;
import com.taltalin.abfrclasfr.util.Functions;
import com.taltalin.abfrclasfr.util.LogHelper;
import com.taltalin.abfrclasfr.util.PreferencesHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

public class BookListActivity extends AppCompatActivity implements BookListFragment.Callbacks {

    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Runs the delayed interstitial check, so onPause can drop it.
     */
    private final Handler handler = new Handler();
    //control audio
    private int nowPlayingTrack = -1;
    /**
     * Set asynchronously once the binding connects, so it can still be null during early lifecycle
     * calls and in onDestroy.
     */
    private MusicService audioService;
    private Intent playIntent;
    /**
     * Book to open on launch; 0, the default when the extra is absent, means no book.
     */
    private int goto_book = 0;
    /**
     * getStringExtra returns null when the extra is absent, so this can be null despite the empty
     * initial value.
     */
    private String goto_url = "";

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {

        // Only valid for the in-process binder MusicService returns; another binder type would
        // make the cast fail.
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MyBinder binder = (MusicService.MyBinder) service;
            //get service
            audioService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);

        this.goto_book = getIntent().getIntExtra("goto_book", 0);
        this.goto_url = getIntent().getStringExtra("goto_url");

        setUpActionBar();

        if (StateSingleton.getInstance().isTwopane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // In two-pane mode a launch book is opened by launchDefaultDetailFragment, so the
            // single-pane branch below skips it.
            launchDefaultDetailFragment();

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // In single-pane mode a launch book opens BookDetailActivity immediately, on top of the
        // list.
        if (!StateSingleton.getInstance().isTwopane() && this.goto_book > 0) {
            Log.d("midebug", "BookListActivity book_id " + this.goto_book);
            String title = BooksHelper.findBookById(BooksSingleton.getInstance().getBooksList(), this.goto_book).getTitle();
            Log.d("midebug", "BookListActivity title " + title);
            onItemSelected(this.goto_book, title);
        }

        if (Functions.connectionAvailable(this)) {

            loadAds();

            showRateMe();

        }

        // Both null and empty mean no URL to open.
        if (this.goto_url != null && !this.goto_url.equals("")) {
            openUrl(this.goto_url);
        }

    }

    /**
     * Records this launch with the rating library and shows its dialog only once the thresholds
     * are met, here 5 days since install and 5 launches, with a 10-day wait after a later choice;
     * the return value reports whether the dialog was shown.
     */
    private boolean showRateMe() {

        // Start dialog with optional conditions such as installed days, launch times, and remind interval
        AppRate.with(this)
                .setInstallDays(5)
                .setLaunchTimes(5)
                .setRemindInterval(10)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        LogHelper.d(Integer.toString(which));
                    }
                })
                .monitor();

        return AppRate.showRateDialogIfMeetsConditions(this);

    }

    /**
     * Reached when an existing instance receives a new intent; its extras replace the now-playing
     * track and the named book is opened in whichever mode is active.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int book_id = extras.getInt("item_id");
            String book_title = extras.getString("item_title");
            nowPlayingTrack = extras.getInt("item_now_playing_track", -1);

            goToBookDetail(book_id, book_title);
        }

    }

    private void setUpActionBar() {

        ActionBar ab = getSupportActionBar();

        ab.setTitle(" " + getString(R.string.app_name_short));

        // The logo is looked up by name among mipmap resources; getIdentifier returns 0 when no
        // resource of that name exists.
        int urlCodeIdentifier = getResources().getIdentifier(getString(R.string.urlCode), "mipmap", getPackageName());
        ab.setLogo(urlCodeIdentifier);

        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

    }

    /**
     * Fills the two-pane detail container with the default book from resources, or with the launch
     * book when goto_book is set. In that case the book is first selected through onItemSelected
     * and then replaced again by a fragment marked as default, so the container ends up showing
     * the launch book with the default flag.
     */
    private void launchDefaultDetailFragment() {

        int itemId = getResources().getInteger(R.integer.default_fragment_detail_id);
        String itemTitle = getString(R.string.default_fragment_detail_title);

        if (this.goto_book > 0) {
            itemId = this.goto_book;
            itemTitle = BooksHelper.findBookById(BooksSingleton.getInstance().getBooksList(), this.goto_book).getTitle();
            onItemSelected(itemId, itemTitle);
        }

        Bundle arguments = new Bundle();

        arguments.putLong("item_id", itemId);
        arguments.putString("item_title", itemTitle);
        arguments.putBoolean("item_is_default_fragment", true);

        BookDetailFragment fragment = new BookDetailFragment();
        fragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction().replace(R.id.book_detail_container, fragment).commit();

    }

    @Override
    public void onItemSelected(long book_id, String book_title) {

        hideKeyboard();

        goToBookDetail(book_id, book_title);

    }

    /**
     * Two-pane replaces the fragment in the side container, so only one detail fragment is there
     * at a time; single-pane starts BookDetailActivity with the id, title and now-playing track as
     * extras.
     */
    private void goToBookDetail(long book_id, String book_title) {
        if (StateSingleton.getInstance().isTwopane()) {

            Bundle arguments = new Bundle();
            arguments.putLong("item_id", book_id);
            arguments.putString("item_title", book_title);

            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction().replace(R.id.book_detail_container, fragment).commit();

        } else {

            Intent detailIntent = new Intent(this, BookDetailActivity.class);
            detailIntent.putExtra("item_id", book_id);
            detailIntent.putExtra("item_title", book_title);
            detailIntent.putExtra("item_now_playing_track", nowPlayingTrack);

            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.master, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_master_settings:
                startActivity(new Intent(BookListActivity.this, PreferencesActivity.class));
                break;
            case R.id.menu_master_share:
                Functions.shareApp(this);
                break;
            case R.id.menu_master_about:
                Functions.showAboutInfo(this);
                break;
            case R.id.privacy:
                // The privacy address is built by formatting the url_privacy string with urlCode.
                openUrl(getString(R.string.url_privacy, getString(R.string.urlCode)));
                break;

        }

        return true;

    }

    /**
     * Uses the list view's window token, so it requires verb_list to be in the current layout.
     */
    public void hideKeyboard() {

        Functions.hideKeyboard(this, this.findViewById(R.id.verb_list));

    }

    @Override
    public void onBackPressed() {

        // The dialog cannot be dismissed with Back or by touching outside, so only the two buttons
        // close it; Yes finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.want_exit).setCancelable(false)
                .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        finish();

                    }
                })
                .setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onStop() {
        super.onStop();
        nowPlayingTrack = -1;
    }

    @Override
    protected void onResume() {
        if (adView != null) { adView.resume(); }
        // Interstitials are used only in two-pane mode, matching loadAds, and only after the
        // configured millisecond interval since the last shown ad.
        if (getResources().getBoolean(R.bool.showAds)
                && StateSingleton.getInstance().isTwopane()
                && interstitialAd != null
                && ((System.currentTimeMillis() - PreferencesHelper.getLastAdTime(this)) > Integer.parseInt(getString(R.string.adsInterval)))
        ) {
            // Checked again after the 15000 ms delay because the ad may still be loading when the
            // activity resumes; the last-ad time is stored only if it was shown. onPause drops the
            // check and the next onResume posts it again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        PreferencesHelper.setLastAdTime(MyApplication.getAppContext(), System.currentTimeMillis());
                    }
                }
            }, 15000);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null) { adView.pause(); }
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // playIntent guards against binding more than once per instance; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (playIntent == null) {
            playIntent = new Intent(this, MusicService.class);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    protected void onDestroy() {

        LogHelper.d("BookListActivity onDestroy");

        super.onDestroy();

        // If the service connected, stopping it ends playback; otherwise the media notification is
        // stopped directly through a new MediaNotificationManager.
        if (audioService != null) {
            audioService.stop();
            audioService = null;
        } else {
            new MediaNotificationManager().stopNotification();
        }

        if (getResources().getBoolean(R.bool.showAds) && adView != null) { adView.destroy(); }

        // unbindService throws IllegalArgumentException when the connection is not bound, which is
        // caught here so onDestroy can still complete.
        try {
            unbindService(musicConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    private void loadAds() {

        if (getResources().getBoolean(R.bool.showAds)) {

            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // The interstitial is prepared only in two-pane mode, which is the only case where
            // onResume shows it.
            if (StateSingleton.getInstance().isTwopane()) {
                // prepare an interstitial ad
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.admob_interstitialbanner_id));
                AdRequest adRequestInterstitial = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequestInterstitial);
            }

        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

    }

    /**
     * Opens the URL with ACTION_VIEW, so whichever installed app handles that URL displays it.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

}
