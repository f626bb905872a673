/*
 * Holds one shared, eagerly created instance that keeps the current book list and its list
 * adapter, so separate callers read and replace the same objects through its getters and setters.
 */
package com.taltalin.abfrclasfr.singleton;

import com.taltalin.abfrclasfr.adapters.BookListAdapterHeaders;
import com.taltalin.abfrclasfr.model.Book;

import java.util.ArrayList;

/**
 * Singleton that stores a list of books and its adapter.
 */
public class BooksSingleton {
    private static BooksSingleton ourInstance = new BooksSingleton();
    private ArrayList<Book> mBooksList;
    private BookListAdapterHeaders mAdapter;

    public static BooksSingleton getInstance() {
        return ourInstance;
    }

    private BooksSingleton() {
        mBooksList = new ArrayList<Book>();
    }

    public ArrayList<Book> getBooksList() {
        return mBooksList;
    }

    /**
     * Replaces the stored reference itself, so callers that fetched the list earlier through
     * getBooksList keep the old list.
     */
    public void setBooksList(ArrayList<Book> booksList) {
        mBooksList = booksList;
    }

    public BookListAdapterHeaders getAdapter() {
        return mAdapter;
    }

    public void setAdapter(BookListAdapterHeaders adapter) {
        mAdapter = adapter;
    }
}
