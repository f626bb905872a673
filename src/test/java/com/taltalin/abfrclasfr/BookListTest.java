/*
 * Exercises the book list screen against the book server's six books. It covers rows and headers
 * in both sort orders, covers, favourite stars and the fast scroller, search, the favourites and
 * all buttons, the settings check boxes, the overflow menu, the exit dialog and the rate prompt.
 * Rows are compared as the strings AppHost.rows builds: a header is its section text, and a book
 * row is its title and author line joined by a bar. Favourites are set and read through
 * PreferencesHelper, so a test can prepare state before openList and check it afterwards.
 */
package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.taltalin.abfrclasfr.activities.BookListActivity;
import com.taltalin.abfrclasfr.activities.PreferencesActivity;
import com.taltalin.abfrclasfr.util.PreferencesHelper;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import hotchemi.android.rate.AppRate;

/** The list screen: browsing, sorting, search, favourites, settings, the menu, exit and the rate prompt. */
public class BookListTest extends AppTestBase {

    /**
     * The default title order as the list shows it: one header per first character, with digits
     * grouped under 0-9, then that section's books. The positions in this list are the adapter
     * positions the other tests click.
     */
    private static final List<String> BY_TITLE = Arrays.asList(
            "0-9", "20 000 lieues sous les mers | Jules Verne (1870)",
            "C", "Candide |  Voltaire (1759)",
            "L", "Le Comte de Monte-Cristo | Alexandre Dumas (1844)", "Les Misérables | Victor Hugo (1862)",
            "Le Tour du monde en quatre-vingts jours | Jules Verne (1872)",
            "M", "Madame Bovary | Gustave Flaubert");

    @Test
    public void theListShowsBooksByTitleUnderLetterHeadersWithCoversStarsAndAFastScroller() throws Exception {
        // Book 106 is Madame Bovary, which the title order puts at row 9.
        PreferencesHelper.setFavorite(app, 106, true);
        BookListActivity list = openList(null);
        RecyclerView recycler = list.findViewById(R.id.recycler_book_list);

        assertEquals(BY_TITLE, rows(list, R.id.recycler_book_list));
        View bovary = AppHost.row(recycler, 9);
        NetworkImageView cover = bovary.findViewById(R.id.item_thumb);
        // The cover arrives through the image loader after the row is bound, so the test waits for
        // the drawable.
        runUntil(() -> cover.getDrawable() != null);
        assertEquals(R.drawable.ic_star, starOf(bovary));
        assertEquals(R.drawable.ic_star_outline, starOf(AppHost.row(recycler, 1)));

        View scroller = list.findViewById(R.id.fast_scroller);
        long now = SystemClock.uptimeMillis();
        // A touch at the scroller's bottom edge, first down and then move, jumps to the last
        // section, and the indicator shows its letter, M.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, scroller.getHeight() - 1, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, scroller.getHeight() - 1, 0));
        TextView letter = list.findViewById(R.id.fast_scroller_section_title_indicator).findViewById(R.id.section_indicator_text);
        assertEquals("M", letter.getText().toString());
    }

    private static int starOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.item_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSortingSettingResortsTheListByAuthorOnReturn() throws Exception {
        BookListActivity list = openList(null);
        shadowOf(list).clickMenuItem(R.id.menu_master_settings);
        PreferencesActivity settings = follow(list);
        ((ListPreference) settings.findPreference("prefs_sorting")).setValue("1");
        settings.finish();

        AppHost.controller(list).pause().resume();

        // Headers are author names in upper case, one per author, so Verne's two books share a
        // header; the authors run Dumas, Flaubert, Hugo, Verne, Voltaire.
        assertEquals(Arrays.asList(
                "ALEXANDRE DUMAS", "Le Comte de Monte-Cristo | Alexandre Dumas (1844)",
                "GUSTAVE FLAUBERT", "Madame Bovary | Gustave Flaubert",
                "VICTOR HUGO", "Les Misérables | Victor Hugo (1862)",
                "JULES VERNE", "20 000 lieues sous les mers | Jules Verne (1870)",
                "Le Tour du monde en quatre-vingts jours | Jules Verne (1872)",
                "VOLTAIRE", "Candide |  Voltaire (1759)"), rows(list, R.id.recycler_book_list));
    }

    @Test
    public void searchFiltersByTitleOrNamesFromTwoLetters() throws Exception {
        BookListActivity list = openList(null);
        list.findViewById(R.id.fab_search).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.input_layout_search).getVisibility());
        EditText search = list.findViewById(R.id.input_search);

        // Case is ignored: verne finds both Verne books, each still under its own title header,
        // and sections with no match drop out.
        search.setText("verne");
        assertEquals(Arrays.asList("0-9", "20 000 lieues sous les mers | Jules Verne (1870)",
                "L", "Le Tour du monde en quatre-vingts jours | Jules Verne (1872)"), rows(list, R.id.recycler_book_list));
        search.setText("vic");
        assertEquals(Arrays.asList("L", "Les Misérables | Victor Hugo (1862)"), rows(list, R.id.recycler_book_list));
        // Matching keeps accents: MISER does not match Misérables, which has é where the query has
        // E, so nothing is left.
        search.setText("MISER");
        assertEquals(Arrays.asList(), rows(list, R.id.recycler_book_list));
        // A single letter is below the two-letter threshold, so the full title list comes back.
        search.setText("v");
        assertEquals(BY_TITLE, rows(list, R.id.recycler_book_list));
    }

    @Test
    public void aStarKeepsAFavouriteAndTheButtonsShowFavouritesOrAll() throws Exception {
        BookListActivity list = openList(null);
        RecyclerView recycler = list.findViewById(R.id.recycler_book_list);
        list.findViewById(R.id.fab_favorites).performClick();
        // There are no favourites yet, so the favourites view is empty and the empty-state text
        // shows.
        assertEquals(Arrays.asList(), rows(list, R.id.recycler_book_list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_no_favs).getVisibility());

        list.findViewById(R.id.fab_all).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.tv_no_favs).getVisibility());
        // Row 3 is Candide, book 103; the star inside the row toggles the favourite without
        // opening the book.
        clickInRow(recycler, 3, R.id.item_fav);
        assertEquals(app.getString(R.string.fav_on), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesHelper.isFavorite(app, 103));
        assertEquals(R.drawable.ic_star, starOf(AppHost.row(recycler, 3)));

        list.findViewById(R.id.fab_favorites).performClick();
        // In the favourites view Candide sits at position 1, after its C header, which is why the
        // star click below uses 1.
        assertEquals(Arrays.asList("C", "Candide |  Voltaire (1759)"), rows(list, R.id.recycler_book_list));
        assertEquals(View.GONE, list.findViewById(R.id.tv_no_favs).getVisibility());
        clickInRow(recycler, 1, R.id.item_fav);
        assertEquals(app.getString(R.string.fav_off), ShadowToast.getTextOfLatestToast());
        assertEquals(false, PreferencesHelper.isFavorite(app, 103));

        list.findViewById(R.id.fab_all).performClick();
        assertEquals(BY_TITLE, rows(list, R.id.recycler_book_list));
    }

    @Test
    public void theSettingsKeepAutoplayLoopPlayAndNotification() throws Exception {
        BookListActivity list = openList(null);
        shadowOf(list).clickMenuItem(R.id.menu_master_settings);
        PreferencesActivity settings = follow(list);

        // All three boxes start checked. Unchecking each one must reach the value getConfigSetting
        // reads, with no separate save step.
        for (String key : new String[]{"pref_autoplay", "pref_loopplay", "pref_notification"}) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
            assertTrue(box.isChecked());
            box.setChecked(false);
            assertEquals(false, PreferencesHelper.getConfigSetting(app, key));
        }
    }

    @Test
    public void theMenuSharesTheAppShowsAboutAndOpensThePrivacyPage() throws Exception {
        BookListActivity list = openList(null);

        shadowOf(list).clickMenuItem(R.id.menu_master_share);
        // The menu starts a chooser, so the actual send intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent share = nextStarted(list).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The store link carries the app's package name as its id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.taltalin.abfrclasfr"));

        shadowOf(list).clickMenuItem(R.id.menu_master_about);
        assertEquals(app.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(list).clickMenuItem(R.id.privacy);
        // The privacy item opens the book server's privacy page for this app's code.
        assertEquals(Uri.parse("http://localhost:8765/privacy/classics"), nextStarted(list).getData());
    }

    @Test
    public void backOnTheListAsksBeforeItCloses() throws Exception {
        BookListActivity list = openList(null);

        list.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.want_exit), shadowOf(ask).getMessage());
        // No keeps the list open; the looper is idled so any dismissal work runs before the check.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, list.isFinishing());

        list.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void theRatePromptComesAfterFiveDaysAndFiveLaunches() throws Exception {
        // AppRate keeps a static singleton that would survive from an earlier test; clearing it
        // makes the library start again from its stored preferences.
        java.lang.reflect.Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        openList(null);
        // With fresh preferences there are too few days and launches, so no prompt appears.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The install date is moved back 5 × 86 400 000 ms = 432 000 000 ms (five days) plus 1 ms,
        // and four launches are recorded, so the next launch is the fifth and both thresholds are
        // met.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 5 * 86_400_000L - 1)
                .putInt("android_rate_launch_times", 4).commit();
        openList(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
