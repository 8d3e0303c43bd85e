/*
 * Holds a text with a count and a total.
 */
package app.core;

public final class CountedLabel {
   public String text;
   public int count;
   public int total;
}
