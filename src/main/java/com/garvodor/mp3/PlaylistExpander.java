package com.garvodor.mp3;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new {@link Playlist} from the tracks of another one followed by new tracks. The three
 * with methods are told apart by their argument's type.
 */
class PlaylistExpander
{
    // ----- Inits -----

    PlaylistExpander(String id, String name)
    {
        this.id = id;
        this.name = name;
    }// constructor

    // ----- Builder methods -----

    PlaylistExpander withTracks(List<Track> tracks)
    {
        this.tracks.addAll(tracks);
        return this;
    }// method

    PlaylistExpander with(String title)
    {
        this.title = title;
        return this;
    }// method

    PlaylistExpander with(CharSequence description)
    {
        this.description = description;
        return this;
    }// method

    PlaylistExpander with(long creationTime)
    {
        this.creationTime = creationTime;
        return this;
    }// method

    /**
     * Adds one track per entry, taking the four arrays at the same index. Stops adding once
     * cancelled.
     */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
        if(isCancelled())
            return this;
        state = TaskState.RUNNING;
        for(int k = 0; k < files.length && ! isCancelled(); k++)
        {
            tracks.add(new Track(files[k], titles[k], descriptions[k], trackTypes[k]));
        }
        return this;
    }// method

    Playlist build()
    {
        if(! isCancelled())
            state = TaskState.DONE;
        return new Playlist(id, name, title, description, creationTime, tracks);
    }// method

    // ----- State -----

    boolean isPending()
    {
        return state == TaskState.PENDING;
    }// method

    boolean isRunning()
    {
        return state == TaskState.RUNNING;
    }// method

    boolean isCancelled()
    {
        return state == TaskState.CANCELLED;
    }// method

    void cancel()
    {
        state = TaskState.CANCELLED;
    }// method

    // -- Variables
    private volatile TaskState state = TaskState.PENDING;

    private final String id;

    private final String name;

    private String title;

    private CharSequence description;

    private long creationTime;

    private final List<Track> tracks = new ArrayList<>();
}// class
