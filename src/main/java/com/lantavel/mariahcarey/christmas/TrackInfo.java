/*
 * Plain holder of three mutable, package-visible string tags.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Tags of a cached track; a missing tag is null.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
