/*
 * Checks that the review screen plays an ayah's audio from the host address kept in the
 * preferences, and that it reveals the ayah's words as playback moves on. Before each test, a
 * temporary folder gets one file at the path the first test expects for reciter index 2. AudioHost
 * serves that folder, and the preferences point audio_host at it. The shadow media player records
 * each data source it is asked for and reports a 4000 ms clip, so the tests can see which URL was
 * played and step the clock through the whole clip. Ayah 6222 goes into box 2, due now with one
 * word marked, before the dashboard launches.
 */
package com.example.myh;

import static com.example.myh.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import audiohost.AudioHost;

/** Recitation from the audio host that the setting names, here the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RecitationTest {

    /**
     * Holds the tree that the host serves and is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer host;
    private String url;
    /**
     * Every source the shadow player was asked to prepare, in order; its size is how the tests
     * know a play has begun.
     */
    private final List<DataSource> asked = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // This path under the folder root is the same relative path that the first test expects in
        // the played URL. The three bytes are only content, because the clip's length comes from
        // the media info provider below.
        Path mp3 = folder.getRoot().toPath().resolve("hifz/audio/mjebril/112001.mp3");
        Files.createDirectories(mp3.getParent());
        Files.write(mp3, new byte[]{1, 2, 3});
        host = AudioHost.start(folder.getRoot().toPath(), 0);
        // The port actually bound is read back from the server, so the stored address matches it.
        url = "http://127.0.0.1:" + host.getAddress().getPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("NshanhSettings", 0).edit()
                .putString("audio_host", url).putInt("qari_index", 2).apply();
        // MediaInfo(4000, 0) gives a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            asked.add(ds);
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        place(6222, 2, now(), 1);
        launch();
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    @Test
    public void playStreamsTheReciterFileAndRevealsTheWordsInStep() {
        Nshanh n = review(2);
        TextView ayah = n.findViewById(R.id.flashcard_ayah_text);
        n.findViewById(R.id.btn_play_audio_main).performClick();
        // The play goes through work that another thread hands back, so the main looper is pumped
        // until the player asks for a source.
        waitFor(() -> !asked.isEmpty());
        assertEquals(DataSource.toDataSource(url + "/hifz/audio/mjebril/112001.mp3"), asked.get(0));

        idle();
        // At 1000 ms of the 4000 ms clip, only the first of the four word spans shows in black.
        idleFor(1000);
        assertEquals(List.of(Color.BLACK, Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT), colors(ayah));
        // This brings the clock to 4000 ms, the clip's end. The answer buttons appear, and the
        // first word turns grey while the rest show.
        idleFor(3000);
        assertEquals(View.VISIBLE, n.findViewById(R.id.flashcard_answer_buttons).getVisibility());
        assertEquals(List.of(Color.parseColor("#6A6A6A"), Color.BLACK, Color.BLACK, Color.BLACK), colors(ayah));

        // Counts the live Volley dispatcher threads before the second play; an unchanged count
        // afterwards means no new request queue was started.
        long dispatchers = networkDispatchers();
        n.findViewById(R.id.btn_play_audio_main).performClick();
        waitFor(() -> asked.size() == 2);
        assertEquals(dispatchers, networkDispatchers());  // the probe's queue is not started again
    }

    private static long networkDispatchers() {
        // Only threads still alive are counted, so queues that have already stopped do not inflate
        // the number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void withTheHostDownTheToastShowsAndNothingPlays() {
        // Stopping the host before the click makes the check on it fail.
        host.stop(0);
        Nshanh n = review(2);
        n.findViewById(R.id.btn_play_audio_main).performClick();
        waitFor(() -> toast().equals("لطفا اینترنت خود را روشن کنید"));
        // No data source was requested, and the show-answer button is still visible, so the card
        // stays unrevealed.
        assertTrue(asked.isEmpty());
        assertEquals(View.VISIBLE, n.findViewById(R.id.flashcard_button_show).getVisibility());
    }
}
