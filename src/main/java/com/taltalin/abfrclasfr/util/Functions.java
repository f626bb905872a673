/*
 * Stateless static helpers for the screens. Each works only from the Context, Activity or String
 * passed in and from platform services, so they can be called in any order and from any screen.
 */
package com.taltalin.abfrclasfr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taltalin.abfrclasfr.R;

import java.util.UUID;

/**
 * Helpers used across the screens.
 */
public class Functions {

    public static boolean connectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network at all, and also when one exists but is not yet
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * An id made of the device's build data, the same on every call and needing no permission.
     */
    public static String getUniquePsuedoID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // Each int hash is widened into one 64-bit half of the UUID, so the same build values on a
        // device always give the same string.
        return new UUID(device.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static void shareApp(Activity activity) {
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The store link is built from the running package name, so it follows the app id with no
        // edits; share_text receives it as its one format argument.
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, link));
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
    }

    public static void showAboutInfo(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the dialog still opens, with an empty version.
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_text, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isNumeric(String str) {
        // Needs at least one digit and nothing else: an empty string gives false and a null one
        // throws.
        return str.matches("\\d+");
    }

    public static boolean isActivityRunning(Activity activity) {
        // An activity that is null, finishing or destroyed all count as not running, so a callback
        // can check this before it touches the activity's views.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
