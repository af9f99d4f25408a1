package cn.jiguang.commons.config;

/**
 * Cache type n writes the cache that strategy n reads.
 */
public abstract class CacheTypeResolver {
    public static int getCacheType(int cid) {
        return ConfigRegistry.getStrategy(cid);
    }
}
