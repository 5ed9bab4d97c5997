package com.garvodor.mp3;

import android.content.Context;

import java.util.List;

/**
 * A named list of tracks, as loaded by a {@link PlaylistStore} or built by a
 * {@link PlaylistExpander}.
 */
class Playlist
{
    // ----- Inits -----

    Playlist(PlaylistStore store, Context c)
    {
        this(store.id, store.name, store.title, store.description, store.creationTime, store.tracks);
    }// constructor

    Playlist(String id, String name, String title, CharSequence description, long creationTime, List<Track> tracks)
    {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.creationTime = creationTime;
        this.tracks = tracks;
    }// constructor

    // ----- Accessor methods -----

    String getId()
    {
        return id;
    }// method

    String getName()
    {
        return name;
    }// method

    String getTitle()
    {
        return title;
    }// method

    CharSequence getDescription()
    {
        return description;
    }// method

    long getCreationTime()
    {
        return creationTime;
    }// method

    List<Track> getTracks()
    {
        return tracks;
    }// method

    // -- Variables
    private final String id;

    private final String name;

    private final String title;

    private final CharSequence description;

    private final long creationTime;

    private final List<Track> tracks;
}// class
