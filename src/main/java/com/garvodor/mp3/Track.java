package com.garvodor.mp3;

/**
 * One track of a {@link Playlist}.
 */
class Track
{
    // ----- Inits -----

    Track(String file, String title, String description, String type)
    {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }// constructor

    // -- Variables
    final String file;

    final String title;

    final String description;

    final String type;
}// class
