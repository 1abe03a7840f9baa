/*
 * Single-method callback given a key and the CacheItem.Status it now has.
 */
package com.lantavel.mariahcarey.christmas;

public interface StatusListener {
    void onStatusChange(String key, CacheItem.Status newStatus);
}
