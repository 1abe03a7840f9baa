/*
 * A plain holder for one track's title, URL, description and track type.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * One track of a playlist.
 */
class AudioItem {
    String title;
    /**
     * The track's URL.
     */
    String path;
    String description;
    String trackType;
}
