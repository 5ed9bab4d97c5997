package com.garvodor.mp3;

/**
 * The state of a {@link PlaylistStore} or a {@link PlaylistExpander}.
 */
enum TaskState
{
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}// enum
