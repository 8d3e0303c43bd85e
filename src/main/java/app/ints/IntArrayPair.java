/*
 * Holds two public int arrays; the constructor allocates both with length 10, whatever size is
 * passed.
 */
package app.ints;

public final class IntArrayPair {
    public final int[] first;
    public final int[] second;

    public IntArrayPair(int size) {
        switch (size) {
            case 1 -> {
                this.first = new int[10];
                this.second = new int[10];
            }
            default -> {
                this.first = new int[10];
                this.second = new int[10];
            }
        }
    }
}
