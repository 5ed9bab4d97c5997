/*
 * Drives `Audio58742_PlaylistManager` through start intents and checks the broadcasts it sends and
 * the status it keeps in shared preferences. `run` starts one command and idles the service's
 * worker looper. That way the command's work has finished before the assertions, and `run` returns
 * the last broadcast sent. `setUp` resets the static current playlist, which outlives any one
 * service instance. The tests cover status queries, a save and load round trip, the not-loaded and
 * error outcomes, expansion from string-array resources and cancellation. They also check a
 * cancelled `PlaylistStore` and a cancelled `PlaylistExpander` directly.
 */
package com.garvodor.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio58742_PlaylistManagerTest
{
    // ----- Helpers -----

    private static final String ACTION = "com.garvodor.mp3.Audio58742.PlaylistManager.action.";
    /**
     * Broadcast actions and action names share a prefix, while extra keys use a different prefix.
     */
    private static final String BROADCAST = "com.garvodor.mp3.Audio58742.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.garvodor.mp3.PlaylistManager.extra.";

    private Application app;
    private ServiceController<Audio58742_PlaylistManager> controller;
    /**
     * Raised on every run so each command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Only creates the service; commands are started one at a time through run.
        controller = Robolectric.buildService(Audio58742_PlaylistManager.class).create();
        Audio58742_PlaylistManager.setCurrentPlaylist(null);
    }// method

    /** Starts the service with the intent, as startService does, and waits for its worker. */
    private Intent run(Intent intent)
    {
        // Clears earlier broadcasts, so the returned intent and any later count reflect only this
        // command.
        shadowOf(app).clearBroadcastIntents();
        controller.withIntent(intent).startCommand(0, ++startId);
        // Reads the service's worker looper by its private field name; idling it runs the queued
        // work on the test thread.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Null when nothing was broadcast; callers that read the result expect at least one
        // broadcast.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }// method

    private static Intent intent(String action, String filename)
    {
        // A null filename still adds the extra, with a null value.
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }// method

    private static Intent expand()
    {
        // The expansion test expects these four arrays to add first.mp3 and then second.mp3, the
        // second titled Second.
        return intent("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }// method

    private static Playlist twoTracks()
    {
        // Builds a new mutable list on each call, so a test that expands does not change another
        // test's playlist.
        return new Playlist("id-7", "mix", "Morning", "Calm songs", 1234L, new ArrayList<>(Arrays.asList(
                new Track("a.mp3", "A", "Track a", "audio/mpeg"),
                new Track("b.ogg", "B", "Track b", "audio/ogg"))));
    }// method

    private static void assertTracks(Playlist p, String... files)
    {
        assertEquals(files.length, p.getTracks().size());
        for(int k = 0; k < files.length; k++)
            assertEquals(files[k], p.getTracks().get(k).file);
    }// method

    private void assertStatus(ManagerStatus expected)
    {
        // Reads the stored STATUS string straight from the manager's preferences file, with mode
        // 0.
        assertEquals(expected.name(), app.getSharedPreferences("com.garvodor.mp3.Audio58742.PlaylistManager", 0)
                .getString("STATUS", null));
    }// method

    // ----- Status queries -----

    @Test
    public void statusQueriesReadThePersistedStatus()
    {
        // With no status stored yet, the manager does not count itself as loading or expanding.
        assertFalse(Audio58742_PlaylistManager.isLoadingOrExpanding(app));
        // Writes the status directly, to show the queries only read preferences: EXPANDING counts
        // for all three, LOADING only for loading-or-expanding.
        app.getSharedPreferences("com.garvodor.mp3.Audio58742.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio58742_PlaylistManager.isExpanding(app));
        assertTrue(Audio58742_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audio58742_PlaylistManager.isSavingOrExpanding(app));
        app.getSharedPreferences("com.garvodor.mp3.Audio58742.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        assertFalse(Audio58742_PlaylistManager.isExpanding(app));
        assertTrue(Audio58742_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio58742_PlaylistManager.isSavingOrExpanding(app));

        // A real save and then load leaves FRESH, which none of the three queries counts.
        Audio58742_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(intent("SAVE", "q.pls"));
        run(intent("LOAD", "q.pls"));
        assertStatus(ManagerStatus.FRESH);
        assertFalse(Audio58742_PlaylistManager.isExpanding(app));
        assertFalse(Audio58742_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audio58742_PlaylistManager.isSavingOrExpanding(app));
    }// method

    // ----- Save and load -----

    @Test
    public void saveThenLoadGivesThePlaylistBack()
    {
        Audio58742_PlaylistManager.setCurrentPlaylist(twoTracks());
        Intent saved = run(intent("SAVE", "mix.pls"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        assertEquals("mix.pls", saved.getStringExtra(EXTRA + "FILENAME"));
        assertStatus(ManagerStatus.SAVED);

        Audio58742_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", run(intent("LOAD", "mix.pls")).getAction());
        assertStatus(ManagerStatus.FRESH);
        Playlist p = Audio58742_PlaylistManager.getCurrentPlaylist();
        assertEquals("id-7", p.getId());
        assertEquals("mix", p.getName());
        assertEquals("Morning", p.getTitle());
        assertEquals("Calm songs", p.getDescription().toString());
        assertEquals(1234L, p.getCreationTime());
        assertTracks(p, "a.mp3", "b.ogg");
        Track b = p.getTracks().get(1);
        assertEquals("B", b.title);
        assertEquals("Track b", b.description);
        assertEquals("audio/ogg", b.type);
    }// method

    @Test
    public void loadAndSaveReportWhatWasNotDone() throws Exception
    {
        Playlist current = twoTracks();
        Audio58742_PlaylistManager.setCurrentPlaylist(current);
        run(intent("SAVE", "old.pls"));
        // After a 5 ms sleep the saved file is at least 5 ms old, more than the 1 ms allowed, so
        // the load is refused as STALE.
        Thread.sleep(5);
        Intent stale = run(intent("LOAD", "old.pls").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist is reported with the NOT_FOUND status.
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.pls")).getStringExtra(EXTRA + "STATUS"));

        // Writes text whose first four bytes are not the marker, so the store stops without
        // throwing. The manager reports the file as not loaded and keeps the current playlist.
        try(FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "notes.txt")))
        {
            out.write("not a playlist at all".getBytes("UTF-8"));
        }
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", run(intent("LOAD", "notes.txt")).getAction());
        assertSame(current, Audio58742_PlaylistManager.getCurrentPlaylist());

        // An empty filename is expected to give ERROR_LOADING under the ERROR action, unlike the
        // missing file above.
        Intent error = run(intent("LOAD", ""));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        // A save with a null filename is reported as ERROR_SAVING.
        error = run(intent("SAVE", null));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }// method

    // ----- Expand and cancel -----

    @Test
    public void expandAddsTheArraysTracksAndCanSave()
    {
        Audio58742_PlaylistManager.setCurrentPlaylist(twoTracks());
        // Expansion keeps the current title and adds the resource tracks after the two existing
        // ones. The broadcast carries the playlist id.
        Intent expanded = run(expand());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("id-7", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertStatus(ManagerStatus.EXPANDED);
        Playlist p = Audio58742_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", p.getTitle());
        assertTracks(p, "a.mp3", "b.ogg", "first.mp3", "second.mp3");
        assertEquals("Second", p.getTracks().get(3).title);

        // Expands the four-track result again, giving six tracks with the pair repeated.
        // SAVE_AFTER_EXPANDING then saves it under FILENAME, so the last broadcast is the save.
        Intent saved = run(expand().putExtra(EXTRA + "FILENAME", "big.pls").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        Audio58742_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD", "big.pls"));
        assertTracks(Audio58742_PlaylistManager.getCurrentPlaylist(),
                "a.mp3", "b.ogg", "first.mp3", "second.mp3", "first.mp3", "second.mp3");

        // Without a current playlist there is nothing to expand.
        Audio58742_PlaylistManager.setCurrentPlaylist(null);
        Intent error = run(expand());
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }// method

    @Test
    public void cancelStopsLaterLoadsAndExpansions()
    {
        Playlist current = twoTracks();
        Audio58742_PlaylistManager.setCurrentPlaylist(current);
        run(intent("SAVE", "mix.pls"));

        // The cancel carries over to later commands: the next expand sends only
        // CANCELLED_EXPANDING. The next load reports CANCELLED_LOADING under the ERROR action and
        // leaves the current playlist unchanged.
        run(new Intent(ACTION + "CANCEL"));
        run(expand());
        // run cleared the broadcasts before the expand, so this list holds only what the expand
        // sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertStatus(ManagerStatus.CANCELLED_EXPANDING);

        Intent load = run(intent("LOAD", "mix.pls"));
        assertEquals(BROADCAST + "ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        assertSame(current, Audio58742_PlaylistManager.getCurrentPlaylist());
    }// method

    @Test
    public void cancelledStoreAndExpanderStopWork() throws Exception
    {
        Audio58742_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(intent("SAVE", "mix.pls"));
        PlaylistStore store = new PlaylistStore();
        // Set before load, so load returns before opening the file and no tracks are read.
        store.state = TaskState.CANCELLED;
        store.load(app, "mix.pls");
        assertTrue(store.isCancelled());
        assertNull(store.tracks);

        // Cancelling before addTracks makes it return at once, and build keeps CANCELLED instead
        // of DONE, giving an empty playlist.
        PlaylistExpander expander = new PlaylistExpander("id", "name").withTracks(new ArrayList<>());
        assertTrue(expander.isPending());
        expander.cancel();
        Playlist p = expander.addTracks(new String[] {"x"}, new String[] {"X"}, new String[] {"x"}, new String[] {"t"}).build();
        assertTrue(expander.isCancelled());
        assertTrue(p.getTracks().isEmpty());
    }// method
}// class
