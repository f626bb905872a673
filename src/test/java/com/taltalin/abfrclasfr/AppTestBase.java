package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taltalin.abfrclasfr.activities.BookListActivity;
import com.taltalin.abfrclasfr.services.MusicService;
import com.taltalin.abfrclasfr.singleton.VolleySingleton;

import apphost.AppHost;
import bookserver.BookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the app as AppHost does: the book server, the device's part, then the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    protected MyApplication app;
    protected BookServer server;
    protected MusicService service;

    @Before
    public void boot() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        server = AppHost.server();
        service = AppHost.boot();
        // The queue and the player are static and so outlive the tests before this one, unlike
        // in a new process: no answer to an earlier test's request may reach this one.
        VolleySingleton.getInstance().getRequestQueue().cancelAll(request -> true);
        service.getMediaPlayer().reset();
    }

    /**
     * Lets the background work that this test started end here, not in the next test's set-up:
     * AsyncTask runs its tasks one by one, so a task queued behind them runs after they are done.
     */
    @After
    public void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void runUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", AppHost.runUntil(condition));
    }

    /** Launches the app, with the extras a notification would give, and returns the list. */
    protected BookListActivity openList(Intent extras) throws Exception {
        return AppHost.follow(AppHost.launch(extras));
    }

    protected <T extends Activity> T follow(Activity from) throws Exception {
        return AppHost.follow(from);
    }

    protected Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static List<String> rows(Activity activity, int listId) {
        return AppHost.rows(activity.findViewById(listId));
    }

    /** Clicks the view with this id in the list's row at this position. */
    protected static void clickInRow(RecyclerView list, int position, int viewId) {
        View row = AppHost.row(list, position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }
}
