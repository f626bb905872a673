/*
 * The app's host, standing in for an Android device: Robolectric runs the app on the JVM, and
 * this class does what the device would do and nothing of the app's own logic. It starts the
 * book server stand-in, runs the main looper, gives bindService MusicService's binder and gives
 * MediaPlayer the media info of any chapter's address, launches the activity that the manifest
 * marks as launcher, starts the activities the app asks for, and prints what the list shows.
 * Start: mvn test -Dtest=AppHost   (the tests use the same helpers)
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taltalin.abfrclasfr.R;
import com.taltalin.abfrclasfr.services.MusicService;

import bookserver.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    private static BookServer server;
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The book server on the port that the app's string resources name, started once. */
    public static synchronized BookServer server() throws Exception {
        if (server == null) {
            server = new BookServer(BookServer.PORT).start();
        }
        return server;
    }

    /** The device's part for a freshly created app: the service behind bindService, and media. */
    public static MusicService boot() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MusicService.class);
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, MusicService.class), binder);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return service;
    }

    /** Runs the main looper, advancing its clock, until the condition holds or 10 s pass. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return true;
    }

    /** Starts the activity that the manifest marks as launcher, as a tap on the app's icon. */
    public static Activity launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, launcher.activityInfo.name);
        if (extras != null) main.putExtras(extras);
        return start(main);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** What moves a started activity through its life: pause, resume, a new intent. */
    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Waits for the activity to ask for another one, and starts that one. */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        if (!runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null)) {
            throw new AssertionError(from.getLocalClassName() + " started no activity");
        }
        return start(next[0]);
    }

    /** The texts of each row of a list, as shown: a row's text views joined with " | ". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(row(list, i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The view of a list's row, scrolled into sight and laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        server();
        boot();
        Activity splash = launch(null);
        AppCompatActivity list = follow(splash);
        System.out.println("\n" + list.getSupportActionBar().getTitle() + " (" + list.getLocalClassName() + ")");
        for (String row : rows(list.findViewById(R.id.recycler_book_list))) {
            System.out.println("  " + row);
        }
        System.out.println();
    }
}
