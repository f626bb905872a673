/*
 * Searches and updates Book objects in place: it finds a book by its id_librivox value and
 * switches the active flag on its chapters.
 */
package com.taltalin.abfrclasfr.util;

import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.model.Chapter;

import java.util.List;

/**
 * Helper class for arrays of Book objects.
 */
public class BooksHelper {

    /**
     * Scans the list in order and returns the first match, or null when nothing matches or the
     * list is empty.
     */
    public static Book findBookById(List<Book> bookList, int bookId) {
        for (Book book : bookList) {
            if (book.getId_librivox() == bookId) {
                return book;
            }
        }
        return null;
    }

    /**
     * Calling this before activateChapter leaves at most one chapter active.
     */
    public static void deactivateChapters (Book book) {
        List<Chapter> chapters = book.getChapters();
        for (Chapter chapter : chapters) {
            chapter.setActive(false);
        }
    }

    /**
     * Activates only the first chapter with that id and leaves the others untouched; an unknown id
     * changes nothing.
     */
    public static void activateChapter (Book book, int chapId) {
        List<Chapter> chapters = book.getChapters();
        for (Chapter chapter : chapters) {
            if (chapter.getId() == chapId) {
                chapter.setActive(true);
                return;
            }
        }
    }
}
