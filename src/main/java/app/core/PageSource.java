/*
 * Loads the items for one page number, and may throw while doing so.
 */
package app.core;

import java.util.List;

public interface PageSource {
    List fetchPage(int page) throws Exception;
}
