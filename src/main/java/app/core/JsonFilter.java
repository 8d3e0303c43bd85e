/*
 * A single abstract method, so a lambda can serve as the test.
 */
package app.core;

import org.json.JSONObject;

/**
 * Tests whether a JSON item passes a filter.
 */
public interface JsonFilter {
    boolean accept(JSONObject item);
}
