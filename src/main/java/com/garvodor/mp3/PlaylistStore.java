/*
 * Saves a playlist as a binary record in the app's internal files folder and reads it back. The
 * record holds a marker int, the save timestamp, the playlist fields, then a track count followed
 * by four strings per track. `write` and `load` must handle these in the same order. The
 * `Playlist` constructor copies a playlist's fields and stamps the current time, and `load` fills
 * the same fields from a file. A volatile state goes from PENDING to RUNNING and then to DONE,
 * ERROR or CANCELLED. `load` checks for CANCELLED before it starts and before each track.
 */
package com.garvodor.mp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a {@link Playlist} in the app's internal files folder.
 */
class PlaylistStore
{
    // ----- Inits -----

    PlaylistStore()
    {
    }// constructor

    PlaylistStore(Playlist p)
    {
        id = p.getId();
        name = p.getName();
        title = p.getTitle();
        description = p.getDescription();
        creationTime = p.getCreationTime();
        tracks = p.getTracks();
        timestamp = System.currentTimeMillis();
    }// constructor

    // ----- Accessor methods -----

    boolean isCancelled()
    {
        return state == TaskState.CANCELLED;
    }// method

    // ----- Reading and writing -----

    /**
     * Throws FileNotFoundException where there is no such file. A file that does not start as a
     * playlist file leaves the state at ERROR.
     */
    void load(Context c, String pathRelativeToInternalFilesDir) throws IOException
    {
        if(isCancelled())
            return;
        // The stream is opened outside the try, so a missing file throws before the catch can run
        // and the state stays RUNNING.
        state = TaskState.RUNNING;
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(new File(c.getFilesDir(), pathRelativeToInternalFilesDir))));
        try
        {
            // A wrong marker returns without throwing, so the fields keep their earlier values,
            // and the finally block still closes the stream.
            if(in.readInt() != MAGIC)
            {
                state = TaskState.ERROR;
                return;
            }
            timestamp = in.readLong();
            id = in.readUTF();
            name = in.readUTF();
            title = in.readUTF();
            description = in.readUTF();
            creationTime = in.readLong();
            // Java evaluates constructor arguments left to right, so the four reads below take
            // file, title, description and type in the order that write stores them.
            int count = in.readInt();
            tracks = new ArrayList<>();
            for(int k = 0; k < count; k++)
            {
                // A cancel here returns with only part of the track list and no exception.
                if(isCancelled())
                    return;
                tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            }
            if(! isCancelled())
                state = TaskState.DONE;
        }
        catch(IOException e)
        {
            // Any read failure, including the file ending partway through a record, marks ERROR
            // before the exception reaches the caller.
            state = TaskState.ERROR;
            throw e;
        }
        finally
        {
            in.close();
        }
    }// method

    /**
     * Leaves the stream open and unflushed for the caller. writeUTF rejects null, so every string
     * field and the description must be set.
     */
    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(MAGIC);
        out.writeLong(timestamp);
        out.writeUTF(id);
        out.writeUTF(name);
        out.writeUTF(title);
        out.writeUTF(description.toString());
        out.writeLong(creationTime);
        out.writeInt(tracks.size());
        for(Track t : tracks)
        {
            out.writeUTF(t.file);
            out.writeUTF(t.title);
            out.writeUTF(t.description);
            out.writeUTF(t.type);
        }
    }// method

    // -- Variables
    private static final int MAGIC = 0x504c5354;

    /**
     * Volatile so that a CANCELLED state set on another thread is seen by the loop in load.
     */
    volatile TaskState state = TaskState.PENDING;

    /** When the playlist was saved, in milliseconds since the epoch. */
    long timestamp;

    String id;

    String name;

    String title;

    CharSequence description;

    long creationTime;

    List<Track> tracks;
}// class
