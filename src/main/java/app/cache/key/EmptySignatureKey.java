/*
 * A single shared CacheKey that adds no bytes when a disk cache key is digested, so combining it
 * with other keys leaves their digest unchanged.
 */
package app.cache.key;

import app.cache.base.CacheKey;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public final class EmptySignatureKey implements CacheKey {

    private static final EmptySignatureKey INSTANCE = new EmptySignatureKey();

    private EmptySignatureKey() {
    }

    public static EmptySignatureKey getInstance(){
        return INSTANCE;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        //nothing to digest
    }
}
