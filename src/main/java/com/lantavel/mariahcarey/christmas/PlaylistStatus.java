/*
 * Constants for the load, expand and save stages of a playlist request, each followed by outcome
 * values such as error or cancellation.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Status of the playlist request PlaylistManager handles last; stored by name in shared
 * preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
