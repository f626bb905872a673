/*
 * Keeps display state in one eagerly created shared instance: whether two panes are shown, and
 * which fragment is visible, coded as FRAGMENT_LIST or FRAGMENT_DETAIL.
 */
package com.taltalin.abfrclasfr.singleton;

/**
 * Singleton that stores state variables.
 */
public class StateSingleton {
    private static StateSingleton ourInstance = new StateSingleton();
    private boolean twopane;

    private int visibleFragment;
    public static int FRAGMENT_LIST = 1;
    public static int FRAGMENT_DETAIL = 2;

    public static StateSingleton getInstance() {
        return ourInstance;
    }

    private StateSingleton() {
        twopane = false;
        // Zero matches neither FRAGMENT_LIST nor FRAGMENT_DETAIL until setVisibleFragment stores
        // one of them.
        visibleFragment = 0;
    }

    public boolean isTwopane() {
        return twopane;
    }

    public void setTwopane(boolean twopane) {
        this.twopane = twopane;
    }

    public int getVisibleFragment() {
        return visibleFragment;
    }

    public void setVisibleFragment(int visibleFragment) {
        this.visibleFragment = visibleFragment;
    }
}
