package com.garvodor.mp3;

/**
 * The status that {@link Audio58742_PlaylistManager} stores in shared preferences and broadcasts,
 * by its name.
 */
enum ManagerStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}// enum
