/*
 * Exercises SplashActivity. On the normal path it posts device data, loads the six books, applies
 * the stored favourites and sorting, and opens the list. It also closes on no connection, on a
 * reply that is not a book list, and on a failed request. It further checks the extras a push
 * notification puts on the launch intent, which the list turns into a read receipt and a book
 * screen, or into a page view.
 */
package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;


import com.android.volley.VolleyError;
import com.taltalin.abfrclasfr.activities.BookDetailActivity;
import com.taltalin.abfrclasfr.activities.BookListActivity;
import com.taltalin.abfrclasfr.activities.SplashActivity;
import com.taltalin.abfrclasfr.singleton.BooksSingleton;
import com.taltalin.abfrclasfr.util.BooksHelper;
import com.taltalin.abfrclasfr.util.PreferencesHelper;

import apphost.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The splash, from the launcher and from a push notification. */
public class LaunchTest extends AppTestBase {

    @Test
    public void splashPostsDeviceDataLoadsMarksAndSortsBooksThenOpensList() throws Exception {
        // Posts from earlier tests stay on the shared server, so this count marks where this
        // test's post will land.
        int posted = server.posts("/device_data").size();
        PreferencesHelper.setFavorite(app, 103, true);
        // Both are set before launch, so the splash must pick them up when it builds the list.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_sorting", "1").commit();

        SplashActivity splash = (SplashActivity) AppHost.launch(null);
        TextView welcome = splash.findViewById(R.id.tv_welcome1);
        // The welcome text appears only some time after launch, so the test waits for it before
        // following on to the list.
        runUntil(() -> welcome.getText().length() > 0);
        BookListActivity list = follow(splash);

        assertTrue(splash.isFinishing());
        runUntil(() -> server.posts("/device_data").size() > posted);
        Map<String, String> device = server.posts("/device_data").get(posted);
        assertEquals("classics", device.get("app_code"));
        assertEquals(6, BooksSingleton.getInstance().getBooksList().size());
        // Favourite marks are carried from the preferences onto the loaded books: 103 is marked
        // and 101 is not.
        assertTrue(BooksHelper.findBookById(BooksSingleton.getInstance().getBooksList(), 103).isFavorite());
        assertFalse(BooksHelper.findBookById(BooksSingleton.getInstance().getBooksList(), 101).isFavorite());
        assertEquals(1, BooksSingleton.getInstance().getAdapter().getSorting());
        assertEquals("ALEXANDRE DUMAS", rows(list, R.id.recycler_book_list).get(0));
    }

    @Test
    public void withoutConnectionTheSplashSaysSoAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes Functions.connectionAvailable return false, so the splash shows
        // no_internet and finishes at once.
        shadowOf(cm).setActiveNetworkInfo(null);

        SplashActivity splash = (SplashActivity) AppHost.launch(null);

        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aBodyThatIsNoBookListClosesTheSplash() throws Exception {
        SplashActivity splash = (SplashActivity) AppHost.launch(null);

        // A JSON object with no books is fed straight to the response callback, so this path needs
        // no network.
        splash.onResponse("{\"error\":\"maintenance\"}");

        assertEquals(app.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Closing on an error starts no other screen, since there is no list to go to.
        assertEquals(null, nextStarted(splash));

        // A failed request closes it the same way.
        ShadowToast.reset();
        SplashActivity failed = (SplashActivity) AppHost.launch(null);
        failed.onErrorResponse(new VolleyError("timeout"));
        assertEquals(app.getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void aNotificationMarksItselfReadAndOpensItsBook() throws Exception {
        int reads = server.posts("/notification_read").size();
        // A notification's extras: its id for the read receipt, the action open_book, and the book
        // id as a string.
        Intent extras = new Intent().putExtra("notification_id", "n7")
                .putExtra("action", "open_book").putExtra("value", "104");

        BookListActivity list = openList(extras);

        runUntil(() -> server.posts("/notification_read").size() > reads);
        Map<String, String> read = server.posts("/notification_read").get(reads);
        assertEquals("n7", read.get("notification_id"));
        Intent detail = nextStarted(list);
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(104, detail.getLongExtra("item_id", 0));
        // The title comes from the loaded book with id 104, which shows that the string value was
        // matched to a book.
        assertEquals("Les Misérables", detail.getStringExtra("item_title"));
    }

    @Test
    public void aNotificationWithAnAddressOpensIt() throws Exception {
        // The url action takes the value as an address to view, not as a book id.
        Intent extras = new Intent().putExtra("action", "url").putExtra("value", "http://localhost:8765/privacy/news");

        BookListActivity list = openList(extras);

        Intent view = nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost:8765/privacy/news"), view.getData());
    }
}
