/*
 * Counts map entries whose values fall below a given number, and sorts books in place by author or
 * by title. Title sorting first passes each title through cleanStringForSorting, which uppercases
 * it according to the app's lang string resource. Both sorts then drop every character outside
 * A-Z, a-z and 0-9 before comparing.
 */
package com.taltalin.abfrclasfr.util;

import com.taltalin.abfrclasfr.MyApplication;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.model.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for the adapter with headers.
 */
public class AdapterWithHeadersHelper {

    /**
     * Walks the map in its iteration order, counting entries whose value is below section and
     * stopping at the first one that is not; for example, values 0, 4, 9 met in that order with
     * section 6 give 2, and an empty map gives 0.
     */
    public static int getSectionsPosition (HashMap<String, Integer> map, int section) {
        int sections = 0;
        for(Map.Entry<String, Integer> entry : map.entrySet()) {
            if(entry.getValue() < section) sections++;
            else break;
        }
        return sections;
    }

    /**
     * Uses the same counting and stopping rule as getSectionsPosition.
     */
    public static int getNumberOfHeaders (HashMap<String, Integer> map, int section) {
        int sections = 0;
        for(Map.Entry<String, Integer> entry : map.entrySet()) {
            if(entry.getValue() < section) sections++;
            else break;
        }
        return sections;
    }

    public static void sortByAuthor (ArrayList<Book> booksList) {
        // Compares last names with non-alphanumeric characters removed and case ignored, so
        // "O'Brien" and "obrien" tie; ties then fall back to the cleaned titles compared
        // case-sensitively.
        Collections.sort(booksList, new Comparator<Book>() {
            public int compare(Book book1, Book book2) {
                String cleanName1 = book1.getLast_name().replaceAll("[^A-Za-z0-9]+", "");
                String cleanName2 = book2.getLast_name().replaceAll("[^A-Za-z0-9]+", "");
                if (cleanName1.equalsIgnoreCase(cleanName2)) {
                    return book1.getTitle().replaceAll("[^A-Za-z0-9]+", "")
                            .compareTo(book2.getTitle().replaceAll("[^A-Za-z0-9]+", ""));
                }
                // Ignores case like the equality test above, so the order stays consistent.
                return cleanName1.compareToIgnoreCase(cleanName2);
            }});
    }

    public static void sortByTitle (ArrayList<Book> booksList) {
        Collections.sort(booksList, new Comparator<Book>() {
            public int compare(Book book1, Book book2) {
                // Uppercasing runs before the filter, so under lang "de" the title "Über" becomes
                // "UBER", while under "en" it becomes "ÜBER" and the filter leaves "BER".
                String cleanTitle1 = (AdapterWithHeadersHelper.cleanStringForSorting(book1.getTitle())).replaceAll("[^A-Za-z0-9]+", "");
                String cleanTitle2 = (AdapterWithHeadersHelper.cleanStringForSorting(book2.getTitle())).replaceAll("[^A-Za-z0-9]+", "");
                return cleanTitle1.compareTo(cleanTitle2);
            }});
    }

    /**
     * Reads the lang resource again for each branch test; for any other language the text comes
     * back unchanged. Only the German branch maps Ü, Ä and Ö to plain letters, and it does this
     * after uppercasing, so lowercase umlauts are replaced too.
     */
    public static String cleanStringForSorting (String text) {
        // to make the toUpperCase work correctly in english
        if (MyApplication.getAppContext().getString(R.string.lang).equals("en")) {
            text = text.toUpperCase(Locale.ENGLISH);
        } else if (MyApplication.getAppContext().getString(R.string.lang).equals("de")) {
            text = text.toUpperCase(Locale.GERMAN).replace("Ü", "U").replace("Ä", "A").replace("Ö", "O");
        } else if (MyApplication.getAppContext().getString(R.string.lang).equals("es")) {
            Locale spanishLocale = new Locale("es_ES");
            text = text.toUpperCase(spanishLocale);
        } else if (MyApplication.getAppContext().getString(R.string.lang).equals("fr")) {
            text = text.toUpperCase(Locale.FRENCH);
        }
        return text;
    }

}
