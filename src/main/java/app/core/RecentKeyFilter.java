/*
 * Filters out BaseUrl entries created less than two minutes ago for the host equal to key. Every
 * other entry passes, including entries for that host that are older than 120000 ms.
 */
package app.core;

import java.util.function.Predicate;

public final class RecentKeyFilter implements Predicate {
    public final String key;

    public RecentKeyFilter(String key) {
        this.key = key;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        BaseUrl baseUrl = (BaseUrl) obj;
        return System.currentTimeMillis() - baseUrl.createdAt > 120000 || !this.key.equals(baseUrl.host);
    }
}
