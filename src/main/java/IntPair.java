/**
 * Holds a mutable pair of ints; loadLinks fills each link vertex with the first int read as x and
 * the second as y.
 */
public final class IntPair {
    int x;
    int y;
    
    IntPair(int aFirst, int aSecond) {
        x = aFirst;
        y = aSecond;
    }
}
