/*
 * Callers pass one digest to each key, and each key adds its bytes to it, so equal keys give the
 * same entry name.
 */
package app.cache.base;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * A key of the disk cache: adds its identifying bytes to the digest that names a cache entry.
 */
public interface CacheKey {

    void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException;
}
