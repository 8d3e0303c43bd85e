/*
 * A LinkedHashMap that drops its eldest entry once it holds more than cap entries; with access
 * order on, that is the least recently used one.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruLinkedMap<K, V> extends LinkedHashMap<K, V> {
    public final int cap;
    public final int kind;

    public LruLinkedMap(int cap, float loadFactor, boolean accessOrder, int kind) {
        super(cap, loadFactor, accessOrder);
        this.cap = cap;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > cap;
    }
}
