/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and keeps the result in a static current playlist that other code reads and replaces
 * through the static accessors. Each step records a status in a field and also in private
 * SharedPreferences under "STATUS", so any component can query progress through readStatus without
 * a reference to the service. Outcomes are sent as broadcasts in the default category: loaded, not
 * loaded, expanded, saved, or an error carrying the status name plus a filename or playlist id. A
 * CANCEL intent is acted on in onStartCommand on the main thread by marking the flag, store and
 * expander that the worker checks after each step.
 */
package com.garvodor.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio58742_PlaylistManager extends IntentService
{
    // ----- Inits -----

    public Audio58742_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio58742_PlaylistManager");
    }// constructor

    // ----- Accessor methods -----

    static Playlist getCurrentPlaylist()
    {
        // Returns what the last successful load or expand stored, or what setCurrentPlaylist set;
        // null until either happens.
        return currentPlaylist;
    }// method

    static void setCurrentPlaylist(Playlist p)
    {
        // The playlist set here is the one a later EXPAND or SAVE request works on.
        currentPlaylist = p;
    }// method

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper and reports the last value written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        ManagerStatus status = readStatus(c);
        return status == ManagerStatus.EXPANDING;
    }// method

    /**
     * True for either of the two states in which a LOAD or EXPAND request is still in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        ManagerStatus status = readStatus(c);
        return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
    }// method

    /**
     * True for either of the two states in which a SAVE or EXPAND request is still in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        ManagerStatus status = readStatus(c);
        return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
    }// method

    // ----- Internal methods -----

    private static ManagerStatus readStatus(ContextWrapper c)
    {
        // UNKNOWN is returned when no status has been written yet.
        ManagerStatus s = ManagerStatus.UNKNOWN;
        SharedPreferences prefs	= c.getSharedPreferences("com.garvodor.mp3.Audio58742.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string names no constant.
            s = ManagerStatus.valueOf(prefs.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        }
        return s;
    }// method

    /**
     * Returns a Playlist only when the store loaded without cancellation or error and its
     * timestamp is young enough; otherwise returns null and sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status at LOADING when the store ended cancelled or in its
     * error state without an exception.
     */
    private Playlist loadPlaylist(String pathRelativeToInternalFilesDir, long maxAgeMillis)
    {
        Playlist p  	= null;
        // A new store goes into the field so onDestroy and onStartCommand can mark this load
        // cancelled while it runs.
        playlistStore = new PlaylistStore();
        try
        {
            // The clock is read before loading, so the age is measured from the start of the
            // request rather than the end of reading.
            long currentTime = System.currentTimeMillis();
            playlistStore.load(this, pathRelativeToInternalFilesDir);
            if(! playlistStore.isCancelled() && ! (playlistStore.state == TaskState.ERROR))
            {
                long ageInMilliSecs = currentTime - playlistStore.timestamp;
                // With the one-day default, 86400000 ms, a timestamp two hours old gives 7200000,
                // which is within the limit, so the playlist is FRESH; a timestamp in the future
                // gives a negative age and is STALE; a limit of zero or less skips the check.
                if(maxAgeMillis <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMillis))
                {
                    p = new Playlist(this.playlistStore, this);
                    setStatus(ManagerStatus.FRESH);
                }
                else
                {
                    setStatus(ManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file is reported apart from other read failures.
            setStatus(ManagerStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(ManagerStatus.ERROR_LOADING);
        }
        return p;
    }// method

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; a successful write returns early after the SAVED broadcast, and an IOException
     * falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(ManagerStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            try {
                // onDestroy leaves this state untouched while the status is SAVING.
                playlistStore.state = TaskState.RUNNING;
                DataOutputStream stream = null;
                try {
                    // MODE_PRIVATE overwrites an existing file of that name.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistStore.write(stream);
                    playlistStore.state = TaskState.DONE;
                } catch (IOException e) {
                    playlistStore.state = TaskState.ERROR;
                    // Rethrown so the outer catch reaches the error path after the finally block
                    // has flushed and closed the stream.
                    throw e;
                } finally {
                    if(stream != null)
                    {
                        // close runs even when flush fails, so the descriptor is released.
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }

                // broadcast success
                setStatus(ManagerStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.garvodor.mp3.Audio58742.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the inputs were invalid or when writing, flushing or closing failed.
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }// method

    /**
     * commit writes synchronously, so the new status is persisted before any broadcast that
     * follows, and readStatus callers see it.
     */
    private void setStatus(ManagerStatus status)
    {
        this.status = status;
        SharedPreferences prefs	= getSharedPreferences("com.garvodor.mp3.Audio58742.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", this.status.name());
                edit.commit();
            }
        }
    }// method

    /**
     * The extra carries the current status field, so callers set the specific error or cancel
     * status first for receivers to see the reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction("com.garvodor.mp3.Audio58742.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvodor.mp3.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            i.putExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            i.putExtra("com.garvodor.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }// method

    // ----- Overridden methods -----

    @Override
    public void onCreate()
    {
        super.onCreate();
    }// method

    /**
     * A store whose status is SAVING is not marked cancelled; a pending or running load is, and a
     * pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        if(status != ManagerStatus.SAVING)
        {
            if (playlistStore != null)
            {
                if (playlistStore.state == TaskState.PENDING ||
                        playlistStore.state == TaskState.RUNNING)
                {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null)
        {
            if(playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }// method

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests are dispatched by action string; an unknown action does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.garvodor.mp3.Audio58742.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename check, so a missing or empty filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(ManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeInMilliSecs = intent.getLongExtra("com.garvodor.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename != null && ! "".equals(filename))
                {
                    Playlist p = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Checked after the load, so a CANCEL that arrived during reading wins over
                    // the result; an expander left cancelled by an earlier EXPAND request in this
                    // instance also counts.
                    if(cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(p != null)
                    {
                        // broadcast the fact that the Playlist has been loaded
                        Intent i = new Intent();
                        i.setAction("com.garvodor.mp3.Audio58742.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after a successful, uncancelled
                        // load.
                        currentPlaylist = p;
                        i.putExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                    else
                    {
                        // broadcast the fact that the Playlist has not been loaded
                        Intent i = new Intent();
                        // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the store ended in its error state.
                        i.setAction("com.garvodor.mp3.Audio58742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvodor.mp3.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else
                {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }// if
            else if ("com.garvodor.mp3.Audio58742.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands the current playlist with tracks from four string-array resources;
                // without a current playlist the request ends with ERROR_EXPANDING and no id.
                Playlist p = null;
                boolean saveAfterExpand = false;
                setStatus(ManagerStatus.EXPANDING);
                Playlist toBeExpanded = currentPlaylist;
                String playlistId = null;
                if(toBeExpanded != null)
                {
                    playlistId = toBeExpanded.getId();
                    // All four resource ids must be supplied. The default ID_NULL is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId  		= intent.getIntExtra("com.garvodor.mp3.PlaylistManager.extra.FILES_RES_ID", Resources.ID_NULL);
                    final int titlesResId 		= intent.getIntExtra("com.garvodor.mp3.PlaylistManager.extra.TITLES_RES_ID", Resources.ID_NULL);
                    final int descriptionsResId = intent.getIntExtra("com.garvodor.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", Resources.ID_NULL);
                    final int trackTypesResId   = intent.getIntExtra("com.garvodor.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", Resources.ID_NULL);
                    final String saveAfterExpandPathname = intent.getStringExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and the pathname is not empty; a null
                    // pathname passes this check because "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpand = (!"".equals(saveAfterExpandPathname)) &&
                            intent.getBooleanExtra("com.garvodor.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(this.cancelled)
                    {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.getId());
                        // Returning here keeps a cancelled expansion out of the checks below.
                        return;
                    }
                    else
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander goes into the field before building, so CANCEL from
                            // onStartCommand can reach it while the tracks are added.
                            playlistExpander = new PlaylistExpander(toBeExpanded.getId(), toBeExpanded.getName());
                            String[] files 			= resources.getStringArray(filesResId);
                            String[] titles 		= resources.getStringArray(titlesResId);
                            String[] descriptions 	= resources.getStringArray(descriptionsResId);
                            String[] trackTypes 	= resources.getStringArray(trackTypesResId);
                            // The existing tracks, title, description and creation time are
                            // carried over, and the four resource arrays are then added before
                            // building.
                            p = playlistExpander.withTracks(toBeExpanded.getTracks())
                                    .with(toBeExpanded.getTitle())
                                    .with(toBeExpanded.getDescription())
                                    .with(toBeExpanded.getCreationTime())
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before success, so a cancelled build reports
                    // CANCELLED_EXPANDING even when it returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(p != null)
                    {
                        setStatus(ManagerStatus.EXPANDED);
                        Intent i = new Intent();
                        i.setAction("com.garvodor.mp3.Audio58742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        i.putExtra("com.garvodor.mp3.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                        sendBroadcast(i);
                        // The save runs in the same request after the EXPANDED broadcast, so
                        // receivers get the expanded notice before the saved or save-error notice.
                        if(saveAfterExpand)
                            savePlaylist(p, saveAfterExpandPathname);
                    }
                    else
                    {
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.garvodor.mp3.Audio58742.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here and again inside savePlaylist when its inputs are valid.
                setStatus(ManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.garvodor.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.garvodor.mp3.Audio58742.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is done in onStartCommand()
            }
        }
    }// method

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the request the worker is handling.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        if(i != null)
        {
            final String action = i.getAction();
            if ("com.garvodor.mp3.Audio58742.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag stays true for the rest of this instance, so later LOAD or EXPAND
                // requests it handles report cancellation.
                this.cancelled = true;
                if(this.playlistStore != null)
                    this.playlistStore.state = TaskState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent treats it as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(i, flags, startId);
    }// method

    // -- Variables
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; volatile because the worker writes it while onDestroy reads it
     * on the main thread.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    /**
     * Volatile because the worker replaces it while onStartCommand and onDestroy mark it from the
     * main thread.
     */
    private volatile PlaylistStore playlistStore;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of the
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile for the same cross-thread use as the store; it keeps the last expander after its
     * request ends.
     */
    private volatile PlaylistExpander playlistExpander;
}// class
