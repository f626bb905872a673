/*
 * Shows one book's detail screen in portrait by hosting a BookDetailFragment built from the
 * launching intent's id, title and now-playing track. The book id is also kept in idBook so the
 * action-bar star can show and toggle that book's favourite flag through PreferencesHelper. Banner
 * and interstitial ads load only when a connection is available, and the interstitial is shown on
 * pause once the configured interval has passed. Back and Up both stop the detail fragment and
 * return to BookListActivity.
 */
package com.taltalin.abfrclasfr.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.fragments.BookDetailFragment;
import com.taltalin.abfrclasfr.util.Functions;
import com.taltalin.abfrclasfr.util.PreferencesHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class BookDetailActivity extends AppCompatActivity {
    /**
     * Book id used for the favourite star; the long intent extra is cast to int, so it must be set
     * in onCreate before the options menu is built.
     */
    private int idBook;
    /**
     * Kept from onCreateOptionsMenu so the favourite handler can swap the star icon in place
     * without rebuilding the menu.
     */
    private Menu mOptionsMenu;
    private InterstitialAd interstitialAd;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setUpActionBar(getIntent().getStringExtra("item_title"));

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing fragment and a second add would stack another one in the
        // container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("item_id",
                    getIntent().getLongExtra("item_id",
                            getResources().getInteger(R.integer.default_fragment_detail_id)));
            arguments.putString("item_title", getIntent().getStringExtra("item_title"));
            // -1 is passed through when the caller sent no track.
            arguments.putInt("item_now_playing_track", getIntent().getIntExtra("item_now_playing_track", -1));
            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.book_detail_container, fragment).commit();
        }

        // Fresh or recreated, the activity keeps its intent, and so the book it shows.
        idBook = (int) getIntent().getLongExtra("item_id", getResources().getInteger(R.integer.default_fragment_detail_id));

        // Without a connection no ad objects are created, so adView and interstitialAd stay null
        // and the lifecycle methods skip them.
        if (Functions.connectionAvailable(this)) {
            loadAds();
        }

    }

    private void setUpActionBar(String title) {

        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.detail, menu);
        mOptionsMenu = menu;

        // The icon reflects the stored flag, so a star toggled on another screen shows correctly
        // whenever the menu is built.
        if (PreferencesHelper.isFavorite(this, idBook))
            mOptionsMenu.findItem(R.id.menu_detail_favourite).setIcon(R.drawable.ic_star_w);
        else
            mOptionsMenu.findItem(R.id.menu_detail_favourite).setIcon(R.drawable.ic_star_outline_w);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_detail_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.menu_detail_share:
                Functions.shareApp(this);
                break;
            case R.id.menu_detail_favourite:
                // The icon, the stored flag and the toast all follow the state read before the
                // toggle, so a favourite becomes outline and off, and a non-favourite becomes
                // filled and on.
                if (PreferencesHelper.isFavorite(this, idBook)) {
                    mOptionsMenu.findItem(R.id.menu_detail_favourite).setIcon(R.drawable.ic_star_outline_w);
                    PreferencesHelper.setFavorite(this, idBook, false);
                    Toast.makeText(this, R.string.fav_off, Toast.LENGTH_SHORT).show();
                } else {
                    mOptionsMenu.findItem(R.id.menu_detail_favourite).setIcon(R.drawable.ic_star_w);
                    PreferencesHelper.setFavorite(this, idBook, true);
                    Toast.makeText(this, R.string.fav_on, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_detail_about:
                Functions.showAboutInfo(this);
                break;
            case android.R.id.home:
                goBack();
                break;
        }

        // Every item counts as handled, including ids that match no case.
        return true;
    }

    @Override
    public void onBackPressed() {

        goBack();

    }

    /**
     * Stops every BookDetailFragment before leaving, then relaunches the list with CLEAR_TOP, so
     * this activity and any others above the existing list in the task are closed instead of being
     * stacked.
     */
    private void goBack() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BookDetailFragment) {
                BookDetailFragment fragmentMain = (BookDetailFragment) fragment;
                fragmentMain.stop();
            }
        }
        Intent intent = new Intent(this, BookListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        if (adView != null) { adView.resume(); }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null) { adView.pause(); }
        // show the interstitial ad if enough time has passed since the last one
        if (getResources().getBoolean(R.bool.showAds) && interstitialAd != null
        && (System.currentTimeMillis() - PreferencesHelper.getLastAdTime(this) > Integer.parseInt(getString(R.string.adsInterval)))
        ) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                // The time is stored only when an ad was actually shown, so an unloaded ad does
                // not restart the interval.
                PreferencesHelper.setLastAdTime(MyApplication.getAppContext(), System.currentTimeMillis());
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (getResources().getBoolean(R.bool.showAds) && adView != null) { adView.destroy(); }
        super.onDestroy();
    }

    private void loadAds() {

        if (getResources().getBoolean(R.bool.showAds)) {

            // The banner view exists only when ads are enabled; with ads disabled it is hidden and
            // adView stays null.
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // prepare an interstitial ad
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitialbanner_id));
            AdRequest adRequestInterstitial = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequestInterstitial);

        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

    }

}
