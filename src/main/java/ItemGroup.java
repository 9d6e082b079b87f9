public final class ItemGroup {
	IntPair[] entries;
	int size;

	ItemGroup(int count, IntPair[] items) {
		size = count;
		entries = items;
	}
}
