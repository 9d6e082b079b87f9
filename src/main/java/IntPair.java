public final class IntPair {
    int first;
    int second;
    
    IntPair(int aFirst, int aSecond) {
        first = aFirst;
        second = aSecond;
    }
}
