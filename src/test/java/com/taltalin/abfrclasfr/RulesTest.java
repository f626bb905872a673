package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltalin.abfrclasfr.adapters.BookListAdapterHeaders;
import com.taltalin.abfrclasfr.custom.GroupSectionTitleIndicator;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the screens rest on: the list's sections, the filters, Book's Parcel, the settings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Book book(int id, String title, String first, String last) {
        return new Gson().fromJson("{\"id_librivox\":" + id + ",\"title\":\"" + title + "\",\"first_name\":\"" + first
                + "\",\"last_name\":\"" + last + "\",\"copyright_year\":\"0\"}", Book.class);
    }

    private static ArrayList<Book> books() {
        return new ArrayList<>(Arrays.asList(book(1, "Zadig", "", "Voltaire"), book(2, "1793", "Victor", "Hugo"),
                book(3, "Ruy Blas", "Victor", "Hugo"), book(4, "Candide", "", "Voltaire"), book(5, "Cinq semaines", "Jules", "Verne")));
    }

    private static String[] titles(BookListAdapterHeaders adapter) {
        String[] kinds = new String[adapter.getItemCount()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = adapter.getItemViewType(i) == 0 ? "header " + adapter.getSections()[adapter.getSectionForPosition(i + 1)] : "item";
        }
        return kinds;
    }

    @Test
    public void sectionsByTitlePutDigitsFirstAndEachHeaderBeforeItsBooks() {
        ArrayList<Book> books = books();
        BookListAdapterHeaders adapter = new BookListAdapterHeaders(RuntimeEnvironment.getApplication(), books, 0);

        assertArrayEquals(new String[]{"0-9", "C", "R", "Z"}, adapter.getSections());
        assertEquals("1793", books.get(0).getTitle());
        assertArrayEquals(new String[]{"header 0-9", "item", "header C", "item", "item", "header R", "item", "header Z", "item"},
                titles(adapter));
        assertEquals(1, adapter.getSectionForPosition(4));
        assertEquals(3, adapter.getSectionForPosition(8));
        assertEquals(2, adapter.getPositionForSection(1));
        assertEquals(7, adapter.getPositionForSection(3));

        // A title with no Latin letter or digit sorts first, under its own header.
        books.add(book(6, "Война и мир", "Lev", "Tolstoi"));
        adapter = new BookListAdapterHeaders(RuntimeEnvironment.getApplication(), books, 0);
        assertArrayEquals(new String[]{"*", "0-9", "C", "R", "Z"}, adapter.getSections());
        assertEquals("header *", titles(adapter)[0]);
    }

    @Test
    public void sectionsByAuthorKeepFirstAndLastNameAndTheIndicatorShowsTheLastNamesLetter() {
        BookListAdapterHeaders adapter = new BookListAdapterHeaders(RuntimeEnvironment.getApplication(), books(), 1);

        assertArrayEquals(new String[]{"VICTOR #HUGO", "JULES #VERNE", "VOLTAIRE"}, adapter.getSections());
        assertArrayEquals(new String[]{"header VICTOR #HUGO", "item", "item", "header JULES #VERNE", "item", "header VOLTAIRE", "item", "item"},
                titles(adapter));

        GroupSectionTitleIndicator indicator = new GroupSectionTitleIndicator(RuntimeEnvironment.getApplication());
        TextView letter = indicator.findViewById(R.id.section_indicator_text);
        indicator.setSection("JULES #VERNE");
        assertEquals("V", letter.getText().toString());
        indicator.setSection("VOLTAIRE");
        assertEquals("V", letter.getText().toString());
        indicator.setSection("0-9");
        assertEquals("0", letter.getText().toString());
    }

    @Test
    public void favouritesAndSearchFilterTheBooksAndRebuildTheHeaders() {
        ArrayList<Book> books = books();
        BookListAdapterHeaders adapter = new BookListAdapterHeaders(RuntimeEnvironment.getApplication(), books, 0);
        books.get(4).setFavorite(true);

        adapter.setFavorites(true);
        adapter.setSearchQuery("victor");
        adapter.recalculateFilters();
        assertArrayEquals(new String[]{"Z"}, adapter.getSections());
        assertEquals(2, adapter.getItemCount());

        adapter.setFavorites(false);
        adapter.recalculateFilters();
        assertArrayEquals(new String[]{"0-9", "R"}, adapter.getSections());
        assertArrayEquals(new String[]{"header 0-9", "item", "header R", "item"}, titles(adapter));

        adapter.setSearchQuery("OLTA");
        adapter.recalculateFilters();
        assertArrayEquals(new String[]{"C", "Z"}, adapter.getSections());

        adapter.setSearchQuery("");
        adapter.recalculateFilters();
        assertEquals(9, adapter.getItemCount());

        // Sorting changed under a filter holds for the whole list once the filter is cleared.
        adapter.setSearchQuery("victor");
        adapter.recalculateFilters();
        adapter.setSorting(1);
        adapter.setSearchQuery("");
        adapter.recalculateFilters();
        assertArrayEquals(new String[]{"VICTOR #HUGO", "JULES #VERNE", "VOLTAIRE"}, adapter.getSections());
        assertArrayEquals(new String[]{"header VICTOR #HUGO", "item", "item", "header JULES #VERNE", "item", "header VOLTAIRE", "item", "item"},
                titles(adapter));
    }

    @Test
    public void aBookSurvivesItsParcelWithAndWithoutChapters() {
        Book full = new Gson().fromJson("{\"id\":7,\"id_librivox\":70,\"title\":\"Candide\",\"description\":\"<p>x</p>\",\"first_name\":\"\","
                + "\"last_name\":\"Voltaire\",\"totaltime\":\"1:00\",\"copyright_year\":\"1759\",\"chapters\":["
                + "{\"id\":1,\"chapter\":\"Un\",\"time\":\"9:12\",\"link\":\"http://localhost/a1\"},"
                + "{\"id\":2,\"chapter\":\"Deux\",\"time\":\"8:47\",\"link\":\"http://localhost/a2\"}]}", Book.class);
        full.setFavorite(true);
        full.getChapters().get(1).setActive(true);

        Book copy = roundTrip(full);
        assertEquals(70, copy.getId_librivox());
        assertEquals("Voltaire", copy.getLast_name());
        assertEquals("1759", copy.getCopyright_year());
        assertTrue(copy.isFavorite());
        assertEquals(2, copy.getChapters().size());
        assertEquals("Deux", copy.getChapters().get(1).getChapter());
        assertEquals("http://localhost/a2", copy.getChapters().get(1).getLink());
        assertTrue(copy.getChapters().get(1).isActive());
        assertEquals(false, copy.getChapters().get(0).isActive());

        Book bare = roundTrip(book(3, "Zadig", "", "Voltaire"));
        assertNull(bare.getChapters());
        assertEquals("Zadig", bare.getTitle());
        assertEquals(false, bare.isFavorite());
    }

    private static Book roundTrip(Book book) {
        Parcel parcel = Parcel.obtain();
        book.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Book.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void unsetPreferencesReadAsTheirDefaults() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertTrue(PreferencesHelper.getConfigSetting(app, "pref_autoplay"));
        assertEquals(0, PreferencesHelper.getConfigSetting(app, "prefs_sorting", "0"));
        assertEquals(false, PreferencesHelper.isFavorite(app, 101));
        assertEquals(0, PreferencesHelper.getLastChapterRead(app, 101));
        assertEquals(0, PreferencesHelper.getLastAdTime(app));
        assertTrue(PreferencesHelper.getConfigSetting(null, "pref_loopplay"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_sorting", "1").commit();
        assertEquals(1, PreferencesHelper.getConfigSetting(app, "prefs_sorting", "0"));
        PreferencesHelper.setFavorite(app, 101, true);
        assertTrue(PreferencesHelper.isFavorite(app, 101));
        assertEquals(false, PreferencesHelper.isFavorite(app, 102));
    }
}
