/*
 * Drives the phone's book screen for Le Comte de Monte-Cristo, reached by a tap on its row in the
 * list. It covers the three tabs, autoplay and chapter taps, the media controller with loop play,
 * the media notification and its actions, the favourite menu item, settings and back navigation,
 * and the banner and interstitial ads. Every test enters through openBook, which keeps the list in
 * a field for the tests that route intents back through it. Playback is checked on the service's
 * MediaPlayer through its shadow, which reports the source it was given. Waits go through runUntil
 * because the screen and the player change some time after the action that starts them.
 */
package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltalin.abfrclasfr.activities.BookDetailActivity;
import com.taltalin.abfrclasfr.activities.BookListActivity;
import com.taltalin.abfrclasfr.activities.PreferencesActivity;
import com.taltalin.abfrclasfr.fragments.BookDetailFragment;
import com.taltalin.abfrclasfr.util.PreferencesHelper;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** A phone's book screen: tabs, playback, the media notification, the favourite star, back and ads. */
public class BookDetailTest extends AppTestBase {

    /**
     * Set by openBook; used later to deliver the notification's intent to the list and to open a
     * second book from it.
     */
    private BookListActivity list;

    /** Opens the list, then the book in the list's row at this position. */
    private BookDetailActivity openBook(int row) throws Exception {
        list = openList(null);
        clickInRow(list.findViewById(R.id.recycler_book_list), row, 0);
        BookDetailActivity detail = follow(list);
        TextView title = detail.findViewById(R.id.listen_title);
        // The detail screen fills in after it starts, so an empty title means it is not yet ready
        // for assertions.
        runUntil(() -> title.getText().length() > 0);
        return detail;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        return service.getMediaPlayer();
    }

    private void assertPlaying(String chapterId) throws Exception {
        runUntil(() -> player().isPlaying());
        // Playing alone is not enough: the data source proves which chapter plays, since each
        // chapter id names its own audio file on the book server.
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/" + chapterId + ".wav"),
                shadowOf(player()).getDataSource());
    }

    @Test
    public void aRowOpensTheBookWithItsListenDescriptionAndChapterTabs() throws Exception {
        // Row 5 is Le Comte de Monte-Cristo, book 101; rows 0, 2 and 4 are letter headers in the
        // default title order.
        BookDetailActivity detail = openBook(5);

        assertEquals("Le Comte de Monte-Cristo", detail.getSupportActionBar().getTitle());
        assertEquals("Le Comte de Monte-Cristo", text(detail, R.id.listen_title));
        assertEquals("Alexandre Dumas (1844)", text(detail, R.id.listen_author));
        assertEquals("Marseille - L'arrivée", text(detail, R.id.listen_chap_name));
        assertTrue(text(detail, R.id.desc_description).startsWith("Edmond Dantès, betrayed on his wedding day, escapes the Château d'If"));
        TabLayout tabs = detail.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());

        // Tab index 2 brings the chapter list in and only hides the listen fragment, leaving it
        // invisible rather than gone; tab 1 shows the description.
        tabs.getTabAt(2).select();
        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.recycler_chapter_list).getVisibility());
        assertEquals(android.view.View.INVISIBLE, detail.findViewById(R.id.fragment_listen).getVisibility());
        // The chapter list has no headers, so index 1 is the second chapter, shown as its name and
        // time joined by a bar.
        assertEquals("Le père et le fils | 21:45", rows(detail, R.id.recycler_chapter_list).get(1));
        tabs.getTabAt(1).select();
        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.fragment_description).getVisibility());
    }

    @Test
    public void autoplayPlaysTheLastChapterReadAndARowPlaysItsChapter() throws Exception {
        // Index 1 is the second chapter, so autoplay resumes there, with chapter id 1012, instead
        // of starting at 1011.
        PreferencesHelper.setLastChapterRead(app, 101, 1);
        BookDetailActivity detail = openBook(5);
        assertPlaying("1012");
        assertEquals("Le père et le fils", text(detail, R.id.listen_chap_name));

        RecyclerView chapters = detail.findViewById(R.id.recycler_chapter_list);
        // A tap on the third row both plays 1013 and stores its index, 2, as the book's last
        // chapter read.
        clickInRow(chapters, 2, 0);
        assertPlaying("1013");
        assertEquals(2, PreferencesHelper.getLastChapterRead(app, 101));
        // Only the playing row carries the animated icon; the row that played before loses it.
        assertTrue(((ImageView) AppHost.row(chapters, 2).findViewById(R.id.detail_item_play)).getDrawable() instanceof AnimationDrawable);
        assertTrue(!(((ImageView) AppHost.row(chapters, 1).findViewById(R.id.detail_item_play)).getDrawable() instanceof AnimationDrawable));
    }

    @Test
    public void theMediaControllerPausesPlaysAndSeeksAndLoopPlayMovesOn() throws Exception {
        BookDetailActivity detail = openBook(5);
        assertPlaying("1011");
        BookDetailFragment fragment = (BookDetailFragment) detail.getSupportFragmentManager()
                .findFragmentById(R.id.book_detail_container);

        fragment.pause();
        assertEquals(false, fragment.isPlaying());
        // Seeks while paused: the clock moves with each drawn frame, so a playing position would too.
        fragment.seekTo(30_000);
        // Idles the main looper so that the seek has taken effect before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30_000, fragment.getCurrentPosition());
        fragment.start();
        assertTrue(fragment.isPlaying());

        // Idling 31 seconds past the 30-second mark runs the chapter to its end. Loop play, which
        // is on by default, then starts the next chapter, 1012.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertPlaying("1012");
        assertEquals("Le père et le fils", text(detail, R.id.listen_chap_name));
    }

    @Test
    public void withoutAutoplayOpeningABookPlaysNothing() throws Exception {
        // Written straight into the default preferences, under the key the autoplay box uses,
        // before the screen opens and reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_autoplay", false).commit();
        openBook(5);
        // A second of idle time lets any delayed start show itself before the player is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, player().isPlaying());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theNotificationShowsTheChapterItsButtonsDriveTheServiceAndATapReopensTheBook() throws Exception {
        PreferencesHelper.setLastChapterRead(app, 101, 1);
        openBook(5);
        assertPlaying("1012");
        // Waits until the single notification has all three actions, not merely until a
        // notification exists.
        runUntil(() -> notifications().size() == 1 && notifications().get(0).actions.length == 3);
        Notification shown = notifications().get(0);
        assertEquals("Le père et le fils", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Le Comte de Monte-Cristo", shown.extras.getString(Notification.EXTRA_TEXT));

        // Action 1 toggles play and pause, and after the pause its label turns to Play; action 2
        // skips to the next chapter.
        shown.actions[1].actionIntent.send();
        runUntil(() -> !player().isPlaying());
        runUntil(() -> "Play".contentEquals(notifications().get(0).actions[1].title));
        notifications().get(0).actions[2].actionIntent.send();
        assertPlaying("1013");

        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The tap's intent reaches the running list as a new intent. The list then starts the book
        // screen with the book id and the index of the chapter now playing, 2.
        AppHost.controller(list).newIntent(tap);
        Intent reopen = nextStarted(list);
        assertEquals(BookDetailActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(101, reopen.getLongExtra("item_id", 0));
        assertEquals(2, reopen.getIntExtra("item_now_playing_track", -1));
        BookDetailActivity again = AppHost.start(reopen);
        TextView chapter = again.findViewById(R.id.listen_chap_name);
        // Index 2 is the third chapter, Les Catalans, so the reopened screen picks up where the
        // notification left off.
        runUntil(() -> "Les Catalans".contentEquals(chapter.getText()));
    }

    @Test
    public void withNotificationsOffNoneIsShown() throws Exception {
        // With the notification setting off, playback still starts, but nothing reaches the
        // notification manager.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification", false).commit();
        openBook(5);
        assertPlaying("1011");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, notifications().size());
    }

    @Test
    public void theActionBarStarTogglesTheFavourite() throws Exception {
        BookDetailActivity detail = openBook(5);

        // Each click flips the favourite, shows a toast and swaps the menu icon, which is the
        // white filled star when the book is a favourite.
        shadowOf(detail).clickMenuItem(R.id.menu_detail_favourite);
        assertTrue(PreferencesHelper.isFavorite(app, 101));
        assertEquals(app.getString(R.string.fav_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_star_w, shadowOf(shadowOf(detail).getOptionsMenu()
                .findItem(R.id.menu_detail_favourite).getIcon()).getCreatedFromResId());

        shadowOf(detail).clickMenuItem(R.id.menu_detail_favourite);
        assertEquals(false, PreferencesHelper.isFavorite(app, 101));
        assertEquals(app.getString(R.string.fav_off), ShadowToast.getTextOfLatestToast());

        // Recreated, the screen still stars the book it shows, not the default one.
        clickInRow(list.findViewById(R.id.recycler_book_list), 3, 0);
        // Recreation rebuilds the activity from its saved state, so the favourite must go to book
        // 103, Candide at row 3, and must not fall back to 101.
        BookDetailActivity candide = (BookDetailActivity) AppHost.controller(follow(list)).recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(candide).clickMenuItem(R.id.menu_detail_favourite);
        assertTrue(PreferencesHelper.isFavorite(app, 103));
        assertEquals(false, PreferencesHelper.isFavorite(app, 101));
    }

    @Test
    public void theDetailMenuOpensSettingsAndBackStopsPlaybackAndReturnsToTheList() throws Exception {
        BookDetailActivity detail = openBook(5);
        assertPlaying("1011");
        shadowOf(detail).clickMenuItem(R.id.menu_detail_settings);
        assertEquals(PreferencesActivity.class.getName(), nextStarted(detail).getComponent().getClassName());

        // Back stops the player and starts the list with FLAG_ACTIVITY_CLEAR_TOP, so the existing
        // list comes to the top instead of a new one being stacked.
        detail.onBackPressed();
        assertEquals(false, player().isPlaying());
        Intent back = nextStarted(detail);
        assertEquals(BookListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Playback is restarted by hand so the test can show that the home button stops it too.
        player().start();
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(false, player().isPlaying());
        assertEquals(BookListActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
    }

    @Test
    public void bannersShowAndTheInterstitialWaitsForItsInterval() throws Exception {
        BookDetailActivity detail = openBook(5);
        // Banners show on both screens. The interstitial, which announces itself with an Ad toast,
        // comes when the detail screen pauses.
        assertEquals("Ad", text(list, R.id.adView));
        assertEquals("Ad", text(detail, R.id.adView));

        AppHost.controller(detail).pause();
        // Showing the interstitial stores the time, so the stored value is non-zero after the
        // first pause.
        long shown = PreferencesHelper.getLastAdTime(app);
        assertNotEquals(0, shown);
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A second pause right after falls inside the interval: no toast appears and the stored
        // time stays put.
        AppHost.controller(detail).resume().pause();
        assertEquals(shown, PreferencesHelper.getLastAdTime(app));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
