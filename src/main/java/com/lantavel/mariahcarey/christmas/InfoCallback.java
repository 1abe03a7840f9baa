/*
 * Single-method listener; implementers get one TrackInfo per call, with any missing tag left null.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * Receives the tags read from a cached track.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
