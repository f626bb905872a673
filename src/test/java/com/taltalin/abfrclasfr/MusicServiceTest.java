package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.taltalin.abfrclasfr.model.Book;
import com.taltalin.abfrclasfr.services.MusicService;
import com.taltalin.abfrclasfr.singleton.StateSingleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** MusicService's moves between chapters: previous and next at the ends, and loop play. */
public class MusicServiceTest extends AppTestBase {

    @Before
    public void playOnTheDetailScreen() {
        StateSingleton.getInstance().setVisibleFragment(StateSingleton.FRAGMENT_DETAIL);
        service.setBook(new Gson().fromJson("{\"id_librivox\":9,\"title\":\"Three\",\"url_thumbnail\":\"http://localhost:8765/covers/9.png\",\"chapters\":["
                + "{\"id\":1,\"link\":\"http://localhost:8765/audio/1.wav\"},{\"id\":2,\"link\":\"http://localhost:8765/audio/2.wav\"},"
                + "{\"id\":3,\"link\":\"http://localhost:8765/audio/3.wav\"}]}", Book.class));
    }

    private void assertPlaying(int chapter) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getMediaPlayer().isPlaying());
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/" + chapter + ".wav"),
                shadowOf(service.getMediaPlayer()).getDataSource());
    }

    @Test
    public void previousStopsAtTheFirstChapterAndNextAtTheLast() {
        service.setSong(0);
        service.play();
        service.prev();
        assertPlaying(1);
        service.next();
        service.next();
        assertPlaying(3);
        service.next();
        assertPlaying(3);
        service.prev();
        assertPlaying(2);
    }

    @Test
    public void aFinishedChapterMovesOnOnlyWithLoopPlay() {
        service.setSong(1);
        service.play();
        assertPlaying(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertPlaying(3);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_loopplay", false).commit();
        service.setSong(0);
        service.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(false, service.getMediaPlayer().isPlaying());
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/1.wav"), shadowOf(service.getMediaPlayer()).getDataSource());
    }

    @Test
    public void aServiceEndedWithoutUnbindingLetsGoOfItsWifiLock() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        int held = shadowOf(wifi).getActiveLockCount();
        Robolectric.buildService(MusicService.class).create().destroy();
        assertEquals(held, shadowOf(wifi).getActiveLockCount());
    }
}
