/*
 * Declares a single query that asks whether a key is cached.
 */
package com.lantavel.mariahcarey.christmas;

/**
 * What clients of {@link AudioCacheService} call through its interface.
 */
public interface AudioCacheApi {
    boolean isCached(String key);
}
