/*
 * Builds the player's "no stream" message: the count of servers tried between its two halves.
 */
package text;

public final class TextUtil {
    public static String noStreamMessage(int count, String before, String after) {
        return before + count + after;
    }
}
