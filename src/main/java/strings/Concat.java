/*
 * StringBuilder steps of string concatenation: start opens a builder with two parts, finish and
 * finishLong append the last two parts and return the text, wrap puts a number between a prefix
 * and a suffix.
 */
package strings;

public final class Concat {
    public static StringBuilder start(String first, String second) {
        StringBuilder builder = new StringBuilder(first);
        builder.append(second);
        return builder;
    }

    public static String finish(StringBuilder builder, String value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String finishLong(StringBuilder builder, long value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
