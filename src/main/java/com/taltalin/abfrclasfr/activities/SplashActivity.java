/*
 * Shows a full-screen splash that swaps in a random welcome text every second while it fetches the
 * book list, then hands off to the book list screen. Two flags gate the hand-off: a 4 second delay
 * sets one and a parsed response sets the other, and moveForward goes on only once both are true,
 * whichever comes last. The parsed books and a sorted adapter are stored in the books singleton
 * for use after the splash closes. At start it also posts device statistics and, when opened from
 * a notification, reports the notification as read and carries its url or book id forward. With no
 * connection, or a failed or unreadable response, it shows a toast and closes.
 */
package com.taltalin.abfrclasfr.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.adapters.BookListAdapterHeaders;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.singleton.BooksSingleton;
import com.taltalin.abfrclasfr.singleton.StateSingleton;
import com.taltalin.abfrclasfr.singleton.VolleySingleton;
import com.taltalin.abfrclasfr.util.Functions;
import com.taltalin.abfrclasfr.util.LogHelper;
import com.taltalin.abfrclasfr.util.PreferencesHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity implements Response.Listener<String>, Response.ErrorListener {

    private ArrayList<Book> mBooks;
    BookListAdapterHeaders mAdapter;

    private Timer timer;
    private final Handler handler = new Handler();
    private TextView tvAnim1, tvAnim2;
    private String[] welcomes;
    private Animation animFadeIn, animFadeOut;
    private String currentWelcome = "";
    /**
     * Both must be true before moveForward leaves. The delayed runnable sets one and the list
     * response sets the other, both on the main thread.
     */
    private boolean timerDone = false;
    private boolean adapterDone = false;

    /**
     * These defaults are what the next screen receives when the launch intent names no action it
     * knows.
     */
    private int goto_book = 0;
    private String goto_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // hide status
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature and the fullscreen flags are set before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN,
                WindowManager.LayoutParams. FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (findViewById(R.id.splash_onepane) != null) {
            // the one-pane view is present only in the one-pane layout
            StateSingleton.getInstance().setTwopane(false);
            //set orientation portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            // The choice goes into the state singleton, so code beyond this activity can read it.
            // The orientation is locked to match the layout that was inflated.
            StateSingleton.getInstance().setTwopane(true);
            //set orientation landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        //animations
        tvAnim1 = (TextView) findViewById(R.id.tv_welcome1);
        tvAnim2 = (TextView) findViewById(R.id.tv_welcome2);
        animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_out);
        // The timer task picks from this array and its first run is immediate, so the array must
        // be loaded before the schedule below.
        welcomes= getResources().getStringArray(R.array.welcome);

        timer = new Timer();
        MyTimerTask  tt = new MyTimerTask();

        // The first run is at once and then every 1000 ms on the timer's own thread. Each run
        // posts its view changes back to the UI thread. The timer is cancelled in moveForward and
        // in onDestroy.
        timer.schedule(tt, 0, 1000);

        // This is posted on every launch, before the connection check, and its reply is only
        // logged.
        updateDeviceData();

        // check for notification id
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            // Reporting the read needs only the id and does not depend on the action or value.
            String notification_id = bundle.getString("notification_id");
            if (notification_id!=null)  notify_read(notification_id);

            String action = bundle.getString("action");
            String value = bundle.getString("value");

            // Only "url" and "open_book" are recognised. Any other action, or a missing value,
            // leaves both targets at their defaults. A book id that isn't a number, such as "12a",
            // falls back to 0.
            if (action!=null && value!=null) {
                if (action.equals("url")) {
                    goto_url = value;
                } else if (action.equals("open_book")) {
                    try {
                        goto_book = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        goto_book = 0;
                        e.printStackTrace();
                    }
                }
            }
        }

        // check for connection
        if(Functions.connectionAvailable(this)) {

            // load the book list
            requestBookList();

            // 4 seconds
            handler.postDelayed(new Runnable(){
                public void run() {
                    // The list request may finish before or after this. Whichever of the two sets
                    // its flag second makes moveForward go on.
                    timerDone = true;

                    moveForward();

                }
            }, 4 * 1000);

        }
        else {
            // Without a connection neither the list request nor the delay is started, so the
            // activity just closes.
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void requestBookList() {

        // The list url is the base url from resources with pass and code added as query
        // parameters, which Uri.Builder encodes.
        Uri builtUri = Uri.parse(getString(R.string.urlBaseList)).buildUpon()
                .appendQueryParameter("pass", getString(R.string.urlPass))
                .appendQueryParameter("code", getString(R.string.urlCode))
                .build();

        String url = builtUri.toString();

        // This activity is both the listener and the error listener, so Volley delivers the result
        // to onResponse or onErrorResponse on the main thread.
        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,

                this,

                this);

        VolleySingleton.getInstance().getRequestQueue().add(request);
    }

    private void moveForward() {

        // Both the delay and the response call this. It does nothing until the second of them
        // arrives, so the next screen is started once.
        if (timerDone && adapterDone) {

            if (timer != null) {
                timer.cancel();
            }

            Intent i = new Intent(this, BookListActivity.class);

            // The new activity is started with FLAG_ACTIVITY_CLEAR_TASK, which needs
            // FLAG_ACTIVITY_NEW_TASK, so the task is reset to it and back does not return here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Both extras are always sent, carrying their defaults when no notification set them.
            i.putExtra("goto_book", goto_book);

            i.putExtra("goto_url", goto_url);

            // close splash
            finish();

            // start activity
            startActivity(i);
        }

    }


    @Override
    protected void onDestroy() {
        // However the splash closes, the welcome rotation and the pending 4 second step end here.
        timer.cancel();
        // Passing null removes every pending callback and message on this handler, so the 4 second
        // runnable can't call moveForward after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.e("error "+error);
        // Without the list the splash can't move on, so it closes as on a body it can't read.
        Toast.makeText(this, R.string.error_loading, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onResponse(String response) {
        try {

            // parse json
            Gson gson = new Gson();

            // Gson maps the body onto an array of Book. The array is copied into a new ArrayList,
            // so the adapter gets a list it can sort.
            mBooks = new ArrayList<>(Arrays.asList(gson.fromJson(response, Book[].class)));

            for (Book book : mBooks) {
                // Favourite flags come from preferences, not from the server data, so each book is
                // marked by its id before the adapter is built.
                book.setFavorite(PreferencesHelper.isFavorite(this, book.getId_librivox()));
            }

            // set books list
            int sorting = PreferencesHelper.getConfigSetting(this,"prefs_sorting", "0");

            mAdapter = new BookListAdapterHeaders(this, mBooks, sorting);

            // The list and the adapter are kept in the singleton so they outlive this activity,
            // which finishes right after.
            BooksSingleton.getInstance().setBooksList(mBooks);
            BooksSingleton.getInstance().setAdapter(mAdapter);

            adapterDone = true;

            moveForward();

        } catch (IllegalStateException e) {
            // Both parse failures end the same way as a network error: a toast and finish.
            e.printStackTrace();
            Toast.makeText(this, R.string.error_loading, Toast.LENGTH_SHORT).show();
            finish();

        }
        catch (JsonSyntaxException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_loading, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * This runs on the timer thread, so it only chooses the next text and leaves every view change
     * to the UI thread.
     */
    class MyTimerTask extends TimerTask {

        public void run() {

            Random randomGenerator = new Random();
            int randomInt;

            // pick a welcome text different from the current one
            do {
                // The draw repeats until the pick differs from the text now shown, so two welcomes
                // in a row are never the same.
                randomInt = randomGenerator.nextInt(welcomes.length);

            } while (welcomes[randomInt].equals(currentWelcome));

            final String nextWelcome = welcomes[randomInt];


            // The new text fades in on the first view while the second view fades out with the
            // previous text, giving a cross-fade. currentWelcome is then updated for the next
            // tick.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvAnim1.setText(nextWelcome);
                    tvAnim1.startAnimation(animFadeIn);
                    tvAnim2.startAnimation(animFadeOut);
                    tvAnim2.setText(currentWelcome);
                    currentWelcome = nextWelcome;
                }
            });
        }
    }

    /**
     * Gathers the default locale, the time zone and build details and posts them as form
     * parameters. The reply and any error are only logged.
     */
    private void updateDeviceData() {

        final String android_id = Functions.getUniquePsuedoID();
        final String display_language = Locale.getDefault().getDisplayLanguage();
        final String language = Locale.getDefault().getLanguage();
        final String display_country = Locale.getDefault().getDisplayCountry();
        final String country = Locale.getDefault().getCountry();

        TimeZone tz = TimeZone.getDefault();
        // This is the short, non-daylight display name of the default zone, sent along with its
        // id.
        final String timezone = tz.getDisplayName(false, TimeZone.SHORT);
        final String timezone_id = tz.getID();

        String url = getString(R.string.url_device_data);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("midebug", "STATS onResponse "+ response);
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("midebug", "STATS onErrorResponse "+ error.getMessage());
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("android_id", android_id);
                params.put("app_code", getString(R.string.urlCode));
                params.put("language", language);
                params.put("display_language", display_language);
                params.put("country", country);
                params.put("display_country", display_country);
                params.put("timezone", timezone);
                params.put("timezone_id", timezone_id);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                params.put("sdk", Build.VERSION.SDK);
                params.put("version", Build.VERSION.RELEASE);
                params.put("version_code", "27");

                return params;
            }


        };

        VolleySingleton.getInstance().getRequestQueue().add(request);

    }

    /**
     * Posts a click for the given notification id along with the device id and app code. Success
     * and failure are both ignored.
     */
    private void notify_read(final String notification_id) {

        final String android_id = Functions.getUniquePsuedoID();

        String url = getString(R.string.url_notification_read);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                    }

                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("android_id", android_id);
                params.put("notification_id", notification_id);
                params.put("app_code", getString(R.string.urlCode));
                params.put("click", "1");

                return params;
            }


        };

        VolleySingleton.getInstance().getRequestQueue().add(request);

    }


}
