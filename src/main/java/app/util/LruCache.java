/*
 * Wraps an access-ordered LinkedHashMap: each get or put moves that key to the end, so getEntries
 * iterates from least to most recently used. Keys and values are checked non-null, and a null
 * throws.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Set;

public final class LruCache {
    private final LinkedHashMap map;

    public LruCache(int initialCapacity, float loadFactor) {
        this.map = new LinkedHashMap(initialCapacity, loadFactor, true);
    }

    public final Object get(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return map.get(key);
    }

    public final Set getEntries() {
        // The returned set is the map's live view, so it reflects later puts and removes.
        Set entries = map.entrySet();
        Intrinsics.checkNotNullExpressionValue(entries, "map.entries");
        return entries;
    }

    public final boolean isEmpty() {
        return map.isEmpty();
    }

    public final Object put(Object key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        return map.put(key, value);
    }

    public final Object remove(Object key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return map.remove(key);
    }
}
