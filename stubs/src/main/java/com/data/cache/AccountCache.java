// Stand-in for the account cache of the data layer: a cache that clearData() empties.
package com.data.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountCache {
    private static final Map<Object, Object> CACHE = new ConcurrentHashMap<>();

    public static void clearData() { CACHE.clear(); }
}
