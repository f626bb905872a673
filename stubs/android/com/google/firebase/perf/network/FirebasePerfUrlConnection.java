/*
 * Stand-in for the performance monitor's URL connection wrapper (not served by a registry).
 * Nothing is measured here: the connection it is given is handed back as it is.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
